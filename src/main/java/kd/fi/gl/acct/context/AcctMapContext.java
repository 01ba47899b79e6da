/*
 * Groups the FormulaQuery records of formulas that read the same flex fields. BuildParamMap fills
 * a group, and LoopExcuteAcctMapBalanceQueryHandle reads its field set to build the joined balance
 * entity and then evaluates each query.
 */
package kd.fi.gl.acct.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一组核算维度（弹性域字段）相同的取数公式
 */
public class AcctMapContext {

    private final Set<String> flexFields;

    /**
     * The list is mutable; BuildParamMap appends to it through getFormulas.
     */
    private final List<FormulaQuery> formulas = new ArrayList<>();

    public AcctMapContext(Set<String> flexFields) {
        this.flexFields = flexFields;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    public List<FormulaQuery> getFormulas() {
        return formulas;
    }

    /**
     * 一个公式的取数参数
     */
    public static class FormulaQuery {
        public String formulaId;
        public String fetchType;
        /** 科目 -> 弹性域字段 -> 维度值ID（null 为空值） */
        public Map<Long, Map<String, Set<Object>>> assistToAcctMap;
        /** 科目 -> 取数方式：1 按科目，2 按所选维度值，3 按维度明细 */
        public Map<Long, Integer> acctToAssistStyleMap;
        /** 科目 -> 取数的下级科目 */
        public Map<Long, Set<Long>> acctToRCAcctIdsMap;
        /** 科目 -> 科目的弹性域字段 */
        public Map<Long, Set<String>> acctToFlexsMap;
        /**
         * A value of 0 makes the handler read local-currency amounts and skip the currency filter;
         * otherwise it filters to this currency and reads foreign amounts.
         */
        public long currencyId;
        public long orgId;
        public long bookTypeId;
        public long accountTableId;
        public long startPeriodId;
        public long endPeriodId;
        public int acctReClass;
        public String contraAccount;
        /** 公共维度 comassist序号 -> 维度值ID */
        public Map<String, Set<Long>> comAssistIdMap;
    }
}
