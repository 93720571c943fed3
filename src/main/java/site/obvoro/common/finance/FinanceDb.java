package site.obvoro.common.finance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * Plain SQL with JDBC parameters on the session's connection, for the finance books and lookups.
 */
public final class FinanceDb {

    /**
     * Holds only static helpers.
     */
    private FinanceDb() {
    }

    /**
     * Statements run on the session's connection. Callers close only the statement; the connection
     * stays open.
     */
    private static PreparedStatement prepare(IHandle handle, String sql, Object... params) throws SQLException {
        Connection conn = MysqlDatabase.connection(handle);
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            // Datetime and enums are converted to types JDBC accepts: a Timestamp, and the enum's
            // ordinal (its position in the declaration, from 0). Reordering enum constants
            // therefore changes the values written.
            if (value instanceof Datetime dt)
                value = new java.sql.Timestamp(dt.getTimestamp());
            else if (value instanceof Enum<?> en)
                value = en.ordinal();
            // JDBC parameter marks count from 1.
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    /** The rows of a query, each a map of column label to value. */
    public static List<Map<String, Object>> query(IHandle handle, String sql, Object... params) {
        // Column labels are used, so an alias in the select names the key. Each row keeps the
        // column order, which value() relies on.
        try (PreparedStatement ps = prepare(handle, sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            // SQL errors are rethrown unchecked, with the driver's message.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(IHandle handle, String sql, Object... params) {
        List<Map<String, Object>> rows = query(handle, sql, params);
        // A first column that is null also gives null.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    public static String string(IHandle handle, String sql, Object... params) {
        Object value = value(handle, sql, params);
        return value == null ? null : value.toString();
    }

    public static double number(IHandle handle, String sql, Object... params) {
        Object value = value(handle, sql, params);
        // No row, a null result (such as max over no rows) or a non-number all give 0.
        return value instanceof Number num ? num.doubleValue() : 0;
    }

    /** Runs an insert/update/delete and gives the number of rows changed. */
    public static int execute(IHandle handle, String sql, Object... params) {
        try (PreparedStatement ps = prepare(handle, sql, params)) {
            // Gives the count of changed rows; callers read 0 as "no such row".
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Adds amounts to the month row of a book table (CorpNo_, YM_ and the key columns), creating the
     * row from the previous month's EndAmount_ (and the rows of the months before it since the last one kept,
     * and after it up to this month); endDelta moves EndAmount_ of this month and
     * InitAmount_/EndAmount_ of every later month already kept, so the balances run on.
     */
    public static void post(IHandle handle, String table, String ym, Map<String, Object> keys,
            Map<String, Double> amounts, double endDelta) {
        post(handle, table, ym, keys, amounts, endDelta, false);
    }

    /** As above; lower names the columns corp_no_, ym_, init_amount_ and end_amount_. */
    public static void post(IHandle handle, String table, String ym, Map<String, Object> keys,
            Map<String, Double> amounts, double endDelta, boolean lower) {
        // Column and key names are pasted into the SQL text, so they must be fixed names.
        String corp = lower ? "corp_no_" : "CorpNo_", ymCol = lower ? "ym_" : "YM_";
        String initCol = lower ? "init_amount_" : "InitAmount_", endCol = lower ? "end_amount_" : "EndAmount_";
        StringBuilder where = new StringBuilder(corp + "=?");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        for (var key : keys.entrySet()) {
            where.append(" and ").append(key.getKey()).append("=?");
            params.add(key.getValue());
        }
        // here is the where parameters plus ym, for statements on the month itself.
        List<Object> here = new ArrayList<>(params);
        here.add(ym);
        // each month since the last one kept, up to ym (or this month when later), gets its row
        String last = string(handle, "select max(" + ymCol + ") from " + table + " where " + where + " and " + ymCol + "<?", here.toArray());
        String now = new Datetime().getYearMonth();
        // Months are compared as text, which keeps time order for year-month strings of equal
        // length. Creation runs up to the later of ym and the current month. Example: rows exist
        // up to month M1, the posting is to M3 and the current month is M4. Then M2, M3 and M4 are
        // created. With no earlier row, creation starts at ym.
        for (String month = last == null ? ym : new Datetime(last).inc(Datetime.DateType.Month, 1).getYearMonth();
                month.compareTo(ym) <= 0 || month.compareTo(now) <= 0; month = new Datetime(month).inc(Datetime.DateType.Month, 1).getYearMonth()) {
            List<Object> prev = new ArrayList<>(params);
            prev.add(month);
            // A month that already has a row is left as it is.
            if (value(handle, "select count(*) from " + table + " where " + where + " and " + ymCol + "=?", prev.toArray()) instanceof Number n
                    && n.intValue() > 0)
                continue;
            // The opening balance is the EndAmount_ of the latest earlier row, or 0 if there is
            // none. Rows created earlier in this loop count, so the balance carries from month to
            // month.
            double init = number(handle, "select " + endCol + " from " + table + " where " + where
                    + " and " + ymCol + "<? order by " + ymCol + " desc limit 1", prev.toArray());
            StringBuilder cols = new StringBuilder(String.join(",", corp, ymCol, initCol, endCol));
            StringBuilder marks = new StringBuilder("?,?,?,?");
            // The new row's init and end both start at the opening balance. Amount columns are
            // left to the table's defaults.
            List<Object> ins = new ArrayList<>(List.of(handle.getCorpNo(), month, init, init));
            for (var key : keys.entrySet()) {
                cols.append(',').append(key.getKey());
                marks.append(",?");
                ins.add(key.getValue());
            }
            execute(handle, "insert into " + table + " (" + cols + ") values (" + marks + ")", ins.toArray());
        }
        // Only the ym row receives the amounts, and endDelta goes to its EndAmount_.
        StringBuilder set = new StringBuilder(endCol + "=" + endCol + "+?");
        List<Object> upd = new ArrayList<>(List.of(endDelta));
        for (var amount : amounts.entrySet()) {
            set.append(',').append(amount.getKey()).append('=').append(amount.getKey()).append("+?");
            upd.add(amount.getValue());
        }
        upd.addAll(here);
        execute(handle, "update " + table + " set " + set + " where " + where + " and " + ymCol + "=?", upd.toArray());
        // Every later month's opening and closing balances both move by endDelta, so each init
        // still equals the previous month's end. With endDelta 400, a later row at 1000/1200
        // becomes 1400/1600.
        List<Object> later = new ArrayList<>(List.of(endDelta, endDelta));
        later.addAll(here);
        execute(handle, "update " + table + " set " + initCol + "=" + initCol + "+?," + endCol + "=" + endCol + "+? where "
                + where + " and " + ymCol + ">?", later.toArray());
    }
}
