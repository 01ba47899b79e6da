/*
 * Holds a table keyed by source account code and source combination ID whose cells are the
 * targets; the getter returns that same table, not a copy.
 */
package kd.fi.gl.operation;

import com.google.common.collect.Table;

/**
 * 科目及维度组合的自定义对照：源科目编码、源维度组合 -> 目标科目及维度组合
 */
public class CustomAccountAssgrpMappingInfo {

    private final Table<String, Long, TarAccountAssgrpInfo> finalMapping;

    public CustomAccountAssgrpMappingInfo(Table<String, Long, TarAccountAssgrpInfo> finalMapping) {
        this.finalMapping = finalMapping;
    }

    public Table<String, Long, TarAccountAssgrpInfo> getFinalMapping() {
        return finalMapping;
    }
}
