// Replacement for the outside framework's cn.cerc.db.core.SqlText: the text of an SQL command being built.
package cn.cerc.db.core;

/**
 * SQL text built line by line; values are already inlined. The row limit is kept apart so that
 * more text can follow it; whoever runs the command applies it.
 */
public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private int maximum = 0;

    public SqlText() {
    }

    /** The kind of database the text is written for; every kind runs on MariaDB here. */
    public SqlText(SqlServerType type) {
    }

    /** A text starting with the given line. */
    public SqlText(String format, Object... args) {
        add(format, args);
    }

    /** Appends a line; with arguments the line is a String.format pattern, without them it is taken as it is. */
    public SqlText add(String format, Object... args) {
        if (text.length() > 0)
            text.append(' ');
        text.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public String text() {
        return text.toString();
    }

    /** Limits the rows the command returns; 0 (the default) returns all. */
    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public int maximum() {
        return maximum;
    }

    @Override
    public String toString() {
        return text();
    }
}
