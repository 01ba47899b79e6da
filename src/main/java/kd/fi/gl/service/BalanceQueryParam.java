/*
 * Mutable holder of balance query criteria as primitive IDs; an unset ID reads as 0, and an unset
 * orgIds reads as null.
 */
package kd.fi.gl.service;

/**
 * 余额查询参数：组织（单个或多个）、账簿类型、科目表、期间
 */
public class BalanceQueryParam {

    /**
     * orgIds and orgId are separate fields; setting one leaves the other unchanged.
     */
    private long[] orgIds;

    private long orgId;

    private long bookTypeId;

    private long accountTableId;

    private long periodId;

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }
}
