/*
 * Evaluates every formula in one flex-field group. amount gathers the accounts to read, runs a
 * single balance query over them with the group's dimensions joined, and keeps the rows in memory.
 * For each formula account it sums the rows of that account's units that pass matches, first into
 * parts keyed by account plus split dimensions. For the reclass types only parts of the right sign
 * count. The aging executor also uses matches to filter its entries.
 */
package kd.fi.gl.acct.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContext.FormulaQuery;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;

/**
 * 按核算维度分组执行取数：每个公式按其期间范围、币别、公共维度查询所取科目的余额，
 * 按维度值过滤后取取数类型对应的余额项目（指定币别时取原币，否则取本位币）。
 * 借方余额、贷方余额按科目的取数方式拆分：1 按下级科目，2 按下级科目及所选维度值，3 按下级科目及维度明细，
 * 各部分的期末余额为正计入借方余额，为负计入贷方余额（取正数）。结果写入 {v: 取数值, type: 0}；
 * 取数类型不存在时写入 {v: 提示, type: -1}
 */
public class LoopExcuteAcctMapBalanceQueryHandle {

    public void handle(BuildAcctMapContext context, AcctMapContext group) {
        List<String> flexFields = new ArrayList<>(group.getFlexFields());
        for (FormulaQuery query : group.getFormulas()) {
            Map<String, Object> result = new HashMap<>(4);
            // An unknown fetch type gets a message instead of a value, so one bad formula does not
            // stop the rest of the group.
            if (BCMBalanceIndexParam.FETCH_TYPE_TO_BALANCE.containsKey(query.fetchType)) {
                result.put("v", amount(query, flexFields));
                result.put("type", 0);
            } else {
                result.put("v", String.format(ResManager.loadKDString("取数类型“%s”不存在。", "LoopExcuteAcctMapBalanceQueryHandle_0",
                        GLApp.instance.mServiceModule()), query.fetchType));
                result.put("type", -1);
            }
            context.getResultMap().put(query.formulaId, result);
        }
    }

    private BigDecimal amount(FormulaQuery query, List<String> flexFields) {
        // The accounts of all formula accounts are unioned without duplicates, so one query serves
        // them all.
        Set<Long> units = new LinkedHashSet<>();
        query.acctToAssistStyleMap.keySet().forEach(acctId -> units.addAll(units(query, acctId)));
        // For example, JF with currency 0 reads debitlocal, and YE with a currency reads endfor.
        String field = BCMBalanceIndexParam.FETCH_TYPE_TO_BALANCE.get(query.fetchType) + (query.currencyId == 0 ? "local" : "for");
        // With no accounts there is nothing to read, so the balance query is skipped.
        if (units.isEmpty()) {
            return BigDecimal.ZERO;
        }
        QueryParam queryParam = new QueryParam();
        queryParam.setSpecialAccount(true);
        queryParam.setAccountFilter(new QFilter("id", "in", units));
        if (query.currencyId != 0) {
            queryParam.setCurrencyIds(new Long[] {query.currencyId});
        }
        // An empty id set puts no condition on that common dimension.
        query.comAssistIdMap.forEach((comAssist, ids) -> {
            if (!ids.isEmpty()) {
                queryParam.getCustomFilter().add(new QFilter(comAssist, "in", ids));
            }
        });
        String selector = "account," + field + " amount";
        // Without flex fields the default balance entity is used and only account and amount are
        // selected.
        if (!flexFields.isEmpty()) {
            Triple<MainEntityType, List<QFilter>, List<String>> flexEntity = FlexUtils.buildDynamicORMAssistOnBalance(flexFields, "gl_balance", true);
            queryParam.setBalEntityType(flexEntity.getLeft());
            selector += "," + String.join(",", flexEntity.getRight());
        }
        // Rows are copied out because they are scanned again for each formula account after the
        // DataSet is closed.
        List<Row> rows = new ArrayList<>();
        try (DataSet balances = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[] {query.orgId}, query.bookTypeId,
                query.accountTableId, query.startPeriodId, query.endPeriodId, queryParam)) {
            balances.forEach(rows::add);
        }
        boolean reclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(query.fetchType);
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<Long, Integer> account : query.acctToAssistStyleMap.entrySet()) {
            // An account with no dimension conditions gets an empty map, which matches every row.
            Map<String, Set<Object>> assist = query.assistToAcctMap.getOrDefault(account.getKey(), new HashMap<>(0));
            Set<Long> accountUnits = units(query, account.getKey());
            Map<List<Object>, BigDecimal> parts = new HashMap<>();
            for (Row row : rows) {
                if (!accountUnits.contains(row.getLong("account")) || !matches(row, assist)) {
                    continue;
                }
                List<Object> part = new ArrayList<>();
                part.add(row.getLong("account"));
                // Style 2 splits by account and the selected dimension values, style 3 by account
                // and every group dimension, and any other style by account alone.
                Collection<String> split = account.getValue() == 2 ? assist.keySet() : account.getValue() == 3 ? flexFields : new ArrayList<>(0);
                split.forEach(flex -> part.add(row.get(flex)));
                parts.merge(part, (BigDecimal) row.get("amount"), BigDecimal::add);
            }
            // For non-reclass types, all parts add with their sign. Parts of +100 and -30 give 100
            // for JYE and 30 for DYE, while YE gives 70.
            for (BigDecimal part : parts.values()) {
                if (!reclass) {
                    total = total.add(part);
                } else if (BCMBalanceIndexParam.DEBIT_BALANCE.equals(query.fetchType) ? part.signum() > 0 : part.signum() < 0) {
                    total = total.add(part.abs());
                }
            }
        }
        return total;
    }

    private static Set<Long> units(FormulaQuery query, Long acctId) {
        Set<Long> units = query.acctToRCAcctIdsMap.get(acctId);
        // An account without a reclass entry is read as itself.
        return units == null ? Set.of(acctId) : units;
    }

    /** 维度值：ID 相等；null 为该维度无值；分类为其包含的ID；空集为该维度任意值 */
    public static boolean matches(Row row, Map<String, Set<Object>> assist) {
        // Every dimension in the map must match, so an empty map matches every row.
        for (Map.Entry<String, Set<Object>> flex : assist.entrySet()) {
            Long value = row.getLong(flex.getKey());
            boolean found = flex.getValue().isEmpty();
            for (Object allowed : flex.getValue()) {
                // A null entry accepts a missing or 0 value, a category accepts its ids, and a
                // number accepts an equal nonzero id. With allowed {null, 5}, values 0 and 5 match
                // and 7 does not.
                found |= allowed == null ? value == null || value == 0L
                        : allowed instanceof AssistIdCollectionType ? ((AssistIdCollectionType) allowed).getIds().contains(value)
                        : value != null && value.equals(((Number) allowed).longValue()) && value != 0L;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
