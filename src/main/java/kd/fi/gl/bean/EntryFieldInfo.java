/*
 * Immutable holder for one voucher-entry extension field: its short name, its full name within the
 * entry data row, and whether it refers to base data.
 */
package kd.fi.gl.bean;

/**
 * 凭证分录的扩展字段：字段名、在分录数据行中的全名，是否基础资料
 */
public class EntryFieldInfo {

    private final String name;

    private final String fullName;

    private final boolean baseData;

    public EntryFieldInfo(String name, String fullName, boolean baseData) {
        this.name = name;
        this.fullName = fullName;
        this.baseData = baseData;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isBaseData() {
        return baseData;
    }
}
