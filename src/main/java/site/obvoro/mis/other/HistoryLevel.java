package site.obvoro.mis.other;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * How long a history record is kept; append writes one record of what a user did to the table
 * history_record (the level tells when it may be purged).
 */
public enum HistoryLevel {
    /**
     * The constant's name is stored in Level_, so renaming one separates it from rows already
     * written.
     */
    Month3, Year1;

    /** Records the text as done by the current user in the current corporation. */
    public void append(IHandle handle, String content) {
        // An empty Type_ marks a record with no subject.
        write(handle, "", content);
    }

    /** Records the text under the given subject. */
    public void append(IHandle handle, HistoryType type, String content) {
        write(handle, type.name(), content);
    }

    private void write(IHandle handle, String type, String content) {
        String sql = "insert into history_record (CorpNo_,UserCode_,Level_,Type_,Content_,AppDate_) values (?,?,?,?,?,?)";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, handle.getUserCode());
            ps.setString(3, name());
            ps.setString(4, type);
            ps.setString(5, content);
            // The time comes from the application's clock, not the database's.
            ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed write is thrown unchecked, so the caller's action fails with it.
            throw new IllegalStateException("cannot write the history: " + e.getMessage(), e);
        }
    }
}
