/*
 * Reads general-ledger books from gl_accountbook by organization and book type, wrapping each in
 * AccountBookInfo, and derives the account table in force for a period.
 */
package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系工具：组织的账簿及其科目表
 */
public class AccSysUtil {

    /**
     * @return 各组织在该账簿类型下已建的账簿
     */
    public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgIds, long bookTypeId) {
        List<AccountBookInfo> books = new ArrayList<>(orgIds.size());
        // One query covers all organizations; an organization without a book produces no entry, so
        // the list can be shorter than orgIds.
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", AccountBookInfo.FIELDS,
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("bookstype", "=", bookTypeId)})) {
            books.add(new AccountBookInfo(book));
        }
        return books;
    }

    /**
     * @return 组织在该账簿类型下的账簿；未建账簿时各ID为0
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        return new AccountBookInfo(orgId, bookTypeId);
    }

    /**
     * @return 账簿在该期间使用的科目表ID；无账簿或期间早于账簿启用期间时为0
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        AccountBookInfo book = new AccountBookInfo(orgId, bookTypeId);
        // Long.MAX_VALUE passes the start-period check for any book, which is how
        // ReClassNumberIDParam gets the table id; without a book both ids are 0, so the result is
        // 0.
        return periodId >= book.getStartPeriodId() ? book.getAccountTableId() : 0L;
    }
}
