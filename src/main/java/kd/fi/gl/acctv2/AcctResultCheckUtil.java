/*
 * Helpers around a query result. One runs a supplied computation and returns its text unchanged.
 * The other copies a formula-result map into id-sorted order and rounds any BigDecimal "v" to two
 * places.
 */
package kd.fi.gl.acctv2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * 取数结果处理
 */
public class AcctResultCheckUtil {

    /**
     * 执行取数
     */
    public static String executeAndCheckOlapRes(Supplier<String> computation) {
        return computation.get();
    }

    /**
     * @return 按公式ID排序、金额保留两位小数的结果
     */
    public static Map<String, Map<String, Object>> getSortedFixAcctResMap(Map<String, Map<String, Object>> resultMap) {
        // TreeMap orders ids as strings, so "10" comes before "2".
        Map<String, Map<String, Object>> sorted = new TreeMap<>();
        resultMap.forEach((formulaId, value) -> {
            // Each inner map is copied, so the caller's maps stay unrounded; with HALF_UP, v =
            // 1.005 becomes 1.01, and values that are not BigDecimal are kept as they are.
            Map<String, Object> fixed = new HashMap<>(value);
            if (fixed.get("v") instanceof BigDecimal) {
                fixed.put("v", ((BigDecimal) fixed.get("v")).setScale(2, RoundingMode.HALF_UP));
            }
            sorted.put(formulaId, fixed);
        });
        return sorted;
    }
}
