// Stand-in for the finance base-data module's quotation of an exchange rate: direct (local =
// original * rate) or indirect (local = original / rate), rounded half up to the precision.
package kd.fi.bd.rate;

import java.math.RoundingMode;

public enum ExchangeRateType {
    DIRECT((rate, amount, precision) -> amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP)),
    INDIRECT((rate, amount, precision) -> amount.divide(rate, precision, RoundingMode.HALF_UP));

    private final IRateCalculator rateCalculator;

    ExchangeRateType(IRateCalculator rateCalculator) {
        this.rateCalculator = rateCalculator;
    }

    public IRateCalculator getRateCalculator() {
        return rateCalculator;
    }
}
