// Replacement for the outside framework's cn.cerc.db.core.SqlWhere: the where clause of an SQL text.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.Table;

/**
 * Conditions joined by "and" (or by "or" after or()); AND() opens a group that goes in parentheses.
 * build() appends "where ..." to the SQL text. Values are inlined as SQL literals: texts quoted and
 * escaped, booleans as 1/0, enums as their ordinal, dates as 'yyyy-MM-dd[ HH:mm:ss]'.
 */
public class SqlWhere {

    /** Where like() puts the wildcard: All = '%x%', Right = 'x%'. */
    public enum LinkOptionEnum {
        All, Right
    }

    private final SqlText sqlText;
    // each entry: " and " / " or " followed by a condition text or a group (SqlWhere)
    private final List<Object[]> items = new ArrayList<>();
    private String nextLink = " and ";
    private DataRow dataRow;

    public SqlWhere() {
        this(new SqlText());
    }

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    /** Conditions on "select * from" the entity's @Table. */
    public static SqlWhere create(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        return new SqlWhere(new SqlText().add("select * from " + (table != null ? table.name() : clazz.getSimpleName())));
    }

    /** As create(clazz); with @EntityKey(corpNo = true) the rows are also limited to the handle's corp. */
    public static SqlWhere create(IHandle handle, Class<?> clazz) {
        SqlWhere where = create(clazz);
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo())
            for (String field : key.fields())
                if ("corpno".equalsIgnoreCase(field.replace("_", "")))
                    where.eq(field, handle.getCorpNo());
        return where;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    /** The row that eq(field) takes its values from. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    private SqlWhere add(Object condition) {
        items.add(new Object[] { items.isEmpty() ? "" : nextLink, condition });
        nextLink = " and ";
        return this;
    }

    /** field = the data row's value of the field (named without its "alias."), when it has one. */
    public SqlWhere eq(String field) {
        String key = field.substring(field.lastIndexOf('.') + 1);
        return dataRow != null && dataRow.hasValue(key) ? eq(field, dataRow.getValue(key)) : this;
    }

    public SqlWhere eq(String field, Object value) {
        return add(value == null ? field + " is null" : field + "=" + literal(value));
    }

    public SqlWhere neq(String field, Object value) {
        return add(value == null ? field + " is not null" : field + "<>" + literal(value));
    }

    public SqlWhere gt(String field, Object value) {
        return add(field + ">" + literal(value));
    }

    public SqlWhere gte(String field, Object value) {
        return add(field + ">=" + literal(value));
    }

    public SqlWhere lt(String field, Object value) {
        return add(field + "<" + literal(value));
    }

    public SqlWhere lte(String field, Object value) {
        return add(field + "<=" + literal(value));
    }

    public SqlWhere between(String field, Object from, Object to) {
        return add(field + " between " + literal(from) + " and " + literal(to));
    }

    /** field in (values); an empty list matches nothing. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return add("1=0");
        return add(field + " in (" + String.join(",", values.stream().map(SqlWhere::literal).toList()) + ")");
    }

    /** (a,b) in (('x',1),('y',2)): the fields together match one of the value groups. */
    public SqlWhere inGroup(List<String> fields, List<Object[]> groups) {
        if (groups.isEmpty())
            return add("1=0");
        List<String> items = new ArrayList<>();
        for (Object[] group : groups)
            items.add("(" + String.join(",", Arrays.stream(group).map(SqlWhere::literal).toList()) + ")");
        return add("(" + String.join(",", fields) + ") in (" + String.join(",", items) + ")");
    }

    /** field in (list), the list being SQL text already quoted and joined by commas. */
    public SqlWhere in(String field, String list) {
        return add(field + " in (" + list + ")");
    }

    public SqlWhere isNull(String field, boolean isNull) {
        return add(field + (isNull ? " is null" : " is not null"));
    }

    /** field like '%value%' */
    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    /** field like the value (after any characters with All); "*" in the value stands for any characters, as in byField. */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String text = Utils.safeString(value).replace("%", "\\%").replace("_", "\\_").replace("*", "%");
        return add(field + " like '" + (option == LinkOptionEnum.All ? "%" : "") + text + "%'");
    }

    /** The next condition is joined by "or". */
    public SqlWhere or() {
        nextLink = " or ";
        return this;
    }

    /** A group joined to these conditions by "and"; its own conditions go in parentheses. */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(sqlText);
        add(group);
        return group;
    }

    public int size() {
        return items.size();
    }

    public SqlWhere clear() {
        items.clear();
        nextLink = " and ";
        return this;
    }

    /** Appends "where ..." (nothing when there is no condition) and returns the SQL text. */
    public SqlText build() {
        if (!items.isEmpty())
            sqlText.add("where " + this);
        return sqlText;
    }

    /** The conditions alone: "a='x' and (b like '%y%' or c like '%y%')". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object[] item : items) {
            if (item[1] instanceof SqlWhere group) {
                if (group.size() == 0)
                    continue;
                sb.append(sb.length() == 0 ? "" : item[0]).append('(').append(group).append(')');
            } else
                sb.append(sb.length() == 0 ? "" : item[0]).append(item[1]);
        }
        return sb.toString();
    }

    static String literal(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Boolean b)
            return b ? "1" : "0";
        if (value instanceof Number)
            return value.toString();
        if (value instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        if (value instanceof Variant v)
            return literal(v.value());
        return "'" + Utils.safeString(Variant.asString(value)) + "'";
    }
}
