/*
 * Partial-update voucher API that takes its settings from the config object given to its
 * constructor. Both request handling and the operation pass straight through to PartUpdateApi
 * without change.
 */
package kd.fi.gl.service.api.voucher;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.model.api.op.PartUpdateApi;

/**
 * 凭证部分保存
 */
public class VoucherUpdateService extends PartUpdateApi {
    public VoucherUpdateService(DynamicObject config) {
        super(config);
    }

    @Override
    public RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam, Object formatBody, Map<String, Object> formatHeaders) {
        return super.innerHandle(formatPath, formatQueryParam, formatBody, formatHeaders);
    }

    @Override
    public Operation getOperation() {
        return super.getOperation();
    }

}
