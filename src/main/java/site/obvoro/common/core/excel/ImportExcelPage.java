/*
 * show decides by the request. A multipart post goes to importFile. Otherwise, a clearFileId
 * parameter calls the clear service, but only when one was set. In every case, the page then lists
 * this menu's recent files from SvrImportFile and renders the upload form. importFile reads the
 * rows with read and stores the import_file row, so its generated UID_ exists for each detail row.
 * It then calls the form's importBefore, importExecute for each row and importAfter in that order,
 * and finally writes the counts back.
 */
package site.obvoro.common.core.excel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.UICustomPage;

/**
 * The Excel import page of a form that implements IimportExcel. Without an upload it shows the
 * expected columns, an upload form and the files imported before; with an uploaded .xls file it
 * reads the first sheet (row 1 holds the captions, matched to the columns) and hands each row to
 * the form, recording the file in import_file and each row's outcome in import_file_detail.
 */
public class ImportExcelPage {
    private final AbstractForm form;
    /**
     * Maps field names to captions in insertion order. read matches sheet captions against these
     * values, and the page lists the captions in this order.
     */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String menuCode;
    private String funcCode;
    private ServiceSign clearSign;

    public ImportExcelPage(AbstractForm form) {
        this.form = form;
    }

    public ImportExcelPage addColumn(String field, String caption) {
        columns.put(field, caption);
        return this;
    }

    public ImportExcelPage setMenuCode(String menuCode) {
        this.menuCode = menuCode;
        return this;
    }

    public ImportExcelPage setFuncCode(String funcCode) {
        this.funcCode = funcCode;
        return this;
    }

    /** The service that removes what an imported file made (called with fileId and menuCode). */
    public ImportExcelPage setClearImportDataSign(ServiceSign clearSign) {
        this.clearSign = clearSign;
        return this;
    }

    public IPage show() throws Exception {
        UICustomPage page = new UICustomPage(form);
        HttpServletRequest request = form.getRequest();
        // The upload form and the clear links both post to this address, so menuCode and funcCode
        // need setting before show.
        String action = menuCode + "." + funcCode;
        // Any multipart request counts as an upload, and the clear branch runs only when it is not
        // one. A single request therefore never both imports and clears.
        if (request != null && ServletFileUpload.isMultipartContent(request)) {
            page.setMessage(importFile(request));
        } else if (request != null && clearSign != null && !Utils.isEmpty(request.getParameter("clearFileId"))) {
            ServiceSign svr = clearSign.callLocal(form,
                    DataRow.of("fileId", request.getParameter("clearFileId"), "menuCode", menuCode));
            page.setMessage(svr.isFail() ? svr.message() : "已清除该文件导入的数据");
        }
        // The list is read after any import or clear, so the newest file and its counts already
        // appear.
        List<ImportFileEntity> history = SvrImportFile.list(form, menuCode);
        page.appendContent(html -> {
            html.println("<div class='importExcel'><p>Excel 文件（.xls）第一行为列标题，列：%s</p>",
                    String.join("、", columns.values()));
            html.println("<form method='post' enctype='multipart/form-data' action='%s'>", action);
            html.println("<input type='file' name='file' accept='.xls'> <button type='submit'>导入</button></form>");
            html.println("<table class='dataGrid'><tr><th>文件</th><th>时间</th><th>成功</th><th>失败</th><th></th></tr>");
            for (ImportFileEntity item : history) {
                // File names come from uploads, so & and < are escaped before printing.
                html.print("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>", item.getFileName_().replace("&", "&amp;").replace("<", "&lt;"),
                        item.getAppDate_(), item.getSucceed_(), item.getFail_());
                if (clearSign != null)
                    html.print("<a href='%s?clearFileId=%s'>清除</a>", action, item.getUID_());
                html.println("</td></tr>");
            }
            html.println("</table></div>");
        });
        return page;
    }

    private String importFile(HttpServletRequest request) throws Exception {
        // The cast throws ClassCastException when the form does not implement IimportExcel.
        IimportExcel target = (IimportExcel) form;
        FileItem file = null;
        // When several file parts have content, the loop keeps the last one. Plain form fields and
        // empty parts are skipped.
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
            if (!item.isFormField() && item.getSize() > 0)
                file = item;
        if (file == null)
            return "请选择要导入的文件";
        // Rows are read before anything is stored, so an unreadable workbook throws here and
        // leaves no import_file row.
        DataSet rows = read(file);
        ImportFileEntity entity = new ImportFileEntity();
        entity.setCorpNo_(form.getCorpNo());
        entity.setMenuCode_(menuCode);
        entity.setFileName_(file.getName());
        entity.setTotal_(rows.size());
        entity.setAppUser_(form.getUserCode());
        entity.setAppDate_(new Datetime());
        // insert sets the entity's UID_ from the generated key, which addDetail needs as FileId_.
        // Succeed_ and Fail_ stay 0 until updateCount runs.
        SvrImportFile.insert(form, entity);
        target.importBefore(form);
        int ok = 0;
        List<String> errors = new ArrayList<>();
        int it = 0;
        for (DataRow row : rows) {
            ImportResult result = target.importExecute(form, row);
            // The outcome is also written into the row itself, so importAfter sees each row's
            // result and message.
            row.setValue("_result_", result.ok()).setValue("_message_", result.message());
            // it numbers the read rows from 1. Blank sheet rows were already dropped by read, so
            // it can differ from the row's place in the sheet.
            SvrImportFile.addDetail(form, entity, ++it, result);
            if (result.ok())
                ok++;
            else
                errors.add(String.format("第%d行：%s", it + 1, result.message()));
        }
        // For example, with 5 rows of which 3 succeed, Succeed_ becomes 3 and Fail_ becomes 2.
        entity.setSucceed_(ok);
        entity.setFail_(rows.size() - ok);
        SvrImportFile.updateCount(form, entity);
        // setResult is true only when no row failed. The message gives the total and success
        // counts, while the per-row errors go only into the returned text.
        ResultMessage message = new ResultMessage().setResult(errors.isEmpty())
                .setMessage(String.format("共 %d 行，成功 %d 行", rows.size(), ok));
        target.importAfter(form, rows, entity, message);
        // show puts this text on the page, joining the failed rows' messages after the counts.
        return String.format("共 %d 行，成功 %d 行。%s", rows.size(), ok, String.join("；", errors));
    }

    private DataSet read(FileItem file) throws Exception {
        DataSet rows = new DataSet();
        try (InputStream in = file.getInputStream()) {
            Workbook book = Workbook.getWorkbook(in);
            try {
                Sheet sheet = book.getSheet(0);
                // Maps sheet column indexes to field names. Captions are compared after trimming
                // the cell text, exactly and case-sensitively, and sheet columns whose caption
                // matches no column are ignored.
                Map<Integer, String> fields = new LinkedHashMap<>();
                Cell[] captions = sheet.getRow(0);
                for (int i = 0; i < captions.length; i++)
                    for (Map.Entry<String, String> column : columns.entrySet())
                        if (column.getValue().equals(captions[i].getContents().trim()))
                            fields.put(i, column.getKey());
                // r starts at 1 because row 0 holds the captions.
                for (int r = 1; r < sheet.getRows(); r++) {
                    Cell[] cells = sheet.getRow(r);
                    boolean empty = true;
                    // A row is empty only when every cell is blank, and a row with no cells at all
                    // also counts as empty.
                    for (Cell cell : cells)
                        empty &= cell.getContents().isBlank();
                    if (empty)
                        continue;
                    rows.append();
                    // Each matched field is set on every row. Where a row has fewer cells than the
                    // column's index, that field gets an empty string.
                    for (Map.Entry<Integer, String> f : fields.entrySet())
                        rows.setValue(f.getValue(), f.getKey() < cells.length ? cells[f.getKey()].getContents().trim() : "");
                }
            } finally {
                // The workbook is closed in finally so it is released even when reading throws;
                // the input stream closes afterwards through try-with-resources.
                book.close();
            }
        }
        return rows;
    }
}
