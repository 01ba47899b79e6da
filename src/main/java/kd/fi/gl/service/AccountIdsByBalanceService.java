package kd.fi.gl.service;

/**
 * 按余额查询科目ID
 */
public interface AccountIdsByBalanceService {

    /**
     * @param param AccountIdsByBalanceParam 的 JSON
     * @return 有余额数据的科目ID的 JSON 数组
     */
    String getAccountIdsByBalance(String param);
}
