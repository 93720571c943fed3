// Replacement for the outside framework's excel export: writes a template's sheet as an .xls file (jxl) to the
// HTTP response.
package cn.cerc.mis.excel.output;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public final class ExportExcel {

    private ExportExcel() {
    }

    /** Sends the template's sheet as the download file name.xls. */
    public static void write(HttpServletResponse response, ExcelTemplate template) throws IOException, WriteException {
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(template.getFileName() + ".xls", StandardCharsets.UTF_8).replace("+", "%20"));
        WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
        template.output(book.createSheet(template.getFileName(), 0));
        book.write();
        book.close();
    }
}
