package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A corporation option: a row of vineoptions (CorpNo_, Code_ = the option's simple class name,
 * Value_). Where the corporation has not saved it, the option's default applies.
 */
public abstract class CorpOption {
    private final String def;

    protected CorpOption(String def) {
        this.def = def;
    }

    /** The Code_ under which the option is saved. */
    public String getKey() {
        // Renaming a subclass changes its key, which leaves values saved under the old name
        // unused.
        return getClass().getSimpleName();
    }

    public String getValue(IHandle handle) {
        return read(handle, getKey(), def);
    }

    /** The saved Value_ of the option code for the handle's corporation, else def. */
    public static String read(IHandle handle, String code, String def) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "vineoptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        // A missing row and an empty Value_ both give def, so a saved empty value never overrides
        // the default.
        return query.eof() || query.getString("Value_").isEmpty() ? def : query.getString("Value_");
    }

    /** Switch options are on when saved as 1 or true. */
    public static boolean on(String value) {
        // Only "1" or "true" (in any case) count as on. "0", "yes" and null are off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
