/*
 * Converts amounts between currencies by an exchange rate and its quotation.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class QuotationHelper {

    /**
     * Converts an amount by a rate: quotation "1" (indirect) divides, any other (direct, "0")
     * multiplies; the result is rounded half up to the precision.
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        // Indirect rate 8 on 135 gives 135 / 8 = 16.875, rounded to 16.88; direct rate 7 on 100
        // gives 700, set to 700.00 at precision 2.
        if ("1".equals(quotation)) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
