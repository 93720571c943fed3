/*
 * Collects a message for one recipient and writes it as a single user_message row in send. The row
 * is marked unread (Read_ 0) and stamped with the sender's user code and the current time. The
 * setters and append can be called in any order before send. Content keeps growing and is never
 * cleared, so a second send inserts another row with everything appended so far.
 */
package site.obvoro.common.message.queue;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * A message to a user, delivered into the user's inbox (table user_message).
 */
public class MessageQueue {
    private final String userCode;
    private String corpNo;
    private String subject = "";
    private final StringBuilder content = new StringBuilder();
    /**
     * Stays "default" unless changed; MVSubscribeSender sets "subscribe".
     */
    private String kind = "default";

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public MessageQueue append(String text) {
        content.append(text);
        return this;
    }

    public MessageQueue setKind(String kind) {
        this.kind = kind;
        return this;
    }

    /** Delivers the message; the corporation is the handle's unless set. */
    public void send(IHandle handle) {
        String sql = "insert into user_message (CorpNo_,UserCode_,Kind_,Subject_,Content_,Read_,AppUser_,AppDate_)"
                + " values (?,?,?,?,?,0,?,?)";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            // A corporation given by setCorpNo wins. Otherwise the handle's corporation is used,
            // so a caller can deliver into another corporation's inbox.
            ps.setString(1, corpNo != null ? corpNo : handle.getCorpNo());
            ps.setString(2, userCode);
            ps.setString(3, kind);
            ps.setString(4, subject);
            ps.setString(5, content.toString());
            ps.setString(6, handle.getUserCode());
            ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // SQL failures become an unchecked IllegalStateException that keeps the cause, so
            // callers declare no SQLException.
            throw new IllegalStateException("cannot send the message: " + e.getMessage(), e);
        }
    }
}
