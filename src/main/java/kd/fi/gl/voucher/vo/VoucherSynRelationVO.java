/*
 * Holds the other-side voucher ID that VoucherIntegrationUtil pairs with a requested voucher.
 */
package kd.fi.gl.voucher.vo;

/**
 * 一张凭证的同步关系：对方凭证
 */
public class VoucherSynRelationVO {

    private final long relationVchId;

    public VoucherSynRelationVO(long relationVchId) {
        this.relationVchId = relationVchId;
    }

    /** @return 对方凭证ID */
    public long getRelationVchId() {
        return relationVchId;
    }
}
