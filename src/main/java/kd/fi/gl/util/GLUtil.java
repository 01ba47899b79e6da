/*
 * Turns a throwable into text holding its message and stack trace, using the platform's
 * ExceptionUtils.
 */
package kd.fi.gl.util;

import kd.bos.util.ExceptionUtils;

/**
 * 总账通用工具
 */
public class GLUtil {

    /**
     * @return 异常及其堆栈的文本
     */
    public static String printError(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
