// Replacement for the outside framework's session type: who is signed in, and what the request keeps open.
package cn.cerc.db.core;

public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /** Closes what the session keeps open (its database connection, say). */
    @Override
    void close();
}
