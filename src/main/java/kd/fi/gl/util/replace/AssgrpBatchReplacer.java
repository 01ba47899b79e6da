/*
 * Queues entries together with their target account's flex fields and their source combination
 * text. replace() then keeps only those fields and writes back a combination ID found or created
 * by FlexUtils.
 */
package kd.fi.gl.util.replace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.util.FlexUtils;

/**
 * 维度组合批量转换：分录的源维度组合只保留目标科目的核算维度，换为目标维度组合（不存在时新建）
 */
public class AssgrpBatchReplacer<T extends DynamicEntryWrap> {

    private final List<Object[]> replaces = new ArrayList<>();

    /**
     * @param srcAssgrpValue 源维度组合的值，弹性域:值,弹性域:值
     */
    public void addReplace(T wrap, List<String> flexFields, String srcAssgrpValue, long srcAssgrpId) {
        replaces.add(new Object[] {wrap, flexFields, srcAssgrpValue});
    }

    /**
     * 执行排队的转换，写回分录
     */
    @SuppressWarnings("unchecked")
    public void replace() {
        // Each getOrCreateAssgrpId call rereads the table, so a later entry with the same kept
        // values reuses the combination created for an earlier one; an entry with nothing kept
        // gets 0.
        for (Object[] replace : replaces) {
            Map<String, Object> group = new HashMap<>();
            FlexUtils.parseAssgrpValue((String) replace[2]).forEach((flex, value) -> {
                // Example: "f0001:61,f0002:82" with target fields [f0001] keeps {f0001=61}.
                if (((List<String>) replace[1]).contains(flex)) {
                    group.put(flex, value);
                }
            });
            ((DynamicEntryWrap) replace[0]).setAssgrpId(group.isEmpty() ? 0L : FlexUtils.getOrCreateAssgrpId(group));
        }
        // Emptying the queue stops a later replace() from redoing these entries.
        replaces.clear();
    }
}
