// Replacement for the outside framework's cn.cerc.db.queue.sqlmq.SqlmqGroup: a stand-in reading message groups from MariaDB.
package cn.cerc.db.queue.sqlmq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import cn.cerc.db.mysql.MysqlDatabase;

/** Message groups are rows of the table sqlmq_group (project_, group_code_, total_num_, done_num_). */
public final class SqlmqGroup {

    private SqlmqGroup() {
    }

    /** The newest group of the project (and of the group code, when one is given). */
    public static Optional<MessageGroupRecord> getLastGroupCode(String project, String groupCode) {
        String sql = "select project_,group_code_,total_num_,done_num_ from sqlmq_group where project_=?"
                + (groupCode != null ? " and group_code_=?" : "") + " order by UID_ desc limit 1";
        try (Connection conn = MysqlDatabase.open(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, project);
            if (groupCode != null)
                ps.setString(2, groupCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return Optional.empty();
                int total = rs.getInt(3), done = rs.getInt(4);
                return Optional.of(new MessageGroupRecord(rs.getString(1), rs.getString(2), total, done, done >= total));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }
}
