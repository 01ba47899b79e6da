/*
 * Holds the request for the balance-based account id lookup. The org, book type and period are
 * given as numbers that the service resolves to records, and all three must be non-blank. The two
 * flags and the level only narrow the result. The field initializers supply the defaults used
 * whenever a value is never set.
 */
package kd.fi.gl.service;

/**
 * 查询科目id List入参对象
 */
public class AccountIdsByBalanceParam {
    
    /**
     * 核算主体
     */
    private String orgNumber;
    
    /**
     * 账簿类型
     */
    private String bookTypeNumber;
    
    /**
     * 期间
     */
    private String periodNumber;
    
    /**
     * 过滤零余额数据 默认为false，不过滤
     */
    private boolean noZeroBalance = false;

    /**
     * 过滤无发生数据，默认为false，不过滤
     */
    private boolean noZeroActivity = false;
    
    /**
     * 科目级次， 默认为0， 不过滤
     * 为-1，则只查询最末级科目 （为1，为5，只查询对应级别科目）
     */
    private int accountLevel = 0;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public boolean isNoZeroBalance() {
        return noZeroBalance;
    }

    public void setNoZeroBalance(boolean noZeroBalance) {
        this.noZeroBalance = noZeroBalance;
    }

    public boolean isNoZeroActivity() {
        return noZeroActivity;
    }

    public void setNoZeroActivity(boolean noZeroActivity) {
        this.noZeroActivity = noZeroActivity;
    }

    public int getAccountLevel() {
        return accountLevel;
    }

    /**
     * The service treats 0 as no level filter and -1 as leaf accounts only. Any other value is
     * matched as is against the account level, so 3 keeps only level-3 accounts, and a level with
     * no accounts gives an empty result.
     */
    public void setAccountLevel(int accountLevel) {
        this.accountLevel = accountLevel;
    }
}
