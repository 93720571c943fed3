/*
 * Lists, stores, deletes and sends the attachments of one document. Each file is kept in the
 * storage under a path per corporation and has one row in the template table. Every action first
 * finds the document number through tbNo(), from the request or else from the owning form's modify
 * buffer, so the owning form must call setFormId before it hands over its actions. upload and
 * deleteFile leave a message in the user's buffer for formId.uploadFile and redirect to the list,
 * where execute shows the message once and then clears it.
 */
package site.obvoro.common.core.other;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.MongoTable;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * The attachments of a document (request parameter tbNo, else the number the form's modify page
 * keeps): files stored as {corp}/template/{tbNo}/{name} in the storage and listed in the table
 * MongoTable.getTemplate(). The owning form hands its uploadFile, upload and deleteFile actions
 * to this bean after setFormId. Primary among its subclasses when looked up by this type.
 */
@Component
@Primary
@Scope("prototype")
public class FrmUploadFile extends CustomForm {
    /**
     * Each entry is {url, caption}, and each one becomes a left menu of the header, in the order
     * added.
     */
    private final List<String[]> menus = new ArrayList<>();
    /**
     * Kept as the default, it names this bean's own actions, and listUrl then sends back to this
     * form's own page.
     */
    private String formId = "FrmUploadFile";
    private boolean newStatusEnum;
    private Consumer<DataSet> dataCallBack;
    /**
     * The identity by default, so a stored name equals the uploaded base name unless the form sets
     * cusFileName.
     */
    private Function<String, String> cusFileName = name -> name;

    public void addMenuPath(String url, String caption) {
        menus.add(new String[] { url, caption });
    }

    /** The form whose actions (formId.uploadFile, .upload, .deleteFile) this page uses. */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /** The document states are those of TBStatusEnum (shown in the page's title line). */
    public void isNewStatusEnum() {
        this.newStatusEnum = true;
    }

    /** Lets the form filter or mark the listed files before they are shown. */
    public void dataCallBack(Consumer<DataSet> dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /** Names the stored files (the uploaded name goes in). */
    public void cusFileName(Function<String, String> cusFileName) {
        this.cusFileName = cusFileName;
    }

    /** The list of attachments with an upload form. */
    @Override
    public IPage execute() {
        // Read once and used for the list, the upload action and every link, so they all refer to
        // the same document.
        String tbNo = tbNo();
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        menus.forEach(m -> header.addLeftMenu(m[0], m[1]));
        header.setPageTitle("附件");
        DataSet files = list(tbNo);
        if (dataCallBack != null) {
            // Moves to the first row before the callback, so the callback starts at the first
            // listed file.
            files.first();
            dataCallBack.accept(files);
        }
        // The same buffer key that message() writes. The message is shown and then set to empty,
        // so a reload of the list does not show it again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            String msg = buff.getString("msg");
            if (msg != null && !msg.isEmpty()) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        page.appendContent(html -> {
            html.println("<div class='uploadFile'><p>单号：%s</p>", escape(tbNo));
            html.println("<form method='post' enctype='multipart/form-data' action='%s.upload?tbNo=%s'>", formId,
                    escape(tbNo));
            html.println("<input type='file' name='file' multiple> <button type='submit'>上传</button></form>");
            html.println("<table class='dataGrid'><tr><th>文件名</th><th>大小</th><th>上传时间</th><th></th></tr>");
            for (var row : files) {
                String name = row.getString("fileName_");
                // The file name is URL-encoded so that a name with & or spaces stays one
                // parameter; the whole query is then HTML-escaped for the attribute.
                String q = String.format("tbNo=%s&fileName=%s", tbNo, URLEncoder.encode(name, StandardCharsets.UTF_8));
                html.println("<tr><td><a href='FrmUploadFile.download?%s'>%s</a></td><td>%s</td><td>%s</td>"
                        + "<td><a href='%s.deleteFile?%s'>删除</a></td></tr>", escape(q), name.replace("<", "&lt;"),
                        row.getString("fileSize_"), row.getString("uploadTime_"), formId, escape(q));
            }
            html.println("</table></div>");
        });
        return page;
    }

    /** Stores the uploaded files as attachments and goes back to the list. */
    public IPage upload() throws FileUploadException, IOException {
        String tbNo = tbNo();
        int count = 0;
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(getRequest())) {
            // Skips plain form fields and file inputs with no file chosen, which come with size 0.
            if (item.isFormField() || item.getSize() == 0)
                continue;
            // Keeps only the last path segment of the name the browser sends (dir/a.pdf becomes
            // a.pdf) before cusFileName renames it.
            String name = cusFileName.apply(Path.of(item.getName()).getFileName().toString());
            try (InputStream in = item.getInputStream()) {
                save(tbNo, name, in, item.getSize());
            }
            count++;
        }
        // count stays 0 when the post held no file, and the user is then asked to choose one.
        message(count == 0 ? "请选择要上传的文件" : String.format("已上传 %d 个文件", count));
        return new RedirectPage(this, listUrl(tbNo));
    }

    /** Removes the attachment (parameter fileName) and goes back to the list. */
    public IPage deleteFile() {
        String tbNo = tbNo();
        String name = getRequest().getParameter("fileName");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", MongoTable.getTemplate());
        query.addWhere().eq("corpNo_", getCorpNo()).eq("tbNo_", tbNo).eq("fileName_", name).build();
        // Every row with this corporation, document and file name is deleted, so duplicates of a
        // name all go.
        query.open();
        while (!query.eof())
            query.delete();
        // The row is removed before the file. A failure to delete the file only becomes a message,
        // so the row is gone either way.
        try {
            Files.deleteIfExists(ObvoroOss.file(object(tbNo, name)));
        } catch (IOException e) {
            message("文件删除失败：" + e.getMessage());
        }
        return new RedirectPage(this, listUrl(tbNo));
    }

    /** Sends a stored file: parameters tbNo and fileName, or path (an object of the storage). */
    public IPage download() throws IOException {
        String path = getRequest().getParameter("path");
        // A path parameter is accepted only when ownObject approves it; anything else gets 403
        // before the storage is touched.
        if (path != null && !ownObject(path)) {
            getResponse().sendError(403);
            return null;
        }
        String object = path != null ? path : object(tbNo(), getRequest().getParameter("fileName"));
        Path file = ObvoroOss.file(object);
        if (!Files.exists(file)) {
            getResponse().sendError(404);
            return null;
        }
        // probeContentType may give null for an unknown type, and then the generic binary type is
        // sent.
        String type = Files.probeContentType(file);
        getResponse().setContentType(type != null ? type : "application/octet-stream");
        // URLEncoder turns spaces into +, which the filename* form reads literally, so + is
        // replaced with %20.
        getResponse().setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20"));
        Files.copy(file, getResponse().getOutputStream());
        // The response has already been written, so no page is returned.
        return null;
    }

    /** The list page: the owning form's uploadFile action (this form's own page when used alone). */
    private String listUrl(String tbNo) {
        // Example: with formId FrmUploadFile this gives FrmUploadFile?tbNo=A1, and with formId
        // FrmOrder it gives FrmOrder.uploadFile?tbNo=A1.
        return String.format("%s?tbNo=%s", getClass().getSimpleName().equals(formId) ? formId : formId + ".uploadFile",
                tbNo);
    }

    protected String tbNo() {
        // There may be no request, and then only the buffer is read; an empty parameter also falls
        // through to the buffer.
        String tbNo = getRequest() == null ? null : getRequest().getParameter("tbNo");
        if (tbNo != null && !tbNo.isEmpty())
            return tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            // The number the owning form's modify page put in the buffer; null when that page
            // stored none.
            return buff.getString("tbNo");
        }
    }

    protected void message(String msg) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".uploadFile")) {
            buff.setValue("msg", msg);
        }
    }

    protected String object(String tbNo, String fileName) {
        // Example: corporation 100, document A1 and name a.pdf give 100/template/A1/a.pdf.
        return String.format("%s/template/%s/%s", getCorpNo(), segment(tbNo), segment(fileName));
    }

    private static String segment(String text) {
        // Both / and \ split the text, and any part equal to .. throws IllegalArgumentException;
        // other text, null included, is returned unchanged.
        if (text != null && List.of(text.split("[/\\\\]")).contains(".."))
            throw new IllegalArgumentException("invalid name: " + text);
        return text;
    }

    private boolean ownObject(String path) {
        // A leading slash is dropped. For example, /100/template/A1/a.pdf gives parts 100,
        // template, A1 and a.pdf, which pass when the corporation is 100.
        String[] parts = (path.startsWith("/") ? path.substring(1) : path).split("[/\\\\]");
        if (parts.length < 2 || !parts[0].equals(getCorpNo()))
            return false;
        for (String part : parts)
            if (part.equals(".."))
                return false;
        return true;
    }

    private static String escape(String text) {
        if (text == null)
            return null;
        // & is replaced first, so the & of the entities added after it is not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    /** Stores one attachment of the document, replacing one of the same name. */
    protected void save(String tbNo, String name, InputStream content, long size) throws IOException {
        // The file is stored before the row, so if the storage throws, no row is written.
        ObvoroOss.save(object(tbNo, name), content);
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", MongoTable.getTemplate());
        query.addWhere().eq("corpNo_", getCorpNo()).eq("tbNo_", tbNo).build();
        query.open();
        int it = 0;
        boolean found = false;
        // One pass finds both the highest It_ of the document and whether the name is already
        // there. For example, rows with It_ 1 and 3 give a new file It_ 4.
        while (query.fetch()) {
            it = Math.max(it, query.getInt("It_"));
            found |= name.equals(query.getString("fileName_"));
        }
        // For an existing name the row is edited in place and keeps its It_; otherwise a new row
        // is appended.
        if (found && query.locate("fileName_", name))
            query.edit();
        else
            query.append().setValue("corpNo_", getCorpNo()).setValue("tbNo_", tbNo).setValue("It_", it + 1)
                    .setValue("fileName_", name);
        // Size, time and user are set on both paths, so a replaced file shows its new values.
        query.setValue("fileSize_", size).setValue("uploadTime_", new Datetime()).setValue("appUser_", getUserCode());
        query.post();
    }

    private DataSet list(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select fileName_,fileSize_,It_,uploadTime_ from %s", MongoTable.getTemplate());
        query.addWhere().eq("corpNo_", getCorpNo()).eq("tbNo_", tbNo).build();
        // Ordered by It_, so the list shows files in the order they were first uploaded.
        query.add("order by It_");
        query.openReadonly();
        return new DataSet().appendDataSet(query);
    }
}
