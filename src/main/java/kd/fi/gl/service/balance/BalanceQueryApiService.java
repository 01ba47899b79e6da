package kd.fi.gl.service.balance;

import java.util.Map;

/**
 * 余额查询开放API（RGL000011）
 */
public interface BalanceQueryApiService {

    /**
     * @param patchParams 路径参数
     * @param queryParams 请求参数：组织、账簿类型、期间、科目等编码及分页
     * @return {data: 余额行, pagination: 分页信息}
     */
    Map<String, Object> queryBalance(Map<String, Object> patchParams, Map<String, Object> queryParams);
}
