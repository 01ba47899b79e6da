/*
 * Converts between assist-combination IDs and their flex-field values in gl_assist_bd, where each
 * row holds one combination ID (hg), one flex field (asstype) and its value (assval). It also maps
 * assist type IDs to flex fields, parses "flex:value" text and builds the dynamic balance entity
 * joined by flex fields. The batch replacers pass parsed maps to getOrCreateAssgrpId, which finds
 * an equal combination or saves a new one.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;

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
        // All IDs are read in one query and rows are grouped by hg, so an ID with three rows
        // yields a map of three flex fields.
        for (DynamicObject row : QueryServiceHelper.query("gl_assist_bd", "hg, asstype, assval", new QFilter("hg", "in", assgrpIds).toArray())) {
            result.computeIfAbsent(row.getLong("hg"), hg -> new HashMap<>(8)).put(row.getString("asstype"), row.get("assval"));
        }
        return result;
    }

    /**
     * 余额动态实体：按弹性域字段关联维度组合
     * @return (动态实体, 附加过滤条件, 附加查询字段)
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(List<String> flexFields,
            String balanceEntity, boolean selectFlex) {
        Map<String, Set<Object>> flexToValues = new LinkedHashMap<>();
        // Each flex field gets an empty value set, and the LinkedHashMap keeps the order of
        // flexFields.
        flexFields.forEach(flex -> flexToValues.put(flex, new HashSet<>(0)));
        FlexDynamicOrmVO vo = FlexDynamicOrmBuildHelper.build(balanceEntity, flexToValues, OrmJoinType.AUTO, selectFlex);
        return Triple.of(vo.getMainEntityType(), vo.getFilters(), vo.getSelectFields());
    }

    /**
     * @return 核算维度类型ID -> 弹性域字段
     */
    public static Map<Long, String> batchGetFlexFields(List<Long> assistTypeIds) {
        Map<Long, String> flexFields = new LinkedHashMap<>(assistTypeIds.size());
        // Entries follow the order of the query rows, and IDs with no bd_asstacttype row are
        // absent.
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "id, flexfield", new QFilter("id", "in", assistTypeIds).toArray())) {
            flexFields.put(type.getLong("id"), type.getString("flexfield"));
        }
        return flexFields;
    }

    /**
     * @param assgrpValue 维度组合的值：弹性域:值,弹性域:值
     * @return 弹性域字段 -> 维度值
     */
    public static Map<String, Object> parseAssgrpValue(String assgrpValue) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (assgrpValue != null && !assgrpValue.isBlank()) {
            // Example: "f0001:82, f0002:61" gives {f0001=82, f0002=61}. The limit of 2 keeps any
            // later colon inside the value. A pair without a colon, or with a non-numeric value,
            // throws.
            for (String pair : assgrpValue.split(",")) {
                String[] flexAndValue = pair.split(":", 2);
                values.put(flexAndValue[0].trim(), Long.valueOf(flexAndValue[1].trim()));
            }
        }
        return values;
    }

    /**
     * @param group 弹性域字段 -> 维度值
     * @return 维度值与之完全相同的已有维度组合，没有时新建的维度组合
     */
    public static long getOrCreateAssgrpId(Map<String, Object> group) {
        Map<Long, Map<String, Object>> groups = new HashMap<>();
        long maxGroupId = 0L;
        // Rows are read with no filter, so each call sees every combination, including ones saved
        // by earlier calls.
        for (DynamicObject row : QueryServiceHelper.query("gl_assist_bd", "hg, asstype, assval", null)) {
            groups.computeIfAbsent(row.getLong("hg"), hg -> new HashMap<>()).put(row.getString("asstype"), row.get("assval"));
            maxGroupId = Math.max(maxGroupId, row.getLong("hg"));
        }
        for (Map.Entry<Long, Map<String, Object>> existing : groups.entrySet()) {
            // Map equality needs the same flex fields with equal values, so a stored group with an
            // extra field does not match.
            if (existing.getValue().equals(group)) {
                return existing.getKey();
            }
        }
        // If the largest stored hg is 40, the new ID is 41; an empty table gives 1.
        long groupId = maxGroupId + 1;
        List<Map<String, Object>> rows = new ArrayList<>(group.size());
        // One row per flex field is saved under the new ID, and the save result goes through
        // OperationHelper.check before the ID is returned.
        group.forEach((flex, value) -> rows.add(Map.of("hg", groupId, "asstype", flex, "assval", value)));
        OperationHelper.check(OperationHelper.executeSaveByWebApi("gl", "gl_assist_bd", rows, new HashMap<>(0), true));
        return groupId;
    }
}
