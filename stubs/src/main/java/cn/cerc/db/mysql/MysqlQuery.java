// Replacement for the outside framework's cn.cerc.db.mysql.MysqlQuery: a data set loaded by SQL and written back to its table.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/**
 * Loads the rows of its SQL from the session's connection. Rows posted or deleted afterwards are
 * written to the first table named after "from", identified by its UID_ column; only the columns
 * that exist in that table are written. A data set opened read-only, or after disableStorage(), keeps
 * such changes in memory only.
 */
public class MysqlQuery extends SqlQuery {
    private static final Pattern TABLE = Pattern.compile("\\bfrom\\s+`?([\\w.]+)", Pattern.CASE_INSENSITIVE);
    private static final String KEY = "UID_";
    // Column names of each table (all lower case), read once.
    private static final Map<String, Set<String>> columns = new ConcurrentHashMap<>();
    private final IHandle handle;
    private SqlText sqlText = new SqlText();
    private boolean active;

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    /** Appends a line of SQL; with arguments the line is a String.format pattern. */
    public MysqlQuery add(String format, Object... args) {
        sqlText.add(format, args);
        return this;
    }

    /** Conditions that build() appends to this query's SQL. */
    public SqlWhere addWhere() {
        return new SqlWhere(sqlText);
    }

    /** Conditions whose eq(field) takes the values from the given row. */
    public SqlWhere addWhere(DataRow dataRow) {
        return addWhere().setDataRow(dataRow);
    }

    public MysqlQuery setMaximum(int maximum) {
        sqlText.setMaximum(maximum);
        return this;
    }

    /** The SQL as added so far. */
    public String sqlText() {
        return sqlText.text();
    }

    /** Whether open() or openReadonly() has loaded the rows. */
    public boolean active() {
        return active;
    }

    /** Replaces the SQL with the given text and loads its rows again. */
    public MysqlQuery attach(String sql) {
        sqlText = new SqlText().add(sql).setMaximum(sqlText.maximum());
        return load(readonly);
    }

    @Override
    public MysqlQuery disableStorage() {
        super.disableStorage();
        return this;
    }

    /** Empties the rows and the SQL, so that the object can run a new query (clear(); add(...); open()). */
    @Override
    public MysqlQuery clear() {
        super.clear();
        sqlText = new SqlText();
        active = false;
        return this;
    }

    public MysqlQuery open() {
        return load(false);
    }

    public MysqlQuery openReadonly() {
        return load(true);
    }

    private MysqlQuery load(boolean readonly) {
        this.readonly = readonly;
        String sql = sqlText.text() + (sqlText.maximum() > 0 ? " limit " + sqlText.maximum() : "");
        super.clear();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                fields().add(meta.getColumnLabel(i));
            while (rs.next()) {
                append();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    current().setValue(meta.getColumnLabel(i), read(rs, meta, i));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
        loaded();
        active = true;
        return this;
    }

    private static Object read(ResultSet rs, ResultSetMetaData meta, int i) throws SQLException {
        if (rs.getObject(i) == null)
            return null;
        return switch (meta.getColumnType(i)) {
        case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> new Datetime(rs.getTimestamp(i));
        case Types.DATE -> new FastDate(rs.getDate(i).toString());
        case Types.BIT, Types.BOOLEAN -> rs.getBoolean(i);
        case Types.TINYINT -> meta.getPrecision(i) == 1 ? (Object) rs.getBoolean(i) : (Object) rs.getInt(i);
        case Types.SMALLINT, Types.INTEGER -> rs.getInt(i);
        case Types.BIGINT -> rs.getLong(i);
        case Types.DECIMAL, Types.NUMERIC, Types.DOUBLE, Types.FLOAT, Types.REAL -> rs.getDouble(i);
        default -> rs.getString(i);
        };
    }

    @Override
    protected void onPost(DataRow row, boolean insert) {
        if (!storage || readonly)
            return;
        String table = table();
        Set<String> names = columns(table);
        List<String> fields = new ArrayList<>();
        for (var e : row.items().entrySet()) {
            String field = e.getKey();
            if (!names.contains(field.toLowerCase()) || KEY.equalsIgnoreCase(field))
                continue;
            if (insert ? e.getValue() != null : !Objects.equals(e.getValue(), row.getOldValue(field)))
                fields.add(field);
        }
        if (insert)
            insert(table, row, fields, names.contains(KEY.toLowerCase()));
        else if (!fields.isEmpty())
            update(table, row, fields);
    }

    private void insert(String table, DataRow row, List<String> fields, boolean hasKey) {
        String sql = String.format("insert into %s (%s) values (%s)", table, String.join(",", fields),
                String.join(",", fields.stream().map(f -> "?").toList()));
        try (PreparedStatement ps = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < fields.size(); i++)
                bind(ps, i + 1, row.getValue(fields.get(i)));
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (hasKey && keys.next())
                    row.setValue(KEY, keys.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private void update(String table, DataRow row, List<String> fields) {
        String sql = String.format("update %s set %s where %s=?", table,
                String.join(",", fields.stream().map(f -> f + "=?").toList()), KEY);
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < fields.size(); i++)
                bind(ps, i + 1, row.getValue(fields.get(i)));
            bind(ps, fields.size() + 1, key(row));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    @Override
    protected void onDelete(DataRow row) {
        if (!storage || readonly)
            return;
        String sql = String.format("delete from %s where %s=?", table(), KEY);
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, 1, key(row));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static Object key(DataRow row) {
        Object uid = row.getOldValue(KEY);
        if (uid == null)
            throw new IllegalStateException("the row has no " + KEY + " to write it by");
        return uid;
    }

    private static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof FastDate d)
            ps.setDate(index, d.isEmpty() ? null : java.sql.Date.valueOf(d.getDate()));
        else if (value instanceof Datetime d)
            ps.setTimestamp(index, d.isEmpty() ? null : new Timestamp(d.getTimestamp()));
        else if (value instanceof Boolean b)
            ps.setBoolean(index, b);
        else if (value instanceof Enum<?> e)
            ps.setInt(index, e.ordinal());
        else if (value instanceof java.math.BigDecimal d)
            ps.setBigDecimal(index, d);
        else
            ps.setObject(index, value);
    }

    /** The table this data set writes to: the first one named after "from" in its SQL. */
    private String table() {
        Matcher m = TABLE.matcher(sqlText.text());
        if (!m.find())
            throw new IllegalStateException("no table in the SQL: " + sqlText.text());
        return m.group(1);
    }

    private Set<String> columns(String table) {
        return columns.computeIfAbsent(table.toLowerCase(), key -> {
            Set<String> names = new HashSet<>();
            try (Statement st = connection().createStatement();
                    ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    names.add(meta.getColumnName(i).toLowerCase());
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + ": columns of " + table, e);
            }
            return names;
        });
    }

    private Connection connection() {
        return MysqlDatabase.connection(handle);
    }
}
