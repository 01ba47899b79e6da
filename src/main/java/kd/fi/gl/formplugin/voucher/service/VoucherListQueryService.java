/*
 * Serves paged voucher lists shaped by a nested map of select fields. queryVoucherIds applies the
 * org, book type and period filters plus the caller's filters, and returns sorted distinct IDs.
 * getData cuts a page from those IDs and loads the vouchers with every leaf path of the field map.
 * It then swaps entry common-dimension IDs for base-data objects and converts each voucher to
 * nested maps with toMap. getRealCount and getBillDataCount reuse the same query, counting voucher
 * IDs or entry IDs. Each call runs the full ID query again.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.voucher.VoucherListQueryParam;
import kd.fi.bd.vo.CommonAssist;

/**
 * 凭证列表查询：按组织、账簿类型、期间及过滤条件查询凭证，按凭证ID排序分页，
 * 每张凭证按返回字段树组装（基础资料为下级字段的Map，分录为Map的列表，公共维度取自其值来源）
 */
public class VoucherListQueryService {

    /**
     * @return 一页凭证
     */
    public List<Map<String, Object>> getData(VoucherListQueryParam param) {
        // The IDs come from a TreeSet, so they are ascending and the page order follows voucher
        // ID.
        List<Long> voucherIds = new ArrayList<>(queryVoucherIds(param, "id"));
        // Both bounds are clamped to the list size, so a start past the end gives an empty page.
        // E.g. 25 IDs, start 20, limit 10 gives indexes 20 to 25.
        List<Long> pageIds = voucherIds.subList(Math.min(param.getStart(), voucherIds.size()),
                Math.min(param.getStart() + param.getLimit(), voucherIds.size()));
        List<Map<String, Object>> rows = new ArrayList<>(pageIds.size());
        if (pageIds.isEmpty()) {
            return rows;
        }
        // org and booktype are always loaded, even when not selected, because fillCommonAssists
        // needs them to find the dimension table.
        Set<String> properties = new LinkedHashSet<>(Arrays.asList("org", "booktype"));
        addPaths("", param.getSelectFields(), properties);
        // The field map is flattened to dotted paths, e.g. {entries: {account: {number: 1}}} gives
        // entries.account.number.
        Map<Object, DynamicObject> vouchers = BusinessDataServiceHelper.loadFromCache("gl_voucher", String.join(",", properties),
                new QFilter("id", "in", pageIds).toArray());
        // Rows follow the pageIds order, not the order of the loaded map.
        for (Long voucherId : pageIds) {
            DynamicObject voucher = vouchers.get(voucherId);
            fillCommonAssists(voucher);
            rows.add(toMap(voucher, param.getSelectFields()));
        }
        return rows;
    }

    /**
     * @return 符合条件的凭证数
     */
    public int getRealCount(VoucherListQueryParam param) {
        return queryVoucherIds(param, "id").size();
    }

    /**
     * @return 符合条件的凭证分录行数
     */
    public int getBillDataCount(VoucherListQueryParam param) {
        // Selecting entries.id gives one row per entry, so the distinct set counts entry lines
        // rather than vouchers.
        return queryVoucherIds(param, "entries.id").size();
    }

    private Set<Long> queryVoucherIds(VoucherListQueryParam param, String idField) {
        // The org, book type and period filters are always applied; the caller's filters and flex
        // filters are added only when present.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", param.getOrgIds()));
        filters.add(new QFilter("booktype", "in", param.getBookTypeIds()));
        filters.add(new QFilter("period", "in", param.getPeriodIds()));
        if (param.getFilters() != null) {
            filters.addAll(param.getFilters());
        }
        if (param.getFlexFilters() != null) {
            filters.addAll(param.getFlexFilters());
        }
        Set<Long> ids = new TreeSet<>();
        // The chosen field is aliased rowid so voucher and entry IDs are read the same way; rows
        // with a null value are skipped.
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", idField + " rowid", filters.toArray(new QFilter[0]))) {
            if (row.get("rowid") != null) {
                ids.add(row.getLong("rowid"));
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static void addPaths(String prefix, Map<String, Object> fields, Set<String> paths) {
        // Recurses into nested maps, extending the prefix with the name and a dot; any non-map
        // value marks a leaf path.
        fields.forEach((name, sub) -> {
            if (sub instanceof Map) {
                addPaths(prefix + name + ".", (Map<String, Object>) sub, paths);
            } else {
                paths.add(prefix + name);
            }
        });
    }

    /**
     * 分录的公共维度（comassist序号）由ID换为其值来源的基础资料
     */
    private static void fillCommonAssists(DynamicObject voucher) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        // A voucher without entries, or without an org or book type, is left as loaded.
        if (entries == null || entries.isEmpty() || voucher.getDynamicObject("org") == null || voucher.getDynamicObject("booktype") == null) {
            return;
        }
        List<CommonAssist> commonAssists = ComAssistTable.get(voucher.getLong("org"), voucher.getLong("booktype"))
                .map(ComAssistTable::getCommonAssists).orElse(new ArrayList<>(0));
        for (CommonAssist commonAssist : commonAssists) {
            String field = "comassist" + commonAssist.getSeq();
            // The first entry's value decides the field: only a Long there makes every entry's
            // value convert; otherwise this dimension is skipped.
            if (!(entries.get(0).get(field) instanceof Long)) {
                continue;
            }
            // Distinct IDs from all entries are loaded in one query with number and name.
            Set<Object> ids = new LinkedHashSet<>();
            entries.forEach(entry -> ids.add(entry.get(field)));
            Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache(commonAssist.valueSource, "number,name",
                    new QFilter("id", "in", ids).toArray());
            // An ID with no loaded record becomes null on the entry.
            entries.forEach(entry -> entry.set(field, values.get(entry.get(field))));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(DynamicObject object, Map<String, Object> fields) {
        Map<String, Object> map = new LinkedHashMap<>(fields.size());
        fields.forEach((name, sub) -> {
            Object value = object.get(name);
            // A leaf field yields the value itself, or its id when the value is a base-data
            // object.
            if (!(sub instanceof Map)) {
                map.put(name, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            } else if (value instanceof DynamicObjectCollection) {
                // An entry collection becomes a list of maps, each built from the same sub-fields.
                List<Map<String, Object>> list = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(item -> list.add(toMap(item, (Map<String, Object>) sub)));
                map.put(name, list);
            } else {
                // A single base-data object becomes a nested map; any other value under sub-fields
                // gives null.
                map.put(name, value instanceof DynamicObject ? toMap((DynamicObject) value, (Map<String, Object>) sub) : null);
            }
        });
        return map;
    }
}
