/*
 * Serves batch aging requests by delegating unchanged to AcccurrentQueryExecutor, so both
 * executors accept the same request and return the same JSON.
 */
package kd.fi.gl.acccurrentfloat;

import kd.fi.gl.acccurrent.AcccurrentQueryExecutor;

/**
 * 往来账龄批量取数（acctage）：与单个取数相同的请求与结果
 */
public class AcccurrentFloatQueryExecutor {

    private static final AcccurrentFloatQueryExecutor INSTANCE = new AcccurrentFloatQueryExecutor();

    public static AcccurrentFloatQueryExecutor getInstance() {
        return INSTANCE;
    }

    public String getBalance(String param) {
        return AcccurrentQueryExecutor.getInstance().getBalance(param);
    }
}
