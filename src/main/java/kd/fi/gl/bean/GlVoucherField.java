/*
 * Wraps the entry field descriptors of a voucher; the list is stored and returned as given, with
 * no copy.
 */
package kd.fi.gl.bean;

import java.util.List;

/**
 * 凭证的扩展字段
 */
public class GlVoucherField {

    private final List<EntryFieldInfo> allEntryFieldInfos;

    public GlVoucherField(List<EntryFieldInfo> allEntryFieldInfos) {
        this.allEntryFieldInfos = allEntryFieldInfos;
    }

    public List<EntryFieldInfo> getAllEntryFieldInfos() {
        return allEntryFieldInfos;
    }
}
