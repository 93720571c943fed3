package site.obvoro.common.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.admin.entity.OurInfoEntity;

/**
 * The corporations (books) of the system, read from the table ourinfo (CorpNo_, ShortName_,
 * Name_). Rows read are kept for a minute.
 */
public final class OurInfoList {
    /**
     * After a minute the row is read again. A missing corporation is cached too, as a null row, so
     * it is looked up again only after this time.
     */
    private static final long KEEP_MILLIS = 60_000;
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private record Entry(DataRow row, long time) {
    }

    private OurInfoList() {
    }

    /** The corporation of this number, empty when there is none. */
    public static Optional<OurInfoEntity> get(String corpNo) {
        DataRow row = read(corpNo);
        return row == null ? Optional.empty() : Optional.of(row.asEntity(OurInfoEntity.class));
    }

    /** The short name; the number itself when there is no such corporation. */
    public static String getShortName(String corpNo) {
        DataRow row = read(corpNo);
        return row == null ? corpNo : row.getString("ShortName_");
    }

    /** The full name; the number itself when there is no such corporation. */
    public static String getName(String corpNo) {
        DataRow row = read(corpNo);
        return row == null ? corpNo : row.getString("Name_");
    }

    private static DataRow read(String corpNo) {
        // Null or empty numbers are neither looked up nor cached.
        if (corpNo == null || corpNo.isEmpty())
            return null;
        Entry entry = CACHE.get(corpNo);
        // Two threads may both miss and both query. The later put wins, and the only cost is a
        // repeated read.
        if (entry == null || System.currentTimeMillis() - entry.time() > KEEP_MILLIS) {
            // Uses a session of its own, closed as soon as the row is read.
            try (AppSession session = new AppSession()) {
                MysqlQuery query = new MysqlQuery(new Handle(session));
                query.add("select * from %s", "ourinfo");
                query.addWhere().eq("CorpNo_", corpNo).build();
                query.openReadonly();
                entry = new Entry(query.eof() ? null : query.current(), System.currentTimeMillis());
            }
            CACHE.put(corpNo, entry);
        }
        return entry.row();
    }
}
