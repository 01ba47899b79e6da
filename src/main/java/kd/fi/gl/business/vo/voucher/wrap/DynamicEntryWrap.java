/*
 * Writes dimension-combination ids into a wrapped voucher entry. Each setter writes the id field
 * that GLField.id_ derives for assgrp or descassgrp directly on the given DynamicObject.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

/**
 * 凭证分录：维度组合的回写
 */
public class DynamicEntryWrap {

    private final DynamicObject entry;

    public DynamicEntryWrap(DynamicObject entry) {
        this.entry = entry;
    }

    public void setAssgrpId(long assgrpId) {
        entry.set(GLField.id_("assgrp"), assgrpId);
    }

    public void setDescAssgrpId(long descAssgrpId) {
        entry.set(GLField.id_("descassgrp"), descAssgrpId);
    }
}
