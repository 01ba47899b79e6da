/*
 * Holds a batch period result: each "year,period" expression maps to its period IDs, and each
 * expression that failed maps to an error message instead.
 */
package kd.fi.gl.util.period;

import java.util.List;
import java.util.Map;

/**
 * 公式期间批量转换结果：年度与期间表达式 -> 期间ID（范围为起止两个），以及各表达式的错误信息
 */
public class FormulaPeriodInfo {

    /**
     * Example: "[2024,2025],[1,3]" maps to [202401, 202503], giving the start and end of a range,
     * and "2024,12T" maps to [202413].
     */
    private final Map<String, List<Long>> periodStrToIdsResultMap;

    /**
     * Uses the same expression keys; a failed one such as "0,13X" has no entry among the IDs.
     */
    private final Map<String, String> periodToErrorMessageMap;

    public FormulaPeriodInfo(Map<String, List<Long>> periodStrToIdsResultMap, Map<String, String> periodToErrorMessageMap) {
        this.periodStrToIdsResultMap = periodStrToIdsResultMap;
        this.periodToErrorMessageMap = periodToErrorMessageMap;
    }

    public Map<String, List<Long>> getPeriodStrToIdsResultMap() {
        return periodStrToIdsResultMap;
    }

    public Map<String, String> getPeriodToErrorMessageMap() {
        return periodToErrorMessageMap;
    }
}
