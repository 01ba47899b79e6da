/*
 * Immutable pair of a target account object and the combination ID it maps to.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 自定义对照的目标：目标科目及目标维度组合
 */
public class TarAccountAssgrpInfo {

    private final DynamicObject tarAccDyn;

    private final long assgrpIdNew;

    public TarAccountAssgrpInfo(DynamicObject tarAccDyn, long assgrpIdNew) {
        this.tarAccDyn = tarAccDyn;
        this.assgrpIdNew = assgrpIdNew;
    }

    public DynamicObject getTarAccDyn() {
        return tarAccDyn;
    }

    public long getAssgrpIdNew() {
        return assgrpIdNew;
    }

    @Override
    public String toString() {
        // Reads the account's number, so tarAccDyn must not be null when this is printed.
        return "TarAccountAssgrpInfo{account=" + tarAccDyn.getString("number") + ", assgrpIdNew=" + assgrpIdNew + "}";
    }
}
