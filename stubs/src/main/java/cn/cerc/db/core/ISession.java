// Replacement for the outside framework's session type: who is signed in, and what the request keeps open.
package cn.cerc.db.core;

public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    /** The version of the program the session runs (setting app.version, default "1"). */
    default String getVersion() {
        return ServerConfig.getProperty("app.version", "1");
    }

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /** Closes what the session keeps open (its database connection, say). */
    @Override
    void close();
}
