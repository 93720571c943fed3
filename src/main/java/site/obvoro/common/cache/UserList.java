package site.obvoro.common.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * The users of the system, read from the table userinfo (Code_ is the user code, Name_ the name).
 * Rows read are kept for a minute, since pages ask for the same users once per line.
 */
public final class UserList {
    /**
     * After a minute the row is read again. A missing user is cached too, as a null row.
     */
    private static final long KEEP_MILLIS = 60_000;
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private record Entry(DataRow row, long time) {
    }

    private UserList() {
    }

    /** The list, to look users up with {@link #get(String)}. */
    public static UserList build() {
        // The instance holds no state. get reads the same static cache as getName.
        return new UserList();
    }

    /** The user of this code, empty when there is none. */
    public Optional<UserInfoEntity> get(String userCode) {
        DataRow row = read(userCode);
        return row == null ? Optional.empty() : Optional.of(row.asEntity(UserInfoEntity.class));
    }

    /**
     * The user's name; the code itself when there is no such user, so an empty code gives "".
     */
    public static String getName(String userCode) {
        DataRow row = read(userCode);
        // A missing user yields the code itself. A null or empty code yields "".
        return row == null ? (userCode == null ? "" : userCode) : row.getString("Name_");
    }

    /** Forgets the cached row of the user, after the user was changed. */
    public static void remove(String userCode) {
        // Only this user's entry is dropped. The next read queries the table again.
        CACHE.remove(userCode);
    }

    private static DataRow read(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return null;
        Entry entry = CACHE.get(userCode);
        if (entry == null || System.currentTimeMillis() - entry.time() > KEEP_MILLIS) {
            try (AppSession session = new AppSession()) {
                MysqlQuery query = new MysqlQuery(new Handle(session));
                query.add("select * from %s", "userinfo");
                // Looks the user up by Code_ alone, across every corporation.
                query.addWhere().eq("Code_", userCode).build();
                query.openReadonly();
                entry = new Entry(query.eof() ? null : query.current(), System.currentTimeMillis());
            }
            CACHE.put(userCode, entry);
        }
        return entry.row();
    }
}
