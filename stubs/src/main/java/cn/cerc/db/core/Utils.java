// Replacement for the outside framework's cn.cerc.db.core.Utils: small helpers, written from their callers.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public final class Utils {

    private Utils() {
    }

    /** The text made safe to put between single quotes in SQL: quotes and backslashes are doubled. */
    public static String safeString(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    /** No row, or a row without fields. */
    public static boolean isEmpty(DataRow row) {
        return row == null || row.size() == 0;
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /** Rounded half up; scale -2 keeps two decimals, 0 none. */
    public static double roundTo(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static int round(double value) {
        return (int) Math.round(value);
    }

    /** The number in a DecimalFormat pattern ("#.##", "0.00", ",###.##"). */
    public static String formatFloat(String pattern, double value) {
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        String text = format.format(value);
        return text.matches("-0(\\.0*)?") ? text.substring(1) : text;
    }

    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    public static String getGuid() {
        return newGuid();
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** Up to count characters from the 1-based position start. */
    public static String copy(String text, int start, int count) {
        if (text == null || start > text.length() || count <= 0)
            return "";
        int from = Math.max(start, 1) - 1;
        return text.substring(from, Math.min(text.length(), from + count));
    }

    /** The 1-based position of sub in text, 0 when it is not there. */
    public static int pos(String sub, String text) {
        return text == null ? 0 : text.indexOf(sub) + 1;
    }

    public static String replace(String text, String from, String to) {
        return text == null ? "" : text.replace(from, to);
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text.trim().replace(",", ""));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A decimal number, signed or not. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    /** A text of length random digits. */
    public static String getNumRandom(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(ThreadLocalRandom.current().nextInt(10));
        return sb.toString();
    }

    /** The text with count characters from the 0-based position start replaced by '*' (138****5678). */
    public static String confused(String text, int start, int count) {
        if (text == null || text.length() <= start)
            return text;
        int end = Math.min(text.length(), start + count);
        return text.substring(0, start) + "*".repeat(end - start) + text.substring(end);
    }
}
