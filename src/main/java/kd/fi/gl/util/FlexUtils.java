package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算维度（弹性域）工具
 */
public class FlexUtils {

    /**
     * 维度组合ID转维度值
     * @param assgrpIds 维度组合ID（gl_assist_bd.hg）
     * @return 维度组合ID -> (弹性域字段 asstype -> 维度值 assval)；不存在的ID不返回
     */
    public static Map<Long, Map<String, Object>> assgrpIdsToValue(Collection<Long> assgrpIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(assgrpIds.size());
        for (DynamicObject row : QueryServiceHelper.query("gl_assist_bd", "hg, asstype, assval", new QFilter("hg", "in", assgrpIds).toArray())) {
            result.computeIfAbsent(row.getLong("hg"), hg -> new HashMap<>(8)).put(row.getString("asstype"), row.get("assval"));
        }
        return result;
    }
}
