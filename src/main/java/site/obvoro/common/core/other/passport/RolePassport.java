package site.obvoro.common.core.other.passport;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Data permissions of the signed-in user: the customers he may see (table user_cus).
 */
public final class RolePassport {

    private RolePassport() {
    }

    /** The customer codes the user is limited to; empty means no limit. */
    public static List<String> getAllCusList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CusCode_ from %s", "user_cus");
        // Only the rows of the signed-in user in his own corporation.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).build();
        query.openReadonly();
        List<String> list = new ArrayList<>();
        // One code per row, in query order, duplicates kept.
        while (query.fetch())
            list.add(query.getString("CusCode_"));
        return list;
    }
}
