package kd.fi.gl.acctv2.service;

/**
 * 取数公式批量取数服务
 */
public interface IFormulaQueryService {

    /**
     * @param param 科目取数形式的请求
     * @return 公式ID -> {v, type} 的 JSON
     */
    String getBalance(String param);
}
