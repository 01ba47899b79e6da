/*
 * Tests converting voucher entries between books. Rows of source voucher 401 are read with the
 * fields the converters use, each VoucherEntryConvertUtil setter fills a fresh entry, and the two
 * batch replacers then resolve the combination IDs. Checks cover account mapping, currency and
 * rate, 60% scaling, the kept assist values, a missing-rate error and a same-currency row.
 */
package kd.fi.gl.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.service.AssgrpService;

/**
 * Copying the entries of voucher S-1 (org T01, book in USD) into the CNY book of org T02, with
 * mapped accounts (1004 by the custom mapping) and 60% of the amounts; the rate table has USD to
 * CNY at 7.1 and no EUR, and CNY to itself is 1.
 */
class VoucherEntryConvertUtilTest {

    /**
     * Lists every entry field the setters read from a row, including the assgrp.value and
     * descassgrp.value text of both combinations.
     */
    private static final String SOURCE_FIELDS = "entries.account, entries.assgrp, entries.assgrp.value, entries.descassgrp, entries.descassgrp.value,"
            + " entries.localrate, entries.currency, entries.entrydc, entries.debitori, entries.creditori, entries.debitlocal, entries.creditlocal,"
            + " entries.price, entries.measureunit, entries.quantity, entries.expiredate, entries.seq, entries.edescription, entries.businessnum,"
            + " entries.biznumrecord, entries.maincfamount, entries.suppcfamount, entries.maincfitem, entries.suppcfitem, entries.maincfassgrp,"
            + " entries.maincfcurrency, entries.maincforiamount, entries.suppcforiamount, entries.comassist1, entries.ebizdate";

    @Test
    void entriesCopiedIntoTheTargetBookByMappingRateAndRatio() throws Exception {
        VoucherConvertInfo info = new VoucherConvertInfo(VoucherConvertInfo.GLBook.of(11L, 21L), VoucherConvertInfo.GLBook.of(12L, 21L), true);
        HashBasedTable<String, Long, TarAccountAssgrpInfo> customMapping = HashBasedTable.create();
        // Keyed by source account number 1004 and 0, this mapping points to account 1002 and is
        // what the third row uses below.
        customMapping.put("1004", 0L, new TarAccountAssgrpInfo(BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                new QFilter("id", "=", 1002L).toArray()), 0L));
        // Maps accounts by ID: 1002 to 1003 and 220201 to 220202.
        VoucherConvertUtil util = new VoucherConvertUtil(Map.of(1002L, 1003L, 220201L, 220202L), new CustomAccountAssgrpMappingInfo(customMapping));
        List<Row> rows = new ArrayList<>();
        // Rows are ordered by entry seq, so indexes 0 to 3 are the cash, payable, euro and yuan
        // rows checked below.
        QueryServiceHelper.queryDataSet("test", "gl_voucher", SOURCE_FIELDS, new QFilter("id", "=", 401L).toArray(), "entries.seq").forEach(rows::add);
        Date bookedDate = Date.valueOf("2025-02-10");
        BigDecimal ratio = new BigDecimal("0.6");
        List<DynamicObject> entries = new ArrayList<>();
        for (Row row : rows.subList(0, 2)) {
            DynamicObject entry = new DynamicObject(new DynamicObjectType("gl_voucher_entries"));
            VoucherEntryConvertUtil.setAccount(entry, row, util, info, Map.of());
            VoucherEntryConvertUtil.setBizDate(entry, row, bookedDate);
            VoucherEntryConvertUtil.setLocal(entry, row, info, 401L, bookedDate, ratio);
            VoucherEntryConvertUtil.setOri(entry, row, info, ratio);
            VoucherEntryConvertUtil.setAssGrp(entry, row, util);
            VoucherEntryConvertUtil.setDescAssGrp(entry, row, util);
            VoucherEntryConvertUtil.setPriceQtyUnit(entry, row, ratio);
            VoucherEntryConvertUtil.setExpireDate(entry, row, bookedDate);
            VoucherEntryConvertUtil.setOtherEntryFields(entry, row, 12L, 202502L, null);
            VoucherEntryConvertUtil.setCommonAssistFields(List.of("comassist1"), entry, row);
            VoucherEntryConvertUtil.setMainAndSuppCf(entry, row, info, 401L, bookedDate, ratio);
            entries.add(entry);
        }
        // The replacers write the combination IDs back in replace(), so assgrp_id is read only
        // after both of them have run.
        util.getAssgrpBatchReplacer().replace();
        util.getDescAssgrpBatchReplacer().replace();

        DynamicObject cash = entries.get(0);
        // Cash row: account 1002 maps to 1003, with currency 1 at rate 1.
        assertEquals(List.of(1003L, 1L, 0), List.of(cash.get("account_id"), cash.get("currency_id"), BigDecimal.ONE.compareTo(cash.getBigDecimal("localrate"))));
        // Local and original debit are both 426.00, and the main cash-flow amount 60.000 carries
        // three decimals.
        assertEquals(List.of("426.00", "426.00", "60.000"), List.of(cash.getBigDecimal("debitlocal").toPlainString(),
                cash.getBigDecimal("debitori").toPlainString(), cash.getBigDecimal("maincfamount").toPlainString()));
        DynamicObject payable = entries.get(1);
        // Payable row: 60.00 in currency 2 at rate 7.1 gives 60 × 7.1 = 426.00 as the local
        // credit.
        assertEquals(List.of(220202L, 2L, "7.1000000000", "426.00", "60.00"), List.of(payable.get("account_id"), payable.get("currency_id"),
                payable.getBigDecimal("localrate").toPlainString(), payable.getBigDecimal("creditlocal").toPlainString(),
                payable.getBigDecimal("creditori").toPlainString()));
        long assgrp = (Long) payable.get("assgrp_id");
        // The new combination holds only f0001=61, the value kept for the target account.
        assertEquals(Map.of(assgrp, Map.of("f0001", 61L)), GLServiceFactory.getService(AssgrpService.class).parseAssgrp(List.of(assgrp)));

        DynamicObject euro = new DynamicObject(new DynamicObjectType("gl_voucher_entries"));
        VoucherEntryConvertUtil.setAccount(euro, rows.get(2), util, info, Map.of());
        assertEquals(1002L, euro.get("account_id"));
        // With no EUR rate in the table, setLocal throws a message naming both currencies.
        Exception e = assertThrows(Exception.class, () -> VoucherEntryConvertUtil.setLocal(euro, rows.get(2), info, 401L, bookedDate, ratio));
        assertEquals("汇率表中未找到原币[Euro]到目标币[Yuan]的汇率。", e.getMessage());
        DynamicObject yuan = new DynamicObject(new DynamicObjectType("gl_voucher_entries"));
        VoucherEntryConvertUtil.setLocal(yuan, rows.get(3), info, 401L, bookedDate, ratio);
        // The CNY row ends with rate 1 and a local debit of 30.00 after the 60% ratio.
        assertEquals(List.of(0, "30.00"), List.of(BigDecimal.ONE.compareTo(yuan.getBigDecimal("localrate")), yuan.getBigDecimal("debitlocal").toPlainString()));
    }
}
