/*
 * Queues entries with their source description-combination text; replace() then writes back the ID
 * of a combination holding exactly those values, found or created by FlexUtils.
 */
package kd.fi.gl.util.replace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.util.FlexUtils;

/**
 * 说明维度组合批量转换：按源组合的值取目标维度组合（不存在时新建）
 */
public class DescAssgrpBatchReplacer<T extends DynamicEntryWrap> {

    private final List<Object[]> replaces = new ArrayList<>();

    public void addReplace(T wrap, String srcDescAssgrpValue, long srcDescAssgrpId) {
        replaces.add(new Object[] {wrap, srcDescAssgrpValue});
    }

    /**
     * 执行排队的转换，写回分录
     */
    public void replace() {
        for (Object[] replace : replaces) {
            // Unlike AssgrpBatchReplacer, every parsed field is kept. Null or blank text gives an
            // empty map and therefore ID 0.
            Map<String, Object> group = FlexUtils.parseAssgrpValue((String) replace[1]);
            ((DynamicEntryWrap) replace[0]).setDescAssgrpId(group.isEmpty() ? 0L : FlexUtils.getOrCreateAssgrpId(group));
        }
        replaces.clear();
    }
}
