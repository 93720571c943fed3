// Replacement for the outside framework's cn.cerc.db.core.Utils: small helpers, written from their callers.
package cn.cerc.db.core;

public final class Utils {

    private Utils() {
    }

    /** The text made safe to put between single quotes in SQL: quotes and backslashes are doubled. */
    public static String safeString(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
