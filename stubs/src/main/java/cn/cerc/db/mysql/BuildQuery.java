// Replacement for the outside framework's cn.cerc.db.mysql.BuildQuery: a query put together from a select text and conditions.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.Utils;

/**
 * Callers add the select text and the conditions in any order; open() runs all the added text,
 * then "where" with the conditions joined by "and". Values are inlined as SQL literals.
 */
public class BuildQuery {
    private final MysqlQuery dataSet;
    private final SqlText select = new SqlText();
    private final List<String> conditions = new ArrayList<>();
    private String orderText = "";
    private int offset = 0;
    private int maximum = 0;

    public BuildQuery(IHandle handle) {
        this.dataSet = new MysqlQuery(handle);
    }

    /**
     * field='text', field=1/0 for a boolean, field=number for a number; nothing for an empty value. In a
     * text "*" stands for any characters: "BD*" is field like 'BD%', "*" alone gives no condition.
     */
    public BuildQuery byField(String field, Object value) {
        if (value instanceof String text && text.contains("*")) {
            if (!"*".equals(text))
                conditions.add(field + " like " + literal(text.replace("*", "%")));
        } else if (!isEmpty(value))
            conditions.add(field + "=" + literal(value));
        return this;
    }

    /** null or an empty text (an unfilled search field, an empty date): no condition. */
    private static boolean isEmpty(Object value) {
        return value == null || (!(value instanceof Number) && String.valueOf(value).isEmpty());
    }

    private static String literal(Object value) {
        if (value instanceof Boolean b)
            return b ? "1" : "0";
        if (value instanceof Number)
            return value.toString();
        return "'" + Utils.safeString(value instanceof Datetime d ? d.toString() : String.valueOf(value)) + "'";
    }

    /** A condition given as SQL text. */
    public BuildQuery byParam(String condition) {
        conditions.add("(" + condition + ")");
        return this;
    }

    /** field between from and to (dates, numbers or texts); an empty bound leaves that side open. */
    public BuildQuery byBetween(String field, Object from, Object to) {
        if (isEmpty(from) || isEmpty(to)) {
            if (!isEmpty(from))
                conditions.add(field + ">=" + literal(from));
            if (!isEmpty(to))
                conditions.add(field + "<=" + literal(to));
        } else
            conditions.add(String.format("%s between %s and %s", field, literal(from), literal(to)));
        return this;
    }

    /** field in ('a','b',...); no values match no row. */
    public BuildQuery byRange(String field, String[] values) {
        List<String> items = new ArrayList<>();
        for (String value : values)
            items.add(literal(value));
        conditions.add(items.isEmpty() ? "1=0" : field + " in (" + String.join(",", items) + ")");
        return this;
    }

    /** Text that follows the conditions: "group by ...", "order by ...". */
    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setOrder(String orderText) {
        return setOrderText(orderText);
    }

    public String getOrderText() {
        return orderText;
    }

    /** Rows to skip before the first one returned (used with setMaximum). */
    public BuildQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    /** (a like '%text%' or b like '%text%'): the text appears in one of the fields. */
    public BuildQuery byLink(String[] fields, String text) {
        List<String> items = new ArrayList<>();
        for (String field : fields)
            items.add(String.format("%s like '%%%s%%'", field, Utils.safeString(text)));
        conditions.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    /** Appends a line of the select text; with arguments the line is a String.format pattern. */
    public BuildQuery add(String format, Object... args) {
        select.add(format, args);
        return this;
    }

    /** The whole command: select text, where, order text, limit. */
    public String getCommandText() {
        StringBuilder sb = new StringBuilder(select.text());
        if (!conditions.isEmpty())
            sb.append(" where ").append(String.join(" and ", conditions));
        if (!orderText.isEmpty())
            sb.append(' ').append(orderText);
        if (maximum > 0)
            sb.append(" limit ").append(offset > 0 ? offset + "," : "").append(maximum);
        return sb.toString();
    }

    public MysqlQuery open() {
        dataSet.add(getCommandText());
        return dataSet.open();
    }

    public MysqlQuery openReadonly() {
        dataSet.add(getCommandText());
        return dataSet.openReadonly();
    }

    public MysqlQuery dataSet() {
        return dataSet;
    }
}
