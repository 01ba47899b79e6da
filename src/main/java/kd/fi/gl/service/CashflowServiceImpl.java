/*
 * Answers two report formula requests against cash-flow records in gl_cashflow. In
 * getCashFlowAmountFromBCM, ReClassNumberIDParam.evaluate parses the request and resolves its
 * codes, and the lambda given here sums one formula's amount. getCashFlowExistAssistValueNumber
 * parses an AssistValueExistParam, resolves orgs, book type, dimension type and periods, and lists
 * that dimension's value codes found on matching records. In the second method, unresolved codes
 * come back as tip results, and an IOException is rethrown as BOSException.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.CodeType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.period.FormulaPeriodInfo;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

/**
 * 现金流量取数（acctcf）：公式的参数为 组织,账簿类型,现金流量项目编码（多个以逗号分隔）,取数类型,年度,期间,币别。
 * 取数类型 JE 为期间（范围）内的现金流量金额，LJ 为本年累计（期间所在年度的第一期至该期间）；
 * 指定币别时取原币，否则取本位币
 */
public class CashflowServiceImpl {

    /**
     * @param param 与科目取数（ACCT）相同形式的请求
     * @return 公式ID -> {v, type} 的 JSON
     */
    public String getCashFlowAmountFromBCM(String param) {
        // The lambda gets the parsed request, a resolver from codes to IDs and the formula's split
        // parameters, and returns one amount.
        return ReClassNumberIDParam.evaluate(param, (reClassParam, resolver, fields) -> {
            // The fetch type is upper-cased first, so je or Lj are accepted as JE and LJ.
            String fetchType = fields.get(3).toUpperCase();
            if (!"JE".equals(fetchType) && !"LJ".equals(fetchType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("取数类型“%s”不存在。", "LoopExcuteAcctMapBalanceQueryHandle_0",
                        GLApp.instance.mServiceModule()), fields.get(3)));
            }
            // periods[0] and periods[1] are the first and last period IDs of the requested range.
            long[] periods = resolver.periodRange(reClassParam, fields);
            // For LJ the start becomes the smallest period ID with the end period's type and year.
            // E.g. if that year's periods have IDs 101 to 112 and the end is 103, the range
            // becomes 101 to 103.
            if ("LJ".equals(fetchType)) {
                DynamicObject end = QueryServiceHelper.queryOne("bd_period", "periodtype, periodyear", new QFilter("id", "=", periods[1]).toArray());
                periods[0] = QueryServiceHelper.query("bd_period", "id", new QFilter[] {new QFilter("periodtype", "=", end.getLong("periodtype")),
                        new QFilter("periodyear", "=", end.get("periodyear"))}, "id", 1).get(0).getLong("id");
            }
            // An unknown currency code maps to 0, which means no currency filter and local
            // amounts.
            long currencyId = resolver.getCurrencyNumberToIdsMap().getOrDefault(fields.get(6), 0L);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", resolver.getOrgId()));
            filters.add(new QFilter("booktype", "=", resolver.getBookTypeId()));
            // Item codes are trimmed and split on commas with any spaces around them, e.g. " 1001
            // , 1002" gives 1001 and 1002.
            filters.add(new QFilter("cfitem.number", "in", Arrays.asList(fields.get(2).trim().split("\\s*,\\s*"))));
            // Both period bounds compare period IDs and are inclusive.
            filters.add(new QFilter("period", ">=", periods[0]));
            filters.add(new QFilter("period", "<=", periods[1]));
            // When a currency is given, only records in that currency are summed.
            if (currencyId != 0) {
                filters.add(new QFilter("currency", "=", currencyId));
            }
            BigDecimal total = BigDecimal.ZERO;
            // With no currency the local amount is read, otherwise the original amount; both are
            // aliased amount so the loop reads one name.
            for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "gl_cashflow", (currencyId == 0 ? "amountlocal" : "amountfor") + " amount",
                    filters.toArray(new QFilter[0]), null)) {
                // When no rows match, the total stays at zero.
                total = total.add(row.getBigDecimal("amount"));
            }
            return total;
        });
    }

    /**
     * 现金流量中存在的核算维度值：入参同余额中存在的核算维度值，科目编码为现金流量项目编码
     * @return {"t": 结果类型, "v": 维度值编码或提示}
     */
    public String getCashFlowExistAssistValueNumber(String param) {
        try {
            AssistValueExistParam existParam = JSONUtils.cast(param, AssistValueExistParam.class);
            // An empty org list returns a tip before any query runs.
            if (existParam.getOrgNumbers() == null || existParam.getOrgNumbers().isEmpty()) {
                return result(CodeType.CODE_TYPE_TIP, ResManager.loadKDString("组织编码不能为空。", "BalanceExistAssistValueImpl_12", GLApp.instance.mServiceModule()));
            }
            Set<Long> orgIds = new HashSet<>();
            // Unknown org numbers are dropped; only an empty result is caught below.
            QueryServiceHelper.query("bos_org", "id", new QFilter("number", "in", existParam.getOrgNumbers()).toArray())
                    .forEach(org -> orgIds.add(org.getLong("id")));
            // Without a book type number, the book type whose accounttype is the main-book code is
            // used.
            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id", (existParam.getBookTypeNumber() == null
                    || existParam.getBookTypeNumber().isBlank() ? new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())
                    : new QFilter("number", "=", existParam.getBookTypeNumber())).toArray());
            DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield, valuetype, valuesource",
                    new QFilter("number", "=", existParam.getAssistNumber()).toArray());
            // Books are fetched only when the book type exists; the first book's period type
            // drives period resolution below.
            List<AccountBookInfo> books = bookType == null ? new ArrayList<>(0) : AccSysUtil.getBookFromAccSys(orgIds, bookType.getLong("id"));
            // No org, no book or an unknown dimension type all return the same combined tip.
            if (orgIds.isEmpty() || books.isEmpty() || type == null) {
                return result(CodeType.CODE_TYPE_TIP, ResManager.loadKDString("组织、账簿类型或核算维度类型编码不存在。", "CashflowServiceImpl_0",
                        GLApp.instance.mServiceModule()));
            }
            // Missing parts become "0" in the key, e.g. a null year with period 03 gives "0,03".
            String key = (existParam.getYearNumber() == null ? "0" : existParam.getYearNumber()) + ","
                    + (existParam.getPeriodNumber() == null ? "0" : existParam.getPeriodNumber());
            FormulaPeriodInfo periods = new FormulaPeriodService().queryBatchFormualPeriod(new FormulaPeriodParam(Set.of(key), existParam.getComFy(),
                    existParam.getComPeriod(), existParam.isAdjustPeriod(), existParam.getScopePeriods(), books.get(0).getPeriodTypeId()));
            // A null or empty list, or one holding 0L, is treated as an unresolved period.
            List<Long> periodIds = periods.getPeriodStrToIdsResultMap().get(key);
            if (periodIds == null || periodIds.isEmpty() || periodIds.contains(0L)) {
                return result(CodeType.CODE_TYPE_TIP, ResManager.loadKDString("“期间”编码不存在。", "BalanceExistAssistValueImpl_19", GLApp.instance.mServiceModule()));
            }
            // The dimension type's flexfield names the column read for value IDs below.
            String flex = type.getString("flexfield");
            Map<String, Set<Object>> flexToValues = new HashMap<>(2);
            flexToValues.put(flex, new HashSet<>(0));
            // A fresh ORM gets the gl_cashflow entity type built with this flex field, so the flex
            // column can be selected.
            FlexDynamicOrmVO vo = FlexDynamicOrmBuildHelper.build("gl_cashflow", flexToValues, OrmJoinType.FORCE_INNER, true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_cashflow", vo.getMainEntityType());
            List<String> items = new ArrayList<>();
            // Each accountNumbers element may hold several cash-flow item codes separated by
            // commas.
            existParam.getAccountNumbers().forEach(numbers -> items.addAll(Arrays.asList(numbers.trim().split("\\s*,\\s*"))));
            // The period range runs from the first to the last resolved ID in list order.
            QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("booktype", "=", bookType.getLong("id")),
                    new QFilter("cfitem.number", "in", items), new QFilter("period", ">=", periodIds.get(0)),
                    new QFilter("period", "<=", periodIds.get(periodIds.size() - 1))};
            Set<Object> valueIds = new HashSet<>();
            orm.queryDataSet(getClass().getName(), "gl_cashflow", flex, filters).forEach(row -> valueIds.add(row.getLong(flex)));
            // A valuetype of "2" reads codes from bos_assistantdata_detail; any other type reads
            // from the dimension type's value source.
            String entityName = "2".equals(type.getString("valuetype")) ? "bos_assistantdata_detail" : type.getString("valuesource");
            // The TreeSet returns the codes sorted and without duplicates.
            Set<String> numbers = new TreeSet<>();
            QueryServiceHelper.query(entityName, "number", new QFilter("id", "in", valueIds).toArray()).forEach(value -> numbers.add(value.getString("number")));
            return result(CodeType.CODE_TYPE_CORRECT, numbers);
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Builds {"t": code, "v": value} JSON; tips and results share this shape.
     */
    private static String result(CodeType codeType, Object value) throws IOException {
        Map<String, Object> result = new HashMap<>(2);
        result.put("t", codeType.getCode());
        result.put("v", value);
        return JSONUtils.toString(result);
    }
}
