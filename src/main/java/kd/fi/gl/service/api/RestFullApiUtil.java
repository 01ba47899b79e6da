/*
 * Helpers for the ledger's open REST API metadata. One method maps base data numbers to ids, and
 * another loads an open_rest_api record by number and app and attaches the gl_voucher entity
 * object to it. The third derives dotted full names for a record's response body entries in place.
 * No state is shared between calls.
 */
package kd.fi.gl.service.api;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class RestFullApiUtil {
    private static final String ENTRY_MARK = "open_rest_resp_body";
    private static final String RESOURCE_PATH = "resource_path";
    private static final String RESP_BODY_FULL_NAME = "resp_body_full_name";
    private static final String RESP_BODY_NAME = "resp_body_name";
    /**
     * First path segments dropped from full names, so fields under pagination or data are named
     * from the next level down.
     */
    private static final Set<String> NAME_TO_FULL_PATH = ImmutableSet.of("pagination","data");

    public static Map<String, Set<Long>> numTransferToId(String entityName, Set<String> nums){
        return numTransferToId(entityName, nums, null);
    }

    /**
     * A number can match several ids, so each number keys a set. Numbers with no row are absent
     * from the map rather than mapped to an empty set.
     */
    public static Map<String, Set<Long>> numTransferToId(String entityName, Set<String> nums, QFilter extFilter) {
        QFilter filter = new QFilter("number", "in", nums);
        if (extFilter != null) {
            filter.and(extFilter);
        }
        Map<String, Set<Long>> numToIdMap = new HashMap<>(8);
        try (DataSet ds =
                     QueryServiceHelper.queryDataSet("numTransferToId_" + entityName, entityName, "id,number", new QFilter[]{filter}, null, -1)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                numToIdMap.computeIfAbsent(row.getString("number"), k -> new HashSet<>()).add(row.getLong("id"));
            }
        }
        return numToIdMap;
    }

    /**
     * 根据number和应用查询对应的open_rest_api的DynamicObject
     */
    public static DynamicObject getApiDynamicObject(String number,String AppID) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("app", "=", AppID));
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache("open_rest_api", filter.toArray());

        QFilter voucherEntityFilter = new QFilter("id", "=", "gl_voucher");
        // The bizobject is always set to the gl_voucher entity object, whatever number or app was
        // loaded.
        api.set("bizobject",BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject","name,number",voucherEntityFilter.toArray()));

        return api;
    }

    public static void resetBodyFullName(DynamicObject api) {
        // 复制响应体分录后按seq排序，保证父节点先于子节点处理
        List<DynamicObject> bodyList = new ArrayList<>(api.getDynamicObjectCollection(ENTRY_MARK));
        bodyList.sort((o1, o2) -> {
            int seq1 = o1.getInt("seq");
            int seq2 = o2.getInt("seq");
            return seq1 - seq2;
        });
        Map<Long, String> idToNameMap = new HashMap<>(8);
        // Entries are visited in seq order, so a parent's name is already in idToNameMap when its
        // children come. Entries that already hold a full name keep it and only add it to the map.
        for (DynamicObject body : bodyList) {
            String resp_body_full_name = body.getString(RESP_BODY_FULL_NAME);
            if (StringUtils.isNotEmpty(resp_body_full_name)) {
                idToNameMap.put(body.getLong("id"), resp_body_full_name);
                continue;
            }
            long id = body.getLong("id");
            long pId = body.getLong("pid");
            String fullName = body.getString(RESP_BODY_NAME);
            if(pId > 0){
                String parentFullName = idToNameMap.get(pId);
                fullName = StringUtils.isEmpty(parentFullName) ? fullName : parentFullName + "." + fullName;
            }
            String[] split = fullName.split("\\.");
            // Only the first segment is stripped, and only when more follow. A child entries under
            // parent data gives data.entries, stored as entries, so a grandchild amount becomes
            // entries.amount; data alone stays data.
            if(split.length > 1 && NAME_TO_FULL_PATH.contains(split[0])){
                fullName = fullName.replaceFirst(split[0]+"\\.", "");
            }
            idToNameMap.put(id, fullName);
            body.set(RESP_BODY_FULL_NAME, fullName);
        }
    }

}
