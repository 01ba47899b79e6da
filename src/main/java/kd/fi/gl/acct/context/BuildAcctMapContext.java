/*
 * Collects, for one fetch group, the formulas grouped by flex fields and the per-formula results
 * that the handler writes back.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个分组（组织+账簿类型+年度+期间）的取数上下文：按核算维度分组的公式及各公式的取数结果
 */
public class BuildAcctMapContext {

    private final AssistAcctGroupMapContext assistAcctGroupMapContext = new AssistAcctGroupMapContext();

    /**
     * Keyed by formula id; a later write for the same id replaces the earlier one.
     */
    private final Map<String, Map<String, Object>> resultMap = new HashMap<>();

    public AssistAcctGroupMapContext getAssistAcctGroupMapContext() {
        return assistAcctGroupMapContext;
    }

    /**
     * @return 公式ID -> {v: 取数值, type: 结果类型}
     */
    public Map<String, Map<String, Object>> getResultMap() {
        return resultMap;
    }
}
