/*
 * Runs the general ledger balance query from a JSON parameter string parsed into
 * BalanceQueryApiID. queryBalance checks the required fields and, when no account table is given,
 * checks that all organizations share one. It then asks CacheBalanceServiceImpl for one period's
 * rows, using filters built from currencies, accounts, combined assistant items and measure units.
 * The result is narrowed to aliased select columns plus assist columns, and account fields are
 * renamed on the way. getBalance(String) goes on to turn the rows into alias-keyed maps and
 * serializes them as JSON.
 */
package kd.fi.gl.service.api.balance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.BalanceService;
import kd.fi.gl.util.GLApp;

public class BalanceQueryServiceImpl implements BalanceService {

    @Override
    public String getBalance(String param) {
        // The parsed object is used only for its select list; queryBalance parses the string again
        // and validates it.
        BalanceQueryApiID apiIdParams = parseParam(param);
        DataSet balanceSet = this.queryBalance(param);
        // 解析别名：将apiIdParams中的select字段转换成一个对应名称的select字段和别名map
        Set<String> balanceFields = new HashSet<>(apiIdParams.getSelect());
        Tuple<List<String>, List<String>> fieldAndAlias = ApiFieldsUtils.parseFieldAndAliasBatch(balanceFields);
        List<String> aliaSelect = fieldAndAlias.item2;
        // Null rather than an empty JSON array is returned when no aliases can be parsed.
        if(aliaSelect == null || aliaSelect.isEmpty()) {
            balanceSet.close();
            return null;
        }
        try {
            // JSON serialization failures surface as RuntimeException with the cause attached.
            return JSONUtils.toString(convertToSimpleList(balanceSet,  aliaSelect));
        } catch (Exception e) {
            throw new RuntimeException("JSON trans error.", e);
        } finally {
            balanceSet.close();
        }
    }

    /**
     * 转换为简单列表格式（无辅助核算字段）
     */
    private List<Map<String, Object>> convertToSimpleList(DataSet dataSet, List<String> selectFields) {
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        for (Row row : dataSet) {
            Map<String, Object> rowData = new HashMap<>(10);
            // 添加其他普通字段
            for(String field : selectFields) {
                rowData.put(field, row.get(field));
            }
            resultList.add(rowData);
        }

        return resultList;
    }
    @Override
    public DataSet queryBalance(String param) {
        // 参数解析和基本验证
        BalanceQueryApiID apiParam = parseParam(param);
        // Validation runs before any query. An account table found for a missing ID is written
        // back into apiParam.
        validateBalanceQueryApiParam(apiParam);
        // 获取余额数据
        return getBalance(apiParam);
    }

    @Override
    public DataSet getBalance(BalanceQueryApiID balanceQueryApiID) {
        List<String> assistSelectList = balanceQueryApiID.getAssistSelect();
        Map<String, Set<Object>> assgrps = balanceQueryApiID.getAssgrp();
        // Every assist select field gets an entry in assgrp, an empty set when the caller supplied
        // none, before assgrp is passed to the query.
        assistSelectList.forEach(field ->{
            Set<Object> set = assgrps.putIfAbsent(field, new HashSet<>(0));
        });

        // 获取余额展示字段 如 year,periodt,debitlocalamt,creditlocalamt
        List<String> selectList = balanceQueryApiID.getSelect();
        // A select list such as year, period, debitlocalamt becomes "year,period,debitlocalamt".
        String balanceSel = String.join(",", selectList);
        // periodId is passed as both start and end period, so the query covers exactly one period;
        // offset and limit page the result under the request ID.
        DataSet balance = new CacheBalanceServiceImpl(
        ).queryBalance(
                balanceQueryApiID.getRequestId(),
                balanceQueryApiID.getOffSet(),
                balanceQueryApiID.getLimit(),
                balanceSel,
                balanceQueryApiID.getOrgIds(),
                balanceQueryApiID.getBookTypeId(),
                balanceQueryApiID.getAccountTableId(),
                balanceQueryApiID.getPeriodId(),
                balanceQueryApiID.getPeriodId(),
                buildBalanceQueryParam(balanceQueryApiID),
                balanceQueryApiID.getAssgrp());

        // 处理字段别名，加入了科目的别名
        List<String> allAliasFields = dealAccountAliasSelect(balanceQueryApiID);
        // Narrowing with the alias expressions renames the columns to the aliases that callers
        // read rows by, and drops every other column.
        balance = balance.select(allAliasFields.toArray(new String[0]));
        return balance;
    }

    private BalanceQueryApiID parseParam(String param) {
        // Blank input is rejected before JSON parsing, with a localized message.
        if (StringUtils.isBlank(param)) {
            throw new GLException(GLErrorCode.common,
                    new Object[] { ResManager.loadKDString("参数不能为空。", "BalanceQueryServiceImpl_1",
                            GLApp.instance.mServiceModule(), new Object[0]) });
        }

        try {
            return JSONUtils.cast(param, BalanceQueryApiID.class);
        } catch (IOException e) {
            throw new GLException(GLErrorCode.common,
                    new Object[] { String.format(ResManager.loadKDString("参数JSON解析失败，请检查入参格式: %s。",
                            "BalanceQueryServiceImpl_2", GLApp.instance.mServiceModule(), new Object[0]), param) });
        }
    }

    /**
     * item1 and item2 are index-aligned lists of original names and aliases. An original name like
     * "account.number" with alias "acctnum" turns the alias entry into "number acctnum", so the
     * select reads column number and exposes it as acctnum. Names containing a space are left
     * unchanged, and assist aliases are appended as they are.
     */
    public List<String> dealAccountAliasSelect(BalanceQueryApiID queryApiID) {
        // 解析别名：将apiIdParams中的select字段转换成一个对应名称的select字段和别名map
        Set<String> balanceFields = new HashSet<>(queryApiID.getSelect());
        Tuple<List<String>, List<String>> fieldAndAlias = ApiFieldsUtils.parseFieldAndAliasBatch(balanceFields);
        List<String> oriFields = fieldAndAlias.item1;
        List<String> aliasFields = fieldAndAlias.item2;

        // 解析辅助核算字段的别名
        Set<String> assistFields = new HashSet<>(queryApiID.getAssistSelect());
        Tuple<List<String>, List<String>> assistFieldAndAlias = ApiFieldsUtils.parseFieldAndAliasBatch(assistFields);
        List<String> assistOriFields = assistFieldAndAlias.item1;
        List<String> assistAliasFields = assistFieldAndAlias.item2;
        // 给科目字段绑定别名
        for (int i = 0; i < aliasFields.size(); i++) {
            String oriFieldName = oriFields.get(i);
            if(oriFieldName.startsWith("account.") && !oriFieldName.contains(" ")){
                String accountAlias = oriFieldName.replace("account.", "");
                aliasFields.set(i, accountAlias + " " + aliasFields.get(i));
            }
        }
        List<String> allAliasFields = new ArrayList<>(aliasFields);
        allAliasFields.addAll(assistAliasFields);
        return allAliasFields;
    }
    /**
     * 验证Api参数
     *
     * @param balanceQueryApiID 参数
     */
    private void validateBalanceQueryApiParam(BalanceQueryApiID balanceQueryApiID) {
        // Checks run in a fixed order and stop at the first failure: select, organizations, book
        // type, period, then account table.
        if (balanceQueryApiID.getSelect() == null || balanceQueryApiID.getSelect().isEmpty()) {
            throw new GLException(GLErrorCode.common,
                    new Object[] { ResManager.loadKDString("查询字段select不能为空。",
                            "BalanceQueryServiceImpl_3", GLApp.instance.mServiceModule(), new Object[0]) });
        }
        if (balanceQueryApiID.getOrgIds() == null || balanceQueryApiID.getOrgIds().length == 0) {
            throw new GLException(GLErrorCode.common,
                    new Object[] { ResManager.loadKDString("组织ID不能为空。", "BalanceQueryServiceImpl_4",
                            GLApp.instance.mServiceModule(), new Object[0]) });
        }
        // Zero is how this object marks an unset book type or period.
        if (balanceQueryApiID.getBookTypeId() == 0L) {
            throw new GLException(GLErrorCode.common,
                    new Object[] { ResManager.loadKDString("账簿类型ID不能为空。", "BalanceQueryServiceImpl_5",
                            GLApp.instance.mServiceModule(), new Object[0]) });
        }
        if (balanceQueryApiID.getPeriodId() == 0L) {
            throw new GLException(GLErrorCode.common,
                    new Object[] { ResManager.loadKDString("期间ID不能为空。", "BalanceQueryServiceImpl_6",
                            GLApp.instance.mServiceModule(), new Object[0]) });
        }
        // The account table is derived from the organizations only when it was not supplied; a
        // result of 0 means none was found.
        if (balanceQueryApiID.getAccountTableId() == null) {
            long accountTableId = this.queryAccountTableId(Arrays.asList(balanceQueryApiID.getOrgIds()), balanceQueryApiID.getBookTypeId(), balanceQueryApiID.getPeriodId());
            if (accountTableId == 0L) {
                throw new GLException(GLErrorCode.common,
                        new Object[] { ResManager.loadKDString("科目表ID不能为空。", "BalanceQueryServiceImpl_7",
                                GLApp.instance.mServiceModule(), new Object[0]) });
            }
            balanceQueryApiID.setAccountTableId(accountTableId);
        }
    }

    private long queryAccountTableId(List<Long> orgIdList, long bookTypeId, long periodId) {

        // Each organization is mapped to its current account table for the book type and period;
        // orgs 1 and 2 both mapping to 100 give {100}, and 100 is returned.
        Set<Long> distinctAccountTableIds = orgIdList.stream()
                .map(orgId -> AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId))
                .collect(Collectors.toSet());

        // 检查是否有组织使用了不同的科目表
        if (distinctAccountTableIds.size() > 1) {
            throw new GLException(GLErrorCode.common,
                    new Object[] {
                            ResManager.loadKDString("组织使用了不同的科目表，请确保所选组织使用相同的科目表。",
                                    "BalanceQueryServiceImpl_8", GLApp.instance.mServiceModule(), new Object[0]) });
        }
        // An empty set returns 0, although validation has already rejected an empty organization
        // list.
        return distinctAccountTableIds.isEmpty() ? 0L : distinctAccountTableIds.iterator().next();
    }

    /**
     * 根据请求构建余额查询参数
     *
     * @param balanceQueryApiID 余额查询Api参数
     * @return 原始查询参数
     */
    private QueryParam buildBalanceQueryParam(BalanceQueryApiID balanceQueryApiID) {
        // Currency, account and measure unit lists must be non-null because isEmpty is called on
        // them; an empty list adds no filter. Each combined assistant entry adds an "in" filter on
        // its key, added to the list returned by getCustomFilter.
        QueryParam queryParam = new QueryParam();
        queryParam.setSubstractPL(balanceQueryApiID.isSubtractPL());
        queryParam.setSpecialAccount(balanceQueryApiID.isSpecialAccount());
        queryParam.setZeroBalNoDisplay(balanceQueryApiID.isZeroNoDisplay());
        queryParam.setZeroAmtNoDisplay(balanceQueryApiID.isZeroNoDisplay());
        List<Long> currencyIds = balanceQueryApiID.getCurrencyIds();
        // 如果币别列表不为空，则设置币别参数
        if (!currencyIds.isEmpty()) {
            queryParam.setCurrencyIds(currencyIds.toArray(new Long[0]));
        }
        // 如果账户ID列表不为空，则设置账户过滤条件
        List<Long> accountIds = balanceQueryApiID.getAccountIds();
        if (!accountIds.isEmpty()) {
            queryParam.setAccountFilter(new QFilter("id", QCP.in, accountIds));
        }
        // 获取自定义过滤条件列表
        List<QFilter> customFilter = queryParam.getCustomFilter();
        // 处理组合辅助核算
        balanceQueryApiID.getComassist().forEach((k, v) -> customFilter.add(new QFilter(k, QCP.in, v)));

        // 如果计量单位列表不为空，则添加计量单位过滤条件
        List<Long> measureUnitIds = balanceQueryApiID.getMeasureUnitIds();
        if (!measureUnitIds.isEmpty()) {
            customFilter.add(new QFilter("measureunit", QCP.in, measureUnitIds));
        }
        return queryParam;
    }
}
