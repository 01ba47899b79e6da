package kd.fi.gl.service.voucher;

import java.util.Map;

/**
 * 凭证查询开放API
 */
public interface VoucherQueryApiService {

    /**
     * 按ID查询凭证详情（RGL000002）
     * @param params {"id": 凭证ID}
     */
    Map<String, Object> queryById(Map<String, Object> params);

    /**
     * 查询凭证列表（RGL000001）
     * @param patchParams 路径参数
     * @param queryParams 组织、账簿类型、期间编码及过滤条件、分页
     * @return {data, pagination}
     */
    Map<String, Object> queryVoucherList(Map<String, Object> patchParams, Map<String, Object> queryParams);
}
