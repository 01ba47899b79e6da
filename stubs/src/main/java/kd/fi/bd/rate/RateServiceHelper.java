// Stand-in for the finance base-data module's exchange rates: the rate of a table from one
// currency to another in effect at a date (the latest effective date not after it); null when the
// table has none. The rate of a currency to itself is 1, direct.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RateServiceHelper {

    public static ExchangeRate getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long exRateTableId, Date date) {
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return new ExchangeRate(BigDecimal.ONE, ExchangeRateType.DIRECT);
        }
        QFilter[] filters = {new QFilter("exratetable", "=", exRateTableId), new QFilter("orgcur", "=", sourceCurrencyId),
                new QFilter("cur", "=", targetCurrencyId), new QFilter("effectdate", "<=", date)};
        DynamicObject rate = QueryServiceHelper.query("bd_exrate", "excval, quotetype", filters, "effectdate desc", 1).stream().findFirst().orElse(null);
        return rate == null ? null : new ExchangeRate(rate.getBigDecimal("excval"),
                "1".equals(rate.getString("quotetype")) ? ExchangeRateType.INDIRECT : ExchangeRateType.DIRECT);
    }
}
