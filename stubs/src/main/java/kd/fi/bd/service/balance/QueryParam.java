// Stand-in for the finance base-data module's balance query options (see BalanceQueryExecutor).
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryParam {

    /** subtract the profit-and-loss transfer from the movements */
    private boolean substractPL;

    /** include the special accounts */
    private boolean specialAccount;

    /** only these currencies; null: all */
    private Long[] currencyIds;

    /** a filter on the accounts (bd_accountview) */
    private QFilter accountFilter;

    /** filters on the balance rows */
    private List<QFilter> customFilter = new ArrayList<>();

    /** the balance entity type, with the flex fields it adds */
    private MainEntityType balEntityType;

    /** leave out the rows whose closing balance is zero (with zeroAmtNoDisplay: and that have no movements) */
    private boolean zeroBalNoDisplay;

    /** leave out the rows without movements (with zeroBalNoDisplay: and whose closing balance is zero) */
    private boolean zeroAmtNoDisplay;

    /** only the leaf accounts give rows */
    private boolean onlyLeafAcctBal;

    /** sum the assist groups of an account into one row */
    private boolean sumAssgrp = true;

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public boolean isSpecialAccount() {
        return specialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    public boolean isZeroBalNoDisplay() {
        return zeroBalNoDisplay;
    }

    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }

    public boolean isZeroAmtNoDisplay() {
        return zeroAmtNoDisplay;
    }

    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
        this.zeroAmtNoDisplay = zeroAmtNoDisplay;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public boolean isSumAssgrp() {
        return sumAssgrp;
    }

    public void setSumAssgrp(boolean sumAssgrp) {
        this.sumAssgrp = sumAssgrp;
    }

    @Override
    public String toString() {
        return "QueryParam{substractPL=" + substractPL + ", specialAccount=" + specialAccount + ", currencyIds="
                + Arrays.toString(currencyIds) + ", customFilter=" + customFilter.size() + ", zeroBalNoDisplay=" + zeroBalNoDisplay
                + ", zeroAmtNoDisplay=" + zeroAmtNoDisplay + ", sumAssgrp=" + sumAssgrp + "}";
    }
}
