/*
 * Single shared entry point that sends each batch ACCT request to a new ReClassBalanceServiceImpl,
 * passing the type code "ACCT" and the raw JSON.
 */
package kd.fi.gl.acctfloat;

import kd.fi.gl.service.ReClassBalanceServiceImpl;

/**
 * 科目批量取数（ACCT）：与科目取数相同的请求与结果
 */
public class AcctQueryExecutor {

    private static final AcctQueryExecutor INSTANCE = new AcctQueryExecutor();

    public static AcctQueryExecutor getInstance() {
        return INSTANCE;
    }

    public String getBalance(String param) {
        return new ReClassBalanceServiceImpl().getBalance("ACCT", param);
    }
}
