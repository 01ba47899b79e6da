/*
 * Maps each set of flex fields to the AcctMapContext of the formulas that need exactly those
 * fields.
 */
package kd.fi.gl.acct.context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按核算维度分组的取数公式
 */
public class AssistAcctGroupMapContext {

    /**
     * A LinkedHashMap keeps groups in the order they were first created when iterated.
     */
    private final Map<Set<String>, AcctMapContext> groupMap = new LinkedHashMap<>();

    public int getSize() {
        return groupMap.size();
    }

    public Map<Set<String>, AcctMapContext> getGroupMap() {
        return groupMap;
    }

    public void clear() {
        groupMap.clear();
    }
}
