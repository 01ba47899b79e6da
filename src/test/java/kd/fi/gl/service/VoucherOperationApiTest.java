/*
 * Adds vouchers through VoucherOpApiService.addVoucher, changes or moves them, and reads them back
 * through the detail API. storedComAssist1 checks the stored ids directly with QueryServiceHelper,
 * because the detail shows only numbers. Each test adds its own voucher under its own bill number
 * and works only on that voucher's id.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.service.voucher.VoucherOpApiService;
import kd.fi.gl.service.voucher.VoucherQueryApiService;

/**
 * The voucher open APIs, write side: vouchers added with numbers, then updated and moved through
 * their states, each read back through the detail API.
 */
@SuppressWarnings("unchecked")
class VoucherOperationApiTest {

    private final VoucherOpApiService opService = GLServiceFactory.getService(VoucherOpApiService.class);

    private final VoucherQueryApiService queryService = GLServiceFactory.getService(VoucherQueryApiService.class);

    /**
     * The voucher balances: a debit of 70 on 1002 and a credit of 70 on 220201. The second entry
     * carries assist A1 = S3 and common assist 1 = S2.
     */
    private long addVoucher(String billno) {
        String voucher = "[{\"billno\":\"" + billno + "\",\"bookeddate\":\"2025-02-20\",\"description\":\"added\","
                + "\"org\":{\"number\":\"T01\"},\"booktype\":{\"number\":\"B01\"},\"period\":{\"number\":\"2025002\"},\"entries\":["
                + "{\"account\":{\"number\":\"1002\"},\"currency\":{\"number\":\"CNY\"},\"debitlocal\":70},"
                + "{\"account\":{\"number\":\"220201\"},\"currency\":{\"number\":\"CNY\"},\"creditlocal\":70,"
                + "\"assgrp\":{\"A1\":\"S3\"},\"comassist1\":{\"number\":\"S2\"}}]}]";
        try {
            // The answer's "id" list holds one id for the one voucher. It is read as a Number
            // because JSON may give an Integer or a Long.
            Map<String, Object> result = opService.addVoucher(new HashMap<>(), new ObjectMapper().readValue(voucher, List.class));
            return ((Number) ((List<Object>) result.get("id")).get(0)).longValue();
        } catch (JsonProcessingException e) {
            // The checked exception is rethrown unchecked, so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The stored id of an entry's common assist 1 (the detail shows only its number). */
    private static long storedComAssist1(Object entryId) {
        // Reads the raw comassist1 column of gl_voucher_entries for that entry id.
        return QueryServiceHelper.queryOne("gl_voucher_entries", "comassist1", new QFilter("id", "=", entryId).toArray()).getLong("comassist1");
    }

    private Map<String, Object> detail(long id) {
        return queryService.queryById(Map.of("id", id));
    }

    @Test
    void addedVoucherReadsBackWithItsBaseDataAssistGroupAndCommonAssist() {
        Map<String, Object> voucher = detail(addVoucher("A-1"));
        assertEquals("A-1", voucher.get("billno"));
        // A new voucher starts in status A.
        assertEquals("A", voucher.get("billstatus"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) voucher.get("entries");
        assertEquals("220201", ((Map<String, Object>) entries.get(1).get("account")).get("number"));
        assertEquals("S2", ((Map<String, Object>) entries.get(1).get("comassist1")).get("number"));
        // The number S2 was stored as id 83.
        assertEquals(83L, storedComAssist1(entries.get(1).get("id")));
        // The assist group is stored as an id. Resolving it gives field f0001 = 84, which holds
        // the S3 given under A1.
        long assgrp = ((Number) entries.get(1).get("assgrp")).longValue();
        assertNotEquals(0L, assgrp);
        assertEquals(Map.of(assgrp, Map.of("f0001", 84L)), GLServiceFactory.getService(AssgrpService.class).parseAssgrp(List.of(assgrp)));
    }

    @Test
    void updateChangesOnlyTheFieldsGiven() throws Exception {
        long id = addVoucher("A-2");
        // Only id and description are given; the bill number and both entries must survive.
        opService.updateVoucher(Map.of(), new HashMap<>(), Map.of("id", id, "description", "changed"));
        Map<String, Object> voucher = detail(id);
        assertEquals("changed", voucher.get("description"));
        assertEquals("A-2", voucher.get("billno"));
        assertEquals(2, ((List<Object>) voucher.get("entries")).size());

        Object entryId = ((List<Map<String, Object>>) voucher.get("entries")).get(1).get("id");
        // Only the second entry is listed, with its id and two fields. Its credit of 70, which is
        // not given, must keep its value.
        opService.updateVoucher(Map.of(), new HashMap<>(), new ObjectMapper().readValue("{\"id\":" + id + ",\"entries\":[{\"id\":" + entryId
                + ",\"edescription\":\"fixed\",\"comassist1\":{\"number\":\"S1\"}}]}", Map.class));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) detail(id).get("entries");
        assertEquals(List.of("fixed", "S1", 70), List.of(entries.get(1).get("edescription"),
                ((Map<String, Object>) entries.get(1).get("comassist1")).get("number"), ((Number) entries.get(1).get("creditlocal")).intValue()));
        // The number S1 was stored as id 82.
        assertEquals(82L, storedComAssist1(entryId));
        // The header description set by the first update survives the entry update.
        assertEquals("changed", detail(id).get("description"));
    }

    @Test
    void operationsMoveTheVoucherThroughItsStates() {
        long id = addVoucher("A-3");
        // The operations take a list of voucher ids under "id".
        Map<String, Object> ids = Map.of("id", List.of(id));
        // Submit moves A to B and audit moves B to C. Post and check then set their flags, and
        // uncheck and antiPost clear them again, in reverse order.
        opService.submitVoucher(ids);
        assertEquals("B", detail(id).get("billstatus"));
        opService.auditVoucher(ids);
        assertEquals("C", detail(id).get("billstatus"));
        opService.postVoucher(ids);
        assertEquals(true, detail(id).get("ispost"));
        opService.checkVoucher(ids);
        assertEquals(true, detail(id).get("ischeck"));
        opService.uncheckVoucher(ids);
        assertEquals(false, detail(id).get("ischeck"));
        opService.antiPostVoucher(ids);
        assertEquals(false, detail(id).get("ispost"));
    }

    @Test
    void auditingAnUnsubmittedVoucherFailsAndChangesNothing() {
        long id = addVoucher("A-4");
        // The message starts with the voucher id, and the failed audit leaves the status at A.
        RestApiException e = assertThrows(RestApiException.class, () -> opService.auditVoucher(Map.of("id", List.of(id))));
        assertEquals(id + ": 凭证未提交，不能审核。", e.getMessage());
        assertEquals("A", detail(id).get("billstatus"));
    }
}
