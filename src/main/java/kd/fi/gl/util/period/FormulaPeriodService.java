/*
 * Resolves general-ledger formula year and period expressions into period record ids for one
 * period type. Both public entry points first load every period of the type into two lookups: a
 * "year,period" key to id map, and a per-year list of period numbers in id order. They then turn
 * each expression into keys through `parseFormulaYear`, `parseFormulaPeriod` and
 * `getFormulaPeriodKey`, or through `resolveRangePeriodIds` for bracketed ranges. Every key passes
 * through `joinYearAndPeriod`, so stored and looked-up keys always match. A key that is not in the
 * map yields id 0.
 */
package kd.fi.gl.util.period;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.acct.AcctUtil;

/**
 * 公式查询期间服务
 */
public class FormulaPeriodService {



    private static final String COMMA = ",";

    private static final String RANGE_PREFIX = "[";
    private static final String RANGE_SUFFIX = "]";

    private static final Log LOG = ExtLogFactory.getLog(FormulaPeriodService.class, "ACCT FormulaPeriodService: ");

    /**
     * 查询批量的公式期间
     *
     * @param formulaPeriodParam 批量查询参数集
     * @return FormulaPeriodInfo
     */
    public FormulaPeriodInfo queryBatchFormualPeriod(FormulaPeriodParam formulaPeriodParam) {
        // The header values (company year, company period, scope periods, adjust flag) are shared
        // by every expression in the set; only the year and period part changes per entry.
        Set<String> formulaPeriodList = formulaPeriodParam.getFormulaPeriodNumbers();
        String comPeriod = formulaPeriodParam.getComPeriod();
        int comYear = formulaPeriodParam.getComFy();
        boolean isQueryAdjustPeriod = formulaPeriodParam.isQueryAdjustPeriod();
        List<String> scopePeriods = formulaPeriodParam.getScopePeriods();
        long periodTypeId = formulaPeriodParam.getPeriodTypeId();
        LOG.info(formulaPeriodParam + "");
        // 查询对应体系的表头返回的公司期间及年的最新期间，key的公式是  year,period
        Map<String, Long> periodKeyToIdMap = new HashMap<>(64);
        Map<Integer, List<String>> yearToAllPeriodNumberMap = new HashMap<>(64);
        // Loaded once per call and reused for every expression. Lookups further down rely on keys
        // such as "2024,3" or "2024,12T" that this fills in.
        queryPeriodInfo(periodTypeId, periodKeyToIdMap, yearToAllPeriodNumberMap);
        LOG.info("periodKeyToIdMap: " + periodKeyToIdMap + ", yearToAllPeriodNumberMap: " + yearToAllPeriodNumberMap);
        // 处理公式期间号, key是  year, period
        Map<String, List<Long>> periodStrToIdsResultMap = new HashMap<>(8);
        // 存放解析的错误信息, key是  year, period
        Map<String, String> periodToErrorMessageMap = new HashMap<>(8);
        // Each entry is handled inside its own try block. A failing expression lands in the error
        // map under its original text, and the rest of the batch still resolves.
        for (String formulaYearAndPeriodStr : formulaPeriodList) {
            try {
                String[] yearAndPeriods = splitYearAndPeriod(formulaYearAndPeriodStr);
                // Blank input gives null. Text that splits into more than two comma parts gives a
                // longer array. Both are skipped silently, with neither an id nor an error entry.
                if (yearAndPeriods == null || yearAndPeriods.length != 2) {
                    continue;
                }
                String formulaYearStr = yearAndPeriods[0];
                String formulaPeriodStr = yearAndPeriods[1];
                // Ranges are tested before the format check. `checkPeriodFormat` is only applied
                // to plain periods, and a range result always holds exactly two ids: start and
                // end.
                if (AcctUtil.isRangeYear(formulaYearStr) || AcctUtil.isRangePeriod(formulaPeriodStr)) {
                    List<Long> rangePeriodIds = resolveRangePeriodIds(
                            formulaYearStr, formulaPeriodStr,
                            comYear, comPeriod, scopePeriods,
                            periodKeyToIdMap, yearToAllPeriodNumberMap);
                    periodStrToIdsResultMap.put(formulaYearAndPeriodStr, rangePeriodIds);
                    continue;
                }
                // An empty string means the period, the header range or the company period is
                // acceptable. Any message is reported for this expression and no ids are produced
                // for it.
                String errorMessage = checkPeriodFormat(formulaPeriodStr, comPeriod, scopePeriods);
                if (StringUtils.isNotEmpty(errorMessage)) {
                    periodToErrorMessageMap.put(formulaYearAndPeriodStr, errorMessage);
                    continue;
                }
                // Only the end of a bracketed year range is used here. Plain offsets are relative
                // to `comYear`.
                int year = parseFormulaYear(formulaYearStr, comYear);
                List<String> periodList = parseFormulaPeriod(formulaPeriodStr, scopePeriods, comPeriod);
                LOG.info(String.format("formulaYearAndPeriodStr: %s, year: %d, periodList: %s", formulaYearAndPeriodStr, year, periodList));
                if (periodList.isEmpty()) {
                    continue;
                }
                // More than one period only arises from the two header scope periods, when the
                // formula period is empty or 0. Each scope period then gets its own id, in order.
                if (periodList.size() > 1) {
                    // 循环多个期间
                    List<Long> scopePeriodIds = new ArrayList<>(4);
                    for (String periodNumber : periodList) {
                        String realYearAndPeriodKey;
                        // In adjust mode each regular period is replaced by the last adjustment
                        // period that directly follows it in that year. For example, "12" becomes
                        // "12T" when the year's list ends "12","12T".
                        if (isQueryAdjustPeriod) {
                            // 调整极进行特殊处理
                            String quarterPeriod = getQuarterPeriod(periodNumber, year, yearToAllPeriodNumberMap);
                            realYearAndPeriodKey = joinYearAndPeriod(year, quarterPeriod);
                        } else {
                            realYearAndPeriodKey = joinYearAndPeriod(year, periodNumber);
                        }
                        // The multi-period path builds keys directly and does not apply
                        // `getFormulaPeriodKey`, so 0 or negative numbers are not resolved against
                        // the company period here. Missing keys contribute id 0 to the list.
                        long periodId = periodKeyToIdMap.get(realYearAndPeriodKey) == null ? 0 : periodKeyToIdMap.get(realYearAndPeriodKey);
                        scopePeriodIds.add(periodId);
                    }
                    periodStrToIdsResultMap.put(formulaYearAndPeriodStr, scopePeriodIds);
                } else {
                    // A single period may be positive, 0 (company period), negative (offset from
                    // the company period) or an adjustment period. `getFormulaPeriodKey` turns
                    // each of these into a lookup key.
                    String periodNumber = periodList.get(0);
                    // 单个期间
                    String yearAndPeriodKey = getFormulaPeriodKey(periodNumber, comPeriod, year, yearToAllPeriodNumberMap);
                    Long periodId = periodKeyToIdMap.get(yearAndPeriodKey) == null ? 0 : periodKeyToIdMap.get(yearAndPeriodKey);
                    List<Long> periodIds = new ArrayList<>(1);
                    periodIds.add(periodId);
                    periodStrToIdsResultMap.put(formulaYearAndPeriodStr, periodIds);
                }
            } catch (Exception e) {
                // Range lookups throw `KDBizException` with a localized message, which becomes
                // this entry's error text.
                String errorMessage = e.getMessage();
                periodToErrorMessageMap.put(formulaYearAndPeriodStr, errorMessage);
                LOG.info("exception " + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return new FormulaPeriodInfo(periodStrToIdsResultMap, periodToErrorMessageMap);
    }

    /**
     * Splits on the last comma that is not inside square brackets, so bracketed ranges keep their
     * inner comma. For example, "[-1,1],[1,3]" gives "[-1,1]" and "[1,3]", and "0,-2" gives "0"
     * and "-2".
     */
    private String[] splitYearAndPeriod(String yearAndPeriod) {
        if (StringUtils.isBlank(yearAndPeriod)) {
            return null;
        }
        // All spaces are removed first, so "0, -2" and "0,-2" split the same way.
        yearAndPeriod = yearAndPeriod.replace(" ", "");

        int lastCommaOutsideBrackets = -1;
        boolean inBracket = false;

        for (int i = 0; i < yearAndPeriod.length(); i++) {
            char c = yearAndPeriod.charAt(i);
            if (c == '[') {
                inBracket = true;
            } else if (c == ']') {
                inBracket = false;
            } else if (c == ',' && !inBracket) {
                lastCommaOutsideBrackets = i;
            }
        }

        // The check is greater than 0, so a comma at index 0 (for example ",3") goes to the plain
        // split, which yields "" and "3".
        if (lastCommaOutsideBrackets > 0) {
            String yearPart = yearAndPeriod.substring(0, lastCommaOutsideBrackets).trim();
            String periodPart = yearAndPeriod.substring(lastCommaOutsideBrackets + 1).trim();
            return new String[]{yearPart, periodPart};
        } else {
            // No comma outside brackets after the first character: fall back to a plain split
            String[] yearAndPeriods = yearAndPeriod.split(",");
            // Input with no comma, such as "5", becomes year "5" and an empty period. The array is
            // longer than two only when several unbracketed commas exist.
            if (yearAndPeriods.length < 2) {
                return yearAndPeriods.length == 1 ? new String[]{yearAndPeriods[0], ""} : new String[]{"", ""};
            }
            return yearAndPeriods;
        }
    }

    /**
     * 查询公式期间
     *
     * @param formulaPeriodParam 公式查询期间参数
     * @return 公式期间ID
     */
    public long querySingleFormualPeriod(FormulaPeriodParam formulaPeriodParam) {
        // Year and period come in as separate values and are first normalised by `AcctUtil`. This
        // path returns one id rather than a map, and returns 0 instead of reporting errors.
        String formulaPeriodStr = AcctUtil.getPeriodParam(formulaPeriodParam.getFormulaPeriodNumber());
        String formulaYearStr = AcctUtil.getYearParam(formulaPeriodParam.getFormulaYearNumber());
        String comPeriod = formulaPeriodParam.getComPeriod();
        int comYear = formulaPeriodParam.getComFy();
        boolean isQueryAdjustPeriod = formulaPeriodParam.isQueryAdjustPeriod();
        List<String> scopePeriods = formulaPeriodParam.getScopePeriods();
        long periodTypeId = formulaPeriodParam.getPeriodTypeId();
        LOG.info(formulaPeriodParam + "");

        // Period data is loaded only inside this branch or after the format check. A non-range
        // expression that fails the check returns 0 without querying.
        if (AcctUtil.isRangePeriod(formulaPeriodStr) || AcctUtil.isRangeYear(formulaYearStr)) {
            Map<String, Long> periodKeyToIdMap = new HashMap<>(64);
            Map<Integer, List<String>> yearToAllPeriodNumberMap = new HashMap<>(64);
            queryPeriodInfo(periodTypeId, periodKeyToIdMap, yearToAllPeriodNumberMap);
            try {
                List<Long> rangePeriodIds = resolveRangePeriodIds(
                        formulaYearStr, formulaPeriodStr,
                        comYear, comPeriod, scopePeriods,
                        periodKeyToIdMap, yearToAllPeriodNumberMap);
                // For a range, the single result is the end period's id (index 1). Any lookup
                // failure is logged and turned into 0.
                return rangePeriodIds.get(1);
            } catch (Exception e) {
                LOG.info("querySingleFormualPeriod range period error: " + e.getMessage());
                return 0L;
            }
        }

        // Any format message makes the result 0; the message itself is discarded here.
        String errorMessage = checkPeriodFormat(formulaPeriodStr, comPeriod, scopePeriods);
        if (StringUtils.isNotEmpty(errorMessage)) {
            return 0L;
        }

        // 查询对应体系的表头返回的公司期间及年的最新期间
        // key的公式是  year,period
        Map<String, Long> periodKeyToIdMap = new HashMap<>(64);
        Map<Integer, List<String>> yearToAllPeriodNumberMap = new HashMap<>(64);
        queryPeriodInfo(periodTypeId, periodKeyToIdMap, yearToAllPeriodNumberMap);
        LOG.info("periodKeyToIdMap: " + periodKeyToIdMap + ", yearToAllPeriodNumberMap: " + yearToAllPeriodNumberMap);

        int year = parseFormulaYear(formulaYearStr, comYear);
        List<String> periodList = parseFormulaPeriod(formulaPeriodStr, scopePeriods, comPeriod);
        LOG.info(String.format("formulaYearAndPeriodStr: %s, year: %s, periodList: %s", formulaPeriodStr, year, periodList));
        if (periodList.isEmpty()) {
            return 0L;
        }
        // 循环多个期间，选期末
        String periodNumber = periodList.get(periodList.size() - 1);
        // The last period of the list is used. When two header scope periods apply, for example
        // "1" and "3", the result is period 3's id.
        String yearAndPeriodKey;
        // The adjustment substitution happens only when the list came from scope periods. A single
        // period goes through `getFormulaPeriodKey`, which also handles 0 and negative offsets.
        if (periodList.size() > 1 && isQueryAdjustPeriod) {
            // 调整极进行特殊处理
            String quarterPeriod = getQuarterPeriod(periodNumber, year, yearToAllPeriodNumberMap);
            yearAndPeriodKey = joinYearAndPeriod(year, quarterPeriod);
            LOG.info(String.format("yearAndPeriodKey: %s, quarterPeriod: %s, periodNumber: %s, year: %s, periodList: %s", yearAndPeriodKey,
                    quarterPeriod, periodNumber, year, periodList));
        } else {
            yearAndPeriodKey = getFormulaPeriodKey(periodNumber, comPeriod, year, yearToAllPeriodNumberMap);
            LOG.info(String.format("yearAndPeriodKey: %s, periodNumber: %s, comPeriod: %s, year: %d", yearAndPeriodKey, periodNumber,
                    comPeriod, year));
        }
        // 单个期间
        Long periodId = periodKeyToIdMap.get(yearAndPeriodKey) == null ? 0 : periodKeyToIdMap.get(yearAndPeriodKey);
        // Missing keys, including the "0" that `getFormulaPeriodKey` returns when it cannot
        // resolve, give 0, because every stored key contains a comma.
        LOG.info("periodId: " + periodId);
        return periodId;
    }

    /**
     * Callers reach it only in adjust mode with several periods. Periods already ending in "T",
     * and periods of a year with no periods, are returned unchanged.
     */
    private String getQuarterPeriod(String periodNumber, int year, Map<Integer, List<String>> yearToAllPeriodNumberMap) {
        if (periodNumber.endsWith("T")) {
            return periodNumber;
        }
        // 调整极进行特殊处理：取紧随其后的最后一个调整期
        List<String> yearPeriodList = yearToAllPeriodNumberMap.getOrDefault(year, Collections.emptyList());
        int yearPeriodSize = yearPeriodList.size();
        int periodIndx = yearPeriodList.indexOf(periodNumber);
        // Walks forward from the period's position and stops at the first non-adjustment entry,
        // keeping the last "T" period seen. For example, with ["11","12","12T"] and "12", the loop
        // sees "12T" and returns it.
        for (int i = periodIndx + 1; i < yearPeriodSize; i++) {
            String adjustPeriod = yearPeriodList.get(i);
            if (!adjustPeriod.endsWith("T")) {
                break;
            }
            periodNumber = adjustPeriod;
        }
        return periodNumber;
    }

    /**
     * 根据期间号计算对应的期间键
     *
     * @param periodNumber          期间号，可为正数、0、负数或调整期
     * @param comPeriod             公司期间
     * @param year                  要查询的年
     * @param yearToAllPeriodNumber 年对应的所有期间号
     * @return 年 + 期间的字符串，这样可以在一个map中存放数据
     */
    private String getFormulaPeriodKey(String periodNumber, String comPeriod, int year,
                                       Map<Integer, List<String>> yearToAllPeriodNumber) {
        // 调整期直接拼接
        if (periodNumber.endsWith("T")) {
            return joinYearAndPeriod(year, periodNumber);
        }
        // 正数 从1月到最大期间，直接返回 year + "," + periodNumber
        int period = Integer.parseInt(periodNumber);
        // Positive numbers are used as given, without checking that the period exists. An unknown
        // number simply misses in the map later.
        if (period > 0) {
            return joinYearAndPeriod(year, periodNumber);
        }
        // 0期间
        if (period == 0) {
            // 直接返回公司期间
            return joinYearAndPeriod(year, comPeriod);
        }
        // 负数期间
        // 获取当前年所有期间
        List<String> curYearPeriodList = yearToAllPeriodNumber.get(year);
        // A returned "0" never matches a stored key, so callers end up with id 0.
        if (curYearPeriodList == null) {
            return "0";
        }
        //获取公司期间号在当前年的对应索引
        int comPeriodIndex = curYearPeriodList.indexOf(comPeriod);
        //负偏移量获取当前计算完后的期间索引，例如源期间是期间5，负期间是-2，则索引值是2，对应期间是3
        int curPeriodIndex = comPeriodIndex + period;
        if (curPeriodIndex >= 0) {
            return joinYearAndPeriod(year, curYearPeriodList.get(curPeriodIndex));
        }
        // 临界期间：负偏移量可能超出当前年度，需要继续向上一年获取
        int lastYear = year - 1;
        // Crossing into the previous year: company period "1" at index 0 with offset -2 gives
        // index -2. With a 12-entry previous year, 12 + (-2) = 10 selects "11", giving key
        // "2023,11" when the year is 2024.
        List<String> lastYearPeriodList = yearToAllPeriodNumber.get(lastYear);
        // 从上一年期间列表末尾倒数取期间
        if (CollectionUtils.isNotEmpty(lastYearPeriodList) && lastYearPeriodList.size() + curPeriodIndex >= 0) {
            return joinYearAndPeriod(lastYear, lastYearPeriodList.get(lastYearPeriodList.size() + curPeriodIndex));
        }
        // Offsets reaching further back than one full previous year resolve to nothing.
        return "0";
    }

    /**
     * 查询对应期间类型的期间信息
     *
     * @param periodTypeId           期间类型内码
     * @param periodKeyToIdMap       期间键和期间ID的对应map
     * @param yearToAllPeriodNumbers 年对应的所有期间号
     */
    private void queryPeriodInfo(long periodTypeId,
                                 Map<String, Long> periodKeyToIdMap,
                                 Map<Integer, List<String>> yearToAllPeriodNumbers) {
        // Fills both caller-owned maps in place. Rows arrive in ascending id order, which fixes
        // the per-year list order used for negative offsets and adjustment lookups.
        DataSet periodSet = queryPeriodByPeriodType(periodTypeId);
        for (Row row : periodSet) {
            int periodYear = row.getInteger("periodyear");
            int periodNum = row.getInteger("periodnumber");
            String periodNumber = String.valueOf(periodNum);
            long periodId = row.getLong("id");
            // Adjustment periods are stored under "N" plus "T". Each row also claims the other
            // form of its number when that key is still free, and a later genuine row overwrites
            // with `put`. For example, regular 12 (id 100) and adjustment 12 (id 101) end as
            // "2024,12"→100 and "2024,12T"→101; a year with only "12T" also answers "2024,12".
            if (row.getBoolean("isadjustperiod")) {
                periodNumber = periodNum + "T";
                periodKeyToIdMap.put(joinYearAndPeriod(periodYear, periodNumber), periodId);
                periodKeyToIdMap.putIfAbsent(joinYearAndPeriod(periodYear, periodNum), periodId);
            } else {
                periodKeyToIdMap.put(joinYearAndPeriod(periodYear, periodNum), periodId);
                periodKeyToIdMap.putIfAbsent(joinYearAndPeriod(periodYear, periodNum + "T"), periodId);
            }
            // Period numbers are appended in row order, with "T" kept on adjustment periods, so
            // list entries match the strings used to build keys.
            List<String> periodNumberList = yearToAllPeriodNumbers.computeIfAbsent(periodYear, x -> new ArrayList<>(16));
            periodNumberList.add(periodNumber);
        }
        periodSet.close();
    }

    /**
     * 检查公式期间格式
     *
     * @param formulaPeriod 公式期间
     * @param comPeriod     公司期间
     * @return 如果公式期间存在问题，返回错误提示；公式期间满足要求，返回空字符串
     */
    private String checkPeriodFormat(String formulaPeriod, String comPeriod, List<String> scopePeriods) {
        // An explicit non-zero formula period is validated on its own. Only when it is blank or
        // "0" does validation fall back to the two header scope periods, or else to the company
        // period, matching how `parseFormulaPeriod` substitutes them.
        String errorMessage = "";
        // 如果是空或0，使用表头期间
        if (StringUtils.isNotBlank(formulaPeriod) && !"0".equals(formulaPeriod)) {
            if (!AcctUtil.checkPeriodFormat(formulaPeriod)) {
                errorMessage = ResManager.loadKDString("请检查公式期间设置是否正确。", "AcctBalParseAction_4", "fi-gl-mservice");
            }
        } else if (isScopePeriods(scopePeriods)) {
            if (scopePeriods.stream().anyMatch(x -> !AcctUtil.checkPeriodFormat(x))) {
                errorMessage = ResManager.loadKDString("未支持表头的范围期间“%1$s”格式。", "FormulaPeriodService_0", "fi-gl-mservice", scopePeriods);
            }
        } else if (!AcctUtil.checkPeriodFormat(comPeriod)) {
            errorMessage = ResManager.loadKDString("未支持表头的期间“%1$s”格式。", "FormulaPeriodService_1", "fi-gl-mservice", comPeriod);
        }
        return errorMessage;
    }

    /**
     * 解析公式期间为期间列表，支持范围期间
     *
     * @param formulaPeriodStr 公式期间
     * @param scopePeriods     范围期间
     * @param comPeriod        公司期间
     * @return 期间列表
     */
    private List<String> parseFormulaPeriod(String formulaPeriodStr, List<String> scopePeriods, String comPeriod) {
        // `AcctUtil.getPeriodParam` normalises the text first; the list never comes back empty
        // from this method.
        String periodNumber = AcctUtil.getPeriodParam(formulaPeriodStr);
        List<String> periodList = new ArrayList<>(4);
        // 处理：空，0，负数
        if (!isEmptyOrZeroOrNegative(periodNumber)) {
            // A positive or adjustment period is used alone, and scope periods are ignored.
            periodList.add(periodNumber);
        } else if (CollectionUtils.isNotEmpty(scopePeriods)) {
            // With scope periods, blank, 0 or negative periods take the two scope periods;
            // negatives throw. If the scope list does not hold exactly two entries, nothing is
            // added and the company period is used instead.
            periodList.addAll(parseScopePeriods(periodNumber, scopePeriods));
            if (CollectionUtils.isEmpty(periodList)) {
                periodList.add(comPeriod);
            }
        } else {
            // Without scope periods the raw blank, 0 or negative value is kept, and later
            // resolution treats it as an offset from the company period.
            periodList.add(periodNumber);
        }//去掉期间前导0
        // Removes leading zeros but keeps a lone zero: "03" becomes "3", "00" becomes "0" and "0"
        // stays "0". Without this, keys would not match those built from the integer period
        // numbers.
        periodList = periodList.stream().map(x -> x.replaceFirst("^0+(?!$)", "")).collect(Collectors.toList());
        return periodList;
    }

    /**
     * 解析范围期间
     *
     * @param formulaPeriodNumber 公式期间
     * @param scopePeriods        范围期间
     * @return 范围期间列表，不是范围期间时返回空列表
     */
    private List<String> parseScopePeriods(String formulaPeriodNumber, List<String> scopePeriods) {

        // Returns the two scope periods unchanged as strings, or an empty list when the scope list
        // does not hold exactly two entries.
        List<String> scopePeriodResult = new ArrayList<>(4);
        // 区间期间
        if (isScopePeriods(scopePeriods)) {
            // An offset cannot be combined with a header range, so negative formula periods are
            // rejected with a business exception rather than silently ignored.
            if (CollectionUtils.isNotEmpty(scopePeriods) && formulaPeriodNumber.startsWith("-")) {
                throw new KDBizException(ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。", "ReClassNumberIDParam_3",
                        "fi-gl-mservice"));
            }
            for (int i = 0; i < scopePeriods.size(); i++) {
                String strPeriod = scopePeriods.get(i) + "";
                scopePeriodResult.add(strPeriod);
            }
        }
        return scopePeriodResult;
    }

    /**
     * 是否是一个范围期间
     *
     * @param scopePeriods 范围期间
     * @return 是范围期间返回 true，不是范围期间返回 false
     */
    public static boolean isScopePeriods(List<String> scopePeriods) {
        // A header range is recognised only when exactly two entries (start and end) are present;
        // one or three entries do not count.
        return CollectionUtils.isNotEmpty(scopePeriods) && scopePeriods.size() == 2;
    }

    private static boolean isEmptyOrZero(String number) {
        return StringUtils.isBlank(number) || "0".equals(number);
    }

    private static boolean isEmptyOrZeroOrNegative(String number) {
        // Assumes a negative value begins with a minus sign. A blank string is caught by
        // `isEmptyOrZero` before `startsWith` is reached.
        return isEmptyOrZero(number) || number.startsWith("-");
    }

    /**
     * Blank or "0" means the company year. Values above 1000 are absolute years, and anything else
     * is an offset. For example, with `comFy` 2024, "-1" gives 2023, "2023" gives 2023 and ""
     * gives 2024.
     */
    private int parseFormulaYear(String formulaYearStr, int comFy) {
        if (AcctUtil.isRangeYear(formulaYearStr)) {
            int[] rangeYear = AcctUtil.parseRangeYear(formulaYearStr);
            return rangeYear[1];
        } else {
            int formulaYear = isEmptyOrZero(formulaYearStr) ? 0 : Integer.parseInt(formulaYearStr);
            int fy = formulaYear > 1000 ? formulaYear : comFy + formulaYear;
            return fy;
        }
    }

    /**
     * 解析范围期间/范围年为起止期间ID
     *
     * @param formulaYearStr          期间的年，可能是范围表达式，如 [-1,1]
     * @param formulaPeriodStr        期间的期间号，可能是范围表达式，如 [1,15]
     * @param comYear                 公司年
     * @param comPeriod               公司期间
     * @param scopePeriods            范围期间
     * @param periodKeyToIdMap        期间键到期间ID的映射（periodYear,periodNumber -> periodId）
     * @param yearToAllPeriodNumberMap 年到全部期间号的映射（用于调整期/负期间等场景）
     * @return 起止期间ID，下标0为开始期间ID，下标1为结束期间ID
     */
    private List<Long> resolveRangePeriodIds(String formulaYearStr, String formulaPeriodStr,
                                                   int comYear, String comPeriod, List<String> scopePeriods,
                                                   Map<String, Long> periodKeyToIdMap,
                                                   Map<Integer, List<String>> yearToAllPeriodNumberMap) {
        // The start and end years come from `AcctUtil.resolveStartEndYear`; a plain year gives the
        // same value for both.
        int[] startEndYear = AcctUtil.resolveStartEndYear(formulaYearStr, comYear);
        int startYear = startEndYear[0];
        int endYear = startEndYear[1];

        String startPeriodKey;
        String endPeriodKey;
        // A bracketed period range pairs its first number with the start year and its second
        // number with the end year. The bracketed numbers are joined as written, without the
        // offset or leading-zero handling applied to plain periods.
        if (AcctUtil.isRangePeriod(formulaPeriodStr)) {
            String[] rangePeriod = AcctUtil.parseRangePeriod(formulaPeriodStr);
            if (rangePeriod == null) {
                throw new KDBizException(ResManager.loadKDString("范围期间格式[%1$s]无效，请检查公式期间设置。",
                        "FormulaPeriodService_5", "fi-gl-mservice", formulaPeriodStr));
            }
            startPeriodKey = joinYearAndPeriod(startYear, rangePeriod[0]);
            endPeriodKey = joinYearAndPeriod(endYear, rangePeriod[1]);
        } else {
            // A plain period inside a year range goes through the normal parsing and is resolved
            // separately in each year. Negative offsets can therefore land in different years at
            // each end.
            List<String> periodList = parseFormulaPeriod(formulaPeriodStr, scopePeriods, comPeriod);
            String periodNumber = periodList.isEmpty() ? comPeriod : periodList.get(0);
            startPeriodKey = getFormulaPeriodKey(periodNumber, comPeriod, startYear, yearToAllPeriodNumberMap);
            endPeriodKey = getFormulaPeriodKey(periodNumber, comPeriod, endYear, yearToAllPeriodNumberMap);
        }

        Long startId = periodKeyToIdMap.get(startPeriodKey);
        Long endId = periodKeyToIdMap.get(endPeriodKey);
        long startIdVal = startId != null ? startId : 0L;
        long endIdVal = endId != null ? endId : 0L;

        // Each end must resolve to an id. The exception names the missing key or keys, and callers
        // turn it into an error entry or a 0 result.
        if (startIdVal == 0 && endIdVal == 0) {
            throw new KDBizException(ResManager.loadKDString("开始期间[%1$s]与结束期间[%2$s]均查不到，请检查公式期间设置。",
                    "FormulaPeriodService_2", "fi-gl-mservice", startPeriodKey, endPeriodKey));
        } else if (startIdVal == 0) {
            throw new KDBizException(ResManager.loadKDString("开始期间[%1$s]查不到，请检查公式期间设置。",
                    "FormulaPeriodService_3", "fi-gl-mservice", startPeriodKey));
        } else if (endIdVal == 0) {
            throw new KDBizException(ResManager.loadKDString("结束期间[%2$s]查不到，请检查公式期间设置。",
                    "FormulaPeriodService_4", "fi-gl-mservice", startPeriodKey, endPeriodKey));
        }

        List<Long> periodIds = new ArrayList<>(2);
        periodIds.add(startIdVal);
        periodIds.add(endIdVal);
        return periodIds;
    }

    /**
     * 连接年和期间的key，期以逗号分割，要保证查询和存放都都使用此方法
     *
     * @param year         年
     * @param periodNumber 期间
     * @return key
     */
    public static <T, Z> String joinYearAndPeriod(T year, Z periodNumber) {
        // Only Integer, String or null are accepted, so int arguments autobox to Integer while
        // long values throw. Null becomes an empty part. For example, (2024, "12T") gives
        // "2024,12T".
        if ((year != null && !(year instanceof Integer) && !(year instanceof String)) ||
                (periodNumber != null && !(periodNumber instanceof Integer) && !(periodNumber instanceof String))) {
            throw new IllegalArgumentException("Parameters must be of type Integer or String");
        }
        return (year == null ? "" : year) + COMMA + (periodNumber == null ? "" : periodNumber);
    }

    /**
     * 根据期间类型ID查询对应的体系年度期间编号
     *
     * @param periodTypeId 期间类型
     * @return 查询结果集，字段 periodyear：年度期间；periodnumber：期间编号
     */
    private DataSet queryPeriodByPeriodType(long periodTypeId) {
        // Reads the four fields that `queryPeriodInfo` needs from the period entity for this
        // period type. The ascending id ordering is what gives the per-year lists their sequence.
        String selectFields = StringUtils.join(new String[]{"periodyear", "periodnumber", "id", "isadjustperiod"}, COMMA);
        DataSet periodSet = QueryServiceHelper.queryDataSet("kd.fi.gl.acct.AcctUtil.queryPeriod", "bd_period",
                selectFields, new QFilter[]{new QFilter("periodtype", "=", periodTypeId)}, "id asc");
        return periodSet;
    }

}
