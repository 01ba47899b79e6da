// Stand-in for the open API's query-one operation: reads one record of the configuration's business
// object (bizobject.number), filtered by the filter list (each filter_column compared with the
// request value named by filter_var, or filter_constant; all and-ed), and shapes the body by the
// configuration's response fields (open_rest_resp_body.resp_body_full_name): a reference as a map
// of its fields, an entry as a list of maps.
package kd.bos.open.v3.core.model.api.op;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryOneApi {

    private final DynamicObject config;

    private final List<Map<String, Object>> filterList = new ArrayList<>();

    public QueryOneApi(DynamicObject config) {
        this.config = config;
    }

    public List<Map<String, Object>> getFilterList() {
        return filterList;
    }

    public RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam, Object formatBody,
            Map<String, Object> formatHeaders) {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, Object> filter : filterList) {
            Object var = filter.get("filter_var");
            Object value = filter.get("filter_constant") != null ? filter.get("filter_constant")
                    : formatPath.containsKey(var) ? formatPath.get(var) : formatQueryParam.get(var);
            filters.add(new QFilter((String) filter.get("filter_column"), (String) filter.get("filter_compare"), value));
        }
        List<String> names = new ArrayList<>();
        config.getDynamicObjectCollection("open_rest_resp_body").forEach(field -> names.add(field.getString("resp_body_full_name")));
        Map<String, Object> fields = new LinkedHashMap<>();
        List<String> leaves = new ArrayList<>();
        for (String name : names) {
            if (names.stream().noneMatch(other -> other.startsWith(name + "."))) {
                leaves.add(name);
                addField(fields, name.split("\\."));
            }
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(config.getDynamicObject("bizobject").getString("number"),
                String.join(",", leaves), filters.toArray(new QFilter[0]));
        return new RestApiResponse<>(HttpStatusCode.OK, found.length == 0 ? null : shape(found[0], fields));
    }

    @SuppressWarnings("unchecked")
    private static void addField(Map<String, Object> fields, String[] path) {
        Map<String, Object> node = fields;
        for (int i = 0; i < path.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(path[i], key -> new LinkedHashMap<String, Object>());
        }
        node.put(path[path.length - 1], null);
    }

    @SuppressWarnings("unchecked")
    private static Object shape(Object value, Object fields) {
        if (fields == null) {
            return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(item -> list.add(shape(item, fields)));
            return list;
        }
        if (!(value instanceof DynamicObject)) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        ((Map<String, Object>) fields).forEach((name, sub) -> map.put(name, shape(((DynamicObject) value).get(name), sub)));
        return map;
    }
}
