package site.obvoro.common.cache;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;

/**
 * The users of the system, read from the table userinfo (Code_ is the user code, Name_ the name).
 */
public final class UserList {

    private UserList() {
    }

    /**
     * The user's name; the code itself when there is no such user, so an empty code gives "".
     */
    public static String getName(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return "";
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Name_ from %s", "userinfo");
            query.addWhere().eq("Code_", userCode).build();
            query.openReadonly();
            return query.eof() ? userCode : query.getString("Name_");
        }
    }
}
