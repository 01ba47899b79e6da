/*
 * Resolves base-data numbers to ids for an entity, using masterid where the entity has one. For
 * tree-shaped entities it adds every descendant, found by walking the parent field one level at a
 * time.
 */
package kd.fi.gl.acct.handle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料明细：按编码取ID（有主ID时取主ID），树形基础资料连同其下级
 */
public class MakeBaseDateDetailHelper {

    /**
     * @return 编码 -> 该编码及其下级的ID
     */
    public Map<String, Set<Long>> getDetailAssists(String entityId, Set<String> valueNumbers, List<QFilter> filters) {
        String idField = EntityMetadataCache.getDataEntityType(entityId).getProperty("masterid") == null ? "id" : "masterid";
        // The array is one slot longer than the caller's filters, so the number filter is appended
        // without changing the caller's list.
        QFilter[] all = filters.toArray(new QFilter[filters.size() + 1]);
        all[filters.size()] = new QFilter("number", "in", valueNumbers);
        Map<String, Set<Long>> numberToIds = new HashMap<>(valueNumbers.size());
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), entityId, idField + " vid, number", all, null)) {
            Set<Long> ids = numberToIds.computeIfAbsent(row.getString("number"), number -> new HashSet<>());
            ids.add(row.getLong("vid"));
            // For a tree entity, each row also adds the descendants of every id collected so far
            // under its number.
            if (hasParent(entityId)) {
                getDetailAssisttContinueNumbers(entityId, new HashSet<>(ids), filters).forEach(id -> ids.add(((Number) id).longValue()));
            }
        }
        return numberToIds;
    }

    /**
     * @return 是否树形基础资料（有上级）
     */
    public boolean hasParent(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId).getProperty("parent") != null;
    }

    /**
     * @return 给定ID的所有下级ID
     */
    public Set<Object> getDetailAssisttContinueNumbers(String entityId, Set<Object> ids, List<QFilter> filters) {
        // Each pass queries the children of the previous level. An id already seen is not queued
        // again, so the loop ends even if parent links form a cycle.
        Set<Object> descendants = new HashSet<>();
        Set<Object> parents = new HashSet<>(ids);
        while (!parents.isEmpty()) {
            QFilter[] all = filters.toArray(new QFilter[filters.size() + 1]);
            all[filters.size()] = new QFilter("parent", "in", parents);
            parents = new HashSet<>();
            for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), entityId, "id", all, null)) {
                if (descendants.add(row.getLong("id"))) {
                    parents.add(row.getLong("id"));
                }
            }
        }
        return descendants;
    }
}
