/*
 * Turns the account and dimension text of general-ledger balance formulas into lookup maps, and
 * resolves that text into queries. parseAcctAssistList uses parseAssistStr and isPureCollection to
 * map each account id to its selected dimension values. acctReClassDeal then decides, per account,
 * which ids to fetch and in which style; every lookup comes from maps the caller has already
 * filled in ReClassNumberIDParam, and errors are recorded per formula through setErrorMessage.
 * Year and period text (relative, adjustment and bracketed range forms) is validated and turned
 * into "year-period" keys, with queryPeriodFromYear supplying the ordered period lists that
 * relative periods step through. Common-dimension text is parsed by parseComAssistStr and resolved
 * to base-data ids per organization and source by the queryComAssist methods. These methods share
 * the standard and group caches the caller passes in, and the class keeps no mutable state of its
 * own.
 */
package kd.fi.gl.acct;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ReClassUtils;
import kd.sdk.annotation.SdkDeprecated;

/*
 * 公用工具类，提供一些科目取值相关功能
 **/
public class AcctUtil {

    // 期间=0时，当前期间等于启用期间
    public static final String ZERO_PERIOD = "0";
    // 异常提示级别
    public static final int EXCEPTION_LEVEL = -1;
    // 错误提示级别
    public static final int ERROR_TIP_LEVEL = -2;
    // 标识空的核算维度值
    public static final String NONE_KEY = "None";

    /**
     * Largest number of organization numbers sent in one IN filter by getOrgNumIdMap; larger sets
     * are split into batches of this size.
     */
    private static final int BATCH_SIZE = 1000;
    // 通用核算维度
    private static final String COMMON_ASSIST = "commonAssistDim";
    // 范围期间前缀
    private static final String RANGE_PREFIX = "[";
    // 范围期间后缀
    private static final String RANGE_SUFFIX = "]";
    // 范围期间分隔符
    private static final String RANGE_SEPARATOR = ",";

    /*=============================================================================*
     * 公式涉及的核算维度参数重分类
     *============================================================================*/

    /**
     * 处理公式涉及的核算维度重分类
     * @param acctReClass 数据范围编码（1~6）
     * @param acctIdToAssistMap <key:acctId, value:<核算维度领域, 核算维度值>> 指定/选择的科目辅助项编码，未指定则为null，指定空值为空的HashSet。
     * @param acctToAssistStyleMap <key:acctId, value:数据范围类型(1，2，3)> 科目取数范围，1表示(非辅助核算), 2表示(辅助核算-选择的), 3表示(辅助核算 - 非选择的)
     * @param acctToRCAcctIdsMap <key:科目ID, value:请求后台获取Balance的科目ID>
     * @param numberIDParam 映射关系汇总参数
     */
    public void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
                                Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
                                ReClassNumberIDParam numberIDParam) {
        // 科目的直接下级
        Map<Long, Set<Long>> acctToDirectLeafMap = numberIDParam.getAcctToDirectLeafMap();
        // 科目的所有下级
        Map<Long, Set<Long>> acctToAllLeafMap = numberIDParam.getAcctToAllLeafMap();
        // 每个科目的维度领域（flex01, flex02...）
        Map<Long, Set<String>> acctToFlexsMap = numberIDParam.getAcctToFlexsMap();

        // Case 1 iterates this copy while the other cases iterate acctIdToAssistMap itself. The
        // loops only write to acctToRCAcctIdsMap and acctToAssistStyleMap, so both give the same
        // keys. The copy holds the same inner dimension maps, not copies of them.
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>(64);
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);

        boolean isSelectAssist;
        // Each case decides two things per account: which account ids are fetched (the account
        // itself, its direct children or all its descendants) and the style written to
        // acctToAssistStyleMap. Both output maps are overwritten per key. For example, account 100
        // with {flex01:{5}} gets {100} and style 2 under code 1, and its all-descendant set with
        // style 2 under code 2.
        switch (acctReClass){
            // Code 1: a selected dimension narrows the fetch to the account itself. Otherwise an
            // account without dimensions uses its direct children (style 1), and one with
            // dimensions uses all descendants (style 3).
            case 1:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                    long acctId = entry.getKey();
                    // 是否指定了核算维度值
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    // 科目是否含核算维度
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexsMap, acctId);
                    if(isSelectAssist){
                        // 指定了核算维度：取本级
                        Set<Long> acctIds = new HashSet<>(64);
                        // A new one-element set is built per account, so this entry is not shared
                        // with the sets held by numberIDParam.
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if(!isContainAssist){
                            // 未指定且科目无核算维度：取直接下级
                            Set<Long> directLeafIds = acctToDirectLeafMap.get(acctId);
                            // The set from numberIDParam is stored itself, not copied. When the
                            // account has no entry in the leaf map, null is stored for it.
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            // 未指定但科目有核算维度：取所有下级
                            Set<Long> allLeafIds = acctToAllLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, allLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        }
                    }
                }
                break;
            // Code 2 always fetches all descendants. Only the style differs: 2 when values were
            // selected, otherwise 3, whether or not the account has dimensions.
            case 2:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexsMap, acctId);
                    if(isSelectAssist){
                        // 指定了核算维度：取所有下级
                        Set<Long> allLeafIds = acctToAllLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if(!isContainAssist){
                            // 未指定且科目无核算维度：取所有下级
                            Set<Long> allLeafIds = acctToAllLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, allLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        } else {
                            // 未指定但科目有核算维度：取所有下级
                            Set<Long> allLeafIds = acctToAllLeafMap.get(acctId);
                            acctToRCAcctIdsMap.put(acctId, allLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        }
                    }
                }
                break;
            // Code 3 always fetches direct children. The style is 2 if values were selected;
            // otherwise it is 1 for an account without dimensions and 3 for one with them.
            case 3:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexsMap, acctId);
                    Set<Long> directLeafIds = acctToDirectLeafMap.get(acctId);
                    if(isSelectAssist){
                        // 指定了核算维度：取直接下级
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if(!isContainAssist){
                            // 未指定且科目无核算维度：取直接下级
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            // 未指定但科目有核算维度：取直接下级
                            acctToRCAcctIdsMap.put(acctId, directLeafIds);
                            acctToAssistStyleMap.put(acctId, 3);
                        }
                    }
                }
                break;
            // Code 4 always fetches all descendants. The style is 2 if values were selected,
            // otherwise 1, even when the account has dimensions.
            case 4:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    // 是否指定了核算维度值
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    // 是否包含核算维度，有为true
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexsMap, acctId);

                    // 均取所有下级
                    Set<Long> allLeafIds = acctToAllLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,allLeafIds);

                    if (isSelectAssist) {
                        acctToAssistStyleMap.put(acctId,2);
                    } else {
                        if (!isContainAssist) {
                            acctToAssistStyleMap.put(acctId,1);
                        } else {
                            acctToAssistStyleMap.put(acctId,1);
                        }
                    }
                }
                break;
            // Code 5 always fetches direct children. The style is 2 if values were selected,
            // otherwise 1, regardless of the account's dimensions.
            case 5:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexsMap, acctId);
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    // 均取直接下级
                    Set<Long> directLeafIds = acctToDirectLeafMap.get(acctId);
                    if(isSelectAssist){
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if(!isContainAssist){
                            acctToRCAcctIdsMap.put(acctId,directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            acctToRCAcctIdsMap.put(acctId,directLeafIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        }
                    }
                }
                break;
            // Code 6: selected values widen the fetch to all descendants with style 2. Without a
            // selection only the account itself is fetched, with style 1.
            case 6:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexsMap, acctId);
                    isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                    if(isSelectAssist){
                        // 指定了核算维度：取所有下级
                        Set<Long> allLeafIds = acctToAllLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else {
                        if(!isContainAssist){
                            // 未指定核算维度：取本级
                            Set<Long> acctIds = new HashSet<>(16);
                            acctIds.add(acctId);
                            acctToRCAcctIdsMap.put(acctId, acctIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        } else {
                            // 未指定核算维度：取本级
                            Set<Long> acctIds = new HashSet<>(16);
                            acctIds.add(acctId);
                            acctToRCAcctIdsMap.put(acctId, acctIds);
                            acctToAssistStyleMap.put(acctId, 1);
                        }
                    }
                }
                break;
            // Any other code leaves both output maps untouched, so the caller sees no entry for
            // these accounts.
            default:
                break;
        }
    }

    /**
     * 判断科目在辅助核算里是否手动指定了纬度编码
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        // A null entry means no dimension was given, and an empty map means none was parsed; both
        // count as not selected. An empty inner value set still counts as selected, because only
        // the outer map is checked.
        boolean isSelectAssist = assistMap != null && (!assistMap.isEmpty());
        return isSelectAssist;
    }

    /**
     * 判断科目是否含纬度项（公式无指定时使用）
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexsMap, long acctId) {
        // True only when acctToFlexsMap lists at least one dimension field for the account. A
        // missing entry or an empty set gives false.
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexsMap.get(acctId);
        if(flexs == null || flexs.size() == 0){
            isContainAssist= false;
        }
        return isContainAssist;
    }

    /**
     * 判断核算维度值是否都为分类编码
     */
    public boolean isPureCollection(String assistStr, ReClassNumberIDParam numberIDParam){
        // Segment 0 is the account part. Odd indexes hold dimension type numbers, and the index
        // after each holds its values; for example "1002| T1| S#G" gives type "T1" with value
        // "S#G" after trimming.
        String[] assistValues = assistStr.split("\\|");
        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        // The result is true only when every pair has a known type and a non-empty value that
        // ReClassUtils.isCollectionNumber accepts. A string with no pairs stays true.
        boolean isPureCollection = true;
        for (int i = 1; i < assistValues.length; i = i + 2) {
            String assistNumber = assistValues[i].trim();
            String flex =  assistNumberToFlexMap.get(assistNumber);
            // An unknown type ends the scan with false.
            if(StringUtils.isBlank(flex)){
                isPureCollection = false;
                break;
            }
            if(StringUtils.isNotEmpty(assistValues[i + 1].trim())){
                String valStr = assistValues[i + 1].trim();
                if(!ReClassUtils.isCollectionNumber(valStr)){
                    isPureCollection = false;
                    return isPureCollection;
                }
            } else {
                // An empty value makes the result false. The scan goes on, but nothing later can
                // set the result back to true.
                isPureCollection = false;
                continue;
            }
        }
        return isPureCollection;
    }

    /**
     * 解析核算维度的取数范围。解析的结果格式为:
     * acctIdToAssistMap：<key:acctId, value:<辅助核算标识, 标识值>> 指定/选择的科目辅助项编码，未指定则为null，指定空值为空的HashSet
     * @param   accountListStr 公式中的原始科目取数串，如:"1002|assistType1|value1,value2|assistType2|value1,value2|"
     * @param   numberIDParam 映射关系汇总参数
     * @param   acctKeyId 科目公式主键
     */
    public Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr,
                                                                   ReClassNumberIDParam numberIDParam,
                                                                   String acctKeyId) {
        // 科目编码 -> 科目ID
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        // 范围科目编码 -> 科目ID
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();

        // An empty string only records an exception-level error under acctKeyId; execution
        // continues past this check.
        if (StringUtils.isEmpty(accountListStr)) {
            Map<String, Map<String, Object>> errorMap =  numberIDParam.getErrorInfoMap();
            this.setErrorMessage(errorMap, acctKeyId,
                    ResManager.loadKDString("公式科目数参数为空。", "AcctBalParseAction_14",
                            "fi-gl-mservice", new Object[0]),
                    EXCEPTION_LEVEL);
        }
        // 科目辅助核算分割
        String[] accountValues = accountListStr.split("\\|");
        // 第一个值为科目编码
        String acctsStr = accountValues[0];
        // Whether the account part is a continuous range is decided on segment 0 alone, before any
        // dimension is parsed.
        boolean isContinueAcct = ReClassUtils.isContinueNumber(acctsStr);
        // An empty account part is an error only without dimensions; with them, the branch below
        // looks accounts up by dimension instead.
        if (StringUtils.isEmpty(acctsStr) && accountValues.length == 1) {
            Map<String, Map<String, Object>> errorMap =  numberIDParam.getErrorInfoMap();
            this.setErrorMessage(errorMap, acctKeyId,
                    ResManager.loadKDString("公式科目数参数为空。", "AcctBalParseAction_14",
                            "fi-gl-mservice", new Object[0]),
                    EXCEPTION_LEVEL);
        }

        // Every account id found below maps to the same asstMap instance. A change to one
        // account's dimension map therefore shows under all of them.
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>(64);
        // <key:辅助核算标识, value:指定的核算维度值>
        Map<String, Set<Object>> asstMap = new HashMap<>(8);
        Set<Long> acctIds = new HashSet<>(16);
        // Fills asstMap from the type/value pairs and returns segment 0. If the pairs are
        // incomplete it returns an empty account number and leaves asstMap empty.
        String accountNumber = this.parseAssistStr(accountListStr,  asstMap, numberIDParam, acctKeyId);
        // A range code is looked up whole in acctRangeKeyToIdsMap. An unknown range yields null,
        // and the result stays empty without an error.
        if(isContinueAcct){
            // 范围段科目编码，得到所有的科目IDS
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            if (CollectionUtils.isNotEmpty(acctIds)) {
                for (long l : acctIds) {
                    long acctId = l;
                    acctIdToAssistMap.put(acctId,asstMap);
                }
            }
        } else {
            // 科目编码在公式中为空，根据指定核算维度匹配含有该核算维度的科目ID
            if(StringUtils.isEmpty(acctsStr)) {
                // 通过flex1*flex2*匹配科目
                StringBuilder flexsStr = new StringBuilder();
                // The lookup key is each dimension field followed by "*", in asstMap's key
                // iteration order; {flex01, flex02} gives "flex01*flex02*". It has to match the
                // keys of getFlexsToAcctIdsMap.
                Set<String> flexs = asstMap.keySet();
                for (String flex : flexs) {
                    flexsStr = flexsStr.append(flex);
                    flexsStr = flexsStr.append("*");
                }
                Map<String, Set<Long>> flexsToAcctIdsMap = numberIDParam.getFlexsToAcctIdsMap();
                acctIds = flexsToAcctIdsMap.get(flexsStr.toString());
                // No account is registered for this exact set of dimensions, so an error is
                // recorded and an empty map is returned.
                if (acctIds == null) {
                    Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
                    this.setErrorMessage(errorMap, acctKeyId,
                            String.format(ResManager.loadKDString("公式中的科目为空且找不到维度“%s”对应的科目。",
                                    "AcctUtil_0", "fi-gl-mservice", new Object[0]), flexsStr),
                            EXCEPTION_LEVEL);
                    return acctIdToAssistMap;
                }
                for (long l : acctIds) {
                    long acctId = l;
                    acctIdToAssistMap.put(acctId,asstMap);
                }
            } else {
                // 不含范围的公式取数
                String[] accountList = acctsStr.split(",");
                // Account numbers missing from acctNumberToIdsMap are skipped without an error, so
                // the result can be partial or empty.
                for (String acctNumberStr : accountList) {
                    Long acctId = numberToIdMap.get(acctNumberStr);
                    if(acctId == null){
                        continue;
                    } else {
                        acctIds.add(acctId);
                        acctIdToAssistMap.put(acctId, asstMap);
                    }
                }
            }
        }
        return acctIdToAssistMap;
    }

    /*=============================================================================*
     * 其他项目
     *============================================================================*/
    /**
     * 解析公式中的科目串：连续编码作为范围科目返回，否则按逗号拆分为科目编码集合
     * @param accountStr 公式中的科目串
     * @return t1 科目编码集合 t2 范围科目编码（无则为空串）
     */
    public static Tuple<Set<String>, String> parseFormulaAccountStr(String accountStr) {
        // Blank input gives an empty number set and an empty range code.
        if(StringUtils.isBlank(accountStr)) {
            return new Tuple<Set<String>, String>(new HashSet<>(0), "");
        }
        Set<String> accountNumbers = new HashSet<>(4);
        String rangeAccountNumber = "";
        // A continuous code is kept whole as the range code, and the number set stays empty.
        // Otherwise the string is split on commas: "1001,1002" gives {1001, 1002} and range "".
        boolean isContinueAcct = ReClassUtils.isContinueNumber(accountStr);
        if (isContinueAcct) {
            rangeAccountNumber = accountStr;
        } else {
            String[] accountList = accountStr.split(",");
            accountNumbers.addAll(Arrays.asList(accountList));
        }
        return new Tuple<>(accountNumbers, rangeAccountNumber);
    }

    /**
     * @param  accountList 科目串列表
     * @return t1 科目(具体) t2 科目(范围)
     * 批量处理
     */
    public static Tuple<Set<String>, Set<String>> parseAccountNumbers(List<String> accountList) {
        Set<String> accountNumbers = new HashSet<>(4);
        Set<String> rangeAccountNumbers = new HashSet<>(4);
        // Specific numbers from all strings are merged into one set with duplicates dropped. Each
        // non-empty range code is added once.
        for (String accountStr : accountList) {
            Tuple<Set<String>, String> accountTuple = parseFormulaAccountStr(accountStr);
            accountNumbers.addAll(accountTuple.item1);
            if (kd.bos.util.StringUtils.isNotEmpty(accountTuple.item2)) {
                rangeAccountNumbers.add(accountTuple.item2);
            }
        }
        return new Tuple<>(accountNumbers, rangeAccountNumbers);
    }

    /**
     * @param  accountStr 带辅助核算的命令字符串
     * @param  asstMap <key:辅助核算标识, value:null or 指定的核算维度值>
     * @return accountNumber 非辅助核算的科目编码
     * 解析公式中的核算维度字符串。字符串格式为:
     * <accountNumber|flex1|assistNumber1,assistNumber2|flex2|assistNumber3,assistNumber4..>
     */
    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap,
                                  ReClassNumberIDParam numberIDParam, String acctKeyId) {
        // 在分割符|后加空格
        accountStr = accountStr.replaceAll("\\|",
                "\\| ");
        // 辅助核算分割成辅助核算对
        String[] accountValues = accountStr.split("\\|");
        // The pipe-to-pipe-space replacement above keeps trailing empty segments: "1002|T1|"
        // becomes "1002| T1| " and splits into three parts instead of two. Values are trimmed
        // before use.
        String accountNumber = "";
        // One segment means no dimensions; otherwise the part count minus one must be even.
        // "1002|T1|a,b" gives 3 parts and 3-1=2, so "1002" is kept. "1002|T1|a,b|" gives 4 parts,
        // so the method returns an empty account number with asstMap untouched.
        if(accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else if(((accountValues.length) - 1) % 2 != 0) {
            // 科目辅助核算缺参数
            return accountNumber;
        } else {
            // 辅助核算标识值长度最少是3,即numberID|flex01|number
            accountNumber = accountValues[0];
        }

        // An empty account number with no dimension pairs ends parsing here; with pairs, the
        // dimensions are still read, so the caller can match accounts by them.
        if(StringUtils.isEmpty(accountNumber) && accountValues.length == 1){
            return accountNumber;
        }

        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        Map<String, Set<Long>> assistFieldValToIdMap = numberIDParam.getAssistFieldValToIdMap();
        Map<String, Set<String>> filedMap = numberIDParam.getFieldToEntryFieldMap();
        // Computed once for the whole string, so either every pair is parsed as a classification
        // code or none is.
        boolean isPureCollection= this.isPureCollection(accountStr, numberIDParam);

        //存在辅助核算才进到下面逻辑
        for(int i = 1;i < accountValues.length;i = i + 2) {
            String assistNumber = accountValues[i].trim();
            String flex =  assistNumberToFlexMap.get(assistNumber);
            // An unknown type records an error and stops the loop. Pairs parsed before it stay in
            // asstMap.
            if(StringUtils.isBlank(flex)){

                Map<String, Map<String, Object>> errorMap =  numberIDParam.getErrorInfoMap();
                this.setErrorMessage(errorMap, acctKeyId,
                        ResManager.loadKDString("公式“核算维度类型”编码有误。", "AcctUtil_1",
                                "fi-gl-mservice", new Object[0]),
                        EXCEPTION_LEVEL);
                break;
            } else {
                if (!isPureCollection) {
                    // 非分类辅助核算
                    Set<Object> valIds = new HashSet<>(16);
                    // An empty value leaves valIds empty. The empty set is still stored for the
                    // field, which marks a value that was selected as empty.
                    if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                        // 辅助核算标识值处理
                        String valStr = accountValues[i + 1].trim();
                        // 字段取值，格式为 字段:值1,值2
                        if(valStr.contains(":")){
                            // For "field:v1,v2" the colon becomes a comma, giving [field, v1, v2].
                            // Each value then forms a key such as "assistNumber*field*v1".
                            String[] valStrs = accountValues[i + 1].trim().replaceAll("\\:",
                                    "\\,").split("\\,");
                            String fieldNumber = valStrs[0];
                            List<String> assistFieldVals = new ArrayList<>(10);
                            // 跳过第一个字段名，从字段值开始
                            for (int j = 1; j < valStrs.length; j++) {
                                assistFieldVals.add(buildKey(new Object[]{assistNumber, fieldNumber, valStrs[j]}));
                            }
                            // key: assistNumber*fieldNumber*value
                            if (null == assistFieldValToIdMap || assistFieldValToIdMap.isEmpty() || assistFieldVals.isEmpty()) {
                                // With no field-value map, or no values after the field name, 0L
                                // goes in as the placeholder id for a value with no match.
                                valIds.add(0L);
                            } else {
                                // Each key that resolves adds all its ids, and each that does not
                                // adds 0L. A partial match therefore mixes real ids with the
                                // placeholder.
                                for (String assistFieldVal : assistFieldVals) {
                                    Set<Long> assistVals = assistFieldValToIdMap.get(assistFieldVal);
                                    if (null == assistVals || assistVals.isEmpty()) {
                                        // 按分录字段映射再次查找
                                        for (Map.Entry<String, Set<String>> fieldMapEntry : filedMap.entrySet()) {
                                            // Fallback: when an entry of getFieldToEntryFieldMap
                                            // lists this key, a new key is built from that entry's
                                            // key and the text after the colon in the first value
                                            // segment, e.g. "K*v1,v2". If several entries match,
                                            // the last one wins.
                                            if (fieldMapEntry.getValue().contains(assistFieldVal)) {
                                                assistFieldVal = buildKey(new Object[]{fieldMapEntry.getKey(),accountValues[2].split(":")[1]});
                                                assistVals = assistFieldValToIdMap.get(assistFieldVal);
                                            }
                                        }
                                    }
                                    if (assistVals != null && !assistVals.isEmpty()) {
                                        valIds.addAll(assistVals);
                                    } else {
                                        valIds.add(0L);
                                    }
                                }
                            }
                        } else {
                            // 维度值连续
                            boolean isContinue = ReClassUtils.isContinueNumber(valStr);
                            // A continuous value range is looked up whole under
                            // "assistNumber*valStr". A hit stores that set from numberIDParam
                            // itself; a miss stores {0L}.
                            if (isContinue) {
                                Set<Object> valueIdSet = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                                if (valueIdSet != null) {
                                    valIds = valueIdSet;
                                } else {
                                    valIds.add(0L); // 不存在，为空
                                }
                            } else {
                                // 维度值非连续 1,2,3,4,5
                                String[] valList = valStr.split(",");
                                for (String valNumber : valList) {
                                    // The literal "None" adds a null element, which stands for an
                                    // empty dimension value alongside any real ids.
                                    if (NONE_KEY.equals(valNumber)) {
                                        valIds.add(null);
                                    } else {
                                        // Each listed value maps through "assistNumber*value";
                                        // unknown values add 0L.
                                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber) == null
                                                ? 0L : valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                                    }
                                }
                            }
                        }
                    }
                    // A later pair for the same field replaces the earlier set.
                    asstMap.put(flex, valIds);
                } else {
                    // 分类辅助核算
                    if(StringUtils.isNotEmpty(accountValues[i + 1].trim())){
                        // 辅助核算标识值处理
                        String valStr = accountValues[i + 1].trim();
                        // A classification value resolves to one AssistIdCollectionType from
                        // getAssistValCollectionMap under "assistNumber*value", or to {0L} when
                        // missing. An empty value stores nothing for the field, unlike the
                        // non-classification branch.
                        Set<Object> value = new HashSet<>(0);
                        AssistIdCollectionType assistIdCollectionType = (AssistIdCollectionType)
                                numberIDParam.getAssistValCollectionMap().get(assistNumber + "*" + valStr);
                        if(Objects.nonNull(assistIdCollectionType)){
                            value.add(assistIdCollectionType);
                        }else{
                            value.add(0L); // 不存在，为空
                        }
                        asstMap.put(flex, value);
                    }
                }
            }
        }

        return accountNumber;
    }
    /**
     * Joins the parts with "*": {"T1","name","a"} gives "T1*name*a", the key shape the field-value
     * lookup uses.
     */
    private static String buildKey(Object[] field) {
        return StringUtils.join(field, "*");
    }

    /*=============================================================================*
     * 期间处理
     *============================================================================*/

    /**
     * 校验用户传入的期间格式，仅校验格式是否正确
     * @param periodStr 期间参数
     */
    @SdkDeprecated
    public static boolean checkPeriodFormat(String periodStr) {
        // Spaces are removed first. Two forms are accepted: digits followed by T for an adjustment
        // period ("3T"), and digits with an optional leading minus for relative periods ("-2",
        // "0"). "T", "2-", "3T1" and "-3T" are rejected.
        if (StringUtils.isBlank(periodStr)) {
            return Boolean.FALSE;
        }
        periodStr = periodStr.replace(" ", "");
        // 调整期结尾为T
        if (periodStr.endsWith("T")) {
            periodStr = periodStr.substring(0, periodStr.length() - 1);
            if (StringUtils.isBlank(periodStr)) {
                return Boolean.FALSE;
            }
            char[] chars = periodStr.toCharArray();
            for (char ch : chars) {
                if (!Character.isDigit(ch)) {
                    return Boolean.FALSE;
                }
            }
        } else {
            char[] chars = periodStr.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if ((i == 0 && '-' == chars[i]) || Character.isDigit(chars[i])) {
                    // 相对期间允许第一个字符为-
                    continue;
                }
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 判断是否为[n, m]格式的范围期间，eg: [1,2]
     *
     * @param periodStr
     * @return true表示是范围期间，false表示不是
     */
    public static boolean isRangePeriod(String periodStr) {
        // Only the brackets are checked, after removing spaces; parseRangePeriod validates the
        // content.
        if (StringUtils.isBlank(periodStr)) {
            return false;
        }
        periodStr = periodStr.replace(" ", "");
        return periodStr.startsWith(RANGE_PREFIX) && periodStr.endsWith(RANGE_SUFFIX);
    }

    /**
     * 判断是否为[n, m]格式的范围年度，eg: [1995,1998]
     *
     * @param yearStr
     * @return true表示是范围年度，false表示不是
     */
    public static boolean isRangeYear(String yearStr) {
        // Only the brackets are checked, after removing spaces; parseRangeYear validates the
        // content.
        if (StringUtils.isBlank(yearStr)) {
            return false;
        }
        yearStr = yearStr.replace(" ", "");
        return yearStr.startsWith(RANGE_PREFIX) && yearStr.endsWith(RANGE_SUFFIX);
    }

    /**
     * 解析范围期间，eg: [3,4]
     *
     * @param periodStr
     * @return 返回开始期间和结束期间的字符串数组[start, end]，解析失败返回null
     */
    public static String[] parseRangePeriod(String periodStr) {

        if (!isRangePeriod(periodStr)) {
            return null;
        }

        periodStr = periodStr.replace(" ", "");
        // After spaces and brackets are stripped, the content must split into exactly two parts,
        // so "[1,2,3]" and "[1]" give null.
        String inner = periodStr.substring(1, periodStr.length() - 1).trim();
        String[] parts = inner.split(",");
        if (parts.length != 2) {
            return null;
        }

        try {
            String startStr = parts[0].trim();
            String endStr = parts[1].trim();

            // A trailing T is removed only for the number check. Both ends must be positive, and
            // start must not exceed end, comparing the numbers without their T.
            String startNumStr = startStr.endsWith("T") ? startStr.substring(0, startStr.length() - 1) : startStr;

            int startPeriod = Integer.parseInt(startNumStr);
            if (startPeriod <= 0) {
                return null;
            }

            String endNumStr = endStr.endsWith("T") ? endStr.substring(0, endStr.length() - 1) : endStr;
            int endPeriod = Integer.parseInt(endNumStr);

            if (endPeriod <= 0 || startPeriod > endPeriod) {
                return null;
            }

            // 重新构建标准格式的期间字符串
            String startResult = startStr.endsWith("T") ? startPeriod + "T" : String.valueOf(startPeriod);
            String endResult = endStr.endsWith("T") ? endPeriod + "T" : String.valueOf(endPeriod);
            // Numbers are rebuilt from the parsed ints, so "[03, 4T]" gives ["3", "4T"]. A
            // non-number such as "[a,2]" gives null through the caught exception.
            return new String[]{startResult, endResult};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 解析范围年度，eg: [1995,1998]
     *
     * @param yearStr
     * @return 返回开始年度和结束年度的数组[start, end]，解析失败返回null
     */
    public static int[] parseRangeYear(String yearStr) {

        if (!isRangeYear(yearStr)) {
            return null;
        }

        yearStr = yearStr.replace(" ", "");
        String inner = yearStr.substring(1, yearStr.length() - 1).trim();
        String[] parts = inner.split(",");
        if (parts.length != 2) {
            return null;
        }

        try {
            int startYear = Integer.parseInt(parts[0].trim());
            int endYear = Integer.parseInt(parts[1].trim());

            // Both range years must be absolute (above 1000) and in order. "[2023,2025]" gives
            // {2023, 2025}, while relative forms such as "[-1,0]" give null.
            if (startYear <= 1000 || endYear <= 1000 || startYear > endYear) {
                return null;
            }
            return new int[]{startYear, endYear};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 校验期间参数是否为范围格式或普通格式
     *
     * @param periodStr 期间参数
     * @return true表示格式正确（范围期间或普通期间均可），false表示错误
     */
    public static boolean isValidPeriodOrRange(String periodStr) {
        // Blank periods are rejected here, whereas blank years are accepted by isValidYearOrRange.
        if (StringUtils.isBlank(periodStr)) {
            return false;
        }
        periodStr = periodStr.replace(" ", "");
        // 先判断是否为范围期间
        if (isRangePeriod(periodStr)) {
            // Bracketed text is valid only if it fully parses as a range; the plain-period check
            // is never applied to it.
            return parseRangePeriod(periodStr) != null;
        }
        // 判断是否为普通期间
        return checkPeriodFormat(periodStr);
    }

    /**
     * 校验年度参数是否为范围格式或普通格式
     *
     * @param yearStr 年度参数
     * @return true表示格式正确（范围年度或普通年度均可），false表示错误
     */
    public static boolean isValidYearOrRange(String yearStr) {
        // Blank and "0" both mean the current year and are valid.
        if (StringUtils.isBlank(yearStr) || ZERO_PERIOD.equals(yearStr.replace(" ", ""))) {
            return true;
        }
        yearStr = yearStr.replace(" ", "");
        // 先判断是否为范围年度
        if (isRangeYear(yearStr)) {
            return parseRangeYear(yearStr) != null;
        }
        // 判断是否为普通年度（数字）
        try {
            // Any integer passes, including relative years such as -1.
            Integer.parseInt(yearStr);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 解析年度字符串，返回开始年度和结束年度
     * 如果是范围年度，取首尾年度；如果是普通年度，返回相同年度
     *
     * @param yearStr 年度字符串，可能是"2024"或"[2023,2025]"
     * @param comFy   会计年度
     * @return 返回长度为2的数组[startYear, endYear]，范围年度解析失败返回null
     */
    public static int[] resolveStartEndYear(String yearStr, int comFy) {
        // Blank text passes through unchanged. getCurYear then treats it as relative year 0,
        // giving {comFy, comFy}.
        if (StringUtils.isNotBlank(yearStr)) {
            yearStr = yearStr.replace(" ", "");
        }
        if (isRangeYear(yearStr)) {
            // Returns null for a malformed range.
            return parseRangeYear(yearStr);
        } else { // 不是范围年度
            // A plain year such as "-1" with comFy 2024 gives {2023, 2023}. Text that is not an
            // integer makes Integer.parseInt throw, so the value is expected to pass
            // isValidYearOrRange first.
            String resolvedYear = getCurYear(yearStr, String.valueOf(comFy));
            int year = Integer.parseInt(resolvedYear);
            return new int[]{year, year};
        }
    }

    /**
     * 根据公式中的期间、年度计算"年度-期间"键
     */
    @SdkDeprecated
    public static String dealYearAndPeriod(String periodStr, int comPeriod, String comAdjustPeriod, String yearStr, int comYear, Map<String, List<String>> periodFromYearMap) {
    	// The year is resolved first, so a relative year is applied before the period is placed in
    	// it; a range year contributes its start year.
    	String year = getCurYear(yearStr, String.valueOf(comYear));
        // A blank period means the current period.
        periodStr = StringUtils.isBlank(periodStr) ? ZERO_PERIOD : periodStr.replace(" ", "");
        //调整期 结尾为T
        if (periodStr.endsWith("T")) {
            // Adjustment periods keep their T and have their number normalized ("03T" in 2024
            // gives "2024-3T"). They are never shifted.
            return buildYearAndPeriodKey(year, Integer.parseInt(periodStr.substring(0, periodStr.length() - 1)) + "T");
        }

        int period = Integer.parseInt(periodStr);
        //如果为0，代表当前期间
        if (period == 0) {
            // Period 0 uses comAdjustPeriod when it is set, otherwise comPeriod, e.g. "2024-5".
            return buildYearAndPeriodKey(year, StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod));
        }
        //如果为负数，代表相对当前期间往前推
        if (period < 0) {
            // A negative period counts back from the current period (comAdjustPeriod when set,
            // else comPeriod). The stepping below happens only when periodFromYearMap is given.
            period = Math.abs(period);
            String curPeriod = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);

            if (Objects.nonNull(periodFromYearMap)) {
                List<String> curYearPeriodList = periodFromYearMap.get(year);
                // 拿不到本次查询的年度-期间则返回0
                if (curYearPeriodList == null) {
                    return ZERO_PERIOD;
                }
                // Steps back through the year's ordered period list, which can hold adjustment
                // entries, so each step counts one list entry. With periods 1..12, current "5"
                // (index 4) and -2: index+1=5>2, so entry 2 is taken, giving "2024-3".
                int index = curYearPeriodList.indexOf(curPeriod);
                // 本年度期间足够，则在本年度内查找
                if (index + 1 > period) {
                	return buildYearAndPeriodKey(year, curYearPeriodList.get(index - period));
                } else {
                    // 否则在上一年度查找
                	List<String> lastYearPeriodList = periodFromYearMap.get(String.valueOf(Integer.parseInt(year) - 1));
                	// Otherwise the steps continue into the previous year's list. With -6 and
                	// index 4: 12+4+1=17>6, so entry 12+4-6=10 is taken, giving "2023-11". A
                	// current period not found in the list gives index -1, so counting starts from
                	// the end of the previous year.
                	if (CollectionUtils.isNotEmpty(lastYearPeriodList) && lastYearPeriodList.size() + index + 1 > period) {
                		return buildYearAndPeriodKey(String.valueOf(Integer.parseInt(year) - 1),
                                lastYearPeriodList.get(lastYearPeriodList.size() + index - period));
                	}
                }
                // Neither year has enough periods, so "0" is returned instead of a key.
                return ZERO_PERIOD;
            }
        }
        // Positive periods are normalized through parseInt, so "03" gives "3".
        return buildYearAndPeriodKey(year, String.valueOf(Integer.parseInt(periodStr)));
    }

    /**
     * 将相对年度转换为绝对年度
     */
    @SdkDeprecated
    public static String getCurYear(String yearStr, String comYear) {
    	// Blank means "0", the current year.
    	yearStr = StringUtils.isBlank(yearStr) ? ZERO_PERIOD : yearStr.replace(" ", "");
    	// 范围年度取起始年度
    	if (isRangeYear(yearStr)) {
    		int[] startEndYear = parseRangeYear(yearStr);
    		if (startEndYear == null) {
    			return ZERO_PERIOD;
    		}
    		yearStr = String.valueOf(startEndYear[0]);
    	}
    	String year = yearStr;
    	// Values of 1000 or less are relative ("0" gives comYear). Larger values are absolute, so
    	// "2023" stays as it is.
    	if (Integer.parseInt(yearStr) <= 1000) {
    		// 年<=1000认为是相对年  eg: -1 + 2024 = 2023
    		year = String.valueOf(Integer.parseInt(yearStr) + Integer.parseInt(comYear));
    	}
        return year;
    }

    /*
     * 拼工具
     */
    public static String buildYearAndPeriodKey(String year, String period) {
    	// Builds keys such as "2024-3" or "2024-3T", the form dealYearAndPeriod returns.
    	return year + "-"+ period;
    }

    /**
     * Loads the ordered period numbers per period type and year from bd_period. The result is a
     * table from period type id and year string to a list, e.g. (typeId, "2024") to ["1", "2",
     * ...].
     */
    public static Table<Long, String, List<String>> queryPeriodFromYear(Map<Long, Set<Integer>> periodTypeToYearNumMap) {
        Table<Long, String, List<String>> periodNumberFromYearTable = HashBasedTable.create();
        Set<Integer> periodYearNumSet = new HashSet<>(8);
        // 同时查询上一年度的期间
        periodTypeToYearNumMap.values().forEach(periodYearNumSet::addAll);
        Set<Integer> preYearNumSet = new HashSet<>(8);
        for (Integer yearNum : periodYearNumSet) {
            preYearNumSet.add(yearNum - 1);
        }
        periodYearNumSet.addAll(preYearNumSet);
        // With no period types nothing is queried, and the table is empty.
        if (!periodTypeToYearNumMap.keySet().isEmpty()) {
            List<QFilter> filterList = new ArrayList<>(2);
            filterList.add(new QFilter("periodyear", "in", periodYearNumSet));
            filterList.add(new QFilter("periodtype", "in", periodTypeToYearNumMap.keySet()));

            // Rows come sorted by year, period number and adjustment flag and are appended in that
            // order, so each list is in period order.
            DataSet periodDataSet = QueryServiceHelper.queryDataSet("queryPeriodFromYear", "bd_period",
                    "id,periodtype,periodnumber,periodyear,isadjustperiod", filterList.toArray(new QFilter[0]),
                    "periodyear,periodnumber,isadjustperiod");
           if (periodDataSet != null) {
               for (Row row : periodDataSet) {
                   // Year and period number are read as text, matching the string year keys and
                   // period values that dealYearAndPeriod looks up.
                   String year = row.getString("periodyear");
                   String periodNumber = row.getString("periodnumber");
                   boolean isAdjust = row.getBoolean("isadjustperiod");
                   long periodTypeId = row.getLong("periodtype");
                   // Adjustment periods numbered 12 or less get a T suffix to tell them apart from
                   // the ordinary period with the same number. Higher-numbered adjustment periods
                   // keep their plain number.
                   if (isAdjust && Integer.parseInt(periodNumber) <= 12) {
                       periodNumber = periodNumber + "T";
                   }
                   if (periodNumberFromYearTable.contains(periodTypeId, year)) {
                       periodNumberFromYearTable.get(periodTypeId, year).add(periodNumber);
                   } else {
                       List<String> periodNumberList = new ArrayList<>(8);
                       periodNumberList.add(periodNumber);
                       periodNumberFromYearTable.put(periodTypeId, year, periodNumberList);
                   }
               }
               periodDataSet.close();
           }
        }
        return periodNumberFromYearTable;
    }

    /**********************************
     * 通用核算维度
     **********************************/

    /**
     * 解析通用核算维度的Key 和 Value
     * @param  comAssistStr 带通用核算的命令字符串
     * @return map <key:comAssistKey, numbers>
     */
    public static Map<String,Set<String>> parseComAssistStr(String comAssistStr) {
        // 在分割符|后加空格
        comAssistStr = comAssistStr.replaceAll("\\|", "\\| ");
        // 辅助核算分割成辅助核算对
        String[] comAssistValues = comAssistStr.split("\\|");
        // The pipe-space replacement keeps a trailing empty value, so "comassistA|" still forms a
        // pair. The input is expected to pass checkComAssistFormat, which requires an even number
        // of segments.
        Map<String,Set<String>> comAssistKeyToNumMap = new HashMap<>(8);
        // Even indexes hold keys and the next index holds their values; a blank key skips its
        // pair.
        for (int i = 0; i < comAssistValues.length; i = i + 2) {
            String comAssistKey = comAssistValues[i].trim();
            if (StringUtils.isBlank(comAssistKey)) {
                continue;
            }
            Set<String> valueNumberSet = new HashSet<>(128);
            String rangeVals = "";
            // 辅助核算标识值处理
            String valStr = comAssistValues[i + 1].trim();
            // 没有对应的valStr参数
            if (StringUtils.isBlank(valStr)){
                // A blank value replaces whatever was already gathered for that key with an empty
                // set.
                comAssistKeyToNumMap.put(comAssistKey,new HashSet<>());
            } else {
                // A range value is kept whole as one element of the key's set and resolved later
                // by queryComAssistRangeValueId. Plain values are split on commas, so
                // "comassistA|01,02" gives {"01","02"}. Repeated keys accumulate.
                boolean isContinue = isRangeValueNumber(valStr);
                if (isContinue) {
                    rangeVals = valStr;
                    Set<String> rangeValNumbers = comAssistKeyToNumMap.get(comAssistKey) == null ? new HashSet<>(128) :comAssistKeyToNumMap.get(comAssistKey);
                    rangeValNumbers.add(rangeVals);
                    comAssistKeyToNumMap.put(comAssistKey, rangeValNumbers);
                } else {
                    String[] valList = valStr.split(",");
                    valueNumberSet.addAll(Arrays.asList(valList));
                    Set<String> allValNumberSet = comAssistKeyToNumMap.get(comAssistKey);
                    if (allValNumberSet == null){
                        allValNumberSet = new HashSet<>(128);
                    }
                    allValNumberSet.addAll(valueNumberSet);
                    comAssistKeyToNumMap.put(comAssistKey, allValNumberSet);
                }
            }
        }
        return comAssistKeyToNumMap;
    }

    /**
     * 判断通用核算维度是否为范围值
     * @param  valueNum 辅助核算维度
     * @return true  false
     */
    public static boolean isRangeValueNumber(String valueNum){
       return ReClassUtils.isContinueNumber(valueNum);
    }

    /**
     * 判断通用核算维度以及值是否合法
     * @param  comDimensionStr 辅助核算维度
     * @return true  false
     */
    public static boolean checkComAssistFormat(String comDimensionStr, boolean isCheckBlank) {
        // With isCheckBlank false a blank string passes; with true it fails.
        if(isCheckBlank && StringUtils.isBlank(comDimensionStr)) {
            return Boolean.FALSE;
        }
        if(StringUtils.isNotBlank(comDimensionStr)){
            comDimensionStr = comDimensionStr.replaceAll("\\|", "\\| ");
            // 维度与值成对出现，个数须为2的倍数
            String[] comAssistKeyAndValues = comDimensionStr.split("\\|");
            // Applies the same pipe-space replacement as parseComAssistStr, so the count matches
            // what that method will see. "comassistA|01" has 2 segments and passes; "comassistA"
            // has 1 and fails.
            if (comAssistKeyAndValues.length % 2 != 0){
                return Boolean.FALSE;
            }
            // 判断Key是否都以comassist开头
            for (int i = 0; i < comAssistKeyAndValues.length; i = i + 2) {
                // Every key, trimmed, must start with "comassist". Values are not checked.
                if (!comAssistKeyAndValues[i].trim().startsWith("comassist")) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 查询所有散值的核算维度ID，返回结构为 <row=orgNumber, column=valueSource, value=<valueNum, IDS>>
     * @param allComAssistToValueNumTable 所有非范围型辅助核算码表
     * @return 所有非范围型辅助核算维度的核算维度ID
     */
    public static Table<String, String, Map<String, Set<Long>>> queryComAssistDispersedValueId(Table<String, String, Set<String>> allComAssistToValueNumTable, Map<String, Long> orgNumberToIdMap){
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();
        // <orgNumber><valueSource><valueNumber>
        for (Table.Cell<String, String, Set<String>> allAssistToValueNumberCell : allComAssistToValueNumTable.cellSet()) {
            String orgNumber = allAssistToValueNumberCell.getRowKey();
            // Organizations missing from orgNumberToIdMap are skipped and get no row in the
            // result.
            long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            if(orgId == 0) {
                continue;
            }
            // 辅助核算维度来源，基础资料实体或 bos_assistantdata_detail+分隔符+辅助资料分组ID
            String valueSource = allAssistToValueNumberCell.getColumnKey();
            Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
            // A blank source is skipped and produces no entry.
            if(StringUtils.isNotBlank(valueSource)){
                String entityId = valueSource;
                // 是否为辅助资料
                boolean isAssistantData = Boolean.FALSE;
                // An assistant-data source carries its group id after the entity name and one
                // separator character. The query itself runs against bos_assistantdata_detail.
                if(valueSource.startsWith("bos_assistantdata_detail")){
                    entityId = "bos_assistantdata_detail";
                    isAssistantData = Boolean.TRUE;
                }
                List<QFilter> filters = new ArrayList<>(8);
                // 按组织的基础资料过滤
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if(orgFilter != null) {
                    filters.add(orgFilter);
                }
                // 如果是辅助资料，添加辅助资料组织过滤 + 分组过滤条件
                if(isAssistantData) {
                    // The group id is parsed from the text after the separator. Both the
                    // assistant-data filter for that group and organization and an equality filter
                    // on group are added.
                    long groupId = Long.parseLong(valueSource.substring(("bos_assistantdata_detail".length() + 1)));
                    QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                    if( assistantOrgFilter != null) {
                        filters.add(assistantOrgFilter);
                    }
                    QFilter groupFilter = new QFilter("group", "=", groupId);
                    filters.add(groupFilter);
                }
                MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
                // Resolves this cell's value numbers within the organization and group filters
                // built above.
                Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet, filters);
                // An existing (org, source) entry is merged id by id; otherwise the helper's map
                // is stored directly.
                if(comAssistDispersedValIdTable.contains(orgNumber, valueSource) && comAssistDispersedValIdTable.get(orgNumber, valueSource)!= null){
                    Map<String, Set<Long>> allValNumToIdMap = comAssistDispersedValIdTable.get(orgNumber, valueSource);
                    // 合并到已有的 <valueNum, IDS>
                    for (Map.Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()) {
                        Set<Long> allValueIdSet = allValNumToIdMap.get(valueNumToIdsEntry.getKey());
                        if (CollectionUtils.isNotEmpty(allValueIdSet)) {
                            allValueIdSet.addAll(valueNumToIdsEntry.getValue());
                        } else {
                            allValueIdSet = new HashSet<>(8);
                            allValueIdSet.addAll(valueNumToIdsEntry.getValue());
                            allValNumToIdMap.put(valueNumToIdsEntry.getKey(),allValueIdSet);
                        }
                    }
                } else {
                    comAssistDispersedValIdTable.put(orgNumber, valueSource, valueNumToIdsMap);
                }
            }
        }
        return comAssistDispersedValIdTable;
    }

    /**
     * 查询所有范围值的核算维度ID，返回结构为 <row=orgNumber, column=valueSource, value=<rangeValueNum, IDS>>
     * @param allComAssistToRangeNumTable  所有范围型辅助核算码表
     * @param orgNumberToIdMap  组织编码->组织ID映射
     * @param standardMap  分类标准ID映射 <entity*standardNumber, standardId>
     * @param groupMap  分类数据映射 <entity*standardId*groupNumber, DataSet>
     * @return 所有范围型辅助核算维度的核算维度ID
     */
    public static Table<String, String, Map<String, Set<Long>>> queryComAssistRangeValueId(Table<String, String, Set<String>> allComAssistToRangeNumTable, Map<String, Long> orgNumberToIdMap, Map<String, Long> standardMap, Map<String, DataSet> groupMap){
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();
        // <orgNumber,<valueSource, valueRangeNumbers>>
        for (Table.Cell<String, String, Set<String>> allComAssistToRangeNumCell : allComAssistToRangeNumTable.cellSet()) {
            String orgNumber = allComAssistToRangeNumCell.getRowKey();
            // Organizations missing from orgNumberToIdMap are skipped, as in the dispersed-value
            // query.
            long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            if(orgId == 0) {
                continue;
            }
            String valueSource = allComAssistToRangeNumCell.getColumnKey();
            Set<String> rangeValueNumSet = allComAssistToRangeNumCell.getValue();

            if(StringUtils.isNotBlank(valueSource)){
                String entityId = valueSource;
                // 是否为辅助资料
                boolean isAssistantData = Boolean.FALSE;
                if(valueSource.startsWith("bos_assistantdata_detail")){
                    entityId = "bos_assistantdata_detail";
                    isAssistantData = Boolean.TRUE;
                }
                List<QFilter> filters = new ArrayList<>(8);
                // 按组织的基础资料过滤
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if(orgFilter != null) {
                    filters.add(orgFilter);
                }
                // 如果是辅助资料，添加辅助资料组织过滤 + 分组过滤条件
                if(isAssistantData) {
                    long groupId = Long.parseLong(valueSource.substring(("bos_assistantdata_detail".length() + 1)));
                    QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                    if( assistantOrgFilter != null) {
                        filters.add(assistantOrgFilter);
                    }
                    QFilter groupFilter = new QFilter("group", "=", groupId);
                    filters.add(groupFilter);
                }
                MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
                Map<String, Set<Long>> rangeValNumToIdMap = new HashMap<>(8);
                // 不为空
                if(comAssistRangeValIdTable.contains(orgNumber, valueSource) && comAssistRangeValIdTable.get(orgNumber, valueSource) != null){
                    rangeValNumToIdMap = comAssistRangeValIdTable.get(orgNumber, valueSource);
                }
                for (String rangeValueNum:rangeValueNumSet) {
                    // 是否为分类编码（分类标准#分类）
                    boolean isClassify = ReClassUtils.isCollectionNumber(rangeValueNum);
                    DataSet assistDataSet = null;
                    if (isClassify) {
                        assistDataSet = queryAssistValByGroup(rangeValueNum,entityId,standardMap,groupMap);
                    } else {
                        // 非分类辅助核算
                        String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                        // The range text loses its first and last character and is split on
                        // commas. A value written as [a,b] therefore queries numbers from a to b
                        // inclusive, selecting masterid.
                        String[] continueValNum = rangeValue.split(",");
                        assistDataSet = queryContinueNumber(Arrays.asList(continueValNum), filters,"masterid", entityId);
                    }
                    Set<Object> rangeValueIdSet = new HashSet<>(8);
                    if(assistDataSet != null){
                        for(Row assist : assistDataSet) {
                            rangeValueIdSet.add(assist.getLong("masterid"));
                        }
                        assistDataSet.close();
                    }
                    Set<Object> allRangeValIdSet = new HashSet<>(8);
                    if(CollectionUtils.isNotEmpty(rangeValueIdSet)){
                        allRangeValIdSet.addAll(rangeValueIdSet);
                    }
                    // 基础资料有上下级时，补充下级的核算维度ID
                    if(detailHelper.hasParent(entityId)){
                        // The helper receives the ids matched above together with the same
                        // filters.
                        Set<Object> detailAssistIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId,rangeValueIdSet,filters);
                        allRangeValIdSet.addAll(detailAssistIdSet);
                    }
                    // Ids are normalized to Long through their text form, because the sets hold
                    // plain Objects.
                    Set<Long> allRangeValueIdSet =allRangeValIdSet.stream().map(valueId -> Long.parseLong(valueId.toString())).collect(Collectors.toSet());
                    // Each range string is its own key. The same range for the same org and source
                    // overwrites its earlier ids.
                    rangeValNumToIdMap.put(rangeValueNum,allRangeValueIdSet);
                }
                // <orgNumber, valueSource, <rangeValueNum, IDS>>
                comAssistRangeValIdTable.put(orgNumber, valueSource, rangeValNumToIdMap);
            }
        }
        return comAssistRangeValIdTable;
    }

    /**
     * 根据辅助核算的分类编码 分类标准编码#分类编码 获取分类对应的基础资料
     * @param categoryNumber 分类标准编码#分类编码
     * @param entityId 核算维度实体
     * @return 分类对应的核算维度数据
     */
    public static DataSet queryAssistValByGroup(String categoryNumber, String entityId, Map<String, Long> standardMap, Map<String,DataSet> groupMap){
        // The entity id without its first three characters names the field selected from the group
        // detail table, aliased as masterid.
        String groupKey = entityId.substring(3);
        String[] categoryList = categoryNumber.split("#");
        String standardNumber = categoryList[0];
        long standardId = 0L;
        // The standard id is cached per entity and standard number. A standard with no row is
        // cached as 0L, so it is not queried again, and the detail query then filters on standard
        // 0.
        if(standardMap.get(entityId + "*" + standardNumber) == null) {
            DataSet standardSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId + "groupstandard",
                    "id", new QFilter[]{new QFilter("number", "=", standardNumber)}, null);
            // If several rows match, the last id read is used.
            for (Row row:standardSet) {
                standardId = row.getLong("id");
            }
            standardSet.close();
            standardMap.put(entityId + "*" + standardNumber, standardId);
        } else {
            standardId = standardMap.get(entityId + "*" + standardNumber);
        }
        String groupNumber = categoryList[1];
        DataSet assistDataSet = null;
        // The detail DataSet is cached per entity, standard and group number; each caller gets
        // its own copy of the cached rows to read.
        String groupCacheKey = entityId + "*" + standardId + "*" + groupNumber;
        if(groupMap.get(groupCacheKey) == null){
            // Group ids include every group below the named ones, so members of sub-groups are
            // matched too.
            Set<Long> allGroupIds = queryLeafCategory(groupNumber,entityId);
            QFilter groupIdFilter = new QFilter("group", "in", allGroupIds);
            QFilter standardIdFilter = new QFilter("standard", "=", standardId);
            String sel = groupKey + " masterid";
            assistDataSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId + "groupdetail",
                    sel, new QFilter[]{groupIdFilter,standardIdFilter}, null);
            groupMap.put(groupCacheKey, assistDataSet.copy());
        } else {
            assistDataSet =  groupMap.get(groupCacheKey).copy();
        }
        return assistDataSet;
    }

    /**
     * 根据辅助资料分类查询分类及其所有下级
     * @param categoryNumber 辅助核算分类
     * @param entityId 辅助核算核算维度实体
     * @return 分类及其所有下级的ID
     */
    public static Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        // Group data is read from the entity id with "group" appended.
        entityId = entityId + "group";
        // 先查询分类编码对应的分类
        DataSet dataSet = null;
        String[] assistContinueNumbers =  null;
        String sel = "parent pid, id, isleaf";
        // A bracketed value is a number range and needs exactly two ends; any other count leaves
        // dataSet null and returns an empty set. Otherwise the value is a comma-separated list of
        // numbers.
        if(categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1,categoryNumber.length() - 1);
            assistContinueNumbers = categoryNumber.split(",");
            if(assistContinueNumbers.length == 2) {
                dataSet = queryContinueNumber(Arrays.asList(assistContinueNumbers),new ArrayList<>(),sel,entityId);
            }
        } else {
            String[] categoryList = categoryNumber.split(",");
            QFilter numberFilter = new QFilter("number", "in",categoryList);
            dataSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(),entityId , sel, new QFilter[]{numberFilter}, null);
        }
        Set<Long> allIds = new HashSet<>();
        Set<Long> noLeafIds = new HashSet<>();
        // 记录第一层分类，并区分出非末级
        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        // 递归获得非末级的下级
        getAllLeaf(noLeafIds,entityId,allIds);
        // Holds the named groups and every group below them.
        return allIds;
    }

    /**
     * Adds every row's id to allIds and also puts non-leaf ids into noLeafIds, which the caller
     * expands next, then closes the set. A null DataSet adds nothing.
     */
    public static void getLeafAndNoLeaf(DataSet childSet,Set<Long> noLeafIds, Set<Long> allIds) {
        if(childSet == null){
            return;
        }
        for (Row row:childSet) {
            long id = row.getLong("id");
            if(row.getBoolean("isleaf"))  {
                allIds.add(id);
            } else {
                allIds.add(id);
                noLeafIds.add(id);
            }
        }
        childSet.close();
    }

    /**
     * Expands one level per call: children of noLeafIds are queried, the set is emptied and
     * refilled with the non-leaf children, and the recursion stops at a level with no non-leaf
     * rows. Recursion depth follows the depth of the group tree.
     */
    public static void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        if(noLeafIds.isEmpty()) {
            return;
        }
        QFilter parentFilter = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId, sel, new QFilter[]{parentFilter}, null);
        noLeafIds.clear();
        getLeafAndNoLeaf(childSet,noLeafIds,leafIds);
        getAllLeaf(noLeafIds,entityId,leafIds);
    }
    /**
     * 取连续编码的数据
     * @param assistNumbers 连续段编码的首尾元素
     * @param filters 附加的过滤条件
     * @param sel 选择的字段
     * @param entityName 对应表
     *
     * @return 连续段编码的数据
     */
    public static DataSet queryContinueNumber(List<String> assistNumbers,List<QFilter> filters ,String sel, String entityName) {
        // Only the first two elements are used, as inclusive lower and upper bounds on number, so
        // the list needs at least two.
        String startNumber = assistNumbers.get(0);
        String endNumber = assistNumbers.get(1);
        QFilter filterMin = new QFilter("number", ">=",startNumber);
        QFilter filterMax = new QFilter("number", "<=",endNumber);
        // The bounds are added to a copy, so the caller's filter list is unchanged and can be
        // reused for the next range.
        List<QFilter> filterList = new ArrayList<>(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        return ReClassUtils.queryDataSet("AcctFloatContext.queryContinueNumber", entityName, sel,
                filterList.toArray(new QFilter[0]), "number");
    }

    @SdkDeprecated
    public static String getPeriodParam(String periodParam) {
        // Removes spaces; blank means "0", the current period.
        if (StringUtils.isNotBlank(periodParam)) {
            return periodParam.replace(" ", "");
        }
        return ZERO_PERIOD;
    }


    public static String getYearParam(String yearParam){
        // Removes spaces; blank means "0", the current year.
        if(StringUtils.isNotBlank(yearParam)){
            return yearParam.replace(" ","");
        }
        return ZERO_PERIOD;
    }

    @SdkDeprecated
    public static void setErrorMessage(Map<String, Map<String, Object>> allErrorMessageMap, String formulaId, String errorMessage, int errorType){
        // One message per formula id: a later call replaces the text and level of an earlier one,
        // so only the last error for a formula is kept. The "v" key holds the message and "type"
        // its level, such as EXCEPTION_LEVEL.
        Map<String, Object> errorMessageMap  = allErrorMessageMap.computeIfAbsent(formulaId,k -> new HashMap<>(8));
        errorMessageMap.put("v",errorMessage);
        errorMessageMap.put("type",errorType);
    }

    @SdkDeprecated
    public static Map<String, Long> getOrgNumIdMap(Set<String> orgNumberSet) {
        Map<String, Long> orgNumIdMap = new HashMap<>();
        // Numbers are queried in IN batches of BATCH_SIZE, so 2500 numbers take three queries.
        // Each DataSet is closed by try-with-resources, and numbers with no organization are
        // absent from the result.
        Lists.partition(Arrays.asList(orgNumberSet.toArray()), BATCH_SIZE).forEach((batch) -> {
            try (DataSet dt = ReClassUtils.queryDataSet(AcctUtil.class.getName(), "bos_org", "id,number",
                    new QFBuilder("number", "in", batch).toArray(), null)) {
                Row row = null;
                while (dt.hasNext()) {
                    row = dt.next();
                    String number = row.getString("number");
                    long orgId = row.getLong("id");
                    // If two rows share a number, the last one read wins.
                    orgNumIdMap.put(number,orgId);
                }
            }
        });
        return  orgNumIdMap;
    }

    public static String getComAssistFromBCM(Map<String,Object> acctMap){
        // 未传通用核算维度时返回null
        if(acctMap.get(COMMON_ASSIST) == null){
            return null;
        }
        // The entry is expected to be a map from dimension key to a collection of value numbers;
        // the cast is unchecked.
        Map<String,? extends Collection<String>> comAssistMap = (Map<String, ? extends Collection<String>>) acctMap.get(COMMON_ASSIST);
        StringBuilder comAssistSB = new StringBuilder();
        // Builds "key1|v1,v2|key2|v3|" and then drops the final pipe, giving the key|values form
        // that parseComAssistStr and checkComAssistFormat read. An empty map gives an empty
        // string, unlike the null returned when the entry is missing.
        for (Map.Entry<String,? extends Collection<String>> comAssistEntry:comAssistMap.entrySet()) {
            String comAssistKey = comAssistEntry.getKey();
            String comAssistVal = String.join(",",comAssistEntry.getValue());
            comAssistSB.append(comAssistKey).append("|").append(comAssistVal).append("|");
        }
        if(comAssistSB.length() > 0){
            comAssistSB.delete(comAssistSB.length() - 1,comAssistSB.length());
        }
        return comAssistSB.toString();
    }

    /**
     * 校验当前用户是否有组织的接口权限
     * @param orgNum 组织编码
     * @param permName 接口名称
     * @param orgId 组织ID
     * @param permOrgResult 有权限的组织
     * @return 无权限时的提示信息，有权限返回空串
     */
    public static String checkPermByOrgId(String orgNum, String permName, long orgId, HasPermOrgResult permOrgResult) {
        String errorMsg = "";
        // 参数控制是否校验当前用户的组织权限
        boolean checkPermByOrgId = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.service.getbalance.checkpermission",false);
        if (checkPermByOrgId && !permOrgResult.hasAllOrgPerm()) {
            if (!permOrgResult.getHasPermOrgs().contains(orgId)) {
                // The message names the organization number and the interface. An empty string
                // means the check passed or was not applied.
                errorMsg = String.format(
                        ResManager.loadKDString("当前用户没有组织（编码：%1$s）“%2$s”接口的权限，请先进行用户授权或更改公式配置。", "AcctBalParseAction_22",
                                "fi-gl-mservice", new Object[0]),
                        orgNum, permName);
            }
        }
        return errorMsg;
    }
}
