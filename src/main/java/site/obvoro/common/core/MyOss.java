package site.obvoro.common.core;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.fileupload.FileItem;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.core.DataValidateException;

/**
 * Uploaded files of the corporation in the storage (ObvoroOss), and their links to owners (a user
 * or a document) under keys, kept in the table oss_link.
 */
public class MyOss {
    private final IHandle handle;

    /** The keys a link is filed under. */
    public static class LinkKey {
        /**
         * Keys default to empty, not null, so an unset key matches Key1_ or Key2_ equal to '' in
         * the update.
         */
        private String key1 = "";
        private String key2 = "";

        public LinkKey key1(String key1) {
            this.key1 = key1;
            return this;
        }

        public LinkKey key2(String key2) {
            this.key2 = key2;
            return this;
        }
    }

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    /** Stores the uploaded file; returns its object id (corp/upload/uuid.ext). */
    public String upload(FileItem item) throws DataValidateException {
        String name = item.getName();
        // Only the last extension is kept: a.tar.gz gives .gz; a null name or one without a dot
        // gives none.
        String ext = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        // Example: corporation 100001 and report.pdf give 100001/upload/<random uuid>.pdf; the
        // random name keeps two uploads of the same file apart.
        String object = String.format("%s/upload/%s%s", handle.getCorpNo(), UUID.randomUUID(), ext);
        try (InputStream in = item.getInputStream()) {
            ObvoroOss.save(object, in);
        } catch (IOException e) {
            // IO failures reach the user as a validation message; the stream is closed either way.
            throw new DataValidateException("文件保存失败：" + e.getMessage());
        }
        return object;
    }

    /** Moves the object's links of this owner and keys to the data of fileLink. */
    public void updateLink(String object, String owner, Consumer<LinkKey> keys, FileLink fileLink) {
        LinkKey key = new LinkKey();
        keys.accept(key);
        // Only rows with exactly this object, owner and both keys change; no match is not an
        // error.
        execute("update oss_link set Data2_=? where CorpNo_=? and Object_=? and Owner_=? and Key1_=? and Key2_=?",
                fileLink.data2(), handle.getCorpNo(), object, owner, key.key1, key.key2);
    }

    /** Links the object to one more owner, keeping its other links. */
    public void appendLink(String object, String owner, Consumer<LinkKey> keys) {
        LinkKey key = new LinkKey();
        keys.accept(key);
        // Data2_ starts empty; the row records who made the link and when.
        execute("insert into oss_link (CorpNo_,Object_,Owner_,Key1_,Key2_,Data2_,AppUser_,AppDate_) values (?,?,?,?,?,'',?,?)",
                handle.getCorpNo(), object, owner, key.key1, key.key2, handle.getUserCode(),
                new Timestamp(System.currentTimeMillis()));
    }

    private void execute(String sql, Object... args) {
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            // JDBC parameters count from 1, hence i + 1.
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Wrapped unchecked so the public link methods declare no SQLException.
            throw new IllegalStateException("cannot write the file link: " + e.getMessage(), e);
        }
    }
}
