/*
 * Reads vouchers of org T01 for 2025-01 through the query APIs, as a detail by id and as list
 * pages with filters, and through the CSV export, whose file is read back from disk. The detail
 * test updates configuration row 214 first and does not undo it.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.service.voucher.VoucherExportApiService;
import kd.fi.gl.service.voucher.VoucherQueryApiService;

/**
 * The voucher open APIs, read side, on the test vouchers V-1..V-3 of org T01 in 2025-01.
 */
@SuppressWarnings("unchecked")
class VoucherOpenApiTest {

    private final VoucherQueryApiService queryService = GLServiceFactory.getService(VoucherQueryApiService.class);

    @Test
    void detailShapesTheVoucherByItsConfigurationWithCommonAssistNumbers() throws Exception {
        // a configuration field that already holds its full name still names its children's path
        try (Statement statement = StandInDatabase.getConnection().createStatement()) {
            statement.execute("UPDATE open_rest_api_open_rest_resp_body SET resp_body_full_name = 'entries' WHERE id = 214");
        }
        Map<String, Object> voucher = queryService.queryById(Map.of("id", 301L));
        assertEquals("V-1", voucher.get("billno"));
        assertEquals("T01", ((Map<String, Object>) voucher.get("org")).get("number"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) voucher.get("entries");
        assertEquals(2, entries.size());
        assertEquals("1002", ((Map<String, Object>) entries.get(0).get("account")).get("number"));
        // compareTo is used because BigDecimal.equals also compares scale, so 100.00 would not
        // equal 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) entries.get(0).get("debitlocal")));
        assertEquals("S1", ((Map<String, Object>) entries.get(0).get("comassist1")).get("number"));
        // The second entry still gets a comassist1 map, but with a null number.
        assertNull(((Map<String, Object>) entries.get(1).get("comassist1")).get("number"));

        // An id of 0 counts as missing and raises KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> queryService.queryById(Map.of("id", 0)));
        assertEquals("voucherId is null!!!", e.getMessage());
    }

    @Test
    void listPagesEveryVoucherOnce() {
        List<String> billnos = new ArrayList<>();
        Map<String, Object> pagination;
        int offset = 0;
        // do-while always fetches the first page. Offsets 0 and 2 cover three vouchers, and the
        // second page reports has_more false.
        do {
            Map<String, Object> page = queryService.queryVoucherList(Map.of(), listRequest(offset, 2));
            ((List<Map<String, Object>>) page.get("data")).forEach(voucher -> billnos.add((String) voucher.get("billno")));
            pagination = (Map<String, Object>) page.get("pagination");
            offset += 2;
        } while ((Boolean) pagination.get("has_more"));
        assertEquals(List.of("V-1", "V-2", "V-3"), billnos);
        // total counts every matching voucher, not only those on the last page.
        assertEquals(3, pagination.get("total"));
    }

    @Test
    void listFiltersByEntryAccountAndAssistGroup() {
        Map<String, Object> byAccount = new HashMap<>(listRequest(0, 10));
        // A voucher matches if one of its entries uses the account. Only V-2 has an entry on
        // 220202.
        byAccount.put("entries.account.number", List.of("220202"));
        assertEquals(List.of("V-2"), billnos(queryService.queryVoucherList(Map.of(), byAccount)));
        Map<String, Object> byAssgrp = new HashMap<>(listRequest(0, 10));
        // The assist group filter is JSON text mapping field f0001 to a value number. V-1 and V-3
        // both carry S1.
        byAssgrp.put("entries.assgrp", "{\"f0001\":\"S1\"}");
        assertEquals(List.of("V-1", "V-3"), billnos(queryService.queryVoucherList(Map.of(), byAssgrp)));
    }

    @Test
    void listLimitAboveTheMaximumPageSizeAnswersBadRequest() {
        // 10001 is one above the maximum page size of 10000, so the request is refused before any
        // query.
        RestApiException e = assertThrows(RestApiException.class, () -> queryService.queryVoucherList(Map.of(), listRequest(0, 10001)));
        assertEquals(HttpStatusCode.BAD_REQUEST, e.getStatusCode());
        assertEquals("每页条数【10001】超过了最大允许值【10000】。", e.getMessage());
    }

    private static Map<String, Object> listRequest(int offset, int limit) {
        // The map is immutable, so tests copy it into a HashMap before adding filters.
        return Map.of("org.number", List.of("T01"), "booktype.number", List.of("B01"), "period.number", List.of("2025001"),
                "offset", offset, "limit", limit);
    }

    private static List<String> billnos(Map<String, Object> page) {
        List<String> billnos = new ArrayList<>();
        ((List<Map<String, Object>>) page.get("data")).forEach(voucher -> billnos.add((String) voucher.get("billno")));
        return billnos;
    }

    @Test
    void exportWritesOneCsvRowPerEntry() throws Exception {
        // The export takes underscore keys, unlike the dotted keys of the list API, and adds .csv
        // to the file name.
        Map<String, Object> result = GLServiceFactory.getService(VoucherExportApiService.class).exportVoucherCsv(Map.of(),
                Map.of("org_number", List.of("T01"), "booktype_number", "B01", "period_number", "2025001", "filename", "jan"));
        Map<String, Object> datafile = (Map<String, Object>) result.get("datafile");
        assertEquals("jan.csv", datafile.get("filename"));
        // url holds a file URI, and the file is read as UTF-8.
        List<String> lines = Files.readAllLines(Path.of(URI.create((String) datafile.get("url"))), StandardCharsets.UTF_8);
        // One header line and one line for each entry: seven lines, so the three vouchers hold six
        // entries.
        assertEquals(7, lines.size());
        assertEquals("\uFEFFbookeddate,billno,description,org_name", lines.get(0).substring(0, 39));
        assertEquals("2025-01-11,V-2,Second,Test org 1,T01,2025-01,2025001,General,GJ,Main book,B01,,,,,3021,in,,250.00,0.00,250.00,0.00,"
                + "1.0000000000,,,Bank,1002,Yuan,CNY,,,,", lines.get(3));
        // split(",") assumes that no field holds a comma. Column 29 holds the common assist
        // number, which is S1 on the first entry.
        assertEquals("S1", lines.get(1).split(",")[29]);
    }
}
