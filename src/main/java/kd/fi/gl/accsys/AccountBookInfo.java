/*
 * Holds the period type, account table, start period and current period of one general-ledger
 * book. It is loaded either by its own query on organization and book type or from a row that
 * AccSysUtil already fetched.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿信息：组织在某账簿类型下的总账账簿；账簿不存在时各ID为0
 */
public class AccountBookInfo {

    /**
     * This column list is shared with the batch query in AccSysUtil, so both construction paths
     * read the same fields.
     */
    static final String FIELDS = "periodtype, accounttable, startperiod, curperiod";

    private final long periodTypeId;

    private final long accountTableId;

    private final long startPeriodId;

    private final long curPeriodId;

    public AccountBookInfo(long orgId, long bookTypeId) {
        this(QueryServiceHelper.queryOne("gl_accountbook", FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)}));
    }

    /**
     * A null row, meaning no book was found, yields 0 for every id, and callers treat 0 as no
     * book.
     */
    AccountBookInfo(DynamicObject book) {
        this.periodTypeId = book == null ? 0L : book.getLong("periodtype");
        this.accountTableId = book == null ? 0L : book.getLong("accounttable");
        this.startPeriodId = book == null ? 0L : book.getLong("startperiod");
        this.curPeriodId = book == null ? 0L : book.getLong("curperiod");
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    long getAccountTableId() {
        return accountTableId;
    }

    long getStartPeriodId() {
        return startPeriodId;
    }
}
