package kd.fi.gl.interfaces.service.voucher;

/**
 * 凭证分录业务日期
 */
public interface IVoucherBizDateService {

    /**
     * @return 是否启用分录业务日期
     */
    boolean isEntryBizDateEnabled();
}
