package site.obvoro.common.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.ui.core.UrlRecord;
import site.obvoro.common.MongoTable;

/**
 * A toolbar link to the attachments of a document (its number passed as tbNo), showing how many
 * files are attached as a badge: "夹带附档 (2)".
 */
public class NumBadgeItem {

    public static UrlRecord get(UICustomPage page, String caption, String url, String tbNo) {
        AbstractForm form = page.getForm();
        // The table name cannot be a bound parameter, so only the corp and document number are
        // bound; documents with the same number in other corps are not counted.
        String sql = "select count(*) from " + MongoTable.getTemplate() + " where corpNo_=? and tbNo_=?";
        int count;
        try (PreparedStatement ps = MysqlDatabase.connection(form).prepareStatement(sql)) {
            ps.setString(1, form.getCorpNo());
            ps.setString(2, tbNo);
            try (ResultSet rs = ps.executeQuery()) {
                // count(*) returns one row; 0 only covers an empty result.
                count = rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // With no attachments the caption stays bare, "夹带附档" rather than "夹带附档 (0)".
        String name = count > 0 ? String.format("%s (%d)", caption, count) : caption;
        return new UrlRecord().setName(name).setSite(url).putParam("tbNo", tbNo);
    }
}
