package kd.fi.gl.constant;

/**
 * 总账字段名
 */
public class GLField {

    /**
     * @return 基础资料字段的ID属性名，如 account_id
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
