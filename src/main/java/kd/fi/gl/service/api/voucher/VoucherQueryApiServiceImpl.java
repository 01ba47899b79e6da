/*
 * Serves voucher REST queries: one voucher by id, with its detail body enriched by the numbers of
 * its common assist dimensions, and a filtered voucher list. For a single voucher, the detail
 * service returns a nested map. The org and book type numbers in that map locate the assist table,
 * and the entry rows in t_gl_voucherentry give each entry's assist ids. Each dimension's value
 * source is then queried for id-to-number pairs, and every entry receives maps named
 * comassist1..N. For the list, number parameters are turned into id filters and response field
 * paths are rebuilt before the list API handles the request.
 */
package kd.fi.gl.service.api.voucher;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.service.api.RestFullApiUtil;
import kd.fi.gl.service.voucher.VoucherQueryApiService;

/**
 * 凭证查询接口实现
 */
public class VoucherQueryApiServiceImpl implements VoucherQueryApiService {

    /**
     * Key of an entry's id inside a detail-body entry map; parseData casts the value to Long, so
     * it must match the Long keys that parseEntryId builds from fentryid.
     */
    private static final String ENTRY_ID = "id";

    private static final String ORG_NUMBER = "org.number";
    private static final String BOOKTYPE_NUMBER = "booktype.number";
    private static final String PERIOD_NUMBER = "period.number";
    private static final String ENTRIES_ACCOUNT_NUMBER = "entries.account.number";
    private static final String ENTRIES_ASSGRP = "entries.assgrp";

    // 所有需要转换参数名字，不直接透传到查询参数
    private static final Set<String> CONVERT_QUERY_PARAMETERS = Sets.newHashSet(ORG_NUMBER, BOOKTYPE_NUMBER,
            PERIOD_NUMBER, ENTRIES_ACCOUNT_NUMBER, ENTRIES_ASSGRP);

    /**
     * Maps top-level response field names to the roots stored in resp_body_full_name; children of
     * "data" start with "#return_data", which initializeResponseBodyFields then strips.
     */
    private static final Map<String, String> NAME_TO_FULL_PATH = ImmutableMap.of(
            "pagination", "#pagination",
            "data", "#return_data"
    );

    /**
     * 根据ID查询凭证
     *
     * @param params 查询参数，包含凭证id
     * @return 凭证数据
     */
    @Override
    public Map<String, Object> queryById(Map<String, Object> params) {
        Object id = params.get("id");
        // A zero id is rejected like a missing one; a non-numeric value fails earlier with
        // NumberFormatException from parseLong.
        if (id == null || Long.parseLong(id.toString()) == 0) {
            throw new KDBizException("voucherId is null!!!");
        }
        long voucherId = Long.parseLong(id.toString());
        DynamicObject apiConfigData = RestFullApiUtil.getApiDynamicObject("RGL000002", "83bfebc8000017ac");
        // Runs before the detail service is constructed, so the service is built from the adjusted
        // config object.
        RestFullApiUtil.resetBodyFullName(apiConfigData);
        VoucherDetailsQueryService voucherDetailsQueryService = new VoucherDetailsQueryService(apiConfigData);
        Map<String, Object> formatPath = new HashMap<>(1);
        formatPath.put("id", voucherId);
        RestApiResponse<Object> response;
        // Only the path map carries the voucher id; the query, body and header maps are passed
        // empty.
        response = voucherDetailsQueryService.innerHandle(formatPath, new HashMap<>(1),
                new HashMap<>(1), new HashMap<>(1));
        Map<String, Object> body = (Map<String, Object>) response.getBody();
        // An absent body yields an empty map rather than null, and no assist lookup runs.
        if (Objects.isNull(body)) {
            return new HashMap<>(8);
        }
        // Enriches the body in place, adding comassistN maps to the entry maps that are then
        // returned.
        parseCommonAssist(body);
        return body;
    }

    /**
     * 查询符合条件的凭证列表
     *
     * @param patchParams 请求参数
     * @param queryParams 查询参数
     * @return 凭证列表数据
     */
    @Override
    public Map<String, Object> queryVoucherList(Map<String, Object> patchParams, Map<String, Object> queryParams) {
        // Put on the current thread before conversion and handling, so every step of the list
        // query runs with this form name in its operation context.
        OperationContext operationContext = new OperationContext();
        operationContext.setFormName("kd.fi.gl.voucher.list.RestfullList");
        OperationContext.set(operationContext);
        // 转化参数
        queryParams = validateAndConvertQueryParameters(queryParams);
        DynamicObject restApi = RestFullApiUtil.getApiDynamicObject("RGL000001", "83bfebc8000017ac");
        // Must run before VoucherListQueryApi is built, because it writes resp_body_full_name onto
        // the fields of this same config object.
        initializeResponseBodyFields(restApi);
        VoucherListQueryApi voucherQueryListApi = new VoucherListQueryApi(restApi, queryParams);
        RestApiResponse<Object> response = voucherQueryListApi.handle(patchParams, queryParams);
        return (Map<String, Object>) response.getBody();
    }

    /**
     * 附加辅助项
     *
     * @param rows 参数
     */
    protected void parseCommonAssist(Map<String, Object> rows) {
        Map<String, Object> orgMap = (Map) rows.get("org");
        Map<String, Object> bookTypeMap = (Map) rows.get("booktype");
        List<Map<String, Object>> entriesMap = (List) rows.get("entries");
        // If org, booktype or entries is missing or empty, the body is returned without any
        // comassist keys.
        if (CollectionUtils.isEmpty(entriesMap) || CollectionUtils.isEmpty(orgMap)
                || CollectionUtils.isEmpty(bookTypeMap)) {
            return;
        }
        String orgNumber = (String) orgMap.get("number");
        String bookTypeNumber = (String) bookTypeMap.get("number");
        List<Object> entryIds = entriesMap.stream().map(x -> x.get("id"))
                .collect(Collectors.toList());
        Optional<ComAssistTable> table = getComassistTable(orgNumber, bookTypeNumber);
        // With no assist table or no dimensions there is nothing to fill, so the database is not
        // queried.
        if (!table.isPresent() || table.get().getCommonAssists().isEmpty()) {
            return;
        }
        List<CommonAssist> commonAssists = table.get().getCommonAssists();
        int size = commonAssists.size();
        // For each dimension seq, collects every id seen across all entries in row order,
        // duplicates included; parseEntryId fills it and queryComassistNumber reads it.
        Map<Integer, List<Long>> comassist = new HashMap<>(size);
        // Example: with two dimensions, if entries 10 and 11 return (5,7) and (6,7),
        // entryId2Comassist is {10:[5,7], 11:[6,7]} and comassist is {1:[5,6], 2:[7,7]}.
        Map<Long, List<Long>> entryId2Comassist = parseEntryId(entryIds, comassist, size);
        Map<Integer, Map<Long, String>> numberMap = queryComassistNumber(commonAssists, comassist);
        parseData(entriesMap, numberMap, entryId2Comassist);
    }

    /**
     * 根据组织，核算体系获取辅助项
     *
     * @param orgNumber      组织编码
     * @param booktypeNumber 核算体系编码
     * @return 辅助项表
     */
    protected Optional<ComAssistTable> getComassistTable(String orgNumber, String booktypeNumber) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter[]{new QFilter("number", "=", orgNumber)});
        DynamicObject booktype = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[]{new QFilter("number", "=", booktypeNumber)});
        // If either number matches no row, no table is looked up and the voucher is left without
        // assists.
        if (org == null || booktype == null) {
            return Optional.empty();
        }
        return ComAssistTable.get(org.getLong("id"), booktype.getLong("id"));
    }

    /**
     * 辅助项赋值
     *
     * @param entryIds       凭证分录Id
     * @param comassist      辅助项维度
     * @param size           辅助项数量
     * @return 分录与辅助项的关联数据
     */
    protected Map<Long, List<Long>> parseEntryId(List<Object> entryIds, Map<Integer, List<Long>> comassist, int size) {
        Map<Long, List<Long>> entryId2Comassist = new HashMap<>();
        // 查询分录对应的辅助项id
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Selects fentryid plus fcomassist1id..fcomassistNid, where N is the dimension count, so
        // column i stands for dimension seq i.
        sqlBuilder.append("select fentryid,", new Object[0])
                .append(getSelField(size), new Object[0])
                .append(" from t_gl_voucherentry where ", new Object[0]);
        sqlBuilder.appendIn(" fentryid ", entryIds);
        try (DataSet dataSet = DB.queryDataSet("VoucherAPIQueryPlugin", DBRoute.of("gl"),
                sqlBuilder)) {
            for (Row row : dataSet) {
                List<Long> comIds = new ArrayList<>(size);
                for (int i = 1; i <= size; i++) {
                    // Ids are appended by position, so comIds.get(i - 1) later yields the id for
                    // dimension i.
                    long comId = row.getLong("fcomassist" + i + "id");
                    comIds.add(comId);
                    List<Long> list = comassist.get(i);
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(comId);
                        comassist.put(i, list);
                    } else {
                        list.add(comId);
                    }
                }
                entryId2Comassist.put(
                        row.getLong("fentryid"), comIds);
            }
        }
        return entryId2Comassist;
    }

    /**
     * 从辅助项基础数据表查询出number用于填充
     *
     * @param commonAssists 辅助项维度
     * @param comassist     辅助项id
     * @return 返回
     */
    protected Map<Integer, Map<Long, String>> queryComassistNumber(List<CommonAssist> commonAssists,
                                                                   Map<Integer, List<Long>> comassist) {
        Map<Integer, Map<Long, String>> numberMap = new HashMap<>(comassist.size());
        for (CommonAssist assist : commonAssists) {
            Map<Long, String> number = new HashMap<>();
            // Runs one query per dimension against that dimension's own valueSource entity,
            // filtered to the ids collected under its seq.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "VoucherAPIQueryPlugin#queryComassistNumber", assist.valueSource,
                    "id,number",
                    new QFilter[]{new QFilter("id", "in", comassist.get(assist.getSeq()))}, null, -1)) {
                for (Row row : dataSet) {
                    number.put(row.getLong("id"), row.getString("number"));
                }
            }
            // Ids that the source does not return get no mapping, so parseData then writes a null
            // number for them.
            numberMap.put(assist.getSeq(), number);
        }
        return numberMap;
    }

    /**
     * 组装数据
     *
     * @param entries          凭证分录数据
     * @param numberMap        辅助项number
     * @param entryId2Comassist 辅助项与分录的id
     */
    protected void parseData(List<Map<String, Object>> entries,
                             Map<Integer, Map<Long, String>> numberMap,
                             Map<Long, List<Long>> entryId2Comassist) {
        for (Map<String, Object> entry : entries) {
            Long entryId = (Long) entry.get(ENTRY_ID);
            List<Long> comIds = entryId2Comassist.get(entryId);
            // Entries whose id was not returned by the entry query are skipped and receive no
            // comassist keys.
            if (Objects.isNull(comIds)) {
                continue;
            }
            // 从1开始，comassist1,comassist2。。。
            for (int i = 1; i <= numberMap.size(); i++) {
                Map<String, Object> commonAssistMap = new HashMap<>(8);
                commonAssistMap.put("number", numberMap.get(i).get(comIds.get(i - 1)));
                entry.put("comassist" + i, commonAssistMap);
            }
        }
    }

    /**
     * Builds the column list; size 3 gives "fcomassist1id,fcomassist2id,fcomassist3id", and size 0
     * gives an empty string.
     */
    protected String getSelField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        // Drops the trailing comma left by the loop.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 校验和转化查询参数
     * 包括 组织、核算体系、期间的编码转id
     * assgrp参数是辅助核算的json字符串，解析为按各辅助核算编码查询的参数
     *
     * @param queryParams 初始查询参数（编码）
     * @return 转换后的查询参数（ID）
     */
    Map<String, Object> validateAndConvertQueryParameters(Map<String, Object> queryParams) {
        if (queryParams == null) {
            throw new IllegalArgumentException("Query parameters must not be null");
        }
        Map<String, Object> handQueryParams = new HashMap<>(queryParams.size());
        // Org, book type and period numbers are each required as a List. They are deduplicated
        // through a HashSet, and all resolved ids are flattened into one list under the matching
        // ".id" key.
        if (queryParams.get(ORG_NUMBER) == null || !(queryParams.get(ORG_NUMBER) instanceof List)) {
            throw new IllegalArgumentException("Organization number parameter is required");
        }

        Map<String, Set<Long>> orgNumber2Ids = RestFullApiUtil
                .numTransferToId("bos_org", new HashSet<>((List<String>) queryParams.get(ORG_NUMBER)));
        // Only an entirely empty result map is rejected.
        if (orgNumber2Ids.isEmpty()) {
            throw new IllegalArgumentException("Invalid organization number");
        }
        handQueryParams.put("org.id", orgNumber2Ids.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        if (queryParams.get(BOOKTYPE_NUMBER) == null || !(queryParams.get(BOOKTYPE_NUMBER) instanceof List)) {
            throw new IllegalArgumentException("Book type number parameter is required");
        }
        Map<String, Set<Long>> bookTypeNumber2Ids = RestFullApiUtil
                .numTransferToId("bd_accountbookstype", new HashSet<>((List<String>) queryParams.get(BOOKTYPE_NUMBER)));
        if (bookTypeNumber2Ids.isEmpty()) {
            throw new IllegalArgumentException("Invalid book type number");
        }
        handQueryParams.put("booktype.id", bookTypeNumber2Ids.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        if (queryParams.get(PERIOD_NUMBER) == null || !(queryParams.get(PERIOD_NUMBER) instanceof List)) {
            throw new IllegalArgumentException("Period number parameter is required");
        }
        // Resolves the period types of the account books for the resolved orgs and book types, and
        // limits the period-number lookup to those types.
        QFilter periodFilter = new QFilter("org.id", "in", handQueryParams.get("org.id"));
        periodFilter.and(new QFilter("bookstype.id", "in", handQueryParams.get("booktype.id")));
        Set<Long> periodTypeIds = BusinessDataServiceHelper
                .loadFromCache("gl_accountbook", "periodtype.id", periodFilter.toArray())
                .values().stream().map(dynamicObject -> dynamicObject.getLong("periodtype.id")).collect(Collectors.toSet());
        //获取会计期间的number和id
        Map<String, Set<Long>> periodNumber2Ids = RestFullApiUtil.numTransferToId("bd_period", new HashSet<>((List<String>) queryParams.get(PERIOD_NUMBER)),
                new QFilter("periodtype", "in", periodTypeIds));
        if (periodNumber2Ids.isEmpty()) {
            throw new IllegalArgumentException("Invalid period number");
        }
        handQueryParams.put("period.id", periodNumber2Ids.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        // The account number is optional, but when it is present it must be a List; it is copied
        // through under the same key.
        if (queryParams.get(ENTRIES_ACCOUNT_NUMBER) != null) {
            if (!(queryParams.get(ENTRIES_ACCOUNT_NUMBER) instanceof List)) {
                throw new IllegalArgumentException("Subject query does not support multiple selection");
            }
            handQueryParams.put(ENTRIES_ACCOUNT_NUMBER, queryParams.get(ENTRIES_ACCOUNT_NUMBER));
        }
        // Copies every other non-null parameter unchanged; keys in CONVERT_QUERY_PARAMETERS are
        // never copied raw, since their converted forms were added above.
        for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
            // assgrp_[核算项目标识]
            if (Objects.equals(entry.getKey(), ENTRIES_ASSGRP)) {
                try {
                    // The value must be a JSON string mapping flex fields to numbers. Example:
                    // {"f0001":"C01"} with value source "vs1" becomes the key
                    // "entries.assgrp_f0001.vs1.number" with value "C01".
                    Map<String, String> assgrpValue = JSONUtils.cast((String) entry.getValue(), Map.class);
                    // key:flex字段，value:编码
                    Set<String> flexFields = assgrpValue.keySet();
                    // key:flex字段，value:数据源名称
                    Map<String, String> flexFieldValueSources = getFlexFieldValueSources(flexFields);
                    // key:flex字段，value:name/number
                    assgrpValue.forEach((flexfield, value) -> {
                        // Flex fields without a known value source, or with a null value, are
                        // silently dropped.
                        if (flexFieldValueSources.get(flexfield) != null && value != null) {
                            handQueryParams.put(String.join(".", "entries", "assgrp_" + flexfield, flexFieldValueSources.get(flexfield), "number"), value);
                        }
                    });
                } catch (IOException e) {
                    // A JSON parse failure is reported as an invalid argument, like the other
                    // parameter errors.
                    throw new IllegalArgumentException("Invalid assgrp parameter");
                }
                continue;
            }
            if (!CONVERT_QUERY_PARAMETERS.contains(entry.getKey()) && Objects.nonNull(entry.getValue())) {
                handQueryParams.put(entry.getKey(), entry.getValue());
            }
        }
        return handQueryParams;
    }

    /**
     * 根据flex字段编码获取flex字段的value source名称
     * @param flexFields flex字段编码
     * @return flex字段编码与value source关系
     */
    public Map<String, String> getFlexFieldValueSources(Set<String> flexFields) {
        // Returns an empty map without touching the database when there are no fields.
        if (flexFields == null || flexFields.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, String> flexFieldToValueSource = new HashMap<>(flexFields.size());
        SqlBuilder flexSql = new SqlBuilder();
        flexSql.append("SELECT C.fflexfield, C.fvaluesource FROM t_bas_flex_property C WHERE ");
        flexSql.appendIn("C.fflexfield", flexFields.toArray(new String[0]));
        try {
            // Collects every row into the map; if a flex field appears in several rows, the last
            // row read wins.
            DB.query(DBRoute.base, flexSql, rs -> {
                while (rs.next()) {
                    flexFieldToValueSource.put(
                            rs.getString("fflexfield"),
                            rs.getString("fvaluesource")
                    );
                }
                return null;
            });
        } catch (Exception e) {
            // Any failure, including SQL errors, is rethrown unchecked with the original cause
            // attached.
            throw new RuntimeException("Failed to query flex field value sources: " + e.getMessage(), e);
        }
        return flexFieldToValueSource;
    }

    void initializeResponseBodyFields(DynamicObject restApi) {
        // 按顺序排序响应字段,获取
        List<DynamicObject> responseBodyFields = new ArrayList<>(restApi.getDynamicObjectCollection("open_rest_resp_body"));
        // Sorts a copy so the config's own collection keeps its order; the id map then lets each
        // child find its parent while the path is built.
        responseBodyFields.sort(Comparator.comparingInt(o -> o.getInt("seq")));
        Map<Long, DynamicObject> idToObjectMap = responseBodyFields.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        for (DynamicObject fieldObject : responseBodyFields) {
            String fullPath = buildFieldPath(idToObjectMap, fieldObject);
            // 去掉以"#return_data"开头的路径前缀
            String[] pathSegments = fullPath.split("\\.");
            // Example: field "amount" under "data" builds "#return_data.amount" and is stored as
            // "amount". The root "data" has no dot, so it stays "#return_data", and "pagination"
            // becomes "#pagination".
            if (pathSegments.length > 1 && pathSegments[0].startsWith("#return_data")) {
                fullPath = fullPath.replace("#return_data.", "");
            }
            fieldObject.set("resp_body_full_name", fullPath);
        }
    }

    /**
     * 递归构建字段的完整路径
     */
    String buildFieldPath(Map<Long, DynamicObject> idToObjectMap, DynamicObject fieldObject) {
        // A pid of 0 marks a root field; only root names are translated through NAME_TO_FULL_PATH.
        if (fieldObject.getLong("pid") == 0L) {
            StringBuilder fullPath = new StringBuilder();
            String fieldName = fieldObject.getString("resp_body_name");
            if (NAME_TO_FULL_PATH.get(fieldName) != null) {
                fullPath.append(NAME_TO_FULL_PATH.get(fieldName));
            } else {
                fullPath.append(fieldName);
            }
            return fullPath.toString();
        }
        // Recurses up the parent chain and joins the names with dots, so a field three levels deep
        // gets root.parent.name.
        String parentPath = buildFieldPath(idToObjectMap, idToObjectMap.get(fieldObject.getLong("pid")));
        return parentPath + "." + fieldObject.getString("resp_body_name");
    }

}
