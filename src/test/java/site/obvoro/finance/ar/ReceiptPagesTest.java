/*
 * Exercises the receivables pages the way their own controls do. button reads, from a page's HTML,
 * the name and value that a button with a given caption would post, and the test posts exactly
 * that pair. Results are read back from the tables with status, which returns one field of the row
 * keyed by TBNo_. Signing is switched on only inside FormClient.withSigning, and one test polls
 * arcash_applyb until the work the server finishes later shows up.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import jxl.Sheet;
import jxl.Workbook;

import site.obvoro.common.finance.FinanceDb;
import site.obvoro.finance.FormClient;

/**
 * What the receivables pages post with their own buttons and links: 收款单's status buttons, import buttons and
 * detail export, a 请款单 line marked received by its receipt, 应收对方科目维护's 查询.
 */
class ReceiptPagesTest {
    private final FormClient web = FormClient.start();

    /** name=value that the page's button of that caption posts. */
    private static String[] button(String page, String caption) {
        // Finds the first button whose text is exactly the caption and keeps its attributes in
        // group 1; a missing button fails the test and shows the page.
        Matcher m = Pattern.compile("<button([^>]*)>" + caption + "</button>").matcher(page);
        assertTrue(m.find(), page);
        // name and value are read from single-quoted attributes, each preceded by a space, and
        // both must be present.
        Matcher name = Pattern.compile(" name='([^']*)'").matcher(m.group(1));
        Matcher value = Pattern.compile(" value='([^']*)'").matcher(m.group(1));
        assertTrue(name.find() && value.find(), m.group());
        return new String[] { name.group(1), value.group(1) };
    }

    /**
     * Reads one int field from the row of table whose TBNo_ is tbNo.
     */
    private static int status(String table, String tbNo, String field) {
        return ArTestData.rows(table, "TBNo_", tbNo).getInt(field);
    }

    @Test
    void aReceiptIsConfirmedAndResetByTheButtonsOfItsPage() {
        String tbNo = TFrmPaidARTest.receipt(web, ArTestData.customer(), "120", "0");
        String page = web.get("TFrmPaidAR.modify", "tbNo", tbNo).body();
        // The page must send its save through saveTran, with the quotes HTML-escaped as &#39;.
        assertTrue(page.contains("saveTran(&#39;TFrmPaidAR.saveData&#39;, this)"), page);
        // The 生效 button's name and value are posted to the modify page with tbNo in the URL;
        // Status_ then reads 1, and 撤销 brings it back to 0.
        web.post("TFrmPaidAR.modify?tbNo=" + tbNo, button(page, "生效"));
        assertEquals(1, status("arcashh", tbNo, "Status_"));
        // The page is fetched again so the 撤销 button is read from the confirmed receipt.
        web.post("TFrmPaidAR.modify?tbNo=" + tbNo, button(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body(), "撤销"));
        assertEquals(0, status("arcashh", tbNo, "Status_"));
    }

    /** With signing on for 收款单, 生效 sends the receipt for signing; the page's 撤销 takes it back to 未生效. */
    @Test
    void aReceiptSentForSigningIsRevokedByTheButtonOfItsPage() {
        String tbNo = TFrmPaidARTest.receipt(web, ArTestData.customer(), "60", "0");
        // Inside withSigning for AR with boss as the checker, 生效 leaves Status_ at 3.
        FormClient.withSigning("AR", "boss",
                () -> web.post("TFrmPaidAR.modify?tbNo=" + tbNo, button(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body(), "生效")));
        assertEquals(3, status("arcashh", tbNo, "Status_"));
        // 撤销 returns the receipt to 0, while its workflow_h row keeps 3.
        web.post("TFrmPaidAR.modify?tbNo=" + tbNo, button(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body(), "撤销"));
        assertEquals(0, status("arcashh", tbNo, "Status_"));
        assertEquals(3, status("workflow_h", tbNo, "Status_"));
    }

    /** A receipt sent for signing is a draft source of vouchers, outside the wallet, until its checker's 同意. */
    @Test
    void aReceiptSentForSigningTakesEffectOnTheCheckersAgreement() throws InterruptedException {
        String tbNo = TFrmPaidARTest.receipt(web, ArTestData.customer(), "400", "0");
        String state = "select tb_state_ from ac_source_data where corp_no_=? and tb_no_=?";
        // The session's user code is passed as the checker, and its corp and handle serve the
        // ac_source_data query.
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            FormClient.withSigning("AR", h.getUserCode(), () -> {
                web.post("TFrmPaidAR.modify?tbNo=" + tbNo, button(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body(), "生效"));
                assertEquals(0, FinanceDb.number(h, state, h.getCorpNo(), tbNo)); // 草稿
                web.follow(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body(), "同意");
            });
            // After 同意, and outside withSigning, both the receipt and its source row read 1.
            assertEquals(1, status("arcashh", tbNo, "Status_"));
            assertEquals(1, FinanceDb.number(h, state, h.getCorpNo(), tbNo)); // 生效
        }
        assertEquals(400, TFrmPaidARTest.waitFor(tbNo, 1).getDouble("Amount_"));
    }

    @Test
    void theImportPageButtonsPostWhatTheImportReads() {
        String page = web.get("TFrmPaidAR.importExcel").body();
        // The 下载模版 name and value are sent as the only field of a hand-built multipart body: a
        // boundary line, the part header, a blank line, the value, then the closing --boundary--,
        // all with CRLF line ends.
        String[] template = button(page, "下载模版");
        String boundary = "----buttons";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + template[0] + "\"\r\n\r\n" + template[1]
                + "\r\n--" + boundary + "--\r\n";
        var xls = web.postMultipart("TFrmPaidAR.importExcel", boundary, body.getBytes(StandardCharsets.UTF_8));
        // The answer counts as a spreadsheet when its Content-Type contains excel.
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.body());
        // The 导入 button's name must be importFile.
        assertEquals("importFile", button(page, "导入")[0]);
    }

    @Test
    void theDetailExportHoldsEachReceiptOfTheSearch() throws Exception {
        String cus = ArTestData.customer();
        // Two receipts of 10 and 20 are made for one customer, in this order.
        String first = TFrmPaidARTest.receipt(web, cus, "10", "0"), second = TFrmPaidARTest.receipt(web, cus, "20", "0");
        // The search is sent with Status_ -2, and the list page it returns must hold an
        // exportDetail link.
        String list = web.post("TFrmPaidAR", "submit", "search", "ObjCode_", cus, "TBDate_From", "2026-03-01",
                "TBDate_To", "2026-03-31", "Status_", "-2").body();
        // The & in the link may be written as &amp; in the HTML, so group 2 is optional; group 1
        // is the service and group 3 the export key.
        Matcher link = Pattern.compile("TFrmPaidAR.exportDetail\\?service=([^&']+)&(amp;)?exportKey=(\\w+)").matcher(list);
        assertTrue(link.find(), list);
        var xls = web.getBytes("TFrmPaidAR.exportDetail", "service", link.group(1), "exportKey", link.group(3));
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), new String(xls.body()));
        // The workbook is read with jxl, and findCell finds the TBNo_ and TBDate_ header cells;
        // rows 1 and 2 below them must hold the two receipts in the order they were made.
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls.body())).getSheet(0);
        int no = sheet.findCell("TBNo_").getColumn(), date = sheet.findCell("TBDate_").getColumn();
        assertEquals(first, sheet.getCell(no, 1).getContents());
        assertEquals(second, sheet.getCell(no, 2).getContents());
        // each line carries its receipt's head, which its own empty fields do not blank
        assertTrue(sheet.getCell(date, 1).getContents().startsWith("2026-03-05"), sheet.getCell(date, 1).getContents());
    }

    @Test
    void aRequestLineIsMarkedReceivedWhenItsReceiptIsConfirmed() throws InterruptedException {
        String location = web.post("FrmARCashApply.appendSave", "objCode", ArTestData.customer(), "tbDate", "2026-03-06",
                "salesMode", "0").headers().firstValue("Location").orElse("");
        String rf = location.substring(location.indexOf("tbNo=") + 5);
        web.get("FrmARCashApply.modify", "tbNo", rf);
        // appendBody carries no tbNo and adds a line of 100 to the request the modify page opened.
        web.post("FrmARCashApply.appendBody", "subject", "货款", "amount", "100");
        // The request is made effective, which needs at least one line.
        web.post("FrmARCashApply.modify", "tbNo", rf, "status", "1");
        // sourceToAR makes a receipt from the request opened last and redirects to it; its number
        // is cut from the text after tbNo=.
        location = web.get("FrmARCashApply.sourceToAR", "bankName", "工商银行").headers().firstValue("Location").orElse("");
        String ar = location.substring(location.indexOf("tbNo=") + 5);
        web.get("TFrmPaidAR.modify", "tbNo", ar, "status", "1");
        // Polls up to 100 times at 100 ms apart, about ten seconds in all, because ARStatus_ can
        // be set after the receipt's confirmation has already returned.
        for (int i = 0; i < 100 && status("arcash_applyb", rf, "ARStatus_") != 1; i++)
            Thread.sleep(100);
        assertEquals(1, status("arcash_applyb", rf, "ARStatus_")); // 已收款
    }

    @Test
    void theOffsetAccountsAreFilteredByTheSearchButton() {
        String wanted = FormClient.uniqueCode("类"), other = FormClient.uniqueCode("类");
        web.post("FrmAcReceivableOffset.append", "classify_", wanted, "bc_code_", "5001", "opera", "add");
        web.post("FrmAcReceivableOffset.append", "classify_", other, "bc_code_", "5001", "opera", "add");
        // The 查询 name and value come from the list page and are posted with an empty SearchText_
        // and the wanted class.
        String[] search = button(web.get("FrmAcReceivableOffset").body(), "查询");
        String list = web.post("FrmAcReceivableOffset", search[0], search[1], "SearchText_", "", "classify_", wanted).body();
        // Both classes were given the same account 5001, so listing only the wanted one shows the
        // filter works by class.
        assertTrue(list.contains(wanted) && !list.contains(other), list);
    }
}
