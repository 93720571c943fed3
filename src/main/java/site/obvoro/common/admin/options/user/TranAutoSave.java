package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * User option: how often (in seconds) an open document is saved by itself; 0 means never. The
 * value is the Value_ of the user's row in useroptions whose Code_ is this class's simple name.
 */
public final class TranAutoSave {
    /** Used while the user has not set the option: no automatic saving. */
    private static final int DEFAULT_SECOND = 0;

    private TranAutoSave() {
    }

    public static int getSecond(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "useroptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode())
                .eq("Code_", TranAutoSave.class.getSimpleName()).build();
        query.openReadonly();
        return query.eof() || !query.current().hasValue("Value_") ? DEFAULT_SECOND : query.getInt("Value_");
    }
}
