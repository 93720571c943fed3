// Replacement for the outside framework's cn.cerc.db.dao.BatchScript: several SQL commands run one after another.
package cn.cerc.db.dao;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * SQL text collected by add(); exec() splits it at the semicolons outside quotes and runs each
 * command on the session's connection, so they join an open Transaction. A failing command throws.
 */
public class BatchScript {
    private final IHandle handle;
    private final StringBuilder text = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    /** Appends a line; with arguments the line is a String.format pattern, without them it is taken as it is. */
    public BatchScript add(String format, Object... args) {
        text.append(args.length == 0 ? format : String.format(format, args)).append('\n');
        return this;
    }

    /** Ends the command added so far. */
    public BatchScript addSemicolon() {
        text.append(";\n");
        return this;
    }

    public BatchScript exec() {
        String sql = null;
        try (Statement st = MysqlDatabase.connection(handle).createStatement()) {
            for (String item : commands(text.toString())) {
                sql = item;
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
        return this;
    }

    private static List<String> commands(String script) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (quote != 0) {
                if (c == '\\' && i + 1 < script.length())
                    sb.append(c).append(c = script.charAt(++i));
                else {
                    sb.append(c);
                    if (c == quote)
                        quote = 0;
                }
                continue;
            }
            if (c == ';') {
                if (!sb.toString().isBlank())
                    list.add(sb.toString().trim());
                sb.setLength(0);
                continue;
            }
            if (c == '\'' || c == '"' || c == '`')
                quote = c;
            sb.append(c);
        }
        if (!sb.toString().isBlank())
            list.add(sb.toString().trim());
        return list;
    }
}
