package kd.fi.gl.util;

/**
 * 取数结果类型：与科目取数结果的 type 一致，0 正常，-1 异常，-2 提示
 */
public enum CodeType {
    CODE_TYPE_CORRECT(0), CODE_TYPE_ERROR(-1), CODE_TYPE_TIP(-2);

    private final int code;

    CodeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
