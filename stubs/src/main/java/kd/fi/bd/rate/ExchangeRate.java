// Stand-in for the finance base-data module's exchange rate: its value and quotation.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRate {

    private final BigDecimal value;

    private final ExchangeRateType rateType;

    public ExchangeRate(BigDecimal value, ExchangeRateType rateType) {
        this.value = value;
        this.rateType = rateType;
    }

    public BigDecimal getValue() {
        return value;
    }

    public ExchangeRateType getRateType() {
        return rateType;
    }
}
