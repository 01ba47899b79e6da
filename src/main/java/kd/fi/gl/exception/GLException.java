/*
 * Unchecked exception whose message is the error code's template filled with the given arguments
 * through String.format.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * 总账异常：消息为错误码模板填入参数
 */
public class GLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GLException(ErrorCode errorCode, Object[] args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
