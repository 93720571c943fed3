package site.obvoro.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Short number texts for cards and charts.
 */
public final class NumberFormatUtil {

    private NumberFormatUtil() {
    }

    /** The amount in 万 (10^4) or 亿 (10^8) with two decimals when it is that large, e.g. 12345 → 1.23万. */
    public static String formatChineseNum(double value) {
        double abs = Math.abs(value);
        // The limits are tested on the absolute value, so negatives scale too: -123456789 →
        // -1.23亿.
        if (abs >= 1e8)
            return scale(value / 1e8) + "亿";
        if (abs >= 1e4)
            return scale(value / 1e4) + "万";
        return scale(value);
    }

    private static String scale(double value) {
        // Two decimals, half up, trailing zeros dropped: 1.2345 → 1.23, 2.0 → 2. For 9999.999 the
        // limit test sees less than 10^4, so the result is "10000", not 1万.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
