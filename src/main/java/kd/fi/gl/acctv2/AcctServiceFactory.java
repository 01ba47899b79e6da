/*
 * Looks up a batch query service by name in a fixed two-entry map. Both entries are
 * IFormulaQueryService lambdas: one returns account balances, the other cash flow amounts.
 */
package kd.fi.gl.acctv2;

import java.util.Map;

import kd.fi.gl.acctfloat.AcctQueryExecutor;
import kd.fi.gl.acctv2.service.IFormulaQueryService;
import kd.fi.gl.service.CashflowServiceImpl;

/**
 * 取数公式服务：按服务名取批量取数服务
 */
public class AcctServiceFactory {

    private static final Map<String, IFormulaQueryService> SERVICES = Map.of(
            "IAcctFloatFormulaQueryService", param -> AcctQueryExecutor.getInstance().getBalance(param),
            "IAcctCFFloatFormulaQueryService", param -> new CashflowServiceImpl().getCashFlowAmountFromBCM(param));

    /**
     * An unknown name returns null rather than throwing.
     */
    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
