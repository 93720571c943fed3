// Replacement for the outside framework's cn.cerc.db.mysql.BuildQuery: a query put together from a select text and conditions.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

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

    public BuildQuery(IHandle handle) {
        this.dataSet = new MysqlQuery(handle);
    }

    /** field='text', field=1/0 for a boolean, field=number for a number. */
    public BuildQuery byField(String field, Object value) {
        String literal;
        if (value instanceof Boolean b)
            literal = b ? "1" : "0";
        else if (value instanceof Number)
            literal = value.toString();
        else
            literal = "'" + Utils.safeString(String.valueOf(value)) + "'";
        conditions.add(field + "=" + literal);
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

    public MysqlQuery open() {
        dataSet.add(select.text());
        if (!conditions.isEmpty())
            dataSet.add("where " + String.join(" and ", conditions));
        return dataSet.open();
    }

    public MysqlQuery dataSet() {
        return dataSet;
    }
}
