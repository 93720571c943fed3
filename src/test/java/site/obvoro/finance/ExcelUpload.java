package site.obvoro.finance;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Uploads an .xls sheet (captions row + rows) to a screen's Excel import, as the import page's form posts it. */
public final class ExcelUpload {
    private ExcelUpload() {
    }

    /** Posts the sheet with 导入 to /forms/action and returns the page. */
    public static String upload(FormClient web, String action, String[] captions, Object[][] rows) throws Exception {
        // The workbook is built in memory, and only its finished bytes go into the multipart body.
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("导入", 0);
        // Row 0 holds the captions, so data row r is written to sheet row r + 1.
        for (int c = 0; c < captions.length; c++)
            sheet.addCell(new Label(c, 0, captions[c]));
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(rows[r][c] instanceof Integer n ? new Number(c, r + 1, n) : new Label(c, r + 1, (String) rows[r][c]));
        // The xls stream holds a complete file only after write and close, so toByteArray must
        // come after both.
        book.write();
        book.close();
        // The boundary must not occur inside the xls bytes or the field values, or the server
        // would split the body there.
        String boundary = "----xlsimport";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each part opens with "--" plus the boundary, and its headers end with a blank line. The
        // importFile field is sent ahead of the file.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"in.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(xls.toByteArray());
        // The closing delimiter is the boundary followed by "--".
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return web.postMultipart(action, boundary, body.toByteArray()).body();
    }

    /** The bill number of the page's "导入成功！单号为:" line, or fails with the page. */
    public static String imported(String page) {
        // Only the first match counts. Without UNICODE_CHARACTER_CLASS, \w matches ASCII letters,
        // digits and underscore only.
        Matcher m = Pattern.compile("导入成功！单号为:(\\w+)").matcher(page);
        if (!m.find())
            throw new AssertionError(page);
        return m.group(1);
    }

    /** A service call as the stand-in user. */
    public static ServiceSign call(String service, DataRow headIn) {
        // The session is closed on return, so the caller only reads what the returned ServiceSign
        // already holds.
        try (AppSession session = new AppSession()) {
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(headIn);
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    /** Code_ of what the Append service made, or fails with its message. */
    public static String append(String service, Object... fields) {
        // fields are name/value pairs in turn, as DataRow.of takes them.
        ServiceSign svr = call(service, DataRow.of(fields));
        if (svr.isFail())
            throw new AssertionError(svr.message());
        return svr.dataOut().head().getString("Code_");
    }
}
