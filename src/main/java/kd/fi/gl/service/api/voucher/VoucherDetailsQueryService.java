/*
 * Serves a single-record voucher query whose filter column comes from the request path.
 * innerHandle takes the first path parameter name and appends an equality filter on the column of
 * that same name to the wrapped QueryOneApi's filter list. It then passes the request to that api.
 * The nested subclass overrides getFilterList and innerHandle as public methods that only call the
 * parent's versions, so the service can reach them.
 */
package kd.fi.gl.service.api.voucher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.op.QueryOneApi;

/**
 * 凭证详情查询服务，按请求路径中的参数查询凭证详情
 */
public class VoucherDetailsQueryService {

    private VoucherDetailsQueryApi api;

    public VoucherDetailsQueryService(DynamicObject cfg) {
        this.api = new VoucherDetailsQueryApi(cfg);
    }

    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam, Object formatBody, Map<String, Object> formatHeaders) {
        List<Map<String, Object>> filterList = api.getFilterList();
        // Only the first key of formatPath is used, and an empty path map makes next() throw
        // NoSuchElementException.
        String requestParamField = formatPath.keySet().iterator().next();
        // The filter is added before delegating, so that it is in the filter list when the api
        // handles the request.
        buildFilterMap(filterList, requestParamField);
        return api.innerHandle(formatPath, formatQueryParam, formatBody, formatHeaders);
    }


    /**
     * 构造过滤条件，将前端传入的参数作为查询凭证当前字段的过滤条件
     */
    private void buildFilterMap(List<Map<String, Object>> filterList, String requestParamField) {
        // No link, brackets or constant are set: the entry compares the column named by the path
        // key with "=" against the variable of the same name.
        Map<String, Object> filterMap = new HashMap<>(8);
        filterMap.put("filter_link", "");
        filterMap.put("filter_var", requestParamField);
        filterMap.put("filter_column", requestParamField);
        filterMap.put("filter_compare", "=");
        filterMap.put("filter_left_bracket", "");
        filterMap.put("filter_right_bracket", "");
        filterMap.put("filter_constant", null);
        filterList.add(filterMap);
    }

    static class VoucherDetailsQueryApi extends QueryOneApi {

        public VoucherDetailsQueryApi(DynamicObject cfg) {
            super(cfg);
        }

        @Override
        public List<Map<String, Object>> getFilterList() {
            return super.getFilterList();
        }

        @Override
        public RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam, Object formatBody, Map<String, Object> formatHeaders) {
            return super.innerHandle(formatPath, formatQueryParam, formatBody, formatHeaders);
        }
    }
}
