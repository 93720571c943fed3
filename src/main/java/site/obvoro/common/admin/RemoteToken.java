package site.obvoro.common.admin;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * Calls into another corporation (book): a session like the caller's, but for that corporation.
 * The properties "corp_no" and "user_code" name the corporation and user the call runs as; all
 * other properties (the database connection, say) are the caller's session's.
 */
public class RemoteToken implements IHandle {
    private ISession session;

    public RemoteToken(IHandle handle, String corpNo) {
        // Each token gets a new session that wraps the caller's session.
        this.session = new RemoteSession(handle.getSession(), corpNo);
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    private static final class RemoteSession implements ISession {
        private final ISession owner;
        private final Map<String, Object> items = new HashMap<>();

        RemoteSession(ISession owner, String corpNo) {
            this.owner = owner;
            items.put("corp_no", corpNo);
            // The user code is copied here, so a later change of the caller's user is not seen.
            items.put("user_code", owner.getUserCode());
        }

        @Override
        public String getCorpNo() {
            return (String) items.get("corp_no");
        }

        @Override
        public String getUserCode() {
            return (String) items.get("user_code");
        }

        @Override
        public String getUserName() {
            // The user name always comes from the caller's session.
            return owner.getUserName();
        }

        @Override
        public Object getProperty(String key) {
            // Only corp_no and user_code are overridden; every other key is read from the caller's
            // session.
            return items.containsKey(key) ? items.get(key) : owner.getProperty(key);
        }

        @Override
        public void setProperty(String key, Object value) {
            // Writes to any other key change the caller's session too.
            if (items.containsKey(key))
                items.put(key, value);
            else
                owner.setProperty(key, value);
        }

        @Override
        public void close() {
            // what it opens belongs to the caller's session, which closes it
        }
    }
}
