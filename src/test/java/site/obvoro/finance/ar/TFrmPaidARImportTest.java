/*
 * Exercises the receipt import. The sheet helper writes an .xls in memory with jxl, multipart
 * wraps it as a file part after a button field, and post joins the three byte arrays and sends
 * them to TFrmPaidAR.importExcel under the same boundary literal. One test instead goes through
 * ExcelUpload to importExcel2, building a shipment and its statement first. Results are checked
 * both in the returned page text and in the arcashh, arcashb and crbillb rows.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.obvoro.finance.ExcelUpload;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 收款单 导入: receipts read from an uploaded Excel sheet, one per 管理编号, made effective when asked. */
class TFrmPaidARImportTest {
    private final FormClient web = FormClient.start();

    @Test
    void receiptsAreImportedFromASheet() throws Exception {
        String cus = ArTestData.customer();
        String good = FormClient.uniqueCode("M"), bad = FormClient.uniqueCode("M");
        // The first two rows share one 管理编号, so they must merge into one receipt: amounts 60 + 40
        // give 100 on the head and two body rows. The third row gives a 客户简称 that differs from the
        // customer's, so it must fail alone without stopping the good one.
        byte[] xls = sheet(new Object[][] {
                { good, cus, "客户" + cus, "", "2026-03-09", "2026-03-09", "导入", "否", "", "是", "否", "货款", 60 },
                { good, cus, "客户" + cus, "", "2026-03-09", "2026-03-09", "导入", "否", "", "是", "否", "运费", 40 },
                { bad, cus, "别名", "", "2026-03-09", "2026-03-09", "", "否", "", "否", "否", "货款", 5 } });
        String page = upload(xls).body();
        // The new document number is captured from the success message, so the rows can be looked
        // up by TBNo_.
        Matcher m = Pattern.compile("导入成功！单号为:(\\w+)").matcher(page);
        assertTrue(m.find(), page);
        DataSet head = ArTestData.rows("arcashh", "TBNo_", m.group(1));
        assertEquals(good, head.getString("ManageNo_"));
        assertEquals(100, head.getDouble("OriAmount_"));
        // Status_ 1 follows from 是否生效 being 是 on the merged rows.
        assertEquals(1, head.getInt("Status_"));
        assertEquals(2, ArTestData.rows("arcashb", "TBNo_", m.group(1)).size());
        assertTrue(page.contains("管理编号 " + bad + " 导入失败，失败原因：客户简称：别名 和系统中的客户简称：客户" + cus
                + " 不一致，不允许导入！"), page);
    }

    @Test
    void theNewImportSettlesTheStatementLinesOfTheShipmentsNamed() throws Exception {
        String cus = ArTestData.customer();
        // A shipment of 300 is put on a statement first; the import names the shipment in 业务单号,
        // and with 冲抵账款 是 its statement line must end up settled by the new receipt.
        String bc = CpcrTestData.shipment(cus, 300);
        String cr = CpcrTestData.statement(web, "CR", cus, bc);
        String page = ExcelUpload.upload(web, "TFrmPaidAR.importExcel2", new String[] { "管理编号", "客户简称", "收款日期",
                "冲抵账款", "业务单号", "是否生效" }, new Object[][] { { FormClient.uniqueCode("M"), "客户" + cus,
                        new cn.cerc.db.core.FastDate().toString(), "是", bc, "是" } });
        assertTrue(page.contains("共 1 行，成功 1 行"), page);
        DataSet line = ArTestData.rows("crbillb", "TBNo_", cr);
        assertEquals(1, line.getInt("ARStatus_"));
        // ARNo_ on the settled statement line links back to the receipt, whose Amount_ must equal
        // the shipment's 300.
        assertEquals(300, ArTestData.rows("arcashh", "TBNo_", line.getString("ARNo_")).getDouble("Amount_"));
    }

    @Test
    void theTemplateDownloadsAndAnEmptyUploadIsRefused() throws Exception {
        // With a null sheet only the button field is sent. exportTemplate must answer with an
        // Excel content type, and importFile without a file part must be refused with a message.
        HttpResponse<String> r = post(multipart("exportTemplate", null));
        assertTrue(r.headers().firstValue("Content-Type").orElse("").contains("excel"), r.body());
        assertTrue(post(multipart("importFile", null)).body().contains("请先选择需要导入的文件！"));
    }

    /**
     * Row 0 holds the thirteen captions the importer reads by name, and data rows start at row 1.
     * Each data array must follow the caption order.
     */
    private static byte[] sheet(Object[][] rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("收款单", 0);
        String[] captions = { "管理编号", "客户代码", "客户简称", "银行账户", "收款日期", "应收日期", "单据备注", "冲抵账款",
                "会员卡号", "是否生效", "冲账状态", "收款摘要", "金额" };
        for (int c = 0; c < captions.length; c++)
            sheet.addCell(new Label(c, 0, captions[c]));
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(rows[r][c] instanceof Integer n ? new Number(c, r + 1, n) : new Label(c, r + 1, (String) rows[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    private HttpResponse<String> upload(byte[] xls) throws Exception {
        return post(multipart("importFile", xls));
    }

    /**
     * Returns head, file bytes and tail as three arrays. When xls is null the middle array is
     * empty and no file part is opened, so the tail omits the CRLF that would end the file
     * content.
     */
    private static byte[][] multipart(String button, byte[] xls) {
        String boundary = "----arimport";
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(button)
                .append("\"\r\n\r\ntrue\r\n");
        if (xls != null)
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"ar.xls\"\r\n")
                    .append("Content-Type: application/vnd.ms-excel\r\n\r\n");
        String tail = (xls != null ? "\r\n" : "") + "--" + boundary + "--\r\n";
        return new byte[][] { head.toString().getBytes(StandardCharsets.UTF_8), xls == null ? new byte[0] : xls,
                tail.getBytes(StandardCharsets.UTF_8) };
    }

    private HttpResponse<String> post(byte[][] parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts)
            body.write(p);
        // The boundary literal here must match the one written in multipart, or the server cannot
        // split the parts.
        return web.postMultipart("TFrmPaidAR.importExcel", "----arimport", body.toByteArray());
    }
}
