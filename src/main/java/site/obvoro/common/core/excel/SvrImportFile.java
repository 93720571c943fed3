/*
 * Plain JDBC helpers over import_file and import_file_detail. Each one takes the connection that
 * MysqlDatabase gives for the handle and closes only its own statement and result set.
 * ImportExcelPage drives them in order. insert creates the file row with zero counts and fills the
 * entity's UID_, addDetail adds one row for each imported row under that UID_, and updateCount
 * writes the final counts. list feeds the page's history. Only getAssociateDataUidList is public,
 * and it turns SQLException into IllegalStateException, where the other helpers pass it on.
 */
package site.obvoro.common.core.excel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import site.obvoro.common.core.entity.ImportFileEntity;

/**
 * The record of imported Excel files (import_file) and of the records each row made
 * (import_file_detail: FileId_, It_, DataUID_, Success_, Message_).
 */
public final class SvrImportFile {

    private SvrImportFile() {
    }

    /** The UID_ of the records that the file's rows made for this menu. */
    public static List<Integer> getAssociateDataUidList(IHandle handle, String fileId, String menuCode) {
        List<Integer> list = new ArrayList<>();
        // The join on import_file filters by CorpNo_ and MenuCode_, so a file id of another
        // corporation or menu returns nothing. Rows without Success_ are left out, and results
        // follow It_.
        String sql = "select d.DataUID_ from import_file_detail d inner join import_file f on f.UID_=d.FileId_"
                + " where f.CorpNo_=? and f.UID_=? and f.MenuCode_=? and d.Success_=1 order by d.It_";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, fileId);
            ps.setString(3, menuCode);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    list.add(rs.getInt(1));
            }
        } catch (SQLException e) {
            // The checked SQLException is rethrown unchecked with the same message and cause, so
            // callers need no throws clause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return list;
    }

    /** The files imported for the menu, newest first. */
    static List<ImportFileEntity> list(IHandle handle, String menuCode) throws SQLException {
        List<ImportFileEntity> list = new ArrayList<>();
        String sql = "select UID_,FileName_,Total_,Succeed_,Fail_,AppDate_ from import_file where CorpNo_=? and MenuCode_=?"
                + " order by UID_ desc limit 20";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, menuCode);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ImportFileEntity item = new ImportFileEntity();
                    item.setUID_(rs.getInt(1));
                    item.setFileName_(rs.getString(2));
                    item.setTotal_(rs.getInt(3));
                    item.setSucceed_(rs.getInt(4));
                    item.setFail_(rs.getInt(5));
                    item.setAppDate_(new Datetime(rs.getTimestamp(6)));
                    list.add(item);
                }
            }
        }
        return list;
    }

    static void insert(IHandle handle, ImportFileEntity item) throws SQLException {
        Connection conn = MysqlDatabase.connection(handle);
        String sql = "insert into import_file (CorpNo_,MenuCode_,FileName_,Total_,Succeed_,Fail_,AppUser_,AppDate_)"
                + " values (?,?,?,?,0,0,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, item.getCorpNo_());
            ps.setString(2, item.getMenuCode_());
            ps.setString(3, item.getFileName_());
            ps.setInt(4, item.getTotal_());
            ps.setString(5, item.getAppUser_());
            // AppDate_ is taken from the clock at the insert, not from the entity's AppDate_.
            ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // The single inserted row yields one generated key. It becomes the entity's UID_
                // and later the FileId_ of each detail row.
                rs.next();
                item.setUID_(rs.getInt(1));
            }
        }
    }

    static void addDetail(IHandle handle, ImportFileEntity file, int it, ImportResult result) throws SQLException {
        String sql = "insert into import_file_detail (FileId_,It_,DataUID_,Success_,Message_) values (?,?,?,?,?)";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            ps.setInt(1, file.getUID_());
            ps.setInt(2, it);
            // For a failure built with ImportResult.fail(String), uid is 0, so DataUID_ holds 0
            // and Success_ false. getAssociateDataUidList skips such rows by Success_.
            ps.setInt(3, result.uid());
            ps.setBoolean(4, result.ok());
            ps.setString(5, result.message());
            ps.executeUpdate();
        }
    }

    static void updateCount(IHandle handle, ImportFileEntity file) throws SQLException {
        String sql = "update import_file set Succeed_=?,Fail_=? where UID_=?";
        // The counts come from the entity, so setSucceed_ and setFail_ must be called before this.
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            ps.setInt(1, file.getSucceed_());
            ps.setInt(2, file.getFail_());
            ps.setInt(3, file.getUID_());
            ps.executeUpdate();
        }
    }
}
