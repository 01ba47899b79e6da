/*
 * Answers callback requests with the set of assist-dimension value numbers that actually occur in
 * balance rows for given organizations, book type, period expression and accounts, returned as a
 * small JSON envelope. A request flows through JSON parsing and required-field checks, then
 * resolves organization ids, the book type id, and the flex field and value entity of the assist
 * dimension. It then resolves the end period (and, for range expressions, the start period)
 * through the formula-period service. Next it narrows to leaf account master ids and collects
 * distinct flex values from gl_balance, finally mapping those value ids back to their number
 * strings. Every early exit returns a tip envelope rather than throwing.
 */
package kd.fi.gl.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.util.CodeType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.period.FormulaPeriodInfo;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

/**
 * description: 查询科目余额表/往来明细中存在的核算维度值编码
 */
public class BalanceExistAssistValueImpl{

    /**
     * Shared by the timing watch, the parameter traces and every returned envelope, which is
     * logged in returnResultStr.
     */
    private static final Log LOG = LogFactory.getLog(BalanceExistAssistValueImpl.class);

    /**
     * 科目余额表查询核算维度值编码回调接口
     * @param paramStr 接口参数
     * @return 返回科目余额表中存在的核算维度值
     */
    public String getBalanceExistAssistValueNumber(String paramStr) {
        // The answer is JSON of the form {"t": code, "v": value}, where v is a message for tips or
        // a set of number strings on success.
        return balanceExistAssistValue("gl_balance", paramStr);
    }

    /**
     * 核算系统核算明细表查询核算维度值编码回调接口
     * @param paramStr 接口参数
     * @return 返回核算系统核算明细表中存在的核算维度值
     */
    public String getAcccurrentExistAssistValue(String paramStr) {
        // Same pipeline as the balance variant, but accounts must also enable the requested assist
        // dimension, and an account list that resolves to nothing yields an empty success instead
        // of a tip.
        return balanceExistAssistValue("gl_acccurrent", paramStr);
    }

    /**
     * Steps must run in order because each lookup feeds the next: org ids and book type give the
     * books, whose single period type drives period resolution, and the end period fixes the
     * account table used for both account and balance queries.
     */
    private String balanceExistAssistValue(String queryEntityName, String paramStr) {
        // Blank input stops here with a tip, before any parsing or timing starts.
        if (StringUtils.isBlank(paramStr)) {
            return returnTipResult(ResManager.loadKDString("\u63a5\u53e3\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BalanceExistAssistValueImpl_11", "fi-gl-mservice", new Object[0]));
        }
        try {
            PerformanceWatch watchCostTime = new PerformanceWatch(LOG,
                    "BalanceExistAssistValueImpl balanceExistAssistValue", true);
            watchCostTime.start("start query param number! paramStr: " + paramStr);

            // Malformed JSON throws and is handled by the catch below, which rethrows.
            AssistValueExistParam assistValueExistParam = JSONUtils.cast(paramStr, AssistValueExistParam.class);

            List<String> orgNumbers = assistValueExistParam.getOrgNumbers();
            String bookTypeNumber = assistValueExistParam.getBookTypeNumber();
            String periodNumber = assistValueExistParam.getPeriodNumber();
            String yearNumber = assistValueExistParam.getYearNumber();
            List<String> accountNumbers = assistValueExistParam.getAccountNumbers();
            String assistNumber = assistValueExistParam.getAssistNumber();

            // 公式期间计算参数
            int comFy = assistValueExistParam.getComFy();
            String comPeriod = assistValueExistParam.getComPeriod();
            boolean isAdjustPeriod = assistValueExistParam.isAdjustPeriod();
            List<String> scopePeriods = assistValueExistParam.getScopePeriods();

            // Only null lists are rejected here; an empty org list passes and is caught later as
            // an empty id set.
            String nonNumberMessage = mustCheckNumberAndPrintLog(orgNumbers, accountNumbers, assistNumber);
            if (StringUtils.isNotEmpty(nonNumberMessage)) {
                return returnTipResult(nonNumberMessage);
            }
            // Unknown numbers simply drop out, so a partly wrong list still proceeds with the
            // organizations that were found.
            Set<Long> orgIds = queryOrgIdByNumbers(orgNumbers);

            long bookTypeId = getBookTypeIdByNumber(bookTypeNumber);

            // Null covers both an unknown assist number and an assist type whose value type is
            // neither "1" nor "2".
            Tuple<String, String> flexAndEntityNameTuple = queryFlexToEntityNameByAssistNumber(assistNumber);
            if (Objects.isNull(flexAndEntityNameTuple)) {
                return returnTipResult(ResManager.loadKDString("\u201c\u6838\u7b97\u7ef4\u5ea6\u201d\u7c7b\u578b\u7f16\u7801\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "BalanceExistAssistValueImpl_18", "fi-gl-mservice", new Object[] { assistNumber }));
            }
            String flex = flexAndEntityNameTuple.item1;
            String assistEntityName = flexAndEntityNameTuple.item2;

            String nonIDMessage = mustCheckIdAndPrintLog(orgIds, bookTypeId, flex);
            if (StringUtils.isNotEmpty(nonIDMessage)) {
                return returnTipResult(nonIDMessage);
            }

            // An empty book list gives zero period types, which the size check below rejects just
            // like a mix of types.
            List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(orgIds, bookTypeId);
            Set<Long> periodTypeIds = bookInfoList.stream().map(AccountBookInfo::getPeriodTypeId)
                    .collect(Collectors.toSet());

            // 账簿期间是同属一个期间方案
            if (periodTypeIds.size() != 1) {
                // Period expressions are resolved against one period type, so books spanning
                // several types cannot share one period id.
                return returnTipResult(ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u671f\u95f4\u7c7b\u578b\u67e5\u8be2\uff0c\u671f\u95f4\u7c7b\u578bID: %s\u3002", "BalanceExistAssistValueImpl_20", "fi-gl-mservice", new Object[] { periodTypeIds }));
            }

            // 公式期间计算
            FormulaPeriodParam formulaPeriodParam =
                    new FormulaPeriodParam(yearNumber, periodNumber, comFy, comPeriod, isAdjustPeriod, scopePeriods, periodTypeIds.iterator().next());
            // Blank year or period expressions are treated as "0", and spaces are removed, so " -1
            // " becomes "-1" before the range tests.
            FormulaPeriodService formulaPeriodService = new FormulaPeriodService();
            // 年表达式为空，认为年表达式为0
            String yearNumberTrim = StringUtils.isBlank(yearNumber) ? "0" : yearNumber.replace(" ", "");
            String periodNumberTrim = StringUtils.isBlank(periodNumber) ? "0" : periodNumber.replace(" ", "");
            // A range in either the year or the period expression switches both the start-period
            // lookup and the balance query to their range forms.
            boolean isRangePeriod = AcctUtil.isRangePeriod(periodNumberTrim) || AcctUtil.isRangeYear(yearNumberTrim);

            // The end period comes from the untrimmed parameters including scope periods; zero or
            // null means the expression matched no period.
            Long endPeriodId = formulaPeriodService.querySingleFormualPeriod(formulaPeriodParam);
            if (Objects.isNull(endPeriodId) || endPeriodId.equals(0L)) {
                return returnTipResult(ResManager.loadKDString("\u201c\u671f\u95f4\u201d\u7f16\u7801\u4e0d\u5b58\u5728\u3002", "BalanceExistAssistValueImpl_19", "fi-gl-mservice", new Object[0]));
            }

            Long startPeriodId;
            // For a single period the start equals the end, so only the non-range balance query
            // uses it.
            if (isRangePeriod) {
                startPeriodId = queryStartPeriodId(yearNumberTrim, periodNumberTrim, comFy, comPeriod, periodTypeIds.iterator().next());
                if (Objects.isNull(startPeriodId) || startPeriodId.equals(0L)) {
                    return returnTipResult(ResManager.loadKDString("\u8303\u56f4\u671f\u95f4\u7684\u8d77\u59cb\u671f\u95f4\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u516c\u5f0f\u671f\u95f4\u8bbe\u7f6e\u3002", "BalanceExistAssistValueImpl_24", "fi-gl-mservice", new Object[0]));
                }
            } else {
                startPeriodId = endPeriodId;
            }

            // Each stop/start pair times one phase; early returns skip the final show, so only
            // full runs log the timing summary.
            watchCostTime.stop();
            watchCostTime.start("start query balance exist assistbd!");

            // The account table is looked up per organization at the end period; all organizations
            // must share exactly one table.
            Set<Long> accountTableIds = orgIds.stream().map(x -> AccSysUtil.getCurPeriodAccountTableId(x, bookTypeId, endPeriodId)).collect(Collectors.toSet());

            if (accountTableIds.size() != 1) {
                return returnTipResult(ResManager.loadKDString("\u7981\u6b62\u591a\u4e2a\u201c\u79d1\u76ee\u8868\u201d\u5171\u540c\u67e5\u8be2\uff0c\u79d1\u76ee\u8868ID\u201c %s\u201d\u3002", "BalanceExistAssistValueImpl_21", "fi-gl-mservice", new Object[] { accountTableIds }));
            }

            Long accountTableId = accountTableIds.iterator().next();

            // Accounts are resolved as leaf accounts under the shared table at the end period,
            // which limits the balance query to leaf balances.
            Set<Long> accountMasterids = queryAccountMasteridByNumber(orgIds, accountTableId, endPeriodId, queryEntityName, accountNumbers, assistNumber);
            // For gl_acccurrent an empty set can simply mean no account enables this assist
            // dimension, so it is reported as an empty result.
            if (CollectionUtils.isEmpty(accountMasterids)) {
                if ("gl_acccurrent".equals(queryEntityName)){
                    return returnResult(new HashSet<>(0));
                }
                return returnTipResult(ResManager.loadKDString("\u79d1\u76ee\u7f16\u7801\u201c %s\u201d\u4e0d\u5b58\u5728\u3002", "BalanceExistAssistValueImpl_17", "fi-gl-mservice", new Object[] { accountNumbers }));
            }

            Set<Long> assistValSet;

            // The range overload selects balance rows overlapping start..end; the other selects
            // rows valid at the single end period.
            if (isRangePeriod) {
                assistValSet = queryExistAssistValueByBalance(orgIds, bookTypeId, accountTableId, startPeriodId, endPeriodId, accountMasterids, flex);
            } else {
                assistValSet = queryExistAssistValueByBalance(orgIds, bookTypeId, accountTableId, endPeriodId, accountMasterids, flex);
            }

            // An empty set also arrives when the value count exceeds the configured cap, so
            // over-limit queries answer with an empty success.
            if (CollectionUtils.isEmpty(assistValSet)) {
                return returnResult(new HashSet<>(0));
            }

            watchCostTime.stop();
            watchCostTime.start("start query assist value number!");

            // Value ids are converted to the number strings the caller expects.
            Set<String> assistNumbers = queryAssistNumberByEntityNameAndId(assistEntityName, assistValSet);

            watchCostTime.stop();
            LOG.info(watchCostTime.show());
            return returnResult(assistNumbers);

        } catch (Exception e) {
            // Both the raw parameter and the formatted stack are logged before wrapping, so
            // callers receive a RuntimeException, not a tip envelope.
            LOG.info("BalanceExistAssistValueImpl balanceExistAssistValue is exception! param is : " + paramStr);
            LOG.info("BalanceExistAssistValueImpl balanceExistAssistValue is exception! print error : " + GLUtil.printError(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the entity's declared number property when it is base data, falling back to a field
     * literally called number otherwise.
     */
    private Set<String> queryAssistNumberByEntityNameAndId(String entityName,Set<Long> assistValSet) {
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType instanceof BasedataEntityType){
            number = ((BasedataEntityType)mainEntityType).getNumberProperty();
        }

        Set<String> valNumberSet = new HashSet<>(128);

        // Ids are split into chunks of 1999 so each IN filter stays bounded; for example 4500 ids
        // become queries of 1999, 1999 and 502.
        List<List<Long>> listIds = Lists.partition(new ArrayList<>(assistValSet),1999);

        for (List<Long> ids : listIds) {
            Set<String> numberSet = querySingleFieldNumber(entityName, new QFilter[]{new QFilter("id", "in", ids)}, number);
            valNumberSet.addAll(numberSet);
        }

        return valNumberSet;

    }

    /**
     * Single-period form: a balance row counts when its validity span from period up to endperiod
     * contains the given period.
     */
    private Set<Long> queryExistAssistValueByBalance(Set<Long> orgIds, long bookTypeId, Long accountTableId, Long periodId, Set<Long> accountIds, String flex) {

        // An empty value set for the flex asks the builder for the join and select on that flex
        // without restricting its values.
        Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
        flexToValMap.put(flex, new HashSet<>(0));

        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValMap, OrmJoinType.FORCE_INNER, true);
        List<String> fieldList = flexDynamicOrmVO.getSelectFields();
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.addAll(flexDynamicOrmVO.getFilters());
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        // With period 5, a row with period 3 and endperiod 6 matches because 3 <= 5 and 6 > 5; at
        // period 6 the same row no longer matches.
        qFilters.add(new QFilter("period", "<=", periodId));
        qFilters.add(new QFilter("endperiod", ">", periodId));
        qFilters.add(new QFilter("account", "in", accountIds));

        Set<Long> valSet = new HashSet<>(128);

        // The cap is read on each call, so a changed parameter takes effect without restart.
        int maxSizeAssistVal = getMaxSizeAssistVal();

        // Distinct is applied in the data set so repeated balance rows for one value arrive once.
        try (DataSet assistBDSet = ormQueryBalance(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType()).distinct()) {

            for (Row row : assistBDSet) {
                // The check runs before each add, so the set can hold cap+1 values and is
                // discarded only when a further row arrives.
                if (valSet.size() > maxSizeAssistVal) {
                    return new HashSet<>(0);
                }
                valSet.add(row.getLong(flex));
            }
        }

        return valSet;
    }

    /**
     * Range form: a row is kept when its span overlaps start..end, for example period 3 and
     * endperiod 6 (held up to period 5) matches start 5, end 8 since 3 <= 8 and 6 > 5.
     */
    private Set<Long> queryExistAssistValueByBalance(Set<Long> orgIds, long bookTypeId, Long accountTableId, Long startPeriodId, Long endPeriodId, Set<Long> accountIds, String flex) {

        Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
        flexToValMap.put(flex, new HashSet<>(0));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValMap, OrmJoinType.FORCE_INNER, true);
        List<String> fieldList = flexDynamicOrmVO.getSelectFields();
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.addAll(flexDynamicOrmVO.getFilters());
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        qFilters.add(new QFilter("period", "<=", endPeriodId));
        qFilters.add(new QFilter("endperiod", ">", startPeriodId));
        qFilters.add(new QFilter("account", "in", accountIds));

        Set<Long> valSet = new HashSet<>(128);

        int maxSizeAssistVal = getMaxSizeAssistVal();

        try (DataSet assistBDSet = ormQueryBalance(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType()).distinct()) {

            for (Row row : assistBDSet) {
                if (valSet.size() > maxSizeAssistVal) {
                    return new HashSet<>(0);
                }
                valSet.add(row.getLong(flex));
            }
        }

        return valSet;
    }

    /**
     * Returns 0 when nothing can be resolved, which the caller treats the same as null.
     */
    private Long queryStartPeriodId(String yearNumberTrim, String periodNumberTrim, int comFy, String comPeriod,
                                    long periodTypeId) {

        // Only the first element of the resolved year pair is used; the end year is already built
        // into the end period id.
        int startYear = AcctUtil.resolveStartEndYear(yearNumberTrim, comFy)[0];
        String startPeriodStr;

        // For a range such as a start-end period expression, its first part becomes the start
        // period; an unparsable range yields 0.
        if (AcctUtil.isRangePeriod(periodNumberTrim)) {
            String[] rangePeriod = AcctUtil.parseRangePeriod(periodNumberTrim);
            if (rangePeriod == null){
                return 0L;
            }
            startPeriodStr = rangePeriod[0];
        } else if (!StringUtils.isBlank(periodNumberTrim) && !"0".equals(periodNumberTrim)) {
            // 开始期间为负期间的特殊处理
            if (periodNumberTrim.startsWith("-")) {
                // Negative period offsets are resolved directly by the single-period service with
                // the adjust flag forced on, bypassing the batch lookup.
                FormulaPeriodParam param =
                        new FormulaPeriodParam(yearNumberTrim, periodNumberTrim, comFy, comPeriod, true, null, periodTypeId);
                FormulaPeriodService service = new FormulaPeriodService();
                return service.querySingleFormualPeriod(param);
            }
            startPeriodStr = periodNumberTrim;
        } else {
            // Reached for "0", which is how a blank period arrives from the caller, so the start
            // falls back to the comparison period.
            startPeriodStr = comPeriod;
        }
        FormulaPeriodService formulaPeriodService = new FormulaPeriodService();
        Set<String> formulaPeriodNumbers = new HashSet<>(2);
        // The batch query is keyed by "year,period"; the same key is rebuilt below to read the
        // result.
        formulaPeriodNumbers.add(startYear + "," + startPeriodStr);
        FormulaPeriodParam batchParam =
                new FormulaPeriodParam(formulaPeriodNumbers, comFy, comPeriod, true, null, periodTypeId);

        FormulaPeriodInfo periodInfo = formulaPeriodService.queryBatchFormualPeriod(batchParam);
        String periodKey = startYear + "," + startPeriodStr;
        List<Long> periodIds = periodInfo.getPeriodStrToIdsResultMap().get(periodKey);
        if (periodIds != null && !periodIds.isEmpty()){
            return periodIds.get(0);
        }
        // If the exact key has no ids, the first entry with a positive leading id is taken, in the
        // map's iteration order.
        for (Map.Entry<String, List<Long>> entry : periodInfo.getPeriodStrToIdsResultMap().entrySet()){
            if (entry.getValue() != null && !entry.getValue().isEmpty()){
                if (entry.getValue().get(0) > 0L) {
                    return entry.getValue().get(0);
                }
            }
        }

        return 0L;
    }

    /**
     * Upper bound on distinct values per balance query, read through BillParamUtil with a default
     * of 100000.
     */
    private int getMaxSizeAssistVal() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct.balance.assistvalue.result.size", 100000);
    }

    /**
     * 批量查询科目余额表中存在的核算维度
     * @param orgIds 组织ID集合
     * @param flex 核算维度
     * @return 返回科目余额表中存在的核算维度值
     */
    public Map<Long, Set<Long>> queryExistAssistValueByBalance(Collection<Long> orgIds, String flex) {

        Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
        flexToValMap.put(flex, new HashSet<>(0));
        // AUTO join and no org, period or account limits make this a broad per-organization scan,
        // unlike the private overloads that force inner joins.
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValMap, OrmJoinType.AUTO, true);
        List<String> fieldList = flexDynamicOrmVO.getSelectFields();
        // The org column is appended so each value can be grouped under its organization.
        fieldList.add("org");
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.addAll(flexDynamicOrmVO.getFilters());
        qFilters.add(new QFilter("org", "in", orgIds));

        Map<Long, Set<Long>> orgTovalSetMap = new HashMap<>(128);

        // No distinct and no cap here; duplicates collapse in the per-org sets instead.
        try (DataSet assistBDSet = ormQueryBalance(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType())) {

            for (Row row : assistBDSet) {
                Long valId = row.getLong(flex);
                if (valId == null) {
                    continue;
                }
                long orgId = row.getLong("org");
                Set<Long> valIds = orgTovalSetMap.computeIfAbsent(orgId, (x) -> new HashSet<>(8));
                valIds.add(valId);
            }
        }

        return orgTovalSetMap;
    }

    private DataSet ormQueryBalance(List<String> fieldList,List<QFilter> qFilters,MainEntityType mainEntityType){
        ORM orm = ORM.create();
        // The built entity type is registered under gl_balance so the dynamic flex fields in the
        // select and filters resolve.
        orm.setDataEntityType("gl_balance", mainEntityType);
        String selFields = String.join(",", fieldList);
        return orm.queryDataSet(this.getClass().getName(), "gl_balance",
                selFields, qFilters.toArray(new QFilter[qFilters.size()]));
    }

    private String returnTipResult(String errorMessage) {
        return returnResultStr(errorMessage, CodeType.CODE_TYPE_TIP);
    }

    private String returnErrorResult(String errorMessage) {
        return returnResultStr(errorMessage, CodeType.CODE_TYPE_ERROR);
    }

    /**
     * Every envelope, success or tip, is logged along with its value.
     */
    private String returnResultStr(Object value, CodeType codeType) {
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("t", codeType.getCode());
        resultMap.put("v", value);
        LOG.info(String.format("BalanceExistAssistValueImpl balanceExistAssistValue returnErrorResult codeType : %s; errorMessage : %s", codeType.getCode(), value));
        return returnToJsonStr(resultMap);
    }

    private String returnResult(Set<String> assistValNumbers) {
        return returnResultStr(assistValNumbers, CodeType.CODE_TYPE_CORRECT);
    }

    /**
     * A serialization failure is logged and null is returned, so callers may receive null instead
     * of JSON.
     */
    private String returnToJsonStr(Map<String, Object> resultMap) {
        try {
            return JSONUtils.toString(resultMap);
        } catch (IOException e) {
            LOG.info("BalanceExistAssistValueImpl balanceExistAssistValue returnToJsonStr is exception! resultMap is : " + resultMap);
            LOG.error(e);
            return null;
        }
    }

    /**
     * Later checks overwrite earlier messages, so when several fields are missing only the message
     * of the last failing check is returned.
     */
    private String mustCheckNumberAndPrintLog(List<String> orgNumbers, List<String> accountNumbers, String assistNumber) {
        String errorMessage = "";
        if (Objects.isNull(orgNumbers)) {
            errorMessage = ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BalanceExistAssistValueImpl_12", "fi-gl-mservice", new Object[0]);
        }
        if (Objects.isNull(accountNumbers)) {
            errorMessage = ResManager.loadKDString("\u201c\u79d1\u76ee\u7f16\u7801\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BalanceExistAssistValueImpl_13", "fi-gl-mservice", new Object[0]);
        }
        if (StringUtils.isBlank(assistNumber)) {
            errorMessage = ResManager.loadKDString("\u201c\u6838\u7b97\u7ef4\u5ea6\u201d\u7c7b\u578b\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BalanceExistAssistValueImpl_14", "fi-gl-mservice", new Object[0]);
        }
        return errorMessage;
    }

    /**
     * Same last-wins rule as the number checks; the resolved ids are always logged, whether or not
     * a check failed.
     */
    private String mustCheckIdAndPrintLog(Set<Long> orgIds, long bookTypeId, String flex) {
        String errorMessage = "";
        if (CollectionUtils.isEmpty(orgIds)) {
            errorMessage = ResManager.loadKDString("\u201c\u7ec4\u7ec7\u7f16\u7801\u201d\u4e0d\u5b58\u5728\u3002", "BalanceExistAssistValueImpl_15", "fi-gl-mservice", new Object[0]);
        }
        if (bookTypeId == 0) {
            errorMessage = ResManager.loadKDString("\u201c\u8d26\u7c3f\u7c7b\u578b\u201d\u7f16\u7801\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u76f8\u5173\u53c2\u6570\u8bbe\u7f6e\u3002", "BalanceExistAssistValueImpl_16", "fi-gl-mservice", new Object[0]);
        }
        if (StringUtils.isEmpty(flex)) {
            errorMessage = ResManager.loadKDString("\u201c\u6838\u7b97\u7ef4\u5ea6\u201d\u7c7b\u578b\u201cflex\u201d\u4e0d\u5b58\u5728\u3002", "BalanceExistAssistValueImpl_23", "fi-gl-mservice", new Object[0]);
        }

        LOG.info(String.format("BalanceExistAssistValueImpl balanceExistAssistValue param id, orgid : %s, bookTypeid : %s, assist flex : %s", orgIds, bookTypeId, flex));
        return errorMessage;
    }

    /**
     * Organizations are loaded from cache and only their ids kept; duplicate numbers collapse in
     * the set.
     */
    private Set<Long> queryOrgIdByNumbers(List<String> orgNumbers) {
        Set<Long> orgIds = querySingleFieldLong("bos_org", new QFilter[] {new QFilter("number","in",orgNumbers)},
                "id");
        return orgIds;
    }

    /**
     * 根据编码获取账簿类型ID
     * @param bookTypeNumber 账簿类型编码
     * @return 返回账簿类型ID
     */
    private long getBookTypeIdByNumber(String bookTypeNumber) {

        // An empty book type number falls back to the book type whose accounttype is "1"; the
        // cached lookup returns 0 when nothing matches.
        boolean defaultMainBookTypeNumber = StringUtils.isEmpty(bookTypeNumber);

        QFilter numberQFilter;

        // 为空的情况判断条件为主账簿，否则以编码作为条件
        if (defaultMainBookTypeNumber) {
            numberQFilter = new QFilter("accounttype", "=", "1");
        } else {
            numberQFilter = new QFilter("number", "=", bookTypeNumber);
        }
        DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
                new QFilter[]{numberQFilter});
        if (Objects.isNull(bookTypeDyn)) {
            return 0L;
        }
        return bookTypeDyn.getLong("id");
    }

    /**
     * Plain account numbers are queried in one IN filter and each range string separately; the
     * union of leaf master ids is returned.
     */
    private Set<Long> queryAccountMasteridByNumber(Set<Long> orgIds, long accountTableId, long periodId, String entityName,
                                                   List<String> formulaAccountStrList, String assistNumber) {
        Set<Long> resultMIds = new HashSet<>(8);
        Tuple<Set<String>, Set<String>> accountTuple = AcctUtil.parseAccountNumbers(formulaAccountStrList);

        // 获取科目
        Set<String> accountNumbers = accountTuple.item1;
        QFilter accountFilter = new QFilter("number", "in", accountNumbers);
        resultMIds
                .addAll(queryLeafAccountMIdsByModel(orgIds, accountTableId, periodId, entityName, accountFilter, assistNumber));

        // 获取范围科目
        Set<String> rangeAccountNumbers = accountTuple.item2;
        for (String rangeAccountStr : rangeAccountNumbers) {
            // Each range is turned into a low and high number and applied as an inclusive string
            // comparison on the account number.
            String[] rangeAccountNumberList = ReClassUtils.rangeNumberStrToArrays(rangeAccountStr, true);
            QFilter rangeAccountFilter = new QFilter("number", ">=", rangeAccountNumberList[0])
                    .and(new QFilter("number", "<=", rangeAccountNumberList[1]));
            resultMIds.addAll(queryLeafAccountMIdsByModel(orgIds, accountTableId, periodId, entityName, rangeAccountFilter, assistNumber));
        }

        return resultMIds;
    }

    /**
     * Builds an account tree restricted to leaf, non-special accounts at the given table and
     * period, and returns column 1 of each tree row.
     */
    private Set<Long> queryLeafAccountMIdsByModel(Set<Long> orgIds, long accountTableId, long periodId, String entityName, QFilter accountFilter, String assistNumber) {

        QueryParam param = new QueryParam();
        param.setSpecialAccount(false);
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(accountFilter);

        // For gl_acccurrent the filter also requires an enabled check-item entry whose assist type
        // number equals the requested one.
        if ("gl_acccurrent".equals(entityName)){
            QFilter numberFilter = param.getAccountFilter();
            numberFilter.and(new QFilter("checkitementry.enaccheck","=","1"));
            numberFilter.and(new QFilter("checkitementry.asstactitem.number","=",assistNumber));
        }

        AccountTreeModel model = new AccountTreeModel(orgIds.toArray(new Long[orgIds.size()]), accountTableId, periodId, param);

        Set<Long> resultMIds = new HashSet<>(8);
        List<Object[]> accountsList = model.getAccountTreeData();
        for (Object[] accounts : accountsList) {
            // A null id in column 1 is stored as 0 rather than skipped.
            resultMIds.add(accounts[1] == null ? 0L : Long.valueOf(accounts[1].toString()));
        }
        return resultMIds;
    }

    /**
     * Looks up the assist type by number with flexid 2 and returns its flex field paired with the
     * entity holding its values.
     */
    private Tuple<String, String> queryFlexToEntityNameByAssistNumber(String assistNumber){
        QFilter fnumber = new QFilter("number","=",assistNumber);
        QFilter fflexid = new QFilter("flexid","=",2L);
        DynamicObject asstactDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype","number, valuetype, valuesource, flexfield",
                new QFilter[] {fnumber,fflexid});
        if (Objects.isNull(asstactDyn)){
            return null;
        }
        String flex = asstactDyn.getString("flexfield");
        String valType = asstactDyn.getString("valuetype");
        String entityName;
        // Value type "2" reads values from the assistant data detail entity; type "1" uses the
        // number of the configured value source entity.
        if ("2".equals(valType)){
            entityName = "bos_assistantdata_detail";
        } else if("1".equals(valType)){
            entityName = asstactDyn.getDynamicObject("valuesource").getString("number");
        } else {
            return null;
        }
        return new Tuple(flex, entityName);
    }

    /**
     * Returns the requested long field from cached objects, or an empty set when nothing matches.
     */
    private Set<Long> querySingleFieldLong(String entityName, QFilter[] qFilters, String singleField) {

        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, singleField, qFilters);
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return new HashSet<>(0);
        }
        Set<Long> resultIds = dynamicObjectMap.entrySet().stream().map(x -> x.getValue().getLong(singleField)).collect(Collectors.toSet());
        return resultIds;
    }

    /**
     * Reads one string column straight from the query data set, closing it when done; duplicates
     * collapse in the result set.
     */
    private Set<String> querySingleFieldNumber(String entityName, QFilter[] qFilters, String singleField) {
        Set<String> resultNumbers = new HashSet<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, singleField, qFilters, null)) {
            for (Row row : dataSet) {
                resultNumbers.add(row.getString(singleField));
            }
        }
        return resultNumbers;
    }
}
