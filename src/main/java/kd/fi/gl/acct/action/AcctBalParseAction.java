/*
 * Turns a batch of report formulas, each a list of string parameters keyed by formula ID, into
 * balance queries, and returns a value or error map for each formula ID. parseParam groups the
 * formulas by an "org,book type,year,period" key through getBookStrSet and submits one
 * ThreadService task per group. Each task resolves numbers to IDs through ReClassNumberIDParam,
 * validates every formula in its group, registers the valid ones in a BuildAcctMapContext and runs
 * LoopExcuteAcctMapBalanceQueryHandle on each account group. setFormulaAmt then merges the results
 * and errors into one synchronized map shared by all tasks. The calling thread waits on every
 * future before returning, and any failure is logged and rethrown as BOSException.
 */
package kd.fi.gl.acct.action;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 将核算表取数公式参数解析为余额取数参数，并按组织+账簿类型+年度+期间分组取数。
 */
public class AcctBalParseAction {

    private static final Log log = LogFactory.getLog(AcctBalParseAction.class);
    private static AtomicLong AllBuildCxtTimes = new AtomicLong(0);
    public static ThreadLocal<Integer> ThreadBuildCxtTimes = ThreadLocals.create(0);
    /**
     * Prefix added to every PerformanceWatch label in this class, so its timing lines can be
     * picked out of the log.
     */
    private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -AcctBalParseAction-: ";

    /**
     * Logs the report-level parameters, then the formula map in chunks so that no single log line
     * holds every entry. Because logCount starts at 1 and is reset to 0 after a flush, the first
     * chunk carries 101 entries and each later full chunk carries 102.
     */
    private void printLog(ReClassParam reClassParam){
        log.info("ACCT重分类取数，报表参数："+reClassParam.getAcctReClass()
                +",组织编码："+reClassParam.getOrgNumber()+",期间："+(reClassParam.getPeriod()));
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder =new StringBuilder();
        // Above 1000 formulas nothing is appended to the builder, so only the label is logged and
        // the method returns.
        if(paramMap.size()>1000){
            log.info("ACCT重分类公式："+logBuilder);
            return;
        }
        for( Map.Entry<String, Object> entry:paramMap.entrySet()){
            if(logCount>100){
                logBuilder.append(entry);
                log.info("ACCT重分类公式"+logIndex+"："+logBuilder);
                logBuilder=new StringBuilder();
                logIndex++;
                logCount=0;
                continue;
            }
            logBuilder.append(entry);
            logCount++;
        }
        // If no chunk was flushed, the single line keeps an unnumbered label; otherwise the
        // remainder is logged under the next chunk index.
        if(logIndex==1){
            log.info("ACCT重分类公式："+logBuilder);
        }else{
            log.info("ACCT重分类公式"+logIndex+"："+logBuilder);
        }
    }

    /**
     * Each value in the returned map holds "v" and "type". Errors from validation or from a
     * formula that throws carry type -1. Accounts that cannot be parsed, or that lack allocation
     * permission, carry type -2. Formulas that pass are filled by the balance query handle. An
     * exception in a task reaches the caller as BOSException and no partial map is returned.
     */
    @SdkDeprecated
    /**
     * 将核算表取数参数 拼装为统一取数公式
     * @param reClassParam
     * @return key: 公式ID ,Map<String, Object> valueMap:
     *  {v:取数值或错误信息,type:结果类型}
     */
    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        // One try block covers grouping, task submission and the waits on the futures, so every
        // failure leaves the method as a logged BOSException.
        try {
            PerformanceWatch watch_Parse = new PerformanceWatch(AcctBalParseAction.class, "parseParam",true);
            watch_Parse.start(ACCTLOG + "parseParam start");
            printLog(reClassParam);
            // 参数准备
            String comOrgNumber = reClassParam.getOrgNumber();
            // getMainBookType can return several book types; the first key in the HashMap's
            // iteration order is the one used as the default.
            Map<String, Long> mainBookTypeMap = getMainBookType();
            String mainBookTypeNumber = "";
            if (mainBookTypeMap.size() > 0) {
                mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
            }
            // Without a main book type, formulas with a blank book type could not be grouped, so
            // the whole call fails before any task starts.
            if (StringUtils.isBlank(mainBookTypeNumber)) {
                throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型。", "AcctBalParseAction_1",
                        "fi-gl-mservice", new Object[0]));
            }

            // comFy, comPeriod and comAdjustPeriod are the report's own year and period. Formulas
            // give their year and period relative to these, or as absolute values.
            int comFy = reClassParam.getFy();
            // 期间
            int comPeriod = reClassParam.getPeriod();
            // 调整期
            String comAdjustPeriod = reClassParam.getAdjustPeriod();
            // When scopePeriods is non-empty, index 1 is read below, and the season branch also
            // reads index 0, so the list must hold at least a start and an end entry.
            List<String> scopePeriods = reClassParam.getScopePeriods();
            String comAssistStr = reClassParam.getComAssistStr();
            AcctUtil acctUtil = new AcctUtil();

            // 取所有公式，按组织+账簿类型+年度+期间分组
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            // 线程安全的结果集，各分组任务并行写入
            Map<String, Map<String, Object>> resultMap = Collections.synchronizedMap(new HashMap<>(paramMap.size()));

            // Formulas whose org or book type cannot be defaulted are written to resultMap with an
            // error here and are left out of every group.
            Map<String, Map<String, List<String>>> bookStrToFormulasMap = getBookStrSet(paramMap,
                    mainBookTypeNumber, comOrgNumber, scopePeriods, resultMap);

            List<Future<Boolean>> futures = new ArrayList<>(bookStrToFormulasMap.size());
            // Permission data is fetched once on the calling thread and only read by the tasks, so
            // there is no per-group permission query.
            HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCT);
            String permName = InterfacePermissionService.getPermName(PermissionType.ACCT);
            watch_Parse.stop();
            watch_Parse.start( ACCTLOG  + "bookStrSet" + bookStrToFormulasMap.keySet() + " GLThreadService.computeAcct");
            // Makes sure the calling thread has an OlapSyncContext before any task copies it
            // below.
            OlapSyncContext.getOrCreate();
            // 每个分组提交到ThreadService并行计算
            String finalMainBookTypeNumber = mainBookTypeNumber;
            for (Map.Entry<String, Map<String, List<String>>> bookEntry : bookStrToFormulasMap.entrySet()) {

                String bookStr = bookEntry.getKey();
                Map<String, List<String>> formulasMap = bookEntry.getValue();

                // One task per group. It resolves IDs for bookStr, checks the book and the org
                // permission once, walks the group's formulas to fill the context, queries the
                // balances and merges the results. A task returns true or throws.
                Callable<Boolean> task = () -> {
                    PerformanceWatch watch = new PerformanceWatch(AcctBalParseAction.class,"parseParam",true);
                    watch.start(ACCTLOG + " bookStr " + bookStr + " ReClassNumberIDParam");
                    // 根据组织+账簿+年度+期间找出组织ID、账簿类型ID、期间id等
                    // 参数校验封装
                    ReClassNumberIDParam numberIDParam =
                            new ReClassNumberIDParam(reClassParam, formulasMap, bookStr);

                    AssistIdCollectionType.rebuildIndex();
                    long acctOrgId = numberIDParam.getOrgId();
                    long bookTypeId = numberIDParam.getBookTypeId();
                    long acctTableId = numberIDParam.getAcctTableId();

                    // The book error is not applied here. It is written per formula further down,
                    // after the period and year format checks, so each formula of the group gets
                    // its own entry.
                    String bookErrorMessage = checkBook(bookStr, acctOrgId, bookTypeId);

                    // 组织权限校验
                    String orgPermMsg = AcctUtil.checkPermByOrgId(bookStr.split(",")[0], permName, acctOrgId, permOrgResult);

                    // BuildAcctMapContext对象中传递参数, 公式分组map的key+参数构成balance的传输对象
                    BuildAcctMapContext buildAcctMapContext = new BuildAcctMapContext();
                    watch.stop();
                    watch.start( ACCTLOG +"bookStr " + bookStr + " buildAcctMapContext build start");
                    // 获取校验异常信息
                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                    for (Map.Entry<String, List<String>> entry : formulasMap.entrySet()) {
                        try {
                            // 每个公式按自己的组织、账簿类型拼装取数参数
                            String acctKeyId = entry.getKey();
                            List<String> paramFields = entry.getValue();
                            // 异常信息不为空, 跳过当前循环
                            if (errorInfoMap.containsKey(acctKeyId)) {
                                continue;
                            }

                            // 组织编码
                            String tmpOrgNumber = paramFields.get(0);
                            if (StringUtils.isBlank(tmpOrgNumber)) {
                                tmpOrgNumber = comOrgNumber;
                            }
                            // 账簿类型
                            String tmpBookTypeNumber = paramFields.get(1);
                            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                                tmpBookTypeNumber = finalMainBookTypeNumber;
                            }

                            // 期间参数
                            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                            String fetchType = paramFields.get(3);
                            // 期间参数为空或0且有期间范围时，改用期间范围的第二个值
                            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0"))
                                    && CollectionUtils.isNotEmpty(scopePeriods)) {
                                periodParam = String.valueOf(scopePeriods.get(1));
                            }
                            // 组装每一条公式的组织+账簿+年度+期间, 判断是否属于当前分组, 不属于就跳过
                            String formulaBook = tmpOrgNumber + "," + tmpBookTypeNumber + ","
                                    + AcctUtil.getYearParam(paramFields.get(4)) + "," + periodParam;

                            // getBookStrSet built the group from the same defaults, so this
                            // matches for formulas in formulasMap. It guards the IDs in
                            // numberIDParam, which were resolved for bookStr only.
                            if (!bookStr.equals(formulaBook)) {
                                continue;
                            }

                            // 校验期间参数
                            if (!AcctUtil.isValidPeriodOrRange(periodParam)) {
                                setErrorMessage(resultMap, -1,
                                        ResManager.loadKDString("公式的期间格式不正确。",
                                                "AcctBalParseAction_17", "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                                continue;
                            }
                            // 校验年度参数
                            if (!AcctUtil.isValidYearOrRange(AcctUtil.getYearParam(paramFields.get(4)))) {
                                // 取数会计年度格式不正确
                                setErrorMessage(resultMap, -1,
                                        ResManager.loadKDString("公式的年份格式不正确。",
                                                "AcctBalParseAction_23", "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                                continue;
                            }

                            if (!StringUtils.isEmpty(bookErrorMessage)) {
                                setErrorMessage(resultMap, -1, bookErrorMessage,
                                        entry.getKey());
                                continue;
                            }

                            if (StringUtils.isNotBlank(orgPermMsg)) {
                                setErrorMessage(resultMap, -1, orgPermMsg,
                                        entry.getKey());
                                continue;
                            }

                            if (StringUtils.isBlank(fetchType)) {
                                setErrorMessage(resultMap, -1,
                                        ResManager.loadKDString("取数类型不能为空。",
                                                "AcctBalParseAction_2",
                                                "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                                continue;
                            }

                            // 取数类型统一转大写
                            fetchType = fetchType.toUpperCase();

                            // 取值会计期间
                            periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                            // 会计年度
                            String yearStr = AcctUtil.getYearParam(paramFields.get(4));
                            Long startPeriodId;
                            Long endPeriodId;
                            boolean isRangePeriod = AcctUtil.isRangePeriod(periodParam);
                            boolean isRangeYear = AcctUtil.isRangeYear(yearStr);
                            // Three cases set the period IDs. A range period or range year goes
                            // through resolveRangePeriodIds, which throws when an end is missing;
                            // the catch below turns that into a type -1 error. An explicit
                            // non-zero period, or any period when scopePeriods is empty, is
                            // resolved as a single period. The remaining case is a blank or "0"
                            // period with scopePeriods present, which uses the season period map.
                            if (isRangePeriod || isRangeYear) {
                                long[] rangeIds = resolveRangePeriodIds(periodParam, yearStr,
                                        comFy, comPeriod, comAdjustPeriod, numberIDParam);
                                startPeriodId = rangeIds[0];
                                endPeriodId = rangeIds[1];
                            } else if (!(StringUtils.isBlank(periodParam) || periodParam.equals("0")) || (!CollectionUtils.isNotEmpty(scopePeriods))) {

                                int fy = -1;
                                String periodStr =
                                        StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);

                                // dealYearAndPeriod is expected to return "year-period". Any
                                // result that does not split into exactly two parts leaves fy at
                                // -1 and keeps the report's own period string.
                                String yearAndPeriodKey =
                                        AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(paramFields.get(5)), comPeriod,
                                                comAdjustPeriod, yearStr, comFy, numberIDParam.getPeriodFromYearMap());
                                String[] yearAndPeriod = yearAndPeriodKey.split("-");
                                if (yearAndPeriod.length == 2) {
                                    fy = Integer.parseInt(yearAndPeriod[0]);
                                    periodStr = yearAndPeriod[1];
                                }
                                // 期间以T结尾时，不检验期间是否跨年
                                if (!periodStr.endsWith("T") && fy == -1) {
                                    // 期间负数不能跨度两年
                                    setErrorMessage(resultMap, -1,
                                            ResManager.loadKDString("期间负数不能跨度两年。",
                                                    "AcctBalParseAction_3",
                                                    "fi-gl-mservice", new Object[0]),
                                            entry.getKey());
                                    continue;
                                }

                                // 找期间ID
                                // key = fy,period
                                startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodStr);
                                endPeriodId = startPeriodId;
                            } else {
                                String startPeriodNumber = String.valueOf(scopePeriods.get(0));
                                String endPeriodNumber = String.valueOf(scopePeriods.get(1));

                                // A blank or "0" year means an offset of 0. A value above 1000 is
                                // taken as an absolute year, and anything else as an offset from
                                // comFy. For example, with comFy 2023, "-1" gives 2022 and "2021"
                                // gives 2021. A non-numeric year throws NumberFormatException,
                                // which the per-formula catch records.
                                int formulaYear =
                                        (!StringUtils.isBlank(yearStr) && !"0".equals(yearStr)) ? Integer.parseInt(yearStr) : 0;
                                int fy = formulaYear > 1000 ? formulaYear : comFy + formulaYear;
                                // 找期间ID
                                // key = fy,period
                                startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + startPeriodNumber);
                                endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + endPeriodNumber);
                            }

                            // null means the "year,period" key is absent from the map. The zero
                            // check after it catches a key that maps to 0, or a zero returned for
                            // a range. Each case has its own message.
                            if (startPeriodId == null || endPeriodId == null) {
                                setErrorMessage(resultMap, -1,
                                        ResManager.loadKDString("请检查公式期间设置是否正确。",
                                                "AcctBalParseAction_4",
                                                "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                                continue;
                            }

                            if (startPeriodId == 0 || endPeriodId == 0) {

                                setErrorMessage(resultMap, -1,
                                        ResManager.loadKDString("公式期间查不到，请检查公式期间设置是否正确。",
                                                "AcctBalParseAction_24",
                                                "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                                continue;
                            }

                            // For range formulas the account table of the end period may replace
                            // the group's default table. The missing-book test right after still
                            // checks the default acctTableId.
                            long actualAcctTableId = getActualAcctTableId(acctTableId, periodParam,
                                    yearStr, acctOrgId, bookTypeId, endPeriodId);
                            if (acctTableId == 0) {
                                setErrorMessage(resultMap, -1,
                                        String.format(ResManager.loadKDString("组织：%1$s，账簿类型：%2$s，尚未建立账簿。",
                                                "AcctBalParseAction_10", "fi-gl-mservice",
                                                new Object[0]),
                                                tmpOrgNumber, tmpBookTypeNumber),
                                        entry.getKey());
                                continue;
                            }

                            // 将核算到科目解析为科目+辅助项结构, 使用ID去余额表查
                            String acctToAssistList = paramFields.get(2);
                            Map<Long, Map<String, Set<Object>>> assistToAcctMap =
                                    acctUtil.parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                            if (DebugTrace.enable()) {
                                log.info("acctUtil_assistToAcctMap : "
                                        + DebugTraceHelper.toString(assistToAcctMap));
                            }
                            if (assistToAcctMap.isEmpty()) {
                                Map<String, Object> message = new HashMap<>(8);
                                message.put("type", -2);
                                message.put("v",
                                        String.format(ResManager.loadKDString(
                                                "“%1$s”组织无法解析编码为“%2$s”的科目，请检查公式。",
                                                "AcctBalParseAction_5",
                                                "fi-gl-mservice", new Object[0]),
                                                tmpOrgNumber, acctToAssistList));
                                errorInfoMap.putIfAbsent(entry.getKey(), message);
                                continue;
                            }

                            // 币别
                            String currencyNumber = paramFields.get(6);
                            // A blank or unknown currency number leaves currencyId at 0.
                            long currencyId = 0;
                            if (!StringUtils.isBlank(currencyNumber)) {
                                currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0
                                        : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                            }
                            Map<Long, Integer> acctToAssistStyleMap = new HashMap<>(64);
                            Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>(64);
                            // The report-level reclass mode is the default. Field 7 can override
                            // it, but only for reclass fetch types, and a non-numeric value throws
                            // into the per-formula catch.
                            int acctReClass = reClassParam.getAcctReClass();
                            // 非重分类取数类型：科目按方式2取数，并关联其所有末级科目
                            if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                                Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                                Set<Long> acctIds = assistToAcctMap.keySet();
                                for (Long acctId : acctIds) {
                                    acctToAssistStyleMap.put(acctId, 2);
                                    acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                                }
                            } else {
                                // 重分类取数类型：公式第8个参数可覆盖重分类方式
                                if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                                    acctReClass = Integer.parseInt(paramFields.get(7));
                                }
                                acctUtil.acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap,
                                        numberIDParam);
                            }
                            // 是否包含对方科目，默认 "N"
                            String contraAccount = "N";
                            if (paramFields.size() > 8 && StringUtils.isNotBlank(paramFields.get(8))) {
                                contraAccount = paramFields.get(8);
                            }
                            // The non-reclass branch fills this map for every parsed account, so
                            // it can only be empty when acctReClassDeal kept no account. That case
                            // is reported as a missing allocation permission with type -2, naming
                            // the account text before the first "|".
                            if (acctToAssistStyleMap.isEmpty()) {
                                String[] accountValues = acctToAssistList.split("\\|");
                                String acctsStr = accountValues[0];
                                Map<String, Object> message = new HashMap<>(8);
                                message.put("type", -2);
                                message.put("v",
                                        String.format(
                                                ResManager.loadKDString("组织“%1$s”没有科目“%2$s”的“分配”权限。",
                                                        "AcctFloatQueryServiceImpl_17",
                                                        "fi-gl-mservice", new Object[0]),
                                                tmpOrgNumber, acctsStr));
                                errorInfoMap.putIfAbsent(entry.getKey(), message);
                                continue;
                            }
                            // 按余额表过滤科目及维度成员
                            assistToAcctMap = numberIDParam.filterAccountAndFlexValByBalance(assistToAcctMap);
                            // 转换核算模型的额外辅助项和辅助项值
                            Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
                            String tempComAssistStr = comAssistStr;
                            // 公式参数里面有公共辅助项就优先级更高
                            if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                                tempComAssistStr = paramFields.get(9);
                            }
                            if (StringUtils.isNotBlank(tempComAssistStr)) {
                                // A badly formatted string is rejected before parsing, so
                                // getComAssistIdMap only ever sees strings that passed
                                // checkComAssistFormat.
                                if (!AcctUtil.checkComAssistFormat(tempComAssistStr, Boolean.FALSE)) {
                                    // 公共维度参数设置不正确
                                    setErrorMessage(resultMap, -1,
                                            ResManager.loadKDString("公共维度参数设置不正确。",
                                                    "AcctBalParseAction_19", "fi-gl-mservice",
                                                    new Object[0]),
                                            entry.getKey());
                                    continue;
                                }
                                comAssistIdMap = getComAssistIdMap(tempComAssistStr, numberIDParam.getComAssistToValueIdTable(), numberIDParam.getComAssistToValRangeIdTable());
                            }

                            if (DebugTrace.enable()) {
                                log.info("formulaKey = " + entry.getKey() + ", comAssistIdMap : " + comAssistIdMap);
                            }
                            // 核算维度取数映射到buildAcctMapContext, 后面去批量查数使用
                            new BuildParamMap().buildContext(buildAcctMapContext, assistToAcctMap, acctToAssistStyleMap,
                                    acctToRCAcctIdsMap, numberIDParam, fetchType, currencyId, acctOrgId, acctKeyId, bookTypeId,
                                    actualAcctTableId, startPeriodId, endPeriodId, acctReClass, contraAccount,
                                    comAssistIdMap);
                        } catch (Exception e1) {
                            // 单个公式拼装失败只记录错误，继续处理其余公式
                            log.info("重分类取数公式异常信息：" + GLUtil.printError(e1));
                            Map<String, Object> message = new HashMap<>(8);
                            message.put("type", -1);
                            message.put("v",
                                    String.format(ResManager.loadKDString("当前公式“%s”异常",
                                            "AcctBalParseAction_6", "fi-gl-mservice",
                                            new Object[0]), entry) + GLUtil.printError(e1));
                            errorInfoMap.putIfAbsent(entry.getKey(), message);
                        }
                    }
                    watch.stop();
                    watch.start( ACCTLOG + "bookStr " + bookStr + " buildAcctMapContext handle getBalance");
                    // Each account group of the context is queried by a new handle, which puts its
                    // values into the context's result map. The groups are cleared afterwards.
                    if (buildAcctMapContext.getAssistAcctGroupMapContext().getSize() > 0) {
                        Map<Set<String>, AcctMapContext> accGroups = buildAcctMapContext.getAssistAcctGroupMapContext().getGroupMap();
                        for (Map.Entry<Set<String>, AcctMapContext> setAcctMapContextEntry : accGroups.entrySet()) {
                            AcctMapContext contextValue = setAcctMapContextEntry.getValue();
                            new LoopExcuteAcctMapBalanceQueryHandle().handle(buildAcctMapContext, contextValue);
                        }
                        buildAcctMapContext.getAssistAcctGroupMapContext().clear();
                    }
                    // ContextMap中的结果放入resultMap中准备返回结果
                    setFormulaAmt(buildAcctMapContext, resultMap, numberIDParam);
                    watch.stop();
                    return true;
                };
                // The calling thread's sync context is captured here. copyAndSet installs a copy
                // on the worker thread, and try-with-resources closes it when the task ends.
                OlapSyncContext mainSyncContext = OlapSyncContext.getOrCreate();

                // The caller's RequestContext is passed with the task, and the task type
                // GL_FORMULA_GET_BALANCE is given to ThreadService.
                futures.add(ThreadService.submit(() -> {
                    try (OlapSyncContext mySyncContext = OlapSyncContext.copyAndSet(mainSyncContext)) {
                        return task.call();
                    }
                }, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()));
            }

            // Futures are awaited in submission order. The first failure leaves the loop, the
            // outer catch wraps it, and the remaining futures are not awaited.
            for (Future<Boolean> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw e;
                }
            }
            watch_Parse.stop();
            log.info(watch_Parse.show());
            return resultMap;
        } catch (Exception e) {
            log.info(ResManager.loadKDString("重分类取数异常信息：", "AcctBalParseAction_20",
                    "fi-gl-mservice", new Object[0]) + GLUtil.printError(e));
            throw new BOSException(e);
        }
    }

    /**
     * Turns a common-assist string into a map from assist key to value IDs. A key with an empty
     * value set maps to an empty ID set, and a key whose set is null is left out of the map. The
     * first value decides whether every value of that key is looked up in the range table or in
     * the plain value table. A value with no IDs adds -1L in place of IDs.
     */
    private Map<String, Set<Long>> getComAssistIdMap(String tempComAssistStr,
                                                     Table<String, String, Set<Long>> comAssistToValueIdTable,
                                                     Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(tempComAssistStr);
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            if (valueNumberSet != null && valueNumberSet.isEmpty()) {
                comAssistIdMap.put(comAssistKey, new HashSet<>(8));
            } else if (valueNumberSet != null) {
                String tempValueNumber = valueNumberSet.iterator().next();
                if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> new HashSet<>(8));
                        // 去掉首尾字符
                        String tempValueNum = valueNumber.substring(1, valueNumber.length() - 1);
                        if (CollectionUtils.isNotEmpty(comAssistToValRangeIdTable.get(comAssistKey, tempValueNum))) {
                            allValueIdSet.addAll(comAssistToValRangeIdTable.get(comAssistKey, tempValueNum));
                        } else {
                            allValueIdSet.add(-1L);
                        }
                    }
                } else {
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet =
                                comAssistIdMap.computeIfAbsent(comAssistKey, e -> new HashSet<>(8));
                        if (CollectionUtils.isNotEmpty(comAssistToValueIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValueIdTable.get(comAssistKey, valueNumber));
                        } else {
                            allValueIdSet.add(-1L);
                        }
                    }
                }
            }
        }
        return comAssistIdMap;
    }

    /**
     * Copies the group's query results into the shared map, then merges this group's validation
     * errors on top. For a formula that already has an entry, putAll overwrites its "v" and "type"
     * with the error.
     */
    private void setFormulaAmt(BuildAcctMapContext buildAcctMapContext,
                               Map<String, Map<String, Object>> resultMap, ReClassNumberIDParam numberIDParam) {
        Map<String, Map<String, Object>> builMap = buildAcctMapContext.getResultMap();
        log.info(
                ResManager.loadKDString("重分类分批取数结果：", "AcctBalParseAction_18", "fi-gl-mservice", new Object[0])
                        + builMap.toString());
        resultMap.putAll(builMap);

        // 校验异常信息合并到结果中
        Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
        for (Map.Entry<String, Map<String, Object>> entry : errorInfoMap.entrySet()) {
            String acctKeyId = entry.getKey();
            Map<String, Object> acctValMap =
                    resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>(128));
            acctValMap.putAll(entry.getValue());
        }

        log.info(
                ResManager.loadKDString("重分类取数异常：", "AcctBalParseAction_21", "fi-gl-mservice", new Object[0])
                        + errorInfoMap.toString());
    }

    /**
     * Replaces any existing entry for the key with a new map, so the latest error set this way
     * wins. It does not touch errorInfoMap.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, int type, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>(32);
        map.put("v",
                ResManager.loadKDString(errorMessage, "BCMBalanceParamParseUtils", "AcctBalParseAction_7", new Object[0]));
        map.put("type", type);
        resultMap.put(key, map);
    }

    /**
     * Returns an empty string when both IDs resolved. The org check comes first, so when both IDs
     * are 0 only the org message is returned. For a key "A,B,2023,3" the org number is "A" and the
     * book number is "B".
     */
    private String checkBook(String bookStr, long acctOrgId, long bookTypeId) {

        String bookErrorMessage = "";
        // bookStr 是"组织编码,账簿类型编码,年度,期间"
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookNumber = "";
        if (orgBookTypes.length > 1) {
            bookNumber = orgBookTypes[1];
        }
        if (acctOrgId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码“%s”未找到相应组织信息。", "AcctBalParseAction_8",
                    "fi-gl-mservice", new Object[0]), orgNumber);
        } else if (bookTypeId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码“%s”未找到相应组织信息。",
                    "AcctBalParseAction_9", "fi-gl-mservice", new Object[0]), bookNumber);
        }
        return bookErrorMessage;
    }

    /**
     * Groups formulas by "org,book type,year,period". A blank org or book type falls back to the
     * report value. When no fallback exists, a type "-1" error goes straight into resultMap and
     * the formula is not grouped. A blank or "0" period is replaced by scopePeriods.get(1) when
     * scope periods exist. Formulas that share a key end up in the same map, keyed by formula ID.
     */
    private Map<String, Map<String, List<String>>> getBookStrSet(Map<String, Object> paramMap,
                                                                 String comBookTypeNumber, String comOrgNumber, List<String> scopePeriods,
                                                                 Map<String, Map<String, Object>> resultMap) {
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            // 参数下标 : 0组织,1账簿,2核算,3取数,4会计年度,5取值会计期间,6币别,7 重分类方式, 8 包含对方, 9 公共辅助项
            String key = entry.getKey();
            // 当前公式的参数
            List<String> paramFields = (List<String>) entry.getValue();
            // 组织编码
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                if (StringUtils.isBlank(comOrgNumber)) {
                    String tip = ResManager.loadKDString("找不到组织", "AcctBalParseAction_403",
                            "fi-gl-mservice", new Object[0]);
                    Map<String, Object> tipMap = new HashMap<>(64);
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpOrgNumber = comOrgNumber;
            }

            // 账簿类型，为空时用主账簿类型
            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    String tip = ResManager.loadKDString("找不到账簿类型", "AcctBalParseAction_404",
                            "fi-gl-mservice", new Object[0]);
                    Map<String, Object> tipMap = new HashMap<>(64);
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                }
                tmpBookTypeNumber = comBookTypeNumber;
            }

            // 期间参数
            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
            // 期间参数为空或0且有期间范围时，改用期间范围的第二个值
            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0"))
                    && CollectionUtils.isNotEmpty(scopePeriods)) {
                periodParam = String.valueOf(scopePeriods.get(1));
            }
            // 分组key = 组织编码,账簿类型编码,年度,期间
            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + ","
                    + AcctUtil.getYearParam(paramFields.get(4)) + "," + periodParam;

            Map<String, List<String>> formulasMap =
                    bookStrToFormulasMap.computeIfAbsent(bookStr, x -> new HashMap<>(64));

            formulasMap.put(key, paramFields);
        }
        return bookStrToFormulasMap;
    }

    /**
     * Reads every book type with accounttype "1" into a number-to-ID map. If two rows share a
     * number, the later row's ID wins.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>(8);

        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(ftype);
        // bd_accountbookstype表是账簿类型
        DataSet bookTypeSet =
                ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");

            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        bookTypeSet.close();
        return numberToIdMap;
    }

    /**
     * 解析范围期间或范围年份为 [startPeriodPK, endPeriodPK]。
     */
    private long[] resolveRangePeriodIds(String periodParam, String yearStr,
                                         int comFy, int comPeriod, String comAdjustPeriod,
                                         ReClassNumberIDParam numberIDParam) {

        int[] startEndYear = AcctUtil.resolveStartEndYear(yearStr, comFy);
        int startYear = startEndYear[0];
        int endYear = startEndYear[1];

        String startPeriodStr;
        String endPeriodStr;

        if (AcctUtil.isRangePeriod(periodParam)) {
            String[] rangePeriod = AcctUtil.parseRangePeriod(periodParam);
            if (rangePeriod == null) {
                throw new KDBizException(
                        ResManager.loadKDString("范围期间格式[%1$s]无效，请检查公式期间设置。",
                                "FormulaPeriodService_5", "fi-gl-mservice", new Object[]{periodParam}));
            }
            startPeriodStr = rangePeriod[0];
            endPeriodStr = rangePeriod[1];
        } else {
            String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
            // 范围年份的单期间取数，年度固定取起始年份
            String safeYearStr = AcctUtil.isRangeYear(yearStr) ? String.valueOf(startYear) : yearStr;

            String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(periodParam, comPeriod, comAdjustPeriod, safeYearStr,
                    comFy, numberIDParam.getPeriodFromYearMap());
            String[] yearAndPeriod = yearAndPeriodKey.split("-");
            // Only the period part of dealYearAndPeriod's result is used here. The years always
            // come from resolveStartEndYear.
            if (yearAndPeriod.length == 2) {
                periodStr = yearAndPeriod[1];
            }
            endPeriodStr = periodStr;
            startPeriodStr = periodStr;
        }
        String startPeriodKey = startYear + "," + startPeriodStr;
        String endPeriodKey = endYear + "," + endPeriodStr;
        Long startId = numberIDParam.getPeriodIdsMap().get(startPeriodKey);
        Long endId = numberIDParam.getPeriodIdsMap().get(endPeriodKey);
        long startIdVal = startId != null ? startId : 0L;
        long endIdVal = endId != null ? endId : 0L;
        // A missing key is treated as 0. The thrown KDBizException names the missing end or ends,
        // and the per-formula catch in parseParam records it.
        if (startIdVal == 0L && endIdVal == 0L) {
            throw new KDBizException(ResManager.loadKDString("开始期间[%1$s]与结束期间[%2$s]均查不到，请检查公式期间设置。",
                    "FormulaPeriodService_2", "fi-gl-mservice", new Object[]{startPeriodKey, endPeriodKey}));
        } else if (startIdVal == 0L) {
            throw new KDBizException(ResManager.loadKDString("开始期间[%1$s]查不到，请检查公式期间设置。",
                    "FormulaPeriodService_3", "fi-gl-mservice", new Object[]{startPeriodKey}));
        } else if (endIdVal == 0L) {
            throw new KDBizException(ResManager.loadKDString("结束期间[%2$s]查不到，请检查公式期间设置。",
                    "FormulaPeriodService_4", "fi-gl-mservice", new Object[]{startPeriodKey, endPeriodKey}));
        }
        return new long[]{startIdVal, endIdVal};
    }

    /**
     * Only range formulas with an end period look up the account table of that end period through
     * AccSysUtil. A result of 0 falls back to the group's default table ID.
     */
    private long getActualAcctTableId(long defaultAcctTableId, String periodParam, String yearStr,
                                      long acctOrgId, long bookTypeId, Long endPeriodId) {
        boolean isRangePeriod = AcctUtil.isRangePeriod(periodParam);
        boolean isRangeYear = AcctUtil.isRangeYear(yearStr);
        if ((isRangePeriod || isRangeYear) && endPeriodId != null) {
            long rangeAcctTableId = AccSysUtil.getCurPeriodAccountTableId(acctOrgId, bookTypeId, endPeriodId);
            return rangeAcctTableId != 0 ? rangeAcctTableId : defaultAcctTableId;
        }
        return defaultAcctTableId;
    }
}
