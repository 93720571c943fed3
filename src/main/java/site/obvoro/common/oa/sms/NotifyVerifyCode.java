package site.obvoro.common.oa.sms;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.core.AppSession;

/**
 * A text message with a verification code. There is no SMS gateway here: sending puts the message
 * into the table sms_outbox, where it can be read.
 */
public class NotifyVerifyCode {
    private final String code;
    private String message = "";

    public NotifyVerifyCode(String code) {
        this.code = code;
    }

    public String getTemplateText() {
        // The text promises 5 minutes of validity, but nothing in this class enforces that expiry.
        return String.format("您的验证码为 %s，5分钟内有效，请勿泄露给他人。", code);
    }

    /** Sends the message to the phone on behalf of the book; false (see getMessage) when it failed. */
    public boolean send(String corpNo, String phone) {
        // Only exactly 11 digits pass. A null phone, separators or a prefix fail here, with the
        // reason stored in message.
        if (phone == null || !phone.matches("\\d{11}")) {
            message = "手机号码不正确：" + phone;
            return false;
        }
        String sql = "insert into sms_outbox (CorpNo_,Phone_,Content_,AppDate_) values (?,?,?,?)";
        // A fresh AppSession supplies the connection, and try-with-resources closes it together
        // with the statement. The caller's session is not used.
        try (AppSession session = new AppSession();
                PreparedStatement ps = MysqlDatabase.connection(new Handle(session)).prepareStatement(sql)) {
            ps.setString(1, corpNo);
            ps.setString(2, phone);
            ps.setString(3, getTemplateText());
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // Failures are reported through getMessage instead of being thrown. A later successful
            // send does not clear message.
            message = e.getMessage();
            return false;
        }
    }

    public String getMessage() {
        return message;
    }
}
