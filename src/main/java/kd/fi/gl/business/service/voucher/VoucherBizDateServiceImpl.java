/*
 * Reads a boolean general-ledger parameter through BillParamUtil and reports false when the
 * parameter is not set.
 */
package kd.fi.gl.business.service.voucher;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;

/**
 * 凭证分录业务日期：总账参数 fi.gl.voucher.entrybizdate，缺省不启用
 */
public class VoucherBizDateServiceImpl implements IVoucherBizDateService {

    @Override
    public boolean isEntryBizDateEnabled() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.entrybizdate", false);
    }
}
