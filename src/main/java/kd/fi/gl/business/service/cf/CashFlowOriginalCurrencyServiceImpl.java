/*
 * Answers from the account book of the org and book type: the option is on from the date kept in
 * its cforicurdate field, and off where that date is empty or later than the booking date.
 */
package kd.fi.gl.business.service.cf;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;

/**
 * 现金流量按原币指定的启用状态，取自账簿
 */
public class CashFlowOriginalCurrencyServiceImpl implements ICashFlowOriginalCurrencyService {

    @Override
    public boolean enableState(Long orgId, Long bookTypeId, Date bookDate) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId),
                new QFilter("cforicurdate", "<=", bookDate)};
        return QueryServiceHelper.queryOne("gl_accountbook", "id", filters) != null;
    }
}
