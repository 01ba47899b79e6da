package kd.fi.gl.service.voucher;

import java.util.Map;

/**
 * 凭证操作开放API
 */
public interface VoucherOpApiService {

    /**
     * 新增凭证（RGL000003）
     * @param requestBody 凭证列表，基础资料以编码给出
     * @return {create_time, id: 新凭证ID}
     */
    Map<String, Object> addVoucher(Map<String, Object> params, Object requestBody);

    /**
     * 修改凭证（RGL000004）：只改请求体给出的字段
     */
    Map<String, Object> updateVoucher(Map<String, Object> pathParams, Map<String, Object> params, Map<String, Object> requestBody);

    /** 提交：{"id": [凭证ID]} */
    Map<String, Object> submitVoucher(Map<String, Object> requestBody);

    /** 审核 */
    Map<String, Object> auditVoucher(Map<String, Object> requestBody);

    /** 过账 */
    Map<String, Object> postVoucher(Map<String, Object> requestBody);

    /** 复核 */
    Map<String, Object> checkVoucher(Map<String, Object> requestBody);

    /** 取消复核 */
    Map<String, Object> uncheckVoucher(Map<String, Object> requestBody);

    /** 反过账 */
    Map<String, Object> antiPostVoucher(Map<String, Object> requestBody);
}
