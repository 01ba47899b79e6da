/*
 * Checks two services on org T01: the assist values found in balances, whose JSON answers are
 * parsed by answer(), and the closed-book checks of GLAccountBookService, single and batch.
 * REQUEST is filled with a raw JSON fragment for the org list and with one account number.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.fi.gl.business.GLServiceFactory;

/**
 * The dimension values that occur in the balances of org T01 (suppliers S1 and S2 occur, S3 is
 * base data only), and whether its book (current period 2025-02, 2024-12 opened again) is closed.
 */
class BalanceDimensionAndBookTest {

    /**
     * The first %s is copied in as raw JSON, so it may be an array such as ["T01"] or the bare
     * word null. The second %s sits inside an array of account numbers.
     */
    private static final String REQUEST = "{\"orgNumbers\":%s,\"bookTypeNumber\":\"B01\",\"yearNumber\":\"0\",\"periodNumber\":\"0\","
            + "\"accountNumbers\":[\"%s\"],\"assistNumber\":\"A1\",\"comFy\":2025,\"comPeriod\":\"2\"}";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(String json) throws Exception {
        // Only a list under "v" becomes a TreeSet, so equality with Set.of does not depend on the
        // order the service returns. An error answer keeps its text under "v" and compares as a
        // plain string.
        Map<String, Object> answer = new ObjectMapper().readValue(json, Map.class);
        if (answer.get("v") instanceof List) {
            answer.put("v", new TreeSet<>((List<String>) answer.get("v")));
        }
        return answer;
    }

    @Test
    void valuesThatOccurInTheBalancesComeBack() throws Exception {
        BalanceExistAssistValueImpl service = new BalanceExistAssistValueImpl();
        // The parent account 2202 yields both S1 and S2, while the leaf 220201 yields only S1.
        assertEquals(Map.of("t", 0, "v", Set.of("S1", "S2")),
                answer(service.getBalanceExistAssistValueNumber(String.format(REQUEST, "[\"T01\"]", "2202"))));
        assertEquals(Map.of("t", 0, "v", Set.of("S1")), answer(service.getAcccurrentExistAssistValue(String.format(REQUEST, "[\"T01\"]", "220201"))));
        // Passing the literal null for orgNumbers makes the service answer t = -2 with its
        // message, instead of throwing.
        assertEquals(Map.of("t", -2, "v", "组织编码不能为空。"),
                answer(service.getBalanceExistAssistValueNumber(String.format(REQUEST, "null", "2202"))));
        // Org id 11 maps to the ids of the values of field f0001 found in its balances. Other
        // tests resolve 82 and 83 to S1 and S2.
        assertEquals(Map.of(11L, Set.of(82L, 83L)), service.queryExistAssistValueByBalance(List.of(11L), "f0001"));
    }

    @Test
    void bookIsClosedBeforeItsCurrentPeriodUnlessOpenedAgain() {
        GLAccountBookService service = GLServiceFactory.getService(GLAccountBookService.class);
        // The current period 2025-02 is open and the earlier 2025-01 is closed. With an empty book
        // type number, 2024-12 still counts as open.
        assertFalse(service.isAccountBookClose("T01", "B01", "2025", "2"));
        assertTrue(service.isAccountBookClose("T01", "B01", "2025", "1"));
        assertFalse(service.isAccountBookClose("T01", "", "2024", "12"));
        // The duplicate T01 in the input collapses into a single key. T02 is also closed for
        // 2025-01.
        assertEquals(Map.of("T01", true, "T02", true), service.isAccountBookCloseBatch(List.of("T01", "T02", "T01"), "B01", "2025", "1"));
    }
}
