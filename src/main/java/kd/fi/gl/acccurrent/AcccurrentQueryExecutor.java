/*
 * Computes aging balances of current-account entries for formulas of fetch type YE, using
 * ReClassNumberIDParam.evaluate to resolve each formula's organization, book type, period and
 * currency numbers and to wrap each result or error as {v, type}. For one formula, the lambda
 * takes the end date of the formula's last period and parses the account-and-dimension part into
 * account -> flex field -> allowed values. It then builds one dynamic ORM over gl_acccurrent
 * joined with all those flex fields. Each account is queried on its own, and the lambda sums the
 * rows whose dimension values match and whose age falls in the range.
 */
package kd.fi.gl.acccurrent;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.GLApp;

/**
 * 往来账龄取数（acctage）：公式的参数为 组织,账簿类型,科目|核算维度类型|维度值,取数类型,年度,期间,币别,账龄区间。
 * 取数类型 YE：截至期间结束日，业务日期的账龄（天）在账龄区间 "起,止"（空为不限）内的往来未结余额之和，
 * 指定币别时取原币，否则取本位币
 */
public class AcccurrentQueryExecutor {

    private static final AcccurrentQueryExecutor INSTANCE = new AcccurrentQueryExecutor();

    public static AcccurrentQueryExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * @param param 与科目取数（ACCT）相同形式的请求
     * @return 公式ID -> {v, type} 的 JSON
     */
    public String getBalance(String param) {
        return ReClassNumberIDParam.evaluate(param, (reClassParam, resolver, fields) -> {
            // Only YE is accepted; any other fetch type throws, and evaluate turns that exception
            // into an error entry for this formula alone.
            if (!"YE".equalsIgnoreCase(fields.get(3))) {
                throw new KDBizException(String.format(ResManager.loadKDString("取数类型“%s”不存在。", "LoopExcuteAcctMapBalanceQueryHandle_0",
                        GLApp.instance.mServiceModule()), fields.get(3)));
            }
            // Only the last period of the year/period range is used: aging is measured up to its
            // end date, and the bizdate filter below excludes entries dated later.
            long endPeriodId = resolver.periodRange(reClassParam, fields)[1];
            Date asOf = (Date) QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", endPeriodId).toArray()).get("enddate");
            Map<Long, Map<String, Set<Object>>> accounts = new AcctUtil().parseAcctAssistList(fields.get(2), resolver, "acctage");
            // An empty account map, or an error recorded under the acctage key, means the account
            // part did not resolve, so the formula fails instead of returning zero.
            if (accounts.isEmpty() || resolver.getErrorInfoMap().containsKey("acctage")) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法解析编码为“%s”的科目，请检查公式。", "AcccurrentQueryExecutor_0",
                        GLApp.instance.mServiceModule()), fields.get(2)));
            }
            // Field 7 is "from,to" in days. Split with limit -1 keeps empty ends, so "30," gives
            // ["30", ""] (30 days and older) and ",90" gives ["", "90"]. Without a comma, or
            // without field 7, both bounds are empty and every age counts.
            String[] ages = fields.size() > 7 && fields.get(7).contains(",") ? fields.get(7).split(",", -1) : new String[] {"", ""};
            // A currency number that did not resolve, including a missing one, gives 0, which
            // selects local amounts and adds no currency filter.
            long currencyId = resolver.getCurrencyNumberToIdsMap().getOrDefault(fields.get(6), 0L);
            Map<String, Set<Object>> flexToValues = new LinkedHashMap<>();
            // Every flex field used by any account is joined once with an empty value set, so one
            // entity type and select list serve all accounts; value filtering happens per row in
            // matches.
            accounts.values().forEach(assist -> assist.keySet().forEach(flex -> flexToValues.put(flex, new HashSet<>(0))));
            FlexDynamicOrmVO vo = FlexDynamicOrmBuildHelper.build("gl_acccurrent", flexToValues, OrmJoinType.AUTO, true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_acccurrent", vo.getMainEntityType());
            BigDecimal total = BigDecimal.ZERO;
            for (Map.Entry<Long, Map<String, Set<Object>>> account : accounts.entrySet()) {
                // A fresh copy for each account keeps the account, org and date filters of one
                // iteration from piling onto the next.
                List<QFilter> filters = new ArrayList<>(vo.getFilters());
                filters.add(new QFilter("org", "=", resolver.getOrgId()));
                filters.add(new QFilter("booktype", "=", resolver.getBookTypeId()));
                // A parent account is expanded to all its leaf accounts; an account absent from
                // the leaf map is queried as itself.
                filters.add(new QFilter("account", "in", resolver.getAcctToAllLeafMap().getOrDefault(account.getKey(), Set.of(account.getKey()))));
                filters.add(new QFilter("bizdate", "<=", asOf));
                if (currencyId != 0) {
                    filters.add(new QFilter("currency", "=", currencyId));
                }
                List<String> select = new ArrayList<>(vo.getSelectFields());
                // The alias amount lets the summing code read one column whichever currency basis
                // is chosen.
                select.add((currencyId == 0 ? "amountlocal" : "amountfor") + " amount");
                select.add("bizdate");
                for (Row row : orm.queryDataSet(getClass().getName(), "gl_acccurrent", String.join(",", select), filters.toArray(new QFilter[0]))) {
                    // Age is counted in whole days from business date to period end, and the
                    // bizdate filter keeps it from going negative. For example, an entry 45 days
                    // old passes the range "30,90" but not ",30".
                    long age = ChronoUnit.DAYS.between(((Date) row.get("bizdate")).toLocalDate(), asOf.toLocalDate());
                    if (LoopExcuteAcctMapBalanceQueryHandle.matches(row, account.getValue()) && (ages[0].isBlank() || age >= Long.parseLong(ages[0].trim()))
                            && (ages[1].isBlank() || age <= Long.parseLong(ages[1].trim()))) {
                        total = total.add(row.getBigDecimal("amount"));
                    }
                }
            }
            return total;
        });
    }
}
