/*
 * Maps each requested voucher that has a sync relation to the voucher on the other side, whether
 * the requested voucher is the source or the target.
 */
package kd.fi.gl.util.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.vo.VoucherSynRelationEntity;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证同步工具
 */
public class VoucherIntegrationUtil {

    /**
     * @return 有同步关系的凭证 -> 其对方凭证
     */
    public static Map<Long, VoucherSynRelationVO> getSynVoucherRelationVO(Set<Long> voucherIds) {
        Map<Long, VoucherSynRelationVO> relations = new HashMap<>(voucherIds.size());
        for (VoucherSynRelationEntity relation : GLServiceFactory.getService(IVoucherSynRelationService.class)
                .getVoucherSynRelationEntityById(voucherIds)) {
            // Example: a relation with source 5 and target 9 gives 5 to 9 when 5 is requested, 9
            // to 5 when 9 is requested, and both entries when both are.
            if (voucherIds.contains(relation.getId())) {
                relations.put(relation.getId(), new VoucherSynRelationVO(relation.getTargetVoucherId()));
            }
            if (voucherIds.contains(relation.getTargetVoucherId())) {
                relations.put(relation.getTargetVoucherId(), new VoucherSynRelationVO(relation.getId()));
            }
        }
        return relations;
    }
}
