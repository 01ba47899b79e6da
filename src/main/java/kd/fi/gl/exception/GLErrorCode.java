package kd.fi.gl.exception;

/**
 * 总账错误码：编码与消息模板
 */
public class GLErrorCode {

    /** 通用错误，消息即参数 */
    public static final GLErrorCode common = new GLErrorCode("gl.common", "%s");

    private final String code;

    private final String message;

    public GLErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
