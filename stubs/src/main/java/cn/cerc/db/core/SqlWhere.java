// Replacement for the outside framework's cn.cerc.db.core.SqlWhere: the where clause of an SQL text.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined by "and", appended to the SQL text by build(). Values are inlined as SQL
 * literals: texts quoted and escaped, booleans as 1/0, dates as 'yyyy-MM-dd[ HH:mm:ss]'.
 */
public class SqlWhere {
    private final SqlText sqlText;
    private final List<String> items = new ArrayList<>();

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    public SqlWhere eq(String field, Object value) {
        items.add(field + "=" + literal(value));
        return this;
    }

    /** Appends " where a='x' and b=1" (nothing when there is no condition) and returns the SQL text. */
    public SqlText build() {
        if (!items.isEmpty())
            sqlText.add("where " + String.join(" and ", items));
        return sqlText;
    }

    private static String literal(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Boolean b)
            return b ? "1" : "0";
        if (value instanceof Number)
            return value.toString();
        if (value instanceof Datetime d)
            return "'" + d + "'";
        return "'" + Utils.safeString(value.toString()) + "'";
    }
}
