package kd.fi.gl.voucher.service;

import java.util.Collection;
import java.util.List;

import kd.fi.gl.voucher.vo.VoucherSynRelationEntity;

/**
 * 凭证同步关系服务
 */
public interface IVoucherSynRelationService {

    /**
     * @return 这些凭证作为源凭证或目标凭证的同步关系
     */
    List<VoucherSynRelationEntity> getVoucherSynRelationEntityById(Collection<Long> voucherIds);
}
