/*
 * Drives UnzipBalanceService.process with a hand-built balance record and checks the records it
 * returns, each reduced to one line of text. row builds the input map, with or without an end
 * period, and texts flattens the output. The single test calls process three times, each on a new
 * service instance: first on a record lacking period.number, whose result is dropped, then on the
 * two records it asserts on. The expected lines show a record held up to 202502 returned as three
 * records, one each for 2024012, 2024013 and 2025001, while a record with no end period comes back
 * alone.
 */
package kd.fi.gl.service.unzipbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.kingdee.bos.qing.api.customtable.model.FieldData;

/**
 * The BI post-processor, run as the BI platform runs it, on a balance row of org T01 held from
 * 2024-12 up to 2025-02 (the period 2024-12T lies between).
 */
class UnzipBalanceServiceTest {

    private static Map<String, FieldData> row(boolean withEndPeriod) {
        Map<String, FieldData> row = new HashMap<>();
        // Map.of takes at most ten pairs and gives an unmodifiable map, so these ten are copied
        // into a HashMap before endperiod.id can be added.
        Map<String, Object> values = new HashMap<>(Map.of("org.id", 11, "booktype.id", 21, "period.id", 202412, "period.number", "2024012",
                "beginlocal", 0, "debitlocal", 0, "creditlocal", 400, "endlocal", -400, "yeardebitlocal", 0, "yearcreditlocal", 400));
        if (withEndPeriod) {
            values.put("endperiod.id", 202502);
        }
        // Integer values become BigDecimal, so 400 reaches the service as BigDecimal 400, while
        // the period number stays the String "2024012".
        values.forEach((field, value) -> row.put(field, new FieldData(field, field, value instanceof Integer ? new BigDecimal((Integer) value) : value)));
        return row;
    }

    /**
     * Each line holds period.number, beginlocal, creditlocal, endlocal and yearcreditlocal; other
     * fields are read but not printed, and an absent field prints as "null".
     */
    private static List<String> texts(List<Map<String, FieldData>> rows) {
        List<String> texts = new ArrayList<>();
        for (Map<String, FieldData> row : rows) {
            Map<String, String> values = new TreeMap<>();
            // toPlainString is needed after stripTrailingZeros: BigDecimal 400 stripped would
            // print as "4E+2", but here it prints "400".
            row.forEach((field, data) -> values.put(field, data.getRawValue() instanceof BigDecimal
                    ? ((BigDecimal) data.getRawValue()).stripTrailingZeros().toPlainString() : String.valueOf(data.getRawValue())));
            texts.add(values.get("period.number") + " begin " + values.get("beginlocal") + " credit " + values.get("creditlocal") + " end "
                    + values.get("endlocal") + " yearcredit " + values.get("yearcreditlocal"));
        }
        return texts;
    }

    @Test
    void rowSpanningThreePeriodsAcrossAYearEndGivesARowForEach() {
        // a row asking fewer period columns first: the periods it loads don't serve the next row
        Map<String, FieldData> idsOnly = row(true);
        idsOnly.remove("period.number");
        // The result is discarded; the call only has to run before the asserted ones.
        new UnzipBalanceService().process(idsOnly);
        // Traced from the expected values: 2024012 moves from 0 to -400 through the 400 credit,
        // 2024013 opens at -400 with no credit, and 2025001 keeps the -400 balance while the year
        // credit starts again at 0.
        assertEquals(List.of("2024012 begin 0 credit 400 end -400 yearcredit 400", "2024013 begin -400 credit 0 end -400 yearcredit 400",
                "2025001 begin -400 credit 0 end -400 yearcredit 0"), texts(new UnzipBalanceService().process(row(true))));
        assertEquals(List.of("2024012 begin 0 credit 400 end -400 yearcredit 400"), texts(new UnzipBalanceService().process(row(false))));
    }
}
