/*
 * Tests three things against fixed balances. First, one batch ACCT request covering account,
 * assist, range, offset, adjustment, reclass, common-dimension and classification forms, each
 * checked for its amount or its error. Second, the period service resolving year and period
 * expressions, alone and in batch. Third, the assist helper building one balance set from accounts
 * paired with their dimension combinations.
 */
package kd.fi.gl.acct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.service.BalanceQueryParam;
import kd.fi.gl.util.AcctAndAssistHelper;
import kd.fi.gl.util.period.FormulaPeriodInfo;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

/**
 * The ACCT formula engine, the formula periods and the assist-combination balances, on the test
 * balances of org T01 (the report at 2025-02).
 */
class AcctFormulaTest {

    @Test
    void batchOfFormulasGivesEachItsAmountOrItsError() throws Exception {
        // In each array, index 0 may override the org, index 2 holds the account expression, index
        // 3 the amount type, and indexes 4 and 5 the year and period. reclass adds "1" at index 7,
        // commonDim puts its filter at index 9, and noCurrency stops at six items.
        String request = "{\"formulaName\":\"ACCT\",\"orgNumber\":\"T01\",\"fy\":2025,\"period\":2,\"acctReClass\":1,\"acctFormulaMap\":{"
                + "\"current\":[\"\",\"\",\"2202\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"assist\":[\"\",\"\",\"2202|A1|S1\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"offset\":[\"\",\"\",\"1002\",\"QC\",\"0\",\"-1\",\"\"],"
                + "\"rangePeriod\":[\"\",\"\",\"2202\",\"JF\",\"2025\",\"[1,2]\",\"\"],"
                + "\"rangeYear\":[\"\",\"\",\"2202\",\"DF\",\"[2024,2025]\",\"0\",\"\"],"
                + "\"adjust\":[\"\",\"\",\"1002\",\"YE\",\"2024\",\"12T\",\"\"],"
                + "\"reclass\":[\"\",\"\",\"2202\",\"DYE\",\"0\",\"0\",\"\",\"1\"],"
                + "\"badPeriod\":[\"\",\"\",\"1002\",\"YE\",\"0\",\"13X\",\"\"],"
                + "\"anyValue\":[\"\",\"\",\"2202|A1|\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"accountRange\":[\"\",\"\",\"[2202,220299]\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"adjustNumbered13\":[\"T02\",\"\",\"1004\",\"YE\",\"2023\",\"13\",\"\"],"
                + "\"commonDim\":[\"\",\"\",\"1002\",\"YE\",\"0\",\"0\",\"\",\"\",\"\",\"comassist1|S1\"],"
                + "\"commonDimRange\":[\"\",\"\",\"1002\",\"YE\",\"0\",\"0\",\"\",\"\",\"\",\"comassist1|[S2,S3]\"],"
                + "\"classification\":[\"T02\",\"\",\"2203|A2|STD#G1\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"classificationAgain\":[\"T02\",\"\",\"[2203,2203]|A2|STD#G1\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"otherStandard\":[\"T02\",\"\",\"2203|A2|STD2#G1\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"byDimension\":[\"\",\"\",\"|A1|S1\",\"YE\",\"0\",\"0\",\"\"],"
                + "\"noCurrency\":[\"\",\"\",\"2202\",\"YE\",\"0\",\"0\"]}}";
        Map<String, Map<String, Object>> result = new AcctBalParseAction().parseParam(new ReClassParam(request));
        // Worked values: YE of 2202 is -310 and its A1|S1 line is -250, while DYE on 2202 gives
        // 310. An empty assist value, as in anyValue, or the range [2202,220299] gives the same
        // -310 as the plain account.
        assertAmount("-310", result.get("current"));
        assertAmount("-250", result.get("assist"));
        assertAmount("900", result.get("offset"));
        assertAmount("150", result.get("rangePeriod"));
        assertAmount("460", result.get("rangeYear"));
        assertAmount("900", result.get("adjust"));
        assertAmount("310", result.get("reclass"));
        // The period text 13X gives the type -1 error text instead of an amount, while the other
        // formulas in the batch still resolve.
        assertEquals(Map.of("v", "公式的期间格式不正确。", "type", -1), result.get("badPeriod"));
        assertAmount("-310", result.get("anyValue"));
        assertAmount("-310", result.get("accountRange"));
        // Under org T02, year 2023 with period 13 is accepted and gives 7.
        assertAmount("7", result.get("adjustNumbered13"));
        // STD#G1 gives -500 whether the account is written as 2203 or as [2203,2203], while
        // STD2#G1 gives -50.
        assertAmount("-500", result.get("classification"));
        assertAmount("-500", result.get("classificationAgain"));
        assertAmount("-50", result.get("otherStandard"));
        assertAmount("-250", result.get("byDimension"));
        assertAmount("900", result.get("commonDim"));
        // The range [S2,S3] yields amount 0 with type 0 rather than an error.
        assertAmount("0", result.get("commonDimRange"));
        assertEquals(-1, result.get("noCurrency").get("type"));
    }

    @Test
    void formulaYearsAndPeriodsResolveToPeriodIds() {
        FormulaPeriodService service = new FormulaPeriodService();
        // The first two arguments are the year and period texts and the next two the base year
        // 2025 and base period "2"; a year offset of -1 gives 202402.
        assertEquals(202402L, service.querySingleFormualPeriod(new FormulaPeriodParam("-1", "0", 2025, "2", true, null, 1L)));
        // A period offset of -2 from period 2 crosses into the prior year and lands on 202413, the
        // same ID that "2024,12T" resolves to below.
        assertEquals(202413L, service.querySingleFormualPeriod(new FormulaPeriodParam("0", "-2", 2025, "2", true, null, 1L)));
        // For a range the single query returns only the end, 202503, while the batch below returns
        // both ends.
        assertEquals(202503L, service.querySingleFormualPeriod(new FormulaPeriodParam("[2024,2025]", "[1,3]", 2025, "2", true, null, 1L)));
        FormulaPeriodInfo batch = service.queryBatchFormualPeriod(
                new FormulaPeriodParam(Set.of("0,-1", "[2024,2025],[1,3]", "2024,12T", "0,13X"), 2025, "2", true, null, 1L));
        assertEquals(Map.of("0,-1", List.of(202501L), "[2024,2025],[1,3]", List.of(202401L, 202503L), "2024,12T", List.of(202413L)),
                batch.getPeriodStrToIdsResultMap());
        // "0,13X" fails, so it appears only among the error keys.
        assertEquals(Set.of("0,13X"), batch.getPeriodToErrorMessageMap().keySet());
    }

    @Test
    void assistHelperGivesOneBalanceSetForAccountsWithTheirDimensionCombinations() {
        BalanceQueryParam param = new BalanceQueryParam();
        param.setOrgId(11L);
        param.setBookTypeId(21L);
        param.setAccountTableId(71L);
        param.setPeriodId(202502L);
        // Account 2202 is paired with the combination f0001=82, account 1002 with no combination,
        // and account 999 with f0001=82.
        DataSet balances = new AcctAndAssistHelper().getAssFilterAndAssDs("account.number number, endlocal", param, new QueryParam(),
                Map.of(2202L, List.of(Map.of("f0001", 82L)), 1002L, List.of(), 999L, List.of(Map.of("f0001", 82L))), Map.of("aliasAcct", "account"));
        Set<String> rows = new HashSet<>();
        balances.forEach(row -> rows.add(row.getString("number") + " " + row.getBigDecimal("endlocal").stripTrailingZeros().toPlainString()
                + " " + row.get("f0001")));
        // Only two rows come back: 2202 appears as 220201 with -250 and f0001 82, 1002 has 900 and
        // no f0001 value, and 999 yields no row.
        assertEquals(Set.of("220201 -250 82", "1002 900 null"), rows);
    }

    private static void assertAmount(String expected, Map<String, Object> value) {
        // compareTo ignores scale, so "-310" matches -310.00, and type must be 0 before the amount
        // is compared.
        assertEquals(0, value.get("type"), String.valueOf(value));
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) value.get("v")), String.valueOf(value));
    }
}
