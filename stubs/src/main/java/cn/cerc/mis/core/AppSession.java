// Part of the replacement for the outside framework: the signed-in session. Sign-in is not rebuilt; every
// session is the stand-in user, book (corp) and permissions named in the settings.
package cn.cerc.mis.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;

public class AppSession implements ISession {
    private final Map<String, Object> items = new HashMap<>();

    @Override
    public String getCorpNo() {
        return ServerConfig.getProperty("app.corp.no");
    }

    @Override
    public String getUserCode() {
        return ServerConfig.getProperty("app.user.code");
    }

    @Override
    public String getUserName() {
        return ServerConfig.getProperty("app.user.name");
    }

    /** The version of the client program (setting app.version). */
    public String getVersion() {
        return ServerConfig.getProperty("app.version", "1");
    }

    /** The permission codes of the user; "*" grants every permission. */
    public List<String> getPermissions() {
        return Arrays.asList(ServerConfig.getProperty("app.user.permissions", "").split("\\s*[,;]\\s*"));
    }

    @Override
    public Object getProperty(String key) {
        return items.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        items.put(key, value);
    }

    @Override
    public void close() {
        for (Object value : items.values())
            if (value instanceof AutoCloseable res)
                try {
                    res.close();
                } catch (Exception e) {
                    // closing is best effort: the request is over
                }
        items.clear();
    }
}
