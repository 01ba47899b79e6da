/*
 * Answers a REST balance query with one page of balance rows, each turned into a map keyed by the
 * requested aliases. It validates the raw parameters and converts them to an ID-based object, then
 * fetches rows through BalanceQueryServiceImpl. When assistant accounting fields are involved, it
 * collects the base data IDs those columns hold and loads their number and name in batches, one
 * batch per accounting type. It attaches them to each row under "assgrp". Pagination asks for one
 * extra row to work out has_more, and the request's cache is cleared once no page follows.
 */
package kd.fi.gl.service.api.balance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.service.balance.BalanceQueryApiService;

/**
 * ClassName:BalanceQueryApiServiceImpl
 * Package:kd.fi.gl.service.api.balance
 */
public class BalanceQueryApiServiceImpl implements BalanceQueryApiService {

    @Override
    public Map<String, Object> queryBalance(Map<String, Object> patchParams, Map<String, Object> queryParams) {
        // Errors are checked twice because both the constructor's parsing and the later conversion
        // to IDs can record an error message.
        try {
            BalanceQueryApi balanceQueryApi = new BalanceQueryApi(queryParams);
            validateErrorMsg(balanceQueryApi.getErrorMsg());
            BalanceQueryApiID balanceQueryApiID = balanceQueryApi.toBalanceQueryApiParam();
            validateErrorMsg(balanceQueryApi.getErrorMsg());
            return handleBalance(balanceQueryApiID, balanceQueryApi); // 返回包含分页信息的结果
        } catch (Exception e) {
            // Every exception is rewrapped here, including the RestApiException from
            // validateErrorMsg and the INTERNAL_SERVER_ERROR from getBalance, so the caller always
            // gets BAD_REQUEST with the original message.
            throw new RestApiException(e.getMessage(), HttpStatusCode.BAD_REQUEST);

        }
    }

    /**
     * A blank message means the step succeeded; any other text ends the request as BAD_REQUEST.
     */
    private void validateErrorMsg(String errorMsg) {
        if (StringUtils.isBlank(errorMsg)) {
            return;
        }
        throw new RestApiException(errorMsg, HttpStatusCode.BAD_REQUEST);
    }

    /**
     * 处理余额数据并返回包含分页信息的最终结果
     *
     * @param apiIdParams 余额查询参数（已转换为ID格式）
     * @param apiParam    原始API参数
     * @return 包含data和pagination的Map
     */
    private Map<String, Object> handleBalance(BalanceQueryApiID apiIdParams, BalanceQueryApi apiParam) {
        // 保存原始limit值，用于后续判断
        int originalLimit = apiIdParams.getLimit();
        // The parameter object is changed in place before getBalance serializes it, so the extra
        // row reaches the query: with limit 20 the query asks for 21, and a 21st row proves
        // another page exists.
        apiIdParams.setLimit(originalLimit + 1); // 多查询一条用于判断是否有更多数据

        // 1. 查询数据
        DataSet balance = getBalance(apiIdParams);

        // The finally block closes the DataSet even when parsing or pagination throws.
        try {
            List<Map<String, Object>> resultList = parseBalanceDataSet(balance, apiParam, apiIdParams);

            // 根据原始limit判断是否有更多数据，如果有则移除多查询的一条
            int resultCount = resultList.size();
            // resultCount keeps the size from before the removal, so buildPagination still sees 21
            // > 20 after the list shrinks back to 20.
            if (resultCount > originalLimit) {
                resultList.remove(originalLimit);
            }

            // 构建最终返回结果
            Map<String, Object> result = new HashMap<>(10);
            result.put("data", resultList);

            // 构建分页信息 - hasMore 判断基于多查询的数据，但count使用原始限制
            Map<String, Object> pagination = buildPagination(resultCount, originalLimit, apiIdParams.getOffSet());
            // The cache keyed by requestId is cleared only when has_more is false or absent;
            // earlier pages leave it in place.
            if (((pagination.get("has_more") == null) || !(boolean) pagination.get("has_more"))) {
                // 清理缓存
                CacheBalanceServiceImpl cacheBalanceService = new CacheBalanceServiceImpl();
                cacheBalanceService.clearCache(apiIdParams.getRequestId());
            }
            result.put("pagination", pagination);
            return result;
        } finally {
            if (balance != null) {
                balance.close();
            }
        }
    }

    /**
     * 构建分页信息
     *
     * @param resultSize 当前结果集大小
     * @param limit      每页限制
     * @param offSet     当前偏移量
     * @return 分页信息Map
     */
    private Map<String, Object> buildPagination(int resultSize, int limit, int offSet) {
        Map<String, Object> pagination = new HashMap<>(4);
        // 是否还有更多数据，如果返回条数大于limit，则还有下一页
        boolean hasMore = resultSize > limit;
        pagination.put("has_more", hasMore);
        pagination.put("limit", limit);
        // With limit 20, 21 fetched rows give has_more true and count 20, while 7 rows give
        // has_more false and count 7.
        pagination.put("count", hasMore?limit:resultSize);
        pagination.put("offset", offSet);
        return pagination;

    }

    /**
     * The parameters travel to the query service as a JSON string; queryBalance later rewraps the
     * serialization error's status as BAD_REQUEST.
     */
    private DataSet getBalance(BalanceQueryApiID params) {
        try {
            BalanceQueryServiceImpl balanceQueryService = new BalanceQueryServiceImpl();
            return balanceQueryService.queryBalance(JSONUtils.toString(params));
        } catch (IOException e) {
            throw new RestApiException(e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A null DataSet yields an empty list, which still produces an empty data array and has_more
     * false.
     */
    private List<Map<String, Object>> parseBalanceDataSet(DataSet dataSet, BalanceQueryApi apiParam, BalanceQueryApiID apiIdParams) {
        if (dataSet == null) {
            return new ArrayList<>(0);
        }

        // 解析查询字段
        Set<String> balanceFields = new HashSet<>(apiIdParams.getSelect());
        // item2 holds the output aliases; they become both the DataSet column names read here and
        // the keys of each result map, so an empty alias list returns no rows.
        Tuple<List<String>, List<String>> fieldAndAlias = ApiFieldsUtils.parseFieldAndAliasBatch(balanceFields);
        List<String> aliaSelect = fieldAndAlias.item2;
        if(aliaSelect == null || aliaSelect.isEmpty()) {
            return new ArrayList<>(0);
        }
        // 检查是否需要辅助核算字段信息
        Map<String, String> assistFlexFieldMap = apiParam.getAssistFlexFieldMap();
        // Without an assist field map, rows are copied as plain alias-to-value maps and no base
        // data is queried.
        if (assistFlexFieldMap == null || assistFlexFieldMap.isEmpty()) {
            // 没有辅助核算字段，直接返回简单结构
            return convertToSimpleList(dataSet,  aliaSelect);
        }

        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // 获取需要处理的辅助核算字段（如flexfield_startwithf5hy332de0gw等）
        Set<String> flexSet = new HashSet<>(assistFlexFieldMap.values());
        Set<String> assistFlexFields = new HashSet<>(10);
        // 收集数据集中出现的辅助核算字段（优先使用别名）
        for (Field field : fields) {
            String fieldName = field.getName();
            String alias =field.getAlias();
            String effectiveName = StringUtils.isNotBlank(alias) ? alias : fieldName;
            if (flexSet.contains(fieldName)) {
                assistFlexFields.add(effectiveName);
            }
        }
        // 提取辅助核算ID并批量查询
        Map<String /* flexField */, Set<Object> /* baseDataIds */> flexToIdsMap = extractFlexIds(dataSet.copy(),
                assistFlexFields);
        // extractFlexIds received a copy so that iterating it leaves the original DataSet
        // available to convertToApiFormat.
        AssistBaseDataCache cache = queryAssistData(flexToIdsMap);

        // 将辅助信息融入到原有数据结构中
        return convertToApiFormat(dataSet, cache, aliaSelect, assistFlexFields);
    }

    /**
     * 提取所有辅助核算字段的ID
     */
    private Map<String, Set<Object>> extractFlexIds(DataSet dataSet, Set<String> assistFlexFields) {
        // Each set removes duplicate IDs, so an ID repeated across rows is looked up once; null
        // cell values are added too and filtered out in buildAssistInfoMap.
        Map<String, Set<Object>> flexToIdsMap = new HashMap<>(10);
        for (Row row : dataSet) {
            for (String flexField : assistFlexFields) {
                flexToIdsMap.computeIfAbsent(flexField, k -> new HashSet<>(10)).add(row.get(flexField));
            }
        }
        dataSet.close();
        return flexToIdsMap;
    }

    /**
     * 查询辅助核算基础数据
     */
    private AssistBaseDataCache queryAssistData(Map<String, Set<Object>> flexToIdsMap) {
        AssistBaseDataCache cache = new AssistBaseDataCache();

        // 获取辅助核算类型信息
        Set<String> flexFields = flexToIdsMap.keySet();
        // key: flexField,value:实体ID
        Map<String, String> flexToEntityIdMap = new HashMap<>(10);
        // key: flexField,value:核算项number
        Map<String, String> flexToNumberMap = new HashMap<>(10);
        // Accounting type records are looked up by the collected field names to learn each type's
        // number and where its values come from.
        QFilter fflexs = new QFilter("flexfield", QCP.in, flexFields);
        DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
                "flexfield,number,valuesource,valuetype", fflexs.toArray(), null);
        for (Row row : assistSet) {
            String entityId;
            String valType = row.getString("valuetype");
            // Value type "1" reads the entity named in valuesource, and "2" uses
            // bos_assistantdata_detail. Any other type is skipped, so its field gets no entity and
            // buildAssistInfoMap treats its IDs as literal values.
            switch (valType) {
                case "1":
                    entityId = row.getString("valuesource");
                    break;
                case "2":
                    entityId = "bos_assistantdata_detail";
                    break;
                default:
                    continue;
            }
            String flex = row.getString("flexfield");
            flexToEntityIdMap.put(flex, entityId);
            flexToNumberMap.put(flex, row.getString("number"));
        }
        assistSet.close();

        // The type number becomes the key under "assgrp" in each row, so fields without a number
        // are left out there.
        cache.flexToNumberMap.putAll(flexToNumberMap);

        // 按辅助核算维度批量查询实体数据
        for (Map.Entry<String, Set<Object>> entry : flexToIdsMap.entrySet()) {
            String flex = entry.getKey();
            Set<Object> ids = entry.getValue();
            String entityId = flexToEntityIdMap.get(flex);

            // 普通实体默认则封装缓存对象
            if (ids != null && !ids.isEmpty()) {
                Map<Object, AssistBaseInfo> idToEntityMap = buildAssistInfoMap(ids, entityId);
                cache.normalAssistCache.put(flex, idToEntityMap);
            }
        }
        return cache;
    }

    /**
     * 构建辅助核算基础数据信息映射（支持多维度）
     */
    private Map<Object, AssistBaseInfo> buildAssistInfoMap(Set<Object> ids, String entityId) {
        Map<Object, AssistBaseInfo> idToEntityMap = new HashMap<>(10);
        // With no entity, each non-null value stands for itself: a value "A01" becomes number
        // "A01" and name "A01".
        if (entityId == null) {
            // 如果是自定义值类型
            ids.stream().filter(Objects::nonNull).forEach(id -> {
                String idStr = id.toString();
                idToEntityMap.put(id, new AssistBaseInfo(idStr, idStr));
            });
        } else {
            // Numbers are narrowed with longValue and other values are parsed as text; a value
            // that is not a decimal integer throws NumberFormatException.
            Set<Long> longIds = ids.stream().filter(Objects::nonNull)
                    .map(id -> id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString()))
                    .collect(Collectors.toSet());
            // If every ID was null, the entity query is skipped.
            if (longIds.isEmpty()) {
                return idToEntityMap;
            }
            DataSet ds = queryEntityId(entityId, longIds);
            // 按ID映射编码和名称
            for (Row row : ds) {
                // Keys are Long values from getLong, so a later lookup by a row's raw value
                // matches only when that value equals the Long, as HashMap uses equals.
                Object id = row.getLong("id");
                AssistBaseInfo info = new AssistBaseInfo(row.getString("number"), row.getString("name"));
                idToEntityMap.put(id, info);
            }
            ds.close();
        }
        return idToEntityMap;
    }

    /**
     * 将辅助信息融入到原有数据结构中
     */
    private List<Map<String, Object>> convertToApiFormat(DataSet dataSet, AssistBaseDataCache cache,
            List<String> selectFields,Set<String> assistFlexFields) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // This walks the original DataSet, so each output row lines up with one balance row.
        for (Row row : dataSet) {
            Map<String, Object> rowData = new HashMap<>(10);
            Map<String, Object> assgrpMap = new HashMap<>(10);
            // A field adds an assgrp entry only when its ID is non-null, its cache map and info
            // exist, and its type number is not blank; failing any check drops it silently.
            assistFlexFields.forEach(assistField -> {
                Object id = row.get(assistField);
                if (id != null) {
                    // 处理基础数据类型
                    Map<Object, AssistBaseInfo> idToInfoMap = cache.normalAssistCache.get(assistField);
                    if (idToInfoMap != null) {
                        AssistBaseInfo info = idToInfoMap.get(id);
                        if (info != null) {
                            String assistNumber = cache.flexToNumberMap.get(assistField);
                            if(StringUtils.isNotBlank(assistNumber)){
                                Map<String, Object> infoMap = new HashMap<>(10);
                                infoMap.put("number", info.number);
                                infoMap.put("name", info.name);
                                assgrpMap.put(assistNumber, infoMap);
                            }
                        }
                    }
                }
            });

                // Rows with no resolved assist data carry no assgrp key at all.
                if (!assgrpMap.isEmpty()) {
                    rowData.put("assgrp", assgrpMap);
                }
            // 添加其他普通字段
            for(String field : selectFields) {
                // Values are read by alias, matching the column names that the select in
                // BalanceQueryServiceImpl produced.
                rowData.put(field, row.get(field));
            }
            result.add(rowData);
        }
        return result;
    }

    /**
     * 转换为简单列表格式（无辅助核算字段）
     */
    private List<Map<String, Object>> convertToSimpleList(DataSet dataSet, List<String> selectFields) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        for (Row row : dataSet) {
            Map<String, Object> rowData = new HashMap<>(10);
            // 添加其他普通字段
            for(String field : selectFields) {
                rowData.put(field, row.get(field));
            }
            result.add(rowData);
        }

        return result;
    }
    /**
     * 辅助核算基础数据缓存
     */
    private static class AssistBaseDataCache {
        // flexField -> (ID -> BaseDataInfo)
        Map<String, Map<Object, AssistBaseInfo>> normalAssistCache;
        // flexField -> (number)
        Map<String, String> flexToNumberMap;

        /**
         * Both maps start empty; queryAssistData fills them, and convertToApiFormat only reads
         * them.
         */
        AssistBaseDataCache() {
            this.normalAssistCache = new HashMap<>(10);
            this.flexToNumberMap = new HashMap<>(10);
        }
    }

    /**
     * 辅助核算基础数据信息
     */
    private static class AssistBaseInfo {
        /**
         * Business number of the base data record, or the raw value for literal types.
         */
        String number;
        /**
         * Display name, equal to number for literal types.
         */
        String name;

        AssistBaseInfo(String number, String name) {
            this.number = number;
            this.name = name;
        }
    }


    /**
     * Returns number, name and id for the given IDs from the named entity; IDs with no record
     * simply produce no row.
     */
    private DataSet queryEntityId(String entityId, Set<Long> ids) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "number,name,id",
                new QFilter[] { new QFilter("id", QCP.in, ids) }, null);
    }
}
