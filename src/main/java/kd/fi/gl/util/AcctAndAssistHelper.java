/*
 * Turns a map of general-ledger account ids to assist-dimension combinations (flex field name to
 * value, where a null value means any value) into one balance DataSet. getAssFilterAndAssDs first
 * groups accounts by their exact combination. getLeafAcctByFlexs then expands each account into
 * the leaf accounts found under it in every org, and dbFlexs keeps only the leaves that carry
 * every assist item of a field set. joinAssistSet runs one balance query per distinct field set,
 * filters it by account and value, pads missing fields with nulls and unions the parts in the
 * first part's column order. The shared QueryParam is changed along the way: account filter,
 * flags, entity type and custom filter.
 */
package kd.fi.gl.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.BalanceQueryParam;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 科目与辅助核算
 */
public class AcctAndAssistHelper {

    /**
     * Used by restoreAcctFieldAlias to spot selected fields such as "account.number" that are
     * written without an alias.
     */
    private static final String ACCOUNT_PREFIX = "account.";
    private static final int ACCOUNT_PREFIX_LEN = ACCOUNT_PREFIX.length();
    /**
     * Per-instance logger; getAssFilterAndAssDs uses it to dump every intermediate map at info
     * level.
     */
    private Log log = LogFactory.getLog(getClass().getName());

    /**
     * 根据辅助核算员值与总账科目类型返回辅助核算值数据集
     *
     * @param sels  需要查询的字段字符串
     * @param param 科目余额表字典balanceQueryParam对象
     * @param queryParam 余额表查询参数对象QueryParam对象
     * @param accountAssgrp 总账科目与辅助核算类型的组合关系
     * @return 辅助核算的值数据集dataSet对象
     */
    @SdkDeprecated
    public DataSet getAssFilterAndAssDs(String sels, BalanceQueryParam param, QueryParam queryParam,
                                        Map<Long, List<Map<String, Long>>> accountAssgrp, Map<String, Object> deriveMap) {
        DataSet resultSet;
        // A null map is treated as empty. With nothing to group, getLeafAcctByFlexs returns null
        // and so does this method, so callers must accept a null DataSet.
        if (accountAssgrp == null) {
            accountAssgrp = new HashMap<>();
        }

        //① 总账科目与辅助属性的组合关系转换为 总账科目根据辅助属性的关系
        Map<String, Set<Long>> flexToIdsMap = collectFlexsAndVal(accountAssgrp);

        //key:辅助属性和辅助属性值 : value：总账科目：key:[assistantName:Val] : value：acctIds
        Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap = new HashMap<>();
        //② 遍历原始数据.构建Map<辅助属性和辅助属性值 , 总账科目>
        putFlexsToDsMap(accountAssgrp, flexToIdsMap, flexsAcctIdsMap);
        //③ 查询总账账科目及其叶子科目
        Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>> tuple = getLeafAcctByFlexs(flexsAcctIdsMap, param);
        // Null is returned only when no account produced any combination, not when the balance
        // query is empty.
        if (tuple == null) {
            return null;
        }
        //k：总账科目根据辅助属性去重(flexs)，v：叶子科目根据总账科目去重(acctIds)
        Map<Set<String>, Set<Long>> allFlexsToLeafAcctMap = tuple.item1;
        //v: 总账科目，k：对应的叶子科目(number)
        Map<Long, Set<String>> idToLeafNumbersMap = tuple.item2;
        //=================debug=================
        log.info("余额表取数accountAssgrp："+accountAssgrp.toString());
        // Each value here is a set of field values. An empty set means the field is not limited,
        // because collectFlexsAndVal clears it once a null or 0 value is seen.
        log.info("余额表取数flexToIdsMap："+flexToIdsMap.toString());
        log.info("余额表取数flexsAcctIdsMap："+flexsAcctIdsMap.toString());
        log.info("余额表取数allFlexsToLeafAcctMap: "+allFlexsToLeafAcctMap.toString());
        //====================end=================

        //④ 获取辅助核算的值
        resultSet = joinAssistSet(param, queryParam, sels, allFlexsToLeafAcctMap, flexsAcctIdsMap, deriveMap,flexToIdsMap,idToLeafNumbersMap);

        // Can also be null when no combination matched any queried field set.
        return resultSet;
    }

    //④ 获取辅助核算的值
    public DataSet joinAssistSet(BalanceQueryParam param, QueryParam queryParam, String sels, Map<Set<String>, Set<Long>> allFlexsToLeafAcctMap, Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap, Map<String, Object> deriveMap, Map<String, Set<Long>> flexToIdsMap,Map<Long, Set<String>> idToLeafNumbersMap) {
        // Every field seen in any combination becomes a column of every part, so the parts can
        // later be unioned with identical columns.
        Set<String> allFlexs = flexToIdsMap.keySet();
        //获取所有辅助核算字段及数据类型
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype", new QFilter("flexfield", "in", allFlexs).toArray());
        //key: 辅助核算字段，value:对应的类型
        Map<String, String> valueTypeMap = new HashMap<>(8);
        //遍历所有辅助核算，将辅助核算字段和对应的类型放到valueTypeMap中
        for (DynamicObject acttype : acttypeColl) {
            // Fields missing from bd_asstacttype get a null type here, and null counts as "not 3"
            // below, so their nulls become 0.
            valueTypeMap.put(acttype.getString("flexfield"), acttype.getString("valuetype"));
        }
        // Plain alias. Its entries are iterated once for every field set in the outer loop.
        Map<Map<String, Long>, Set<Long>> assGrpArr = flexsAcctIdsMap;
        DataSet resultSet = null;
        List<String> resultList = new ArrayList<>();
        // Read once before the loop, because each pass below sets the flag to false on the shared
        // queryParam.
        boolean specialAccount = queryParam.isSpecialAccount();
        // Names the account-id column used for filtering when leaf numbers cannot be used. It is
        // expected in deriveMap under "aliasAcct".
        String acctKey = (String) deriveMap.get("aliasAcct");
        // Snapshot of the caller's filters taken before queryBalance replaces queryParam's custom
        // filter. Each field set therefore starts from these filters and not from the previous
        // set's dynamic filters.
        List<QFilter> comAssistFilters = new ArrayList<>(queryParam.getCustomFilter());
        MainEntityType balEntityType = queryParam.getBalEntityType();
        //总账科目去重集合：v:叶子科目 k：按科目去重的辅助核算
        for (Map.Entry<Set<String>, Set<Long>> allFlexEntry : allFlexsToLeafAcctMap.entrySet()) {
            Set<String> allFlexsSet = allFlexEntry.getKey();
            Set<Long> leafAcctSet = allFlexEntry.getValue();
            // The balance query is limited to the leaf ids that dbFlexs found carrying every
            // assist item of this field set.
            queryParam.setAccountFilter(new QFilter("id", "in", leafAcctSet));
            queryParam.setSpecialAccount(false);
            // These resets stay on the caller's queryParam after the method returns.
            queryParam.setOnlyLeafAcctBal(false);
            // Each field set starts from the caller's entity type and filters, so an empty set
            // does not query with the previous set's dynamic entity and filters.
            queryParam.setBalEntityType(balEntityType);
            queryParam.setCustomFilter(new ArrayList<>(comAssistFilters));
            //查询出相关 叶子科目集合+辅助核算类型集合的余额数据
            DataSet balanceSet = queryBalance( param,sels, queryParam, allFlexsSet, comAssistFilters);
            //balanceSet的字段名称
            List<String> balList = ReportUtils.getSetField(balanceSet);
            //遍历总账科目根据辅助核算集合：flexs：辅助核算的map集合，acctIds总账科目的id集合
            for (Map.Entry<Map<String, Long>, Set<Long>> entry : assGrpArr.entrySet()) {
                Map<String, Long> flexMap = entry.getKey();
                Set<Long> acctIds = entry.getValue();
                //跳过辅助核算不匹配以及总账科目id不匹配的
                Set<String> flexs = flexMap.keySet();
                // A combination belongs to this query only if its keys equal the field set
                // exactly. For example, {f1:5,f2:null} matches {f1,f2} but not {f1}.
                if (!allFlexsSet.equals(flexs) || acctIds == null || acctIds.isEmpty()) {
                    continue;
                }
                DataSet assistBalSet;
                //筛选总账科目
                Map<String, Object> acctMap = new HashMap<>();
                //非特殊科目且结果含number字段时，按叶子科目编码过滤
                if (!specialAccount && balList.contains("number")) {
                    Set<String> acctSet = new HashSet<>(128);
                    Set<String> leafAcctIds = new HashSet<>(128);
                    // Each general account is widened to the numbers of its leaves. For example,
                    // account 1001 with leaves 100101 and 100102 filters on number in
                    // {100101,100102}.
                    acctIds.stream().forEach(x -> {
                        leafAcctIds.addAll(idToLeafNumbersMap.getOrDefault(x, Collections.emptySet()));
                    });
                    acctSet.addAll(leafAcctIds);
                    acctMap.put("acctIds", acctSet);
                    // The filter string refers to the acctMap entry by the name "acctIds".
                    assistBalSet = balanceSet.filter("number in acctIds", acctMap);
                } else {
                    acctMap.put("acctIds", acctIds);
                    // Special accounts, or balance sets without a number column, are matched on
                    // the general account ids themselves through the acctKey column.
                    assistBalSet = balanceSet.filter(acctKey + " in acctIds", acctMap);
                }

                // An account with no assist items gets every known assist column as null, so its
                // rows line up with the other parts.
                if (flexMap.isEmpty()) {
                    assistBalSet = assistBalSet.addNullField(allFlexs.toArray(new String[]{}));
                } else {
                    for (Map.Entry<String, Long> flexEntry : flexMap.entrySet()) {
                        String flex = flexEntry.getKey();
                        // A null value leaves the field unrestricted. With {f1:5,f2:null}, only
                        // f1=5 is applied.
                        if (flexEntry.getValue() != null) {
                            assistBalSet = assistBalSet.filter(flex + "=" + flexEntry.getValue());
                        }
                    }

                    List<String> selNull = new ArrayList<>(balList.size() + flexs.size());
                    selNull.addAll(balList);
                    for (String flex : flexs) {
                        //valuetype不为3的辅助项，空值转为0
                        if (!Objects.equals(valueTypeMap.get(flex), "3")) {
                            selNull.removeIf(x -> flex.equals(x));
                            // The null check keeps the column name as its alias. For a field typed
                            // "3", the column is passed through unchanged.
                            selNull.add("case when " + flex + "=null then 0L else " + flex + " end as " + flex);
                        }
                    }
                    assistBalSet = assistBalSet.select(selNull.toArray(new String[]{}));

                    // Fields used by other combinations but not by this one are added as null
                    // columns so the union can match columns.
                    List<String> nullFlexList = new ArrayList<>();
                    nullFlexList.addAll(allFlexs);
                    nullFlexList.removeAll(flexs);
                    assistBalSet = assistBalSet.addNullField(nullFlexList.toArray(new String[]{}));
                }

                if (resultSet != null) {
                    //取字段的顺序可能不一致，导致union失败，所以取第一个DataSet的字段顺序
                    if (resultList.isEmpty()) {
                        // The column order is captured once, from the first part, which is
                        // assigned to resultSet untouched. Every later part is re-selected into
                        // this order.
                        resultList = ReportUtils.getSetField(resultSet);
                    }
                    assistBalSet = assistBalSet.select(resultList.toArray(new String[]{}));
                    // union needs the same columns in the same order, which the select above
                    // ensures.
                    resultSet = resultSet.union(assistBalSet);
                } else {
                    resultSet = assistBalSet;
                }
            }
        }
        // Null when no combination matched any field set.
        return resultSet;
    }

    /**
     * Queries the balance for one field set and one period, passing getPeriodId as both the start
     * and the end period. It changes queryParam's entity type and custom filter whenever the set
     * is not empty.
     */
    private DataSet queryBalance(BalanceQueryParam param, String sels, QueryParam queryParam, Set<String>allFlexSet,
        List<QFilter> comAssistFilters) {
        String selBal = sels;
        // With an empty field set the caller's sels are used as they are, and queryParam is not
        // touched here.
        if (!allFlexSet.isEmpty()) {
            List<String> flexList  = new ArrayList<>(allFlexSet.size());
            flexList.addAll(allFlexSet);
            // As used here, the left item is the balance entity type built for these fields, the
            // middle item holds the filters to add, and the right item holds the extra field names
            // to select.
            Triple<MainEntityType, List<QFilter>, List<String>> entityTriple = FlexUtils.buildDynamicORMAssistOnBalance(flexList, "gl_balance", true);
            // 设置动态余额实体类型
            queryParam.setBalEntityType(entityTriple.getLeft());
            // 将数据动态辅助核算加入到辅助核算的查询过滤条件中
            List<QFilter> customFiter = new ArrayList<>(flexList.size());
            // The snapshot filters come first, followed by the dynamic assist filters of this
            // field set.
            customFiter.addAll(comAssistFilters);
            customFiter.addAll(entityTriple.getMiddle());
            queryParam.setCustomFilter(customFiter);
            // 将动态辅助核算加入到查询字段中
            selBal = selBal + "," + Joiner.on(",").join(entityTriple.getRight());
        }

        DataSet balanceSet;
        // Several orgs are queried together when getOrgIds is non-empty. Otherwise only getOrgId
        // is used.
        if(param.getOrgIds()!=null && param.getOrgIds().length>0)
        {
            balanceSet = BalanceQueryExecutor.getInstance().getBalance(selBal,toLongArray(param.getOrgIds()), param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(), queryParam);
        }
        else {
            balanceSet = BalanceQueryExecutor.getInstance().getBalance(selBal,new Long[]{param.getOrgId() }, param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(), queryParam);
        }
        // Runs against the caller's original sels, not selBal, so only the fields the caller asked
        // for are renamed.
        balanceSet = restoreAcctFieldAlias(balanceSet,sels);
        return balanceSet;
    }
    /**
     * Gives columns back the "account." names they were requested under. For example, sels
     * "account.number, account.name acctname" yields {number}, so column "number" is selected as
     * "number account.number" and every other column is kept as it is.
     */
    public DataSet restoreAcctFieldAlias(DataSet balanceSet, String sels) {
        if (balanceSet == null || sels == null || sels.isEmpty()) {
            return balanceSet;
        }
        String[] fields = sels.split(",");
        Set<String> noAliasAcctFields = new HashSet<>(4);
        for (String field : fields) {
            String trimmed = field.trim();
            if (trimmed.startsWith(ACCOUNT_PREFIX)) {
                // A single token means no alias was given. "account.name acctname" splits into two
                // tokens and is skipped.
                String[] tokens = trimmed.split("\\s+");
                if (tokens.length == 1) {
                    String shortName = tokens[0].substring(ACCOUNT_PREFIX_LEN);
                    noAliasAcctFields.add(shortName);
                }
            }
        }
        // When nothing needs renaming, the same DataSet is returned without another select.
        if (noAliasAcctFields.isEmpty()) {
            return balanceSet;
        }
        List<String> currentFields = ReportUtils.getSetField(balanceSet);
        List<String> newSelExprs = new ArrayList<>(currentFields.size());
        for (String f : currentFields) {
            if (noAliasAcctFields.contains(f)) {
                // Only columns whose current name equals the stripped short name are renamed.
                // Columns the balance query named differently are not affected.
                newSelExprs.add(f + " " + ACCOUNT_PREFIX + f);
            } else {
                newSelExprs.add(f);
            }
        }
        return balanceSet.select(newSelExprs.toArray(new String[0]));
    }

    /**
     * Boxes the org ids for getBalance. An empty input gives an empty array.
     */
    public Long[] toLongArray(long[] values) {
        Long[] value = new Long[values.length];
        for (int i =0; i<values.length; i++) {
            value[i]= values[i];
        }
        return value;
    }

    /**
     * 汇总各辅助核算字段的取值
     *
     * @return k：辅助核算字段，V: 辅助核算值集合，空集合表示不限定值
     */
    private Map<String, Set<Long>> collectFlexsAndVal(Map<Long, List<Map<String, Long>>> accountAssgrp) {
        // An empty set means "any value" and cannot be changed back: once a field has seen a null
        // or 0, later values are ignored. For example, values 5, 0, 7 give {5}, then {}, and it
        // stays {}. The result is therefore empty whenever any null or 0 occurs, and otherwise is
        // the union of all values, whatever the iteration order.
        Map<String, Set<Long>> flexToIdsMap = new HashMap<>();
        //key:总账科目id value:辅助核算组合集合
        for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            //没有辅助核算组合的科目跳过
            List<Map<String, Long>> listFlexs = entry.getValue();
            // A null list adds no fields. putFlexsToDsMap still records such an account under the
            // empty combination.
            if (listFlexs == null) {
                continue;
            }
            //循环辅助核算组合，如果有重复的flex，就合并
            for (Map<String, Long> map : listFlexs) {
                for (Map.Entry<String, Long> entryFlex : map.entrySet()) {
                    String flex = entryFlex.getKey();
                    if (flexToIdsMap.get(flex) == null) {
                        Set<Long> ids = new HashSet<>();
                        if (entryFlex.getValue() != null && entryFlex.getValue() != 0) {
                            ids.add(entryFlex.getValue());
                        }
                        flexToIdsMap.put(flex, ids);
                    } else {
                        if (!flexToIdsMap.get(flex).isEmpty()) {
                            if (entryFlex.getValue() != null && entryFlex.getValue() != 0) {
                                flexToIdsMap.get(flex).add(entryFlex.getValue());
                            } else {
                                flexToIdsMap.put(flex, new HashSet<>());
                            }
                        }
                    }
                }

            }
        }
        return flexToIdsMap;
    }

    /**
     * 按辅助核算项目组合，提取出对应的科目id
     *
     * @param flexsAcctIdsMap key:辅助属性和辅助属性值 : value：总账科目id
     * @return 辅助核算项目组合，对应的所有科目id
     */
    private Map<Set<String>, Set<Long>> flexsToAcct(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap) {
        //① 总账科目根据辅助属性去重
        Map<Set<String>, Set<Long>> flexsToAcctMap = new HashMap<>();
        // Combinations are grouped by their field names only, ignoring values. For example,
        // {f1:5}→{1001} and {f1:6}→{1002} give {f1}→{1001,1002}. keySet views compare and hash by
        // content, so equal name sets share one entry.
        for (Map.Entry<Map<String, Long>, Set<Long>> entry : flexsAcctIdsMap.entrySet()) {
            //总账科目组合中的，辅助属性集合
            Set<String> flexs = entry.getKey().keySet();
            Set<Long> acctIds = flexsToAcctMap.computeIfAbsent(flexs, x -> new HashSet<>());
            acctIds.addAll(entry.getValue());
        }
        return flexsToAcctMap;
    }

    /**
     * 查询叶子科目
     *
     * @return Tuple.item1=叶子科目根据辅助属性的集合, Tuple.item2=总账科目对应的叶子科目number
     * Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>>
     * 第一个map : k：科目根据辅助属性的去重 ，v：叶子科目根据总账科目去重
     * 第二个map: k：科目， V：对应的叶子科目的number集合
     */
    private Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>> getLeafAcctByFlexs(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap, BalanceQueryParam param) {
        // An empty grouping returns null, which makes getAssFilterAndAssDs return null.
        if (flexsAcctIdsMap.isEmpty()) {
            return null;
        }
        long[]orgIds;
        // The org list follows the same rule as queryBalance, so leaf lookup and balance query
        // cover the same orgs.
        if(param.getOrgIds()!=null && param.getOrgIds().length>0)
        {
            orgIds=param.getOrgIds();
        }
        else {
            orgIds= new long[]{param.getOrgId()};
        }
        //key：辅助属性， value：总账科目id
        Map<Set<String>, Set<Long>> flexsToAcctMap = flexsToAcct(flexsAcctIdsMap);
        Set<String> allFlexs = new HashSet<>();
        Set<Long> allAcctIds = new HashSet<>();
        for (Map.Entry<Set<String>, Set<Long>> entry : flexsToAcctMap.entrySet()) {
            allFlexs.addAll(entry.getKey());
            allAcctIds.addAll(entry.getValue());
        }

        //查询所有辅助核算项目
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", new QFilter("flexfield", "in", allFlexs).toArray());
        // Maps a field name to its assist item id. dbFlexs binds these ids as SQL parameters.
        Map<String, Long> typeMap = new HashMap<>(8);
        for (DynamicObject acttype : acttypeColl) {
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }
        //所有的总账科目
        Map<String, Long> numberToIdMap = queryNumberById(allAcctIds);

        //② 余额表选择的科目及其下级科目
        //key:总账科目id, value:默认总账科目下所有叶子科目
        Map<Long, Set<String>> idToLeafNumbersMap = new HashMap<>(8);
        // 存放每个科目的所有叶子科目id， 包含自身
        Map<Long, Set<Long>> idToLeafIdsMap = new HashMap<>(8);
        // Leaf maps from each org are merged by union, so an account whose descendants differ
        // between orgs gets all of them.
        for (long orgId : orgIds) {
            Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>> tuple = queryAcctAllLeaf(orgId, param.getAccountTableId(), numberToIdMap);

            final Map<Long, Set<String>> idToLeafNumbersByOrgMap = tuple.item1;
            final Map<Long, Set<Long>> idToLeafIdsByOrgMap = tuple.item2;


            for (Map.Entry<Long, Set<String>> entry : idToLeafNumbersByOrgMap.entrySet()) {
                long keyId = entry.getKey();
                Set<String> valNumbers = entry.getValue();
                Set<String> leafNumberSet = idToLeafNumbersMap.computeIfAbsent(keyId, x -> new HashSet<>(8));
                leafNumberSet.addAll(valNumbers);
            }
            for (Map.Entry<Long, Set<Long>> entry : idToLeafIdsByOrgMap.entrySet()) {
                long keyId = entry.getKey();
                Set<Long> valIds = entry.getValue();
                Set<Long> leafIdSet = idToLeafIdsMap.computeIfAbsent(keyId, x -> new HashSet<>(8));
                leafIdSet.addAll(valIds);
            }
        }

        // An account that no loaded row placed under itself falls back to its own id. dbFlexs then
        // always has at least one id for it.
        for (long acctId : allAcctIds) {
            Set<Long> allLeafAcctIds = idToLeafIdsMap.computeIfAbsent(acctId, x -> new HashSet<>());
            if (allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);
            }
        }

        //③ 查询总账科目对应的所有叶子科目

        //key:总账科目根据辅助属性去重；value：总账科目id
        Map<Set<String>, Set<Long>> flexsToLeafAcctMap = dbFlexs(flexsToAcctMap, idToLeafIdsMap, typeMap);
        //key:总账科目根据辅助属性去重；value:默认总账科目下所有叶子科目
        //dbFlexs方法的flexsToAcctMap的value:总账科目id
        Tuple<Map<Set<String>, Set<Long>>, Map<Long, Set<String>>> tuple = new Tuple<>(flexsToLeafAcctMap, idToLeafNumbersMap);
        // item1 drives the balance queries and item2 drives the leaf-number filter in
        // joinAssistSet.
        return tuple;

    }

    /**
     * 将科目编码转换为id
     *
     * @param acctSet 科目集合
     * @return 科目id和科目编码的map集合
     */
    private Map<String, Long> queryNumberById(Set<Long> acctSet) {
        // Despite the name, the map goes from account number to id. If two rows share a number,
        // the later row wins.
        Map<String, Long> acctNumberToIdMap = new HashMap<>(128);
        DataSet acctDataSet = queryDataSet(getClass().getName(), "bd_accountview", "id, masterid, number, longnumber",
                new QFilter[]{new QFilter("id", "in", acctSet)});
        for (Row row : acctDataSet) {
            acctNumberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
        acctDataSet.close();

        return acctNumberToIdMap;
    }

    /**
     * 查询当前科目的所有叶子科目，包括自身
     *
     * @param orgId              组织
     * @param accountTableId     科目表
     * @param acctNumberToIdMap 所有的总账科目集合 k:科目number,v:id
     *                           Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>>
     *                           item1: 存放每个科目的所有叶子科目编码集合，包含自身
     *                           item2： 存放每个科目的所有叶子科目id， 包含自身
     */
    private Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>> queryAcctAllLeaf(long orgId, long accountTableId
            , Map<String, Long> acctNumberToIdMap) {
        // Every account row of the org and account table is read. Each segment of its longnumber
        // that equals a requested account's number puts this row's number and id under that
        // account. For example, longnumber "1001_100101_10010101" with 1001 requested records
        // 10010101 under 1001, and 1001's own row records itself.
        Map<Long, Set<String>> idToAllLeafNumbersMap = new HashMap<>(128);
        Map<Long, Set<Long>> idToAllLeafIdsMap = new HashMap<>(128);
        Tuple<Map<Long, Set<String>>, Map<Long, Set<Long>>> tuple = new Tuple<>(idToAllLeafNumbersMap, idToAllLeafIdsMap);

        DataSet leafAcctSet = AccountUtils.queryAccountDataSet(orgId, accountTableId
                , "id, masterid, number, longnumber", null);

        for (Row row : leafAcctSet) {
            String longNumber = row.getString("longnumber");
            // Segments are compared with the full numbers in acctNumberToIdMap, so this relies on
            // longnumber being made of "_"-joined account numbers.
            String[] split = longNumber.split("_");
            for (String number : split) {
                if (acctNumberToIdMap.get(number) != null) {
                    long acctId = acctNumberToIdMap.get(number);

                    Set<String> leafNumberSet = idToAllLeafNumbersMap.computeIfAbsent(acctId, x -> new HashSet<>(128));
                    Set<Long> leafIdSet = idToAllLeafIdsMap.computeIfAbsent(acctId, x -> new HashSet<>(128));

                    leafNumberSet.add(row.getString("number"));
                    leafIdSet.add(row.getLong("id"));
                }
            }
        }
        leafAcctSet.close();
        return tuple;
    }

    /**
     * 查询总账科目对应的所有叶子科目
     *
     * @param flexsToAcctMap key:总账科目根据辅助属性去重；value：总账科目id
     * @param idToLeafMap    v:默认总账科目下所有叶子科目
     * @param typeMap       辅助属性和id的map集合
     * @return flexsToLeafAcctMap=key:总账科目根据辅助属性去重；value：叶子科目根据总账科目去重
     */
    private Map<Set<String>, Set<Long>> dbFlexs(Map<Set<String>, Set<Long>> flexsToAcctMap, Map<Long, Set<Long>> idToLeafMap, Map<String, Long> typeMap) {
        // For each field set, the leaves of all its accounts are pooled, then reduced by SQL to
        // the leaves that carry every assist item. An empty field set adds no joins, so all pooled
        // leaves are returned.
        Map<Set<String>, Set<Long>> flexsToLeafAcctMap = new HashMap<>(flexsToAcctMap.size());
        //遍历k：总账科目根据辅助属性去重，v:总账科目集合
        for (Map.Entry<Set<String>, Set<Long>> entry : flexsToAcctMap.entrySet()) {
            //叶子科目集合，k:id
            Set<Long> leafAcctIds = new HashSet<>();
            //总账科目集合 k:id
            Set<Long> acctIds = entry.getValue();
            for (long acctId : acctIds) {
                //v：默认总账科目下所有叶子科目
                leafAcctIds.addAll(idToLeafMap.get(acctId));
            }
            //辅助属性
            Set<String> flexs = entry.getKey();
            // For {f1,f2} the text becomes "select a.fid from T_BD_Account a INNER JOIN
            // T_BD_AccountAsstActItem a1 ON a.fid=a1.fid INNER JOIN ... a2 ... WHERE a.fid in
            // (?,?) and a1.fasstactitemid = ? and a2.fasstactitemid = ?".
            StringBuilder sql = new StringBuilder();
            sql.append("select a.fid from T_BD_Account a ");

            StringBuffer where = new StringBuffer();
            List<Long> sp = new ArrayList<>(32);
            where.append(" WHERE a.fid in (");
            // One placeholder is added per leaf id, and ids are bound as parameters in the same
            // order.
            for (long acctId : leafAcctIds) {
                where.append("?,");
                sp.add(acctId);
            }
            where = where.deleteCharAt(where.length() - 1);
            // 科目循环结束 ，后续拼接 ")"
            where.append(')');

            Set<Long> flexAcctIds = new HashSet<>(32);

            // The alias suffix starts at 1, and each field gets its own join alias so that all
            // item conditions must hold on the same account row.
            int i = 1;
            for (String s : flexs) {
                sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
                where.append(" and a").append(i).append(".fasstactitemid = ? ");
                // 参数顺序需与占位符顺序一致
                sp.add(typeMap.get(s));
                // The type ids follow all the leaf ids in sp, in the same field order as the
                // joins, which matches the placeholder order in the final SQL.
                i++;
            }

            // The query runs on the "gl" route, and try-with-resources closes the DataSet after
            // reading.
            try (DataSet dataSet = queryDataSetMethod(getClass().getName(),DBRoute.of("gl"), sql.append(where).toString(), sp.toArray())) {
                while (dataSet.hasNext()) {
                    flexAcctIds.add(dataSet.next().getLong("fid"));
                }
            }
            // The key is the same name set as in flexsToAcctMap, so joinAssistSet's comparison
            // with flexMap.keySet() matches by content.
            flexsToLeafAcctMap.put(flexs, flexAcctIds);
        }

        return flexsToLeafAcctMap;
    }

    /**
     * Thin pass-through to DB.queryDataSet with the given route, SQL text and positional
     * parameters.
     */
    private DataSet queryDataSetMethod(String name,DBRoute gl, String toString, Object[] toArray){
        return DB.queryDataSet(name, gl, toString, toArray);
    }

    /**
     * Fills idToLeafMap with the numbers of every descendant of the given accounts. It widens the
     * start set with master ids and same-number ids, maps each start id to itself, then walks down
     * level by level.
     */
    private void getAcctLeaf(Set<Long> acctIds, Map<Long, Set<String>> idToLeafMap, long orgId) {
        Set<Long> allAcctIds = new HashSet<>();
        allAcctIds.addAll(acctIds);

        // 首先获取科目的masterid和number放在Map
        Map<String, Long> numberToIdMap = new HashMap<>();
        // allAcctIds grows in place here. It is a copy, so the caller's acctIds is left unchanged.
        getMidAndNumByAcctId(allAcctIds, numberToIdMap);

        // 存放每个科目的所有叶子科目id， 包含自身
        Map<Long, Set<Long>> pIdToIdMap = new HashMap<>(allAcctIds.size());

        // Seeding each start id with itself makes the first level's children record their numbers
        // under that start account.
        for (long acctId : allAcctIds) {
            Set<Long> idSet = new HashSet<>();
            idSet.add(acctId);
            pIdToIdMap.put(acctId, idSet);
        }
        queryAcctAllLeaf(allAcctIds, pIdToIdMap, idToLeafMap, 0);
        BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(orgId));
    }

    // 获取科目的masterId及number
    private void getMidAndNumByAcctId(Set<Long> acctIds, Map<String, Long> numberToIdMap) {
        // 获取科目的masterid,number且masterid放入acctIds
        DataSet acctSet = queryDataSet(getClass().getName(),"bd_accountview", "id, masterid, number", new QFilter[]{new QFilter("id", "in", acctIds)});
        // Numbers from the first query drive a second lookup, so accounts with the same number
        // under another id are also used as starting parents.
        Set<String> numberSet = new HashSet<>(128);
        for (Row row : acctSet) {
            long masterId = row.getLong("masterid");
            String number = row.getString("number");
            numberToIdMap.put(number, row.getLong("id"));
            numberSet.add(number);
            // Master ids are added as parents so that children whose parent column holds the
            // master id are also found.
            acctIds.add(masterId);
        }
        // 根据科目的number再次获取对应的全量科目的id，存放在numberMap中，同时将全量科目id放入acctIds
        DataSet numebrAcctSet = queryDataSet(getClass().getName(),"bd_accountview", "id,number,masterid", new QFilter[]{new QFilter("number", "in", numberSet)});
        // putIfAbsent keeps the id found first for a number, so ids from the first query take
        // precedence.
        for (Row row : numebrAcctSet) {
            numberToIdMap.putIfAbsent(row.getString("number"), row.getLong("id"));
            acctIds.add(row.getLong("id"));
        }
    }

    // 获取对应科目的叶子科目id列表
    private void queryAcctAllLeaf(Set<Long> acctIds, Map<Long, Set<Long>> leafIdsToAcctIdsMap, Map<Long, Set<String>> idToAllLeafMap, int isRepeatIndex) {
        // Breadth-first descent. acctIds holds the current level of parents and is refilled with
        // the non-leaf children, while leafIdsToAcctIdsMap maps each parent id to the start
        // accounts it descends from. For example, start 1001 maps to {1001}. Non-leaf child 100101
        // then maps to {1001}, so grandchild 10010101's number is recorded under 1001.
        QFilter[] qfs = new QFilter[]{new QFilter("parent", "in", acctIds)};

        // 获取当前科目的下级科目
        try (DataSet acctSet = queryDataSet(getClass().getName(),"bd_accountview", "id,number, masterid, parent, isleaf", qfs)) {
            // Cleared so the same set can collect the next level's parents while the rows are
            // read.
            acctIds.clear();
            for (Row row : acctSet) {
                // 获取当前科目的parentid
                long pid = row.getLong("parent");
                // 获取下级科目id
                long id = row.getLong("id");
                // 获取当前科目的masterid
                long masterId = row.getLong("masterid");
                // 获取下级科目编码
                String number = row.getString("number");
                // The parent id is always a key, because every id put into acctIds is also put
                // into this map, under both id and masterId.
                Set<Long> acctIdSet = leafIdsToAcctIdsMap.get(pid);
                boolean isLeaf = row.getBoolean("isleaf");
                for (long acctId : acctIdSet) {
                    // 记录所属上级科目的下级科目编码
                    Set<String> allLeaf = idToAllLeafMap.computeIfAbsent(acctId, (x) -> new HashSet<>(8));
                    allLeaf.add(number);
                    idToAllLeafMap.put(acctId, allLeaf);
                }
                //　若当前科目具有下级科目
                if (!isLeaf) {
                    // 此时acctIds可能存在重复id相同的情况
                    acctIds.add(id);
                    acctIds.add(masterId);
                    // One set is shared by the id and the master id, so later additions through
                    // either key reach both.
                    Set<Long> idSet = leafIdsToAcctIdsMap.get(id) == null ? new HashSet<Long>() : leafIdsToAcctIdsMap.get(id);
                    idSet.addAll(acctIdSet);
                    // id和masterId都作为上级科目的映射键
                    leafIdsToAcctIdsMap.put(id, idSet);
                    leafIdsToAcctIdsMap.put(masterId, idSet);
                }
            }

            // The descent ends when a level has no non-leaf children.
            if (acctIds.isEmpty()) {
                return;
            }
            // 限制递归层数，超过1000层后不再继续查询
            if (isRepeatIndex <= 1000) {
                // 继续查询
                queryAcctAllLeaf(acctIds, leafIdsToAcctIdsMap, idToAllLeafMap, ++isRepeatIndex);
            }
        }
    }

    /**
     * Passes null as the last argument of QueryServiceHelper.queryDataSet.
     */
    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
        return assistSet;
    }

    /**
     * k:辅助属性和辅助属性值 : value：总账科目id
     *
     * @param accountAssgrp 总账科目与辅助核算类型的组合关系
     * @param flexToIdsMap  辅助核算字段与其值集合
     * @param flexsAcctIdsMap 辅助属性和辅助属性值与总账科目id的对应关系
     */
    private void putFlexsToDsMap(Map<Long, List<Map<String, Long>>> accountAssgrp
            , Map<String, Set<Long>> flexToIdsMap, Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap) {
        //k:总账科目id   v:辅助核算id 辅助核算id对应的辅助核算的值
        for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            // Accounts are grouped by their whole combination map, keys and values together. For
            // example, 1001→[{f1:5}] and 1002→[{f1:5},{}] give {f1:5}→{1001,1002} and {}→{1002}.
            long acctId = entry.getKey();
            // 获取所有组合中的第一层辅助展开
            List<Map<String, Long>> mapList = entry.getValue();
            // 科目对应的组合关系为空需要单独作为一组处理
            if (mapList == null || mapList.isEmpty()) {
                // The empty map stands for "no assist items". joinAssistSet pads such rows with
                // null columns for every field.
                Map<String, Long> flexMap = new HashMap<>();
                putFlexToAcct(flexsAcctIdsMap, flexMap, acctId);
                continue;
            }
            // 总账科目组合中，有辅助项按辅助项放
            for (Map<String, Long> singFlexs : mapList) {
                // Null or empty entries inside a list are also sent to the empty-combination
                // group.
                if (singFlexs == null || singFlexs.isEmpty()) {
                    Map<String, Long> flexMap = new HashMap<>();
                    putFlexToAcct(flexsAcctIdsMap, flexMap, acctId);
                    continue;
                }
                putFlexToAcct(flexsAcctIdsMap, singFlexs, acctId);
            }
            //校验维度组合数量上限
            if (flexsAcctIdsMap.size() > 200) {
                // The limit is checked after each account, so the exception can be thrown partway
                // through, once more than 200 distinct combinations have been collected.
                throw new KDBizException(ResManager.loadKDString("查询维度组合最多为200种。", "AcctAndAssistHelper_0", "fi-gl-mservice", new Object[0]));
            }
        }
    }

    /**
     * The caller's combination map object becomes the key, so equal maps from different accounts
     * share one id set.
     */
    private void putFlexToAcct(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap
            , Map<String, Long> flexMap, long acctId){
        //key:[AssistantName:Val]   value：acctIds
        Set<Long> acctIds = flexsAcctIdsMap.get(flexMap) == null ? new HashSet<Long>() : flexsAcctIdsMap.get(flexMap);
        acctIds.add(acctId);
        flexsAcctIdsMap.put(flexMap, acctIds);
    }

    /**
     * For each field, queries gl_assist_bd rows of that type: hg is selected as id and assval is
     * aliased to the field name. The assval filter is built only when the field's value set is
     * non-empty.
     */
    private Map<String, DataSet> putFlexToDSMap(Map<String, Set<Long>> flexToIdsMap) {
        Map<String, DataSet> flexToDSMap = new HashMap<>(flexToIdsMap.size());
        for (Map.Entry<String, Set<Long>> entry : flexToIdsMap.entrySet()) {
            String flex = entry.getKey();
            Set<Long> assVals = entry.getValue();
            // Aliasing assval to the field name gives each returned DataSet a column named after
            // its field.
            String selectProperties = "hg id, assval " + flex;
            QFilter fasstype = new QFilter("asstype", "=", flex);
            QFilter fassval = null;
            if (!assVals.isEmpty()) {
                fassval = new QFilter("assval", "in", assVals);
            }
            DataSet assValSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_bd", selectProperties, fasstype.and(fassval).toArray(), null);
            flexToDSMap.put(flex, assValSet);
        }
        return flexToDSMap;
    }

}
