/*
 * Holds the state shared by one conversion run. This state is the destination accounts keyed by
 * source account ID, the custom account-and-combination mapping, and two batch replacers for
 * combinations. The constructor loads every destination account up front, so later lookups by
 * source account need no query. The getters return the same map and replacer objects each time, so
 * everything collected through them lands in one place.
 */
package kd.fi.gl.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;
import kd.fi.gl.util.replace.DescAssgrpBatchReplacer;

/**
 * 账簿间凭证转换的一次运行：科目对照、自定义对照，以及共用的维度组合批量转换（由调用方最后执行）
 */
public class VoucherConvertUtil {

    private final Map<Long, DynamicObject> destAccIdDynMap = new HashMap<>();

    private final CustomAccountAssgrpMappingInfo customAccountAssgrpMappingInfo;

    private final AssgrpBatchReplacer<DynamicEntryWrap> assgrpBatchReplacer = new AssgrpBatchReplacer<>();

    private final DescAssgrpBatchReplacer<DynamicEntryWrap> descAssgrpBatchReplacer = new DescAssgrpBatchReplacer<>();

    /**
     * @param accountMap 源科目ID -> 目标科目ID
     */
    public VoucherConvertUtil(Map<Long, Long> accountMap, CustomAccountAssgrpMappingInfo customAccountAssgrpMappingInfo) {
        // One cached load per pair in the account map, stored under the source ID; later changes
        // to accountMap do not affect this map.
        accountMap.forEach((srcAccountId, destAccountId) -> destAccIdDynMap.put(srcAccountId,
                BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", new QFilter("id", "=", destAccountId).toArray())));
        this.customAccountAssgrpMappingInfo = customAccountAssgrpMappingInfo;
    }

    /** @return 源科目ID -> 目标科目 */
    public Map<Long, DynamicObject> getDestAccIdDynMap() {
        // Returns the live map rather than a copy, so changes by one caller are seen by all.
        return destAccIdDynMap;
    }

    public CustomAccountAssgrpMappingInfo getCustomAccountAssgrpMappingInfo() {
        return customAccountAssgrpMappingInfo;
    }

    public AssgrpBatchReplacer<DynamicEntryWrap> getAssgrpBatchReplacer() {
        return assgrpBatchReplacer;
    }

    public DescAssgrpBatchReplacer<DynamicEntryWrap> getDescAssgrpBatchReplacer() {
        return descAssgrpBatchReplacer;
    }
}
