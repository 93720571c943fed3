// Part of the replacement for the outside framework's data layer: the session's JDBC connection to MariaDB.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/**
 * One connection a session, opened on first use from the settings mysql.url, mysql.user and
 * mysql.password, and closed when the session closes.
 */
public final class MysqlDatabase {
    private static final String KEY = MysqlDatabase.class.getName();

    private MysqlDatabase() {
    }

    public static Connection connection(IHandle handle) {
        Object value = handle.getSession().getProperty(KEY);
        if (value instanceof Connection conn)
            return conn;
        Connection conn = open();
        handle.getSession().setProperty(KEY, conn);
        return conn;
    }

    /**
     * A new connection from the settings, for work outside a session; the caller closes it. Its
     * sql_mode is not strict: the program writes '' for a missing number (SvrWareTranDC.modify and
     * others), which a server without strict mode stores as 0.
     */
    public static Connection open() {
        try {
            // registers the driver also where DriverManager started before it was on the class path (mvn exec:java)
            Class.forName("org.mariadb.jdbc.Driver");
            Connection conn = DriverManager.getConnection(ServerConfig.getProperty("mysql.url"),
                    ServerConfig.getProperty("mysql.user"), ServerConfig.getProperty("mysql.password"));
            try (Statement st = conn.createStatement()) {
                st.execute("set sql_mode='NO_ENGINE_SUBSTITUTION'");
            }
            return conn;
        } catch (SQLException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot connect to the database: " + e.getMessage(), e);
        }
    }
}
