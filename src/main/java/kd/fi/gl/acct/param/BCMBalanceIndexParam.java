/*
 * Names the fetch types of account formulas and maps each to the balance column prefix the handler
 * reads; JYE and DYE both read the closing balance and are then split by sign.
 */
package kd.fi.gl.acct.param;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 科目取数的取数类型：每种取数类型对应的余额项目
 */
public class BCMBalanceIndexParam {

    /** 借方余额：期末余额中借方（正数）部分 */
    public static final String DEBIT_BALANCE = "JYE";

    /** 贷方余额：期末余额中贷方（负数）部分，取正数 */
    public static final String CREDIT_BALANCE = "DYE";

    /**
     * 取数类型 -> 余额项目（begin 期初余额、debit 借方发生额、credit 贷方发生额、yeardebit 借方本年累计、yearcredit 贷方本年累计、end 期末余额）
     */
    public static final Map<String, String> FETCH_TYPE_TO_BALANCE = Map.of("QC", "begin", "JF", "debit", "DF", "credit", "JL", "yeardebit",
            "DL", "yearcredit", "YE", "end", DEBIT_BALANCE, "end", CREDIT_BALANCE, "end");

    /**
     * @return 按重分类方式取数的取数类型
     */
    public static Collection<String> getFetchTypeReclass() {
        // The handler checks membership in this list to decide whether parts are filtered by sign.
        return List.of(DEBIT_BALANCE, CREDIT_BALANCE);
    }
}
