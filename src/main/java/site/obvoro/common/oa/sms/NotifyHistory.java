/*
 * Records one sent text message per call as a row in sms_history. The row is stamped with the
 * handle's corporation and the current time, and the class is static-only.
 */
package site.obvoro.common.oa.sms;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * The record of text messages sent for users (table sms_history).
 */
public final class NotifyHistory {

    private NotifyHistory() {
    }

    public static void append(IHandle handle, String userCode, String phone, String content) {
        String sql = "insert into sms_history (CorpNo_,UserCode_,Phone_,Content_,AppDate_) values (?,?,?,?,?)";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            // The corporation always comes from the handle. Unlike MessageQueue, there is no way
            // to log the message under another corporation.
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, userCode);
            ps.setString(3, phone);
            ps.setString(4, content);
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert surfaces as IllegalStateException with its SQL cause instead of
            // being dropped.
            throw new IllegalStateException("cannot record the message: " + e.getMessage(), e);
        }
    }
}
