/*
 * Writes an amount in Chinese capital figures. The absolute value is rounded half-up to whole
 * cents. The yuan are then written in groups of four digits with 万, 亿 and 万亿, followed by 元 and
 * the 角 and 分 digits. 零 is inserted wherever a skipped zero must be read aloud, and 整 is added
 * when there are no cents.
 */
package site.obvoro.common.custom;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts in Chinese capital figures, as on cheques and receipts (e.g. 1005.3 → 壹仟零伍元叁角).
 */
public final class MoneyConvertToChinese {
    private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
    private static final String[] UNITS = { "", "拾", "佰", "仟" };
    private static final String[] GROUPS = { "", "万", "亿", "万亿" };

    private MoneyConvertToChinese() {
    }

    public static String convert(double amount) {
        // BigDecimal.valueOf works from the double's decimal text, so 2.675 rounds to 268 cents
        // rather than 267.
        long cents = BigDecimal.valueOf(Math.abs(amount)).setScale(2, RoundingMode.HALF_UP).movePointRight(2)
                .longValue();
        // 负 is added only when a nonzero amount remains after rounding, so -0.001 gives 零元整.
        String sign = amount < 0 && cents > 0 ? "负" : "";
        long yuan = cents / 100;
        // For example, 100530 cents gives yuan 1005, jiao 3 and fen 0.
        int jiao = (int) (cents / 10 % 10), fen = (int) (cents % 10);
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        // A zero group that follows written text sets zero, so the next nonzero group starts with
        // 零: 100000005 yuan reads 壹亿零伍.
        for (int g = 3; g >= 0; g--) {
            int group = (int) (yuan / (long) Math.pow(10000, g) % 10000);
            if (group == 0) {
                zero = sb.length() > 0;
                continue;
            }
            // A group below 1000 that follows text also needs 零 for its leading zero, so 10005
            // reads 壹万零伍.
            if (zero || sb.length() > 0 && group < 1000)
                sb.append("零");
            zero = false;
            // started marks that a digit has been written, and inner marks a zero after it. One 零
            // therefore stands for a run of inner zeros, and trailing zeros add nothing: 1005
            // gives 壹仟零伍, and 1500 gives 壹仟伍佰.
            boolean started = false, inner = false;
            for (int p = 3; p >= 0; p--) {
                int d = group / (int) Math.pow(10, p) % 10;
                if (d == 0) {
                    inner = started;
                    continue;
                }
                if (inner)
                    sb.append("零");
                started = true;
                inner = false;
                sb.append(DIGITS[d]).append(UNITS[p]);
            }
            sb.append(GROUPS[g]);
        }
        if (yuan > 0)
            sb.append("元");
        // With no cents, 整 closes the text, and a zero amount becomes 零元整.
        if (jiao == 0 && fen == 0)
            return sign + (sb.length() == 0 ? "零元" : sb) + "整";
        // When jiao is 0 but fen is not, 零 bridges from 元, so 1.05 gives 壹元零伍分; 0.05 has no yuan
        // and gives 伍分.
        if (jiao > 0)
            sb.append(DIGITS[jiao]).append("角");
        else if (yuan > 0)
            sb.append("零");
        if (fen > 0)
            sb.append(DIGITS[fen]).append("分");
        return sign + sb;
    }
}
