/*
 * Turns one resolved formula into a FormulaQuery and files it in the build context under the set
 * of flex fields it needs. LoopExcuteAcctMapBalanceQueryHandle can then run every formula of a
 * group against one balance entity joined with the same dimensions.
 */
package kd.fi.gl.acct.action;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContext.FormulaQuery;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

/**
 * 将一个公式的取数参数登记到取数上下文：按其所需的核算维度分组，供批量取数
 */
public class BuildParamMap {

    public void buildContext(BuildAcctMapContext context, Map<Long, Map<String, Set<Object>>> assistToAcctMap,
            Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam,
            String fetchType, long currencyId, long acctOrgId, String acctKeyId, long bookTypeId, long actualAcctTableId,
            Long startPeriodId, Long endPeriodId, int acctReClass, String contraAccount, Map<String, Set<Long>> comAssistIdMap) {
        FormulaQuery query = new FormulaQuery();
        query.formulaId = acctKeyId;
        query.fetchType = fetchType;
        // The maps are stored by reference, so later changes made by the caller are visible
        // through the query.
        query.assistToAcctMap = assistToAcctMap;
        query.acctToAssistStyleMap = acctToAssistStyleMap;
        query.acctToRCAcctIdsMap = acctToRCAcctIdsMap;
        query.acctToFlexsMap = numberIDParam.getAcctToFlexsMap();
        query.currencyId = currencyId;
        query.orgId = acctOrgId;
        query.bookTypeId = bookTypeId;
        query.accountTableId = actualAcctTableId;
        query.startPeriodId = startPeriodId;
        query.endPeriodId = endPeriodId;
        query.acctReClass = acctReClass;
        query.contraAccount = contraAccount;
        query.comAssistIdMap = comAssistIdMap;
        // the dimensions to read: those the formula filters on, and for detail reclass (style 3) the account's own
        Set<String> flexFields = new TreeSet<>();
        assistToAcctMap.values().forEach(assist -> flexFields.addAll(assist.keySet()));
        acctToAssistStyleMap.forEach((acctId, style) -> {
            // Style 3 splits by every dimension of the account, so all its flex fields must be
            // selected even when the formula names none of them.
            if (style == 3 && numberIDParam.getAcctToFlexsMap().get(acctId) != null) {
                flexFields.addAll(numberIDParam.getAcctToFlexsMap().get(acctId));
            }
        });
        // Formulas with equal field sets share one AcctMapContext; the first formula's set becomes
        // both the map key and the group's field set.
        context.getAssistAcctGroupMapContext().getGroupMap().computeIfAbsent(flexFields, AcctMapContext::new).getFormulas().add(query);
    }
}
