package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * User options: rows of useroptions (CorpNo_, UserCode_, Code_ = the option's simple class name,
 * Value_); where the user has not saved one, the option's default applies.
 */
public final class UserOption {
    private UserOption() {
    }

    /** The saved Value_ of the option code for the handle's user, else def. */
    public static String read(IHandle handle, String code, String def) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "useroptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Code_", code)
                .build();
        query.openReadonly();
        // eof is tested first because Value_ can only be read from a current row; a saved empty
        // value also yields def, so empty cannot override a default.
        return query.eof() || query.getString("Value_").isEmpty() ? def : query.getString("Value_");
    }
}
