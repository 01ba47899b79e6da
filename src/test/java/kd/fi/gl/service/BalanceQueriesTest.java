/*
 * Runs the balance queries three ways: BalanceService.getBalance with a JSON request by ids, the
 * paged open API BalanceQueryApiService.queryBalance with request maps from apiRequest, and
 * AccountIdsByBalanceService. The helpers byAccount, collect and sorted flatten each answer into
 * strings that compare independently of number scale and row order. The paging test inserts a
 * gl_balance row between pages and does not remove it. This shows that later pages of one request
 * id come from the result kept at the first call, and that a new request id sees the new row.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.StandInDatabase;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.service.balance.BalanceQueryApiService;

/**
 * The balance queries, called through GLServiceFactory on the test data: org T01 in period
 * 2025-02, parent 2202 over the leaves 220201 and 220202.
 */
class BalanceQueriesTest {

    /**
     * The select aliases account.number as acct, which byAccount uses as its key. The trailing %s
     * appends extra top-level fields such as zeroNoDisplay, or nothing.
     */
    private static final String BY_IDS = "{\"select\":[\"account.number acct\",\"beginlocal\",\"debitlocal\",\"creditlocal\","
            + "\"yeardebitlocal\",\"yearcreditlocal\",\"endlocal\"],\"orgIds\":[11],\"bookTypeId\":21,\"periodId\":202502,"
            + "\"offSet\":0,\"limit\":100%s}";

    @Test
    void balanceByIdsGivesOpeningMovementsYearAndClosingWithParentsSummingLeaves() throws Exception {
        Map<String, String> balances = byAccount(GLServiceFactory.getService(BalanceService.class).getBalance(String.format(BY_IDS, "")));
        // Each value lists begin, debit, credit, year debit, year credit and end, in byAccount's
        // order. The parent equals the sum of its leaves: begin -400 + -60 = -460 and end -250 +
        // -60 = -310. Each row also closes as begin + debit - credit, for example 220201: -400 +
        // 150 - 0 = -250.
        Map<String, String> expected = new TreeMap<>(Map.of(
                "2202", "-460 150 0 150 60 -310",
                "220201", "-400 150 0 150 0 -250",
                "220202", "-60 0 0 0 60 -60",
                "1002", "900 0 0 0 0 900",
                "1003", "0 70 70 70 70 0",
                "1004", "0 0 0 30 30 0"));
        assertEquals(expected, balances);
    }

    @Test
    void zeroNoDisplayLeavesOutRowsWithNeitherBalanceNorMovement() throws Exception {
        Map<String, String> balances = byAccount(GLServiceFactory.getService(BalanceService.class)
                .getBalance(String.format(BY_IDS, ",\"zeroNoDisplay\":true")));
        // Account 1004 drops out because its opening, period debit, period credit and closing are
        // all zero; its year movements of 30 do not keep it. Account 1003 stays because of its
        // period movement of 70 on both sides.
        assertEquals(Set.of("2202", "220201", "220202", "1002", "1003"), balances.keySet());
    }

    private static Map<String, String> byAccount(String json) throws Exception {
        Map<String, String> balances = new TreeMap<>();
        for (Map<String, Object> row : new ObjectMapper().readValue(json, new TypeReference<List<Map<String, Object>>>() {})) {
            StringBuilder amounts = new StringBuilder();
            // The fixed field order makes each string line up with the expected values.
            // stripTrailingZeros with toPlainString turns 150.00 into "150", and 900 into "900"
            // rather than "9E+2".
            for (String field : new String[] {"beginlocal", "debitlocal", "creditlocal", "yeardebitlocal", "yearcreditlocal", "endlocal"}) {
                // Going through toString lets a field that Jackson read as Integer or Double
                // convert the same way. A missing field would fail here with a
                // NullPointerException.
                amounts.append(amounts.length() == 0 ? "" : " ").append(new BigDecimal(row.get(field).toString()).stripTrailingZeros().toPlainString());
            }
            balances.put((String) row.get("acct"), amounts.toString());
        }
        return balances;
    }

    @Test
    void openApiPagesComeFromOneCachedResultClearedAfterTheLastPage() throws Exception {
        BalanceQueryApiService service = GLServiceFactory.getService(BalanceQueryApiService.class);
        List<String> rows = new ArrayList<>();
        // The first call under request id "rq" computes the whole result; only its first two rows
        // are returned.
        Map<String, Object> page = service.queryBalance(Map.of(), apiRequest("rq", 0, 2));
        collect(page, rows);
        // The row is for account 1003 and is added after the first page. The later pages of "rq"
        // must not show it, and the expected list confirms that.
        try (Statement statement = StandInDatabase.getConnection().createStatement()) {
            statement.execute("INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, period, debitlocal, endlocal)"
                    + " VALUES (11, 13, 21, 71, 1003, 1, 202502, 5, 5)");
        }
        // The loop reads has_more from the page fetched last. Five rows at two per page are
        // fetched at offsets 0, 2 and 4.
        for (int offset = 2; (Boolean) ((Map<?, ?>) page.get("pagination")).get("has_more"); offset += 2) {
            page = service.queryBalance(Map.of(), apiRequest("rq", offset, 2));
            collect(page, rows);
        }
        // "-" marks a row without an assist group, here 1002.
        assertEquals(List.of("2202 S1 -1", "220201 S1 -1", "2202 S2 -2", "220202 S2 -2", "1002 - 3"), rows);
        // After the page that reports has_more false, the cached result under this request id is
        // gone.
        assertNull(CacheHelper.getDistributeCache(CacheModule.Balance).get("rq:CacheBalanceServiceImpl"));

        List<String> fresh = new ArrayList<>();
        // A new request id computes afresh, so the row inserted above now appears with closing 5.
        collect(service.queryBalance(Map.of(), apiRequest("rq2", 0, 10)), fresh);
        assertTrue(fresh.contains("1003 - 5"));
    }

    @Test
    void openApiWithoutSelectAnswersBadRequest() {
        // apiRequest returns an immutable Map.of, so the request is copied before a key is removed
        // or replaced.
        Map<String, Object> request = new HashMap<>(apiRequest("rq3", 0, 2));
        request.remove("select");
        RestApiException e = assertThrows(RestApiException.class,
                () -> GLServiceFactory.getService(BalanceQueryApiService.class).queryBalance(Map.of(), request));
        assertEquals(HttpStatusCode.BAD_REQUEST, e.getStatusCode());
        // The message names the missing required field, select.
        assertEquals("以下字段为必录字段，不能为空：select。", e.getMessage());

        Map<String, Object> twoTables = new HashMap<>(apiRequest("rq4", 0, 2));
        // With T01 and T04 the service counts two account tables and refuses the query. The
        // message lists the orgs, the book type and that count.
        twoTables.put("org.number", List.of("T01", "T04"));
        e = assertThrows(RestApiException.class,
                () -> GLServiceFactory.getService(BalanceQueryApiService.class).queryBalance(Map.of(), twoTables));
        assertEquals("组织编码: [T01, T04], 账簿类型编码: B01, 查询科目表数量: 2，一次只能查一个科目表。", e.getMessage());
    }

    @Test
    void openApiTakesTheAssistFilterAsAnObject() {
        Map<String, Object> request = new HashMap<>(apiRequest("rq5", 0, 10));
        // The assist filter maps the assist number A1 to a list of value numbers. Only rows
        // carrying S1 remain.
        request.put("assgrp", Map.of("A1", List.of("S1")));
        List<String> rows = new ArrayList<>();
        collect(GLServiceFactory.getService(BalanceQueryApiService.class).queryBalance(Map.of(), request), rows);
        assertEquals(List.of("2202 S1 -1", "220201 S1 -1"), rows);
    }

    /**
     * assistselect A1 makes each row carry assgrp.A1.number, which collect reads. The period
     * number uses the same seven-digit form as the other requests in these tests.
     */
    private static Map<String, Object> apiRequest(String requestId, int offset, int limit) {
        return Map.of("requestid", requestId, "offset", offset, "limit", limit, "select", List.of("account.number acctnum", "endlocal"),
                "assistselect", List.of("A1"), "org.number", List.of("T03"), "booktype.number", "B01", "period.number", "2025002");
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> page, List<String> rows) {
        // Each row becomes "account assist closing".
        for (Map<String, Object> row : (List<Map<String, Object>>) page.get("data")) {
            Map<String, Map<String, Object>> assgrp = (Map<String, Map<String, Object>>) row.get("assgrp");
            // endlocal is cast to BigDecimal, so the service must hand back BigDecimal amounts,
            // not plain JSON numbers.
            rows.add(row.get("acctnum") + " " + (assgrp == null ? "-" : assgrp.get("A1").get("number")) + " "
                    + ((BigDecimal) row.get("endlocal")).stripTrailingZeros().toPlainString());
        }
    }

    @Test
    void accountIdsByBalanceFollowLevelAndZeroFilters() {
        AccountIdsByBalanceService service = GLServiceFactory.getService(AccountIdsByBalanceService.class);
        String request = "{\"orgNumber\":\"T01\",\"bookTypeNumber\":\"B01\",\"periodNumber\":\"2025002\"%s}";
        // Without filters, every account with a balance row is returned, parents and leaves alike.
        assertEquals("[1002,1003,1004,2202,220201,220202]", sorted(service.getAccountIdsByBalance(String.format(request, ""))));
        // Level 1 keeps the four-digit top accounts only.
        assertEquals("[1002,1003,1004,2202]", sorted(service.getAccountIdsByBalance(String.format(request, ",\"accountLevel\":1"))));
        // Level -1 keeps leaves, which drops 2202. noZeroActivity keeps only period movement: 1003
        // (70/70) and 220201 (debit 150). 1004, which moved only within the year, is dropped.
        assertEquals("[1003,220201]", sorted(service.getAccountIdsByBalance(String.format(request, ",\"accountLevel\":-1,\"noZeroActivity\":true"))));
        // noZeroBalance drops 1003 and 1004, whose closing is 0.
        assertEquals("[1002,2202,220201,220202]", sorted(service.getAccountIdsByBalance(String.format(request, ",\"noZeroBalance\":true"))));
        // No account reaches level 3, so the answer is an empty list.
        assertEquals("[]", sorted(service.getAccountIdsByBalance(String.format(request, ",\"accountLevel\":3"))));
    }

    private static String sorted(String ids) {
        // Brackets are stripped and empty pieces dropped, so "[]" stays "[]". The ids are parsed
        // as Long and sorted numerically, then spaces are removed from List.toString to match the
        // expected text.
        return List.of(ids.replaceAll("[\\[\\]]", "").split(",")).stream().filter(id -> !id.isEmpty())
                .map(Long::valueOf).sorted().toList().toString().replace(" ", "");
    }
}
