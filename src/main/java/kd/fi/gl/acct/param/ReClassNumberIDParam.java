/*
 * Resolves, for one organization and book type, the numbers a formula may contain into ids: the
 * book's account table and period type, periods, currencies, the account tree with its leaves and
 * flex fields, dimension values in several notations, and common dimension values. The constructor
 * does all of this eagerly from the fields of the formulas passed in. If the organization, book
 * type or book is missing, it stops early and every map stays empty. evaluate builds one resolver
 * per formula through ofFormula and hands it, with the formula fields, to a FormulaAmount
 * callback.
 */
package kd.fi.gl.acct.param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.period.FormulaPeriodInfo;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

/**
 * 一个取数分组（组织,账簿类型,年度,期间）的编码转ID：组织、账簿类型、科目表、期间、币别、科目树、
 * 核算维度类型及公式中的维度值、公共维度值。各公式的校验错误记入 getErrorInfoMap
 */
public class ReClassNumberIDParam {

    /**
     * Separator for composite keys, as in type number * value number.
     */
    private static final String STAR = "*";

    /**
     * This class never writes to this map; it is exposed for per-formula errors keyed by name,
     * which the aging executor checks under acctage.
     */
    private final Map<String, Map<String, Object>> errorInfoMap = new HashMap<>();

    /**
     * Year -> period numbers, taken from AcctUtil.queryPeriodFromYear for this book's period type
     * only.
     */
    private final Map<String, List<String>> periodFromYearMap = new HashMap<>();

    /**
     * Key "year,number", with T appended for an adjustment period; loadPeriods also fills in the
     * other spelling where it is free.
     */
    private final Map<String, Long> periodIdsMap = new HashMap<>();

    private final Map<String, Long> currencyNumberToIdsMap = new HashMap<>();

    private final Map<String, Long> acctNumberToIdsMap = new HashMap<>();

    /**
     * Range text such as "[1001,1122]" -> ids of the topmost accounts inside it.
     */
    private final Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>();

    /**
     * Each account -> every leaf at or under it by long number; a leaf maps to itself.
     */
    private final Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>();

    /**
     * Each account -> its direct children, or to itself when it has none.
     */
    private final Map<Long, Set<Long>> acctToDirectLeafMap = new HashMap<>();

    /**
     * Each account -> the union of the flex fields of its leaves.
     */
    private final Map<Long, Set<String>> acctToFlexsMap = new HashMap<>();

    /**
     * Flex fields joined by STAR with a trailing STAR -> the leaf accounts carrying exactly those
     * fields.
     */
    private final Map<String, Set<Long>> flexsToAcctIdsMap = new HashMap<>();

    private final Map<String, String> assistToFlexMap = new HashMap<>();

    /**
     * type*number -> id for value types 1 and 2, or the number itself for other value types.
     */
    private final Map<String, Object> assistValNumberToObjMap = new HashMap<>();

    /**
     * type*[from,to] -> ids of values whose number lies in the range.
     */
    private final Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>();

    /**
     * type*field*value -> ids of values whose field equals that value.
     */
    private final Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>();

    /**
     * type*category text -> an AssistIdCollectionType holding the category's value ids.
     */
    private final Map<String, Object> assistValCollectionMap = new HashMap<>();

    /**
     * Common dimension key such as comassist1, then value number -> value ids.
     */
    private final Table<String, String, Set<Long>> comAssistToValueIdTable = HashBasedTable.create();

    /**
     * Common dimension key, then range text without brackets -> value ids.
     */
    private final Table<String, String, Set<Long>> comAssistToValRangeIdTable = HashBasedTable.create();

    private final long orgId;

    private final long bookTypeId;

    private final long acctTableId;

    /**
     * This field is not final because the constructor can return before setting it, in which case
     * it stays 0.
     */
    private long periodTypeId;

    /** 有余额的科目，首次过滤时查询 */
    private Set<Long> balanceAccountIds;

    public ReClassNumberIDParam(ReClassParam reClassParam, Map<String, List<String>> formulasMap, String bookStr) {
        // bookStr holds the org number and the book type number, followed by year and period as
        // built by ofFormula; only the first two are read here.
        String[] book = bookStr.split(",");
        this.orgId = idOf("bos_org", book[0]);
        this.bookTypeId = book.length > 1 ? idOf("bd_accountbookstype", book[1]) : 0L;
        // Long.MAX_VALUE as the period passes the start-period check, so this is the book's table
        // id, or 0 when the org, book type or book is missing.
        this.acctTableId = orgId == 0 || bookTypeId == 0 ? 0L : AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, Long.MAX_VALUE);
        // Without a table nothing else can be resolved, so every map is left empty.
        if (acctTableId == 0) {
            return;
        }
        periodTypeId = new AccountBookInfo(orgId, bookTypeId).getPeriodTypeId();
        loadPeriods(periodTypeId);
        Set<String> currencies = new HashSet<>();
        Set<String> accountParts = new HashSet<>();
        Set<String> comAssistStrs = new HashSet<>();
        if (reClassParam.getComAssistStr() != null && !reClassParam.getComAssistStr().isBlank()) {
            comAssistStrs.add(reClassParam.getComAssistStr());
        }
        formulasMap.values().forEach(fields -> {
            // Field 6 is the currency number; a formula without one adds an empty string to the
            // set.
            currencies.add(fields.size() > 6 ? fields.get(6) : "");
            accountParts.add(fields.get(2));
            // Field 9 carries common dimensions and is used only when
            // AcctUtil.checkComAssistFormat accepts it.
            if (fields.size() > 9 && !fields.get(9).isBlank() && AcctUtil.checkComAssistFormat(fields.get(9), false)) {
                comAssistStrs.add(fields.get(9));
            }
        });
        QueryServiceHelper.query("bd_currency", "id, number", new QFilter("number", "in", currencies).toArray())
                .forEach(currency -> currencyNumberToIdsMap.put(currency.getString("number"), currency.getLong("id")));
        loadAccounts(accountParts);
        loadAssistValues(accountParts);
        loadComAssistValues(comAssistStrs, book[0]);
    }

    /**
     * 一个公式的取数组：公式的组织、账簿类型，为空时取报表组织、主账簿类型
     */
    public static ReClassNumberIDParam ofFormula(ReClassParam reClassParam, String formulaId, List<String> fields) {
        // A blank organization falls back to the report organization from the request.
        String org = fields.get(0).isBlank() ? reClassParam.getOrgNumber() : fields.get(0);
        String bookType = fields.get(1);
        if (bookType.isBlank()) {
            // A blank book type falls back to the book type whose accounttype is the main book; if
            // none exists, the number stays empty.
            DynamicObject mainBookType = QueryServiceHelper.queryOne("bd_accountbookstype", "number",
                    new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue()).toArray());
            bookType = mainBookType == null ? "" : mainBookType.getString("number");
        }
        // Each formula gets its own resolver built from its fields alone, so the lookups are
        // repeated for every formula.
        return new ReClassNumberIDParam(reClassParam, Map.of(formulaId, fields),
                org + "," + bookType + "," + AcctUtil.getYearParam(fields.get(4)) + "," + AcctUtil.getPeriodParam(fields.get(5)));
    }

    /**
     * @return 公式年度、期间（可为范围）的起止期间ID
     */
    public long[] periodRange(ReClassParam reClassParam, List<String> fields) {
        // The key pairs the year and period texts of fields 4 and 5 as normalized by AcctUtil, and
        // the same key is used to read the service's answer.
        String key = AcctUtil.getYearParam(fields.get(4)) + "," + AcctUtil.getPeriodParam(fields.get(5));
        // An adjustment period set in the request is passed to the period service in place of the
        // request's period.
        String comPeriod = reClassParam.getAdjustPeriod() == null || reClassParam.getAdjustPeriod().isBlank()
                ? String.valueOf(reClassParam.getPeriod()) : reClassParam.getAdjustPeriod();
        FormulaPeriodInfo info = new FormulaPeriodService().queryBatchFormualPeriod(new FormulaPeriodParam(Set.of(key), reClassParam.getFy(),
                comPeriod, true, reClassParam.getScopePeriods(), periodTypeId));
        List<Long> ids = info.getPeriodStrToIdsResultMap().get(key);
        // A missing list or any 0 id means some period did not resolve; the service's message for
        // this key is preferred over the generic one.
        if (ids == null || ids.isEmpty() || ids.contains(0L)) {
            throw new KDBizException(info.getPeriodToErrorMessageMap().getOrDefault(key, ResManager.loadKDString(
                    "请检查公式期间设置是否正确。", "AcctBalParseAction_4", GLApp.instance.mServiceModule())));
        }
        // Ids are taken in list order, so for a range the first and last entries are the bounds.
        return new long[] {ids.get(0), ids.get(ids.size() - 1)};
    }

    /**
     * 按科目取数的请求形式逐个计算公式：每个公式在其取数组上取值，出错的公式得到 {v: 提示, type: -1}
     * @return 公式ID -> {v, type} 的 JSON
     */
    public static String evaluate(String param, FormulaAmount amount) {
        try {
            ReClassParam reClassParam = new ReClassParam(param);
            // A TreeMap orders the output JSON by formula id.
            Map<String, Map<String, Object>> result = new TreeMap<>();
            reClassParam.getAcctFormulaMap().forEach((formulaId, value) -> {
                @SuppressWarnings("unchecked")
                List<String> fields = (List<String>) value;
                try {
                    ReClassNumberIDParam resolver = ofFormula(reClassParam, formulaId, fields);
                    // An unknown organization or book type fails only this formula.
                    if (resolver.getOrgId() == 0 || resolver.getBookTypeId() == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("组织“%1$s”或账簿类型“%2$s”编码不存在。",
                                "ReClassNumberIDParam_0", GLApp.instance.mServiceModule()), fields.get(0), fields.get(1)));
                    }
                    Map<String, Object> answer = new HashMap<>(4);
                    // The callback's value goes into v unchanged, and type 0 marks success.
                    answer.put("v", amount.amount(reClassParam, resolver, fields));
                    answer.put("type", 0);
                    result.put(formulaId, answer);
                } catch (RuntimeException e) {
                    AcctUtil.setErrorMessage(result, formulaId, e.getMessage(), AcctUtil.EXCEPTION_LEVEL);
                }
            });
            return JSONUtils.toString(result);
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }

    /**
     * 一个公式的取数值
     */
    public interface FormulaAmount {
        Object amount(ReClassParam reClassParam, ReClassNumberIDParam resolver, List<String> fields);
    }

    private static long idOf(String entityName, String number) {
        // Returns 0 when no row has this exact number.
        DynamicObject found = QueryServiceHelper.queryOne(entityName, "id", new QFilter("number", "=", number).toArray());
        return found == null ? 0L : found.getLong("id");
    }

    /** 期间：年度,期间号（调整期加T）-> ID，另一写法未占用时也指向它（同 FormulaPeriodService）；年度 -> 期间号列表 */
    private void loadPeriods(long periodTypeId) {
        Set<Integer> years = new HashSet<>();
        for (Row period : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", "id, periodyear, periodnumber, isadjustperiod",
                new QFilter("periodtype", "=", periodTypeId).toArray(), "id")) {
            years.add(period.getInteger("periodyear"));
            String number = period.getInteger("periodyear") + "," + period.getInteger("periodnumber");
            boolean adjust = period.getBoolean("isadjustperiod");
            // A period's own spelling is set with put and wins; the other spelling only fills a
            // gap. For year Y, normal period 12 writes Y,12 and, while it is free, Y,12T; a later
            // adjustment period 12 overwrites Y,12T but leaves Y,12.
            periodIdsMap.put(number + (adjust ? "T" : ""), period.getLong("id"));
            periodIdsMap.putIfAbsent(number + (adjust ? "" : "T"), period.getLong("id"));
        }
        Map<Long, Set<Integer>> periodTypeToYears = new HashMap<>(1);
        periodTypeToYears.put(periodTypeId, years);
        // Only this period type's row of the returned table is kept.
        periodFromYearMap.putAll(AcctUtil.queryPeriodFromYear(periodTypeToYears).row(periodTypeId));
    }

    /** 科目表的科目树：编码、下级、末级、弹性域字段；公式中的连续科目编码（范围内的最上级科目） */
    private void loadAccounts(Set<String> accountParts) {
        Map<Long, String> longNumbers = new HashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        Set<Long> leaves = new HashSet<>();
        Map<String, Long> byNumber = new HashMap<>();
        QFilter table = new QFilter("accounttable", "=", acctTableId);
        for (Row account : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id, number, longnumber, parent, isleaf",
                table.toArray(), "number")) {
            long id = account.getLong("id");
            acctNumberToIdsMap.put(account.getString("number"), id);
            byNumber.put(account.getString("number"), id);
            longNumbers.put(id, account.getString("longnumber"));
            parents.put(id, account.getLong("parent"));
            if (Boolean.TRUE.equals(account.getBoolean("isleaf"))) {
                leaves.add(id);
            }
        }
        Map<Long, Set<String>> ownFlexs = new HashMap<>();
        // One row per check item entry; rows with a null flex are skipped, so accounts without
        // items get no flex set.
        for (Row item : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id, checkitementry.asstactitem.flexfield flex",
                table.toArray(), null)) {
            if (item.getString("flex") != null) {
                ownFlexs.computeIfAbsent(item.getLong("id"), id -> new HashSet<>()).add(item.getString("flex"));
            }
        }
        // Every account is compared with every other by long number. For 1122, the leaves 1122_01
        // and 1122_02 count, while 11220 does not, because a descendant must continue with an
        // underscore.
        longNumbers.forEach((id, longNumber) -> {
            Set<Long> allLeaves = new LinkedHashSet<>();
            Set<String> flexs = new HashSet<>();
            longNumbers.forEach((other, otherLongNumber) -> {
                if (leaves.contains(other) && (otherLongNumber.equals(longNumber) || otherLongNumber.startsWith(longNumber + "_"))) {
                    allLeaves.add(other);
                    flexs.addAll(ownFlexs.getOrDefault(other, new HashSet<>(0)));
                }
            });
            acctToAllLeafMap.put(id, allLeaves);
            acctToFlexsMap.put(id, flexs);
            // Direct children come from the parent column, not from the long number.
            Set<Long> children = new LinkedHashSet<>();
            parents.forEach((child, parent) -> {
                if (parent != null && parent.equals(id)) {
                    children.add(child);
                }
            });
            acctToDirectLeafMap.put(id, children.isEmpty() ? new LinkedHashSet<>(Set.of(id)) : children);
            // 按维度匹配的是带这些维度的末级科目，上级不重复计入
            if (leaves.contains(id) && !flexs.isEmpty()) {
                // For example, fields a and b give a key such as a*b*, in the set's iteration
                // order.
                flexsToAcctIdsMap.computeIfAbsent(String.join(STAR, flexs) + STAR, key -> new HashSet<>()).add(id);
            }
        });
        for (String part : accountParts) {
            // Only the account text before the first | is a range candidate; the dimension pairs
            // after it are handled by loadAssistValues.
            String accounts = part.split("\\|")[0].trim();
            if (ReClassUtils.isContinueNumber(accounts)) {
                String[] range = accounts.substring(1, accounts.length() - 1).split(",");
                Set<Long> ids = new HashSet<>();
                byNumber.forEach((number, id) -> {
                    // Bounds are inclusive and compared as strings, so for [1001,1122] the number
                    // 1002 is inside and 2001 is not.
                    if (number.compareTo(range[0].trim()) >= 0 && number.compareTo(range[1].trim()) <= 0) {
                        ids.add(id);
                    }
                });
                // 范围内的下级科目已含在其上级中，只保留最上级，各余额只计一次
                ids.removeIf(id -> ids.stream().anyMatch(other -> longNumbers.get(id).startsWith(longNumbers.get(other) + "_")));
                acctRangeKeyToIdsMap.put(accounts, ids);
            }
        }
    }

    /** 公式中的维度值：编码、连续编码 [起,止]、属性值 属性:值、分类 分类标准#分类（含下级分类） */
    private void loadAssistValues(Set<String> accountParts) {
        Map<String, DynamicObject> types = new HashMap<>();
        Map<String, Long> standardMap = new HashMap<>();
        Map<String, DataSet> groupMap = new HashMap<>();
        // All dimension types are loaded, so every type number maps to its flex field even when no
        // formula uses it.
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "number, flexfield, valuetype, valuesource, assistanttype", null)) {
            assistToFlexMap.put(type.getString("number"), type.getString("flexfield"));
            types.put(type.getString("number"), type);
        }
        for (String part : accountParts) {
            String[] segments = part.split("\\|");
            // After the account, segments alternate type number and value text, so
            // acct|T1|v1|T2|v2 yields the pairs at 1-2 and 3-4; a trailing type without a value is
            // ignored.
            for (int i = 1; i + 1 < segments.length; i += 2) {
                String typeNumber = segments[i].trim();
                String valueStr = segments[i + 1].trim();
                DynamicObject type = types.get(typeNumber);
                // Unknown types and empty values are skipped and get no key.
                if (type == null || valueStr.isEmpty()) {
                    continue;
                }
                if (ReClassUtils.isCollectionNumber(valueStr)) {
                    // A category can be looked up only through a value source; without one,
                    // nothing is registered.
                    if (type.getString("valuesource") != null) {
                        Set<Long> ids = new HashSet<>();
                        try (DataSet values = AcctUtil.queryAssistValByGroup(valueStr, type.getString("valuesource"), standardMap, groupMap)) {
                            // Members are recorded by masterid and wrapped so that matches can
                            // test membership.
                            values.forEach(value -> ids.add(value.getLong("masterid")));
                        }
                        assistValCollectionMap.put(typeNumber + STAR + valueStr, new AssistIdCollectionType(ids));
                    }
                } else if (valueStr.contains(":")) {
                    // Text field:x,y splits on both : and , into field, x and y, and each value
                    // gets its own key, type*field*x and type*field*y.
                    String[] fieldValues = valueStr.split("[:,]");
                    for (int j = 1; j < fieldValues.length; j++) {
                        assistFieldValToIdMap.put(typeNumber + STAR + fieldValues[0] + STAR + fieldValues[j],
                                valueIds(type, new QFilter(fieldValues[0], "=", fieldValues[j])).keySet());
                    }
                } else if (ReClassUtils.isContinueNumber(valueStr)) {
                    String[] range = valueStr.substring(1, valueStr.length() - 1).split(",");
                    // Both bounds are inclusive and compared on the number field.
                    QFilter between = new QFilter("number", ">=", range[0].trim()).and(new QFilter("number", "<=", range[1].trim()));
                    assistValRangeNumberToObjsMap.put(typeNumber + STAR + valueStr, new HashSet<>(valueIds(type, between).keySet()));
                } else {
                    List<String> numbers = Arrays.asList(valueStr.split(","));
                    // Value types other than 1 and 2 are not looked up; the number itself is
                    // stored as the value.
                    if (!"1".equals(type.getString("valuetype")) && !"2".equals(type.getString("valuetype"))) {
                        numbers.forEach(number -> assistValNumberToObjMap.put(typeNumber + STAR + number, number));
                        continue;
                    }
                    // Keys use the numbers the entity returned, so numbers that match nothing get
                    // no key.
                    valueIds(type, new QFilter("number", "in", numbers))
                            .forEach((id, number) -> assistValNumberToObjMap.put(typeNumber + STAR + number, id));
                }
            }
        }
    }

    /** 维度值ID（有主ID时取主ID）-> 编码：基础资料取其值来源，辅助资料取其分组 */
    private static Map<Long, String> valueIds(DynamicObject type, QFilter filter) {
        // Value type 2 reads assistant data details restricted to the type's group; other types
        // read their value source.
        String entityName = "2".equals(type.getString("valuetype")) ? "bos_assistantdata_detail" : type.getString("valuesource");
        Map<Long, String> ids = new HashMap<>();
        // With no entity to read, the result is an empty map.
        if (entityName == null) {
            return ids;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        if ("2".equals(type.getString("valuetype"))) {
            filters.add(new QFilter("group", "=", type.get("assistanttype")));
        }
        String idField = EntityMetadataCache.getDataEntityType(entityName).getProperty("masterid") == null ? "id" : "masterid";
        QueryServiceHelper.query(entityName, idField + " vid, number", filters.toArray(new QFilter[0]))
                .forEach(value -> ids.put(value.getLong("vid"), value.getString("number")));
        return ids;
    }

    /**
     * 公共维度值：comassist序号|编码,编码 或 comassist序号|[起,止]，按组织账簿配置的值来源（辅助资料为
     * bos_assistantdata_detail_分组ID）由 AcctUtil 按组织转ID
     */
    private void loadComAssistValues(Set<String> comAssistStrs, String orgNumber) {
        Map<String, String> valueSources = new HashMap<>();
        ComAssistTable.get(orgId, bookTypeId).ifPresent(table -> {
            for (CommonAssist commonAssist : table.getCommonAssists()) {
                // Keys are comassist plus the sequence number; an assistant-data source carries
                // its group id after an underscore.
                valueSources.put("comassist" + commonAssist.getSeq(), commonAssist.assistantType == 0 ? commonAssist.valueSource
                        : commonAssist.valueSource + "_" + commonAssist.assistantType);
            }
        });
        Table<String, String, String> keyToValues = HashBasedTable.create();
        Table<String, String, Set<String>> sourceToValues = HashBasedTable.create();
        Table<String, String, Set<String>> sourceToRanges = HashBasedTable.create();
        comAssistStrs.forEach(comAssistStr -> AcctUtil.parseComAssistStr(comAssistStr).forEach((key, values) -> {
            String valueSource = valueSources.get(key);
            // Keys with no source configured in this book are dropped.
            if (valueSource == null) {
                return;
            }
            for (String value : values) {
                // Range values and list values are queried in separate batches, both under this
                // organization's number.
                Table<String, String, Set<String>> sources = AcctUtil.isRangeValueNumber(value) ? sourceToRanges : sourceToValues;
                if (!sources.contains(orgNumber, valueSource)) {
                    sources.put(orgNumber, valueSource, new HashSet<>());
                }
                sources.get(orgNumber, valueSource).add(value);
                // Records which source each key and value came from, so ids can be mapped back
                // after the batch queries.
                keyToValues.put(key, value, valueSource);
            }
        }));
        Map<String, Long> orgNumberToIdMap = Map.of(orgNumber, orgId);
        Table<String, String, Map<String, Set<Long>>> valueIds = AcctUtil.queryComAssistDispersedValueId(sourceToValues, orgNumberToIdMap);
        Table<String, String, Map<String, Set<Long>>> rangeIds = AcctUtil.queryComAssistRangeValueId(sourceToRanges, orgNumberToIdMap,
                new HashMap<>(), new HashMap<>());
        keyToValues.cellSet().forEach(cell -> {
            String valueSource = cell.getValue();
            String value = cell.getColumnKey();
            if (AcctUtil.isRangeValueNumber(value)) {
                // Range ids are stored under the range text without brackets, so [A,B] becomes
                // A,B.
                comAssistToValRangeIdTable.put(cell.getRowKey(), value.substring(1, value.length() - 1),
                        rangeIds.get(orgNumber, valueSource).getOrDefault(value, new HashSet<>(0)));
            } else {
                // A value that resolved to nothing maps to an empty set.
                comAssistToValueIdTable.put(cell.getRowKey(), value, valueIds.get(orgNumber, valueSource).getOrDefault(value, new HashSet<>(0)));
            }
        });
    }

    /**
     * @return 只保留其末级科目在本组织、账簿类型、科目表下有余额的科目
     */
    public Map<Long, Map<String, Set<Object>>> filterAccountAndFlexValByBalance(Map<Long, Map<String, Set<Object>>> assistToAcctMap) {
        // The set is loaded lazily, once per resolver, with every account that has a balance row
        // in this org, book type and table, and then reused.
        if (balanceAccountIds == null) {
            balanceAccountIds = new HashSet<>();
            QueryServiceHelper.query("gl_balance", "account", new QFilter[] {new QFilter("org", "=", orgId),
                    new QFilter("booktype", "=", bookTypeId), new QFilter("accounttable", "=", acctTableId)})
                    .forEach(row -> balanceAccountIds.add(row.getLong("account")));
        }
        Map<Long, Map<String, Set<Object>>> kept = new HashMap<>();
        assistToAcctMap.forEach((acctId, assist) -> {
            // An account passes if any of its leaves, or the account itself when it is absent from
            // the leaf map, has a balance; its dimension map is passed through unchanged.
            Set<Long> leaves = acctToAllLeafMap.getOrDefault(acctId, Set.of(acctId));
            if (leaves.stream().anyMatch(balanceAccountIds::contains)) {
                kept.put(acctId, assist);
            }
        });
        return kept;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public Map<String, Map<String, Object>> getErrorInfoMap() {
        return errorInfoMap;
    }

    /** @return 年度 -> 期间号（调整期加T），含上一年度 */
    public Map<String, List<String>> getPeriodFromYearMap() {
        return periodFromYearMap;
    }

    /** @return "年度,期间号" -> 期间ID */
    public Map<String, Long> getPeriodIdsMap() {
        return periodIdsMap;
    }

    /** @return 期间范围的 "年度,期间号" -> 期间ID */
    public Map<String, Long> getSeasonPeriodIdMap() {
        // Returns the same map as getPeriodIdsMap.
        return periodIdsMap;
    }

    public Map<String, Long> getCurrencyNumberToIdsMap() {
        return currencyNumberToIdsMap;
    }

    public Map<Long, Set<Long>> getAcctToAllLeafMap() {
        return acctToAllLeafMap;
    }

    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {
        return acctToDirectLeafMap;
    }

    public Map<Long, Set<String>> getAcctToFlexsMap() {
        return acctToFlexsMap;
    }

    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }

    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return acctRangeKeyToIdsMap;
    }

    public Map<String, Set<Long>> getFlexsToAcctIdsMap() {
        return flexsToAcctIdsMap;
    }

    public Map<String, Object> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }

    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        return assistFieldValToIdMap;
    }

    /** @return 属性值的另一写法：无 */
    public Map<String, Set<String>> getFieldToEntryFieldMap() {
        // Returns a new empty map on every call.
        return new HashMap<>(0);
    }

    /** @return "核算维度类型编码*分类标准#分类" -> 分类及其下级分类中的维度值（AssistIdCollectionType） */
    public Map<String, Object> getAssistValCollectionMap() {
        return assistValCollectionMap;
    }

    public Table<String, String, Set<Long>> getComAssistToValueIdTable() {
        return comAssistToValueIdTable;
    }

    public Table<String, String, Set<Long>> getComAssistToValRangeIdTable() {
        return comAssistToValRangeIdTable;
    }
}
