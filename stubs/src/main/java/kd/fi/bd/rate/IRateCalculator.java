// Stand-in for the finance base-data module's conversion of an original amount into local currency.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {

    BigDecimal calLocAmount(BigDecimal rate, BigDecimal amount, int precision);
}
