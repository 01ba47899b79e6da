/*
 * Runs the ACCT, acctage and acctcf formulas through the single entry points getBalance and
 * dipatchCal and the batch entry point dispatchBatchCal, on org T01 at 2025-02, expecting the same
 * values from each. request() builds the JSON with acctFormulaMap, which maps a formula id to its
 * parameter array. values() reduces the answer to formula id -> plain amount text or error text.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.fi.gl.business.GLServiceFactory;

/**
 * ReClassBalanceService as the platform calls it: ACCT, acctage and acctcf, single and batch, on
 * the test data of org T01 (the report at 2025-02).
 */
class ReClassBalanceServiceTest {

    /**
     * JUnit creates a new test instance for each method by default, so each test looks up the
     * service again.
     */
    private final ReClassBalanceService service = GLServiceFactory.getService(ReClassBalanceService.class);

    private static String request(String formulaName, String formulas) {
        // The formulas text is inserted raw as the body of acctFormulaMap; an empty string gives
        // {}.
        return "{\"formulaName\":\"" + formulaName + "\",\"orgNumber\":\"T01\",\"fy\":2025,\"period\":2,\"acctFormulaMap\":{" + formulas + "}}";
    }

    /** formula id -> amount, or the error text */
    @SuppressWarnings("unchecked")
    private static Map<String, String> values(String json) throws Exception {
        // A TreeMap keeps the ids sorted, though Map equality ignores order anyway.
        Map<String, String> values = new TreeMap<>();
        ((Map<String, Map<String, Object>>) new ObjectMapper().readValue(json, Map.class)).forEach((id, value) -> values.put(id,
                value.get("v") instanceof Number ? new BigDecimal(value.get("v").toString()).stripTrailingZeros().toPlainString() : (String) value.get("v")));
        return values;
    }

    @Test
    void acctFromTheStartSingleAndBatch() throws Exception {
        // The third element is the account, 2202, and the fourth is the fetch type YE. -310 equals
        // the closing balance of 2202 that BalanceQueriesTest reads.
        String acct = request("ACCT", "\"F1\":[\"\",\"\",\"2202\",\"YE\",\"0\",\"0\",\"\"]");
        assertEquals(Map.of("F1", "-310"), values(service.getBalance("ACCT", acct)));
        assertEquals(Map.of("F1", "-310"), values(service.dipatchCal("ACCT", acct)));
        assertEquals(Map.of("F1", "-310"), values(service.dispatchBatchCal("ACCT", acct)));
        // This system property switches dispatchBatchCal to another path, which must give the same
        // -310. It is cleared in finally so later tests run without it.
        System.setProperty("kd.fi.gl.service.ReClassBalanceServiceImpl.dispatchBatchCal.newacctfloat", "true");
        try {
            assertEquals(Map.of("F1", "-310"), values(service.dispatchBatchCal("ACCT", acct)));
        } finally {
            System.clearProperty("kd.fi.gl.service.ReClassBalanceServiceImpl.dispatchBatchCal.newacctfloat");
        }
    }

    @Test
    void acctageSumsTheItemsOfEachAgingRange() throws Exception {
        // A1 and A2 pass aging ranges "0,30" and "31,". A2's account "2202|A1|S1" narrows it to
        // assist A1 value S1. A3 uses the unknown type QC: only its own entry carries the error
        // text, while A1 and A2 are still computed.
        String acctage = request("acctage", "\"A1\":[\"\",\"\",\"2202\",\"YE\",\"0\",\"0\",\"\",\"0,30\"],"
                + "\"A2\":[\"\",\"\",\"2202|A1|S1\",\"YE\",\"0\",\"0\",\"\",\"31,\"],\"A3\":[\"\",\"\",\"2202\",\"QC\",\"0\",\"0\",\"\",\"\"]");
        Map<String, String> expected = Map.of("A1", "-140", "A2", "-300", "A3", "取数类型“QC”不存在。");
        assertEquals(expected, values(service.dipatchCal("acctage", acctage)));
        assertEquals(expected, values(service.dispatchBatchCal("acctage", acctage)));
    }

    @Test
    void acctcfSumsTheCashFlowOfThePeriodsOrTheYear() throws Exception {
        // C1 and C3 both read CF01 with type JE; C3 also gives year 2025 and periods [1,2], and
        // gets 800 instead of 300. C2 reads CF01 and CF02 together with type LJ.
        String acctcf = request("acctcf", "\"C1\":[\"\",\"\",\"CF01\",\"JE\",\"0\",\"0\",\"\"],\"C2\":[\"\",\"\",\"CF01,CF02\",\"LJ\",\"0\",\"0\",\"\"],"
                + "\"C3\":[\"\",\"\",\"CF01\",\"JE\",\"2025\",\"[1,2]\",\"\"]");
        Map<String, String> expected = Map.of("C1", "300", "C2", "600", "C3", "800");
        assertEquals(expected, values(service.dipatchCal("acctcf", acctcf)));
        assertEquals(expected, values(service.dispatchBatchCal("acctcf", acctcf)));
    }

    @Test
    void existingAssistValuesForEachFormulaKind() throws Exception {
        String param = "{\"orgNumbers\":[\"T01\"],\"bookTypeNumber\":\"B01\",\"yearNumber\":\"0\",\"periodNumber\":\"%s\",\"accountNumbers\":[\"%s\"],"
                + "\"assistNumber\":\"A1\",\"comFy\":2025,\"comPeriod\":\"2\"}";
        ObjectMapper mapper = new ObjectMapper();
        // The assist check depends on the formula kind: acctage reads period 0 for account 220201
        // and gets S1 only, while acctcf reads periods [1,2] for item CF01. Here v is compared as
        // a List, so the order S1, S2 matters.
        assertEquals(Map.of("t", 0, "v", java.util.List.of("S1")),
                mapper.readValue(service.checkExistAssistValueNumber("acctage", String.format(param, "0", "220201")), Map.class));
        assertEquals(Map.of("t", 0, "v", java.util.List.of("S1", "S2")),
                mapper.readValue(service.checkExistAssistValueNumber("acctcf", String.format(param, "[1,2]", "CF01")), Map.class));
        // An unknown formula kind gives an empty string, not a JSON answer.
        assertEquals("", service.checkExistAssistValueNumber("other", String.format(param, "0", "CF01")));
    }

    @Test
    void unknownNamesAndEmptyParams() throws Exception {
        // An unknown formula name in dispatchBatchCal gives an empty string even when the
        // parameters are valid.
        assertEquals("", service.dispatchBatchCal("unknown", request("ACCT", "")));
        // Empty parameters give a fixed message text from both the batch and the single entry
        // point, not JSON.
        assertEquals("取数参数为空", service.dispatchBatchCal("ACCT", ""));
        assertEquals("取数参数为空", service.getBalance("ACCT", ""));
        assertEquals(GLServiceFactory.getService(AcctService.class).getFormulaDef(), service.getFormulaDef());
    }
}
