// Stand-in for the platform's business exception.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args)
                + (cause == null ? "" : " " + (cause.getCause() != null ? cause.getCause() : cause)), cause);
    }
}
