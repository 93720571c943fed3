package site.obvoro.common.core.cache;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Users that stand for a corporation.
 */
public final class UserTool {

    private UserTool() {
    }

    /** The managing user of the corporation (ourinfo.ManageUser_), "" when none. */
    public static String getManageUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ManageUser_ from %s", "ourinfo");
        // corpNo may name any corporation, not only the handle's own.
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.openReadonly();
        // A missing ourinfo row gives empty text, as an empty ManageUser_ does.
        return query.eof() ? "" : query.getString("ManageUser_");
    }
}
