package kd.fi.gl.service;

import java.io.IOException;

/**
 * 报表取数公式服务：科目取数（ACCT）、往来账龄（acctage）、现金流量（acctcf）
 */
public interface ReClassBalanceService {

    /**
     * 科目取数
     * @param acctStr ACCT 请求：formulaName、orgNumber、fy、period、adjustPeriod、scopePeriods、acctReClass、commonAssistDim、acctFormulaMap
     * @return 公式ID -> {v, type} 的 JSON
     */
    String getBalance(String formulaName, String acctStr);

    /** 按公式名取数：ACCT、acctage，其他为现金流量 */
    String dipatchCal(String formulaName, String param);

    /** 按公式名批量取数：ACCT、acctage、acctcf，其他为空 */
    String dispatchBatchCal(String formulaName, String param);

    /** 余额中存在的核算维度值：ACCT、acctage、acctcf，其他为空 */
    String checkExistAssistValueNumber(String formulaName, String param);

    /** 公式定义与目录 */
    String getFormulaDef() throws IOException;
}
