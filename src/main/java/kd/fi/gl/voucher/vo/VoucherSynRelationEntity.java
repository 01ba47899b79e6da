/*
 * Immutable value built by VoucherSynRelationServiceImpl from one gl_voucher_synrelation row;
 * VoucherIntegrationUtil reads its two voucher IDs to pair each voucher with the other side.
 */
package kd.fi.gl.voucher.vo;

import kd.bos.ctsy.api.CtsyTenant;

/**
 * 凭证同步关系：源凭证（即关系ID）同步为目标租户的目标凭证
 */
public class VoucherSynRelationEntity {

    private final long id;

    private final long targetVoucherId;

    /**
     * Built from the row's sourcetenant and sourceaccount text.
     */
    private final CtsyTenant sourceTenant;

    private final CtsyTenant targetTenant;

    public VoucherSynRelationEntity(long id, long targetVoucherId, CtsyTenant sourceTenant, CtsyTenant targetTenant) {
        this.id = id;
        this.targetVoucherId = targetVoucherId;
        this.sourceTenant = sourceTenant;
        this.targetTenant = targetTenant;
    }

    /** @return 源凭证ID */
    public long getId() {
        return id;
    }

    public long getTargetVoucherId() {
        return targetVoucherId;
    }

    public CtsyTenant getSourceTenant() {
        return sourceTenant;
    }

    public CtsyTenant getTargetTenant() {
        return targetTenant;
    }
}
