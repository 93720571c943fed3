package site.obvoro.common.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Small helpers of the finance reports. */
public class FinanceUtils {

    /** Whether all the values are empty. */
    public static boolean isEmpty(String... values) {
        // An empty argument list, or one holding only nulls and empty strings, counts as empty.
        for (String value : values)
            if (value != null && !value.isEmpty())
                return false;
        return true;
    }

    /** The amount rounded to two decimals (0 for text that is no number). */
    public static double scale(String value) {
        try {
            return value == null || value.isBlank() ? 0 : scale(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double scale(double value) {
        // BigDecimal.valueOf uses the decimal text of the double, so 2.345 rounds HALF_UP to 2.35
        // and -2.345 to -2.35.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
