// Replacement for the outside framework's cn.cerc.db.mysql.Transaction: a database transaction on the session's connection.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

/**
 * Begins a transaction unless one is already running on the connection; only the outermost
 * Transaction commits or rolls back. Closing without commit() rolls back.
 */
public class Transaction implements AutoCloseable {
    private final Connection conn;
    // false for a Transaction opened inside another one: it leaves the work to the outer one.
    private final boolean active;
    private boolean committed;

    public Transaction(IHandle handle) {
        this.conn = MysqlDatabase.connection(handle);
        try {
            this.active = conn.getAutoCommit();
            if (active)
                conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin a transaction: " + e.getMessage(), e);
        }
    }

    public void commit() {
        if (!active)
            return;
        try {
            conn.commit();
            committed = true;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot commit: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (!active)
            return;
        try {
            if (!committed)
                conn.rollback();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot end the transaction: " + e.getMessage(), e);
        }
    }
}
