package kd.fi.gl.service;

import kd.bos.algo.DataSet;
import kd.fi.gl.service.api.balance.BalanceQueryApiID;

/**
 * 余额查询服务（按ID）
 */
public interface BalanceService {

    /**
     * @param param BalanceQueryApiID 的 JSON
     * @return 余额行的 JSON 数组，键为 select 的别名
     */
    String getBalance(String param);

    /**
     * @param param BalanceQueryApiID 的 JSON
     * @return 一页余额数据
     */
    DataSet queryBalance(String param);

    DataSet getBalance(BalanceQueryApiID balanceQueryApiID);
}
