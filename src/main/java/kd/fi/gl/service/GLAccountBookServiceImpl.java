/*
 * Answers whether a general ledger book is closed for a given year and period, and returns true
 * whenever an input cannot be resolved. The book is found by org number and book type number, or
 * the main book is used when no type is given. The requested period is compared with the book's
 * current period, and earlier periods are looked up in the book's opened-period records. Periods
 * are compared as year * 1000 + period number. The batch method runs this check once for each
 * distinct org.
 */
package kd.fi.gl.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.QFBuilder;

public class GLAccountBookServiceImpl implements GLAccountBookService {
    private static final Log logger = LogFactory.getLog(GLAccountBookServiceImpl.class);

    @Override
    public boolean isAccountBookClose(String org, String bookType, String year, String period) {
        if (DebugTrace.enable() && logger.isInfoEnabled()) {
            logger.info(
                    "GLAccountBookServiceImpl.isAccountBookClose is called, params are: org:{},booktype:{},year:{},period:{}",
                    new Object[] {org, bookType, year, period});
        }

        if (StringUtils.isBlank(org) || StringUtils.isBlank(year) || StringUtils.isBlank(period)) {
            // Missing org, year or period returns true, the same answer as a closed book.
            return true;
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org.number", "=", org);
        if (StringUtils.isNotBlank(bookType)) {
            qfBuilder.add("bookstype.number", "=", bookType);
        } else {
            qfBuilder.add("bookstype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue());
        }

        DynamicObject accountBookDO = QueryServiceHelper.queryOne("gl_accountbook",
                "org,bookstype,periodtype,curperiod.periodyear periodyear,curperiod.periodnumber periodnumber",
                qfBuilder.toArray());
        if (null == accountBookDO) {
            // No matching book is also reported as closed.
            return true;
        }
        year = AcctUtil.getYearParam(year);
        period = AcctUtil.getPeriodParam(period);

        // 获取账簿当前期间
        int curPeriodValue = accountBookDO.getInt("periodyear") * 1000 + accountBookDO.getInt("periodnumber");

        boolean isPeriodFormat = AcctUtil.checkPeriodFormat(period);
        if (!isPeriodFormat) {
            return true;
        }
        // A trailing T is dropped, so "12T" is compared as period 12.
        if (period.endsWith("T")) {// 期间以T结尾时去掉末尾的T
            period = period.substring(0, period.length() - 1);
        }
        int periodValue = Integer.parseInt(year) * 1000 + Integer.parseInt(period);

        // 传入期间不早于账簿当前期间时未关闭,返回false
        if (periodValue >= curPeriodValue) {
            return false;
        }

        // 传入期间早于账簿当前期间时，判断gl_openedperiod表中是否存在此期间
        qfBuilder.clear();
        // Only opened periods for this book's org and book type are read. An earlier period is
        // open only if its packed value appears among them; otherwise the method falls through and
        // returns true.
        qfBuilder.add("org", "=", accountBookDO.getLong("org"));
        qfBuilder.add("booktype", "=", accountBookDO.getLong("bookstype"));
        DynamicObjectCollection openedPeriods = QueryServiceHelper.query("gl_openedperiod",
                "period.periodyear periodyear,period.periodnumber periodnumber", qfBuilder.toArray());
        if (!openedPeriods.isEmpty()) {
            List<Integer> openedPeriodValues = openedPeriods.stream()
                    .map(x -> x.getInt("periodyear") * 1000 + x.getInt("periodnumber")).collect(Collectors.toList());
            if (openedPeriodValues.contains(periodValue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Boolean> isAccountBookCloseBatch(List<String> orgs, String bookType, String year, String period) {
        // Orgs are de-duplicated first because toMap throws on duplicate keys. Each org then runs
        // its own queries.
        return orgs.stream().distinct().collect(Collectors.toMap(x -> x, x -> isAccountBookClose(x, bookType, year, period)));
    }
}
