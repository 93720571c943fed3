/*
 * Drives the receipt screen over HTTP through the web client, then reads the rows each step leaves
 * in the receipt head and lines, the customer wallet, the bank totals and the receivable book.
 * Each test gets a fresh receipt number from the redirect that follows appendSave. The receipt's
 * status is then changed through the status parameter of the modify page: the assertions read 0 as
 * new, 1 as effective and 2 as void. Wallet entries do not arrive within the status request, so
 * waitFor polls the wallet table until the expected count shows.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.bank.BankTestData;
import site.obvoro.finance.cp.CpcrTestData;

/** 收款单: a receipt entered for a customer, made effective (its amount enters the customer's wallet) and reset. */
class TFrmPaidARTest {
    /**
     * Started once per test instance. The later calls that name no receipt, such as saveData,
     * changeData, createAR and exportSingleAR, follow a GET of that receipt's page on this same
     * client.
     */
    private final FormClient web = FormClient.start();

    /** A new receipt (not yet effective) of the customer on 2026-03-05; offset "1" = it settles receivables. */
    static String receipt(FormClient web, String cus, String amount, String offset) {
        HttpResponse<String> r = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", amount, "tbDate",
                "2026-03-05", "subject", "货款", "salesMode", "0", "offset", offset);
        // A successful save answers with a redirect. With no Location header, the empty string
        // fails the next check, and that check's message carries the page body.
        String location = r.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmPaidAR.modify?tbNo="), location + " " + r.body());
        // Five is the length of "tbNo=", so a Location ending in "modify?tbNo=X1" yields "X1".
        return location.substring(location.indexOf("tbNo=") + 5);
    }

    /** A line's 辅助核算 object, entered by hand on 对象代码维护 (an "O" code), keeps its name after 保存. */
    @Test
    void aLineObjectKeepsItsNameAfterSave() {
        String cus = ArTestData.customer(), tbNo = receipt(web, cus, "90", "0"), name = FormClient.uniqueCode("对象");
        assertTrue(ArTestData.call("SvrAccountingObj.appendFill", DataRow.of("obj_type_", 0, "name_", name)).isOk());
        String obj = ArTestData.call("SvrAccountingObj.search", DataRow.of("SearchText_", name)).dataOut().getString("code_");
        // The data saved below names no receipt number, so this receipt's modify page is opened
        // first on the same client.
        web.get("TFrmPaidAR.modify", "tbNo", tbNo);
        DataSet data = new DataSet();
        data.head().setValue("ObjCode_", cus);
        // One line of 90, matching the receipt's amount, whose object is the hand-made code rather
        // than the customer.
        data.append().setValue("It_", 1).setValue("Amount_", "90").setValue("ObjCode_", obj);
        assertTrue(web.post("TFrmPaidAR.saveData", "data", data.json()).body().contains("保存成功"));
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body().contains(name));
    }

    /** 锁定 takes the receipt numbers as text: a quote in one reaches no other receipt. */
    @Test
    void aQuotedNumberLocksNoOtherReceipt() {
        String tbNo = receipt(web, ArTestData.customer(), "30", "0");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CorpNo_", "x").setValue("Status_", true);
        // The number text holds a quote and then a condition naming the real receipt. The test
        // passes only if that whole text is taken as one receipt number, leaving lock_ of the real
        // receipt at 0.
        dataIn.append().setValue("TBNo_", "x' or TBNo_='" + tbNo);
        try (AppSession session = new AppSession()) {
            new ServiceSign("TAppTranAR.updateLock").callLocal(new Handle(session), dataIn);
        }
        assertEquals(0, ArTestData.rows("arcashh", "TBNo_", tbNo).getInt("lock_"));
    }

    @Test
    void aReceiptBecomesEffectiveAndEntersTheWallet() throws InterruptedException {
        String cus = ArTestData.customer();
        String tbNo = receipt(web, cus, "250", "0");
        DataSet head = ArTestData.rows("arcashh", "TBNo_", tbNo);
        assertEquals(cus, head.getString("ObjCode_"));
        assertEquals(250, head.getDouble("OriAmount_"));
        assertEquals(0, head.getInt("Status_"));
        // the date input holds the date its yyyy-MM-dd pattern takes, so the page's 生效 submits
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo).body().contains("name='TBDate_' value='2026-03-05' "));

        // The status parameter on the modify page switches the receipt, and the page reports
        // 单据状态已更新 when the switch went through.
        String page = web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "1").body();
        assertTrue(page.contains("单据状态已更新"), page);
        assertEquals(1, ArTestData.rows("arcashh", "TBNo_", tbNo).getInt("Status_"));
        // an effective receipt is not deleted
        assertEquals("已生效的单据不允许删除！", ArTestData.call("TAppTranAR.delete", DataRow.of("TBNo_", tbNo)).message());
        assertEquals(1, ArTestData.rows("arcashh", "TBNo_", tbNo).size());
        // The wallet entry is written after the status change, so waitFor polls until exactly one
        // entry for this receipt shows.
        DataSet wallet = waitFor(tbNo, 1);
        assertEquals(cus, wallet.getString("CusCode_"));
        assertEquals(250, wallet.getDouble("Amount_"));

        web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "0");
        assertEquals(0, ArTestData.rows("arcashh", "TBNo_", tbNo).getInt("Status_"));
        // Resetting to 0 removes the wallet entry, again delivered later, hence the second wait,
        // this time for zero rows.
        waitFor(tbNo, 0);
    }

    @Test
    void aLineAmountChangeMovesTheReceiptAndItsBankAndBackOnUndo() {
        String cus = ArTestData.customer();
        String bank = BankTestData.newBank();
        // The same save as receipt() but with a bank, so the effective receipt posts its 800 into
        // that bank's monthly InAmount_.
        HttpResponse<String> r = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "800", "tbDate", "2026-03-05",
                "subject", "货款", "salesMode", "0", "offset", "0", "bankName", bank);
        String location = r.headers().firstValue("Location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "1");
        // The %corp text is left for BankTestData.value to handle; the query reads the bank's
        // income total for the receipt's month.
        String bankIn = "select InAmount_ from bankamount where CorpNo_='%corp' and BankCode_='" + bank + "' and YM_='202603'";
        assertEquals(800, Double.parseDouble(BankTestData.value(bankIn)));

        // 变更 on the receipt's line: 800 becomes 850 on a 银行收支变更单, which takes effect and is undone
        web.get("TFrmPaidAR.changeARDetail", "TBNo_", tbNo, "It_", "1");
        String changed = web.post("TFrmPaidAR.changeData", "opera", "多收了", "newSubject", "货款", "newAmount", "850")
                .headers().firstValue("Location").orElse("");
        String changeNo = changed.substring(changed.indexOf("tbNo=") + 5);
        // The receipt head and the bank move from 800 to 850 only once the change document takes
        // effect (status_ 1). Setting status_ 0 brings the line, the head and the bank back to
        // 800.
        assertTrue(BankTestData.call("SvrBankAdjust.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 1)).isOk());
        assertEquals(850, ArTestData.rows("arcashh", "TBNo_", tbNo).getDouble("Amount_"));
        assertEquals(850, Double.parseDouble(BankTestData.value(bankIn)));
        assertTrue(BankTestData.call("SvrBankAdjust.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 0)).isOk());
        assertEquals(800, ArTestData.rows("arcashb", "TBNo_", tbNo).getDouble("Amount_"));
        assertEquals(800, ArTestData.rows("arcashh", "TBNo_", tbNo).getDouble("Amount_"));
        assertEquals(800, Double.parseDouble(BankTestData.value(bankIn)));
    }

    @Test
    void aReceiptThatSettlesReceivablesLowersTheBalance() {
        // Offset "1" makes the receipt settle receivables, so taking effect moves the customer's
        // book by -300: ActualAmount_ 300 and EndAmount_ -300.
        String cus = ArTestData.customer(), tbNo = receipt(web, cus, "300", "1");
        // the page shows the customer's 应收账款 as the book now holds it, after 生效 and after 撤销
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "1").body().contains("<strong id='arAmount'>-300<"));
        DataSet book = ArTestData.rows("arapamount", "ObjCode_", cus);
        assertEquals(300, book.getDouble("ActualAmount_"));
        assertEquals(-300, book.getDouble("EndAmount_"));
        // 应收账款汇总表: 本期收款 300, 期末余额 -300
        String list = web.get("TFrmCheckAR", "YMFrom", "202603", "YMTo", "202603", "submit", "search").body();
        // The tempered group (?:(?!<tr).)* stops the match from running across rows. It starts at
        // the <tr of the row whose cell reads 客户 plus the code, and ends at that row's </tr>.
        // DOTALL lets the dots cross line breaks.
        var row = java.util.regex.Pattern.compile("<tr(?:(?!<tr).)*>客户" + cus + "<.*?</tr>", java.util.regex.Pattern.DOTALL).matcher(list);
        assertTrue(row.find(), list);
        // The optional <a ...> lets each number sit inside a link.
        assertTrue(row.group().matches("(?s).*'ActualAmount_'>(<a[^>]*>)?300<.*'EndAmount_'>(<a[^>]*>)?-300<.*"), row.group());
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "0").body().contains("<strong id='arAmount'>0<"));
    }

    @Test
    void aReceiptSettlesTheStatementLineOfAShipment() {
        String cus = ArTestData.customer();
        // A shipment of 500 for the customer is put on a CR statement; cr is that statement's
        // number.
        String cr = CpcrTestData.statement(web, "CR", cus, CpcrTestData.shipment(cus, 500));
        // 生效 of the statement posts its line, which waits to be settled
        assertEquals(500, ArTestData.rows("arapamount", "ObjCode_", cus).getDouble("BillAmount_"));
        String tbNo = receipt(web, cus, "500", "1");
        String lines = web.get("TFrmPaidAR.selectCR", "cusCode", cus, "tbNo", tbNo).body();
        // Each pick box carries the statement number, the line and the amount joined by backticks,
        // here cr, 1 and 500.
        assertTrue(lines.contains("value=\"" + cr + "`1`500\""), lines);
        web.post("TFrmPaidAR.createAR", "tbNo", tbNo, "checkBoxName", cr + "`1`500");
        web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "1");
        // After 生效, the statement line records that it is settled (ARStatus_ 1) and by which
        // receipt (ARNo_).
        DataSet line = ArTestData.rows("crbillb", "TBNo_", cr);
        assertEquals(1, line.getInt("ARStatus_"));
        assertEquals(tbNo, line.getString("ARNo_"));
        // the statement's month posted 500 to be settled, the receipt's month settles it
        assertEquals(0, ArTestData.rows("arapamount", "ObjCode_", cus).records().stream().mapToDouble(r -> r.getDouble("BillAmount_")).sum());
    }

    @Test
    void aReceiptPrintsAndExports() {
        String tbNo = receipt(web, ArTestData.customer(), "88", "0");
        HttpResponse<String> pdf = web.get("TFrmPaidAR.exportPdf", "tbNo", tbNo);
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"), pdf.body());
        assertTrue(pdf.body().startsWith("%PDF"));

        web.get("TFrmPaidAR.modify", "tbNo", tbNo);
        // exportSingleAR takes no number. It exports the receipt whose modify page was opened just
        // before, and the file name in Content-Disposition carries that number.
        HttpResponse<String> xls = web.get("TFrmPaidAR.exportSingleAR");
        assertEquals(200, xls.statusCode());
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.body());
        assertTrue(xls.headers().firstValue("Content-Disposition").orElse("").contains(tbNo));
    }

    @Test
    void aReceiptIsNotResetTwiceNorAfterItWasVoided() {
        String tbNo = receipt(web, ArTestData.customer(), "30", "0");
        // A new receipt is still at 0, so resetting it is refused as a repeat.
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "0").body().contains("不可以重复撤消单据！"));
        // Status 2 voids the receipt. A voided receipt refuses 撤销 and, never having taken effect,
        // left nothing in the wallet.
        web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "2");
        assertEquals(2, ArTestData.rows("arcashh", "TBNo_", tbNo).getInt("Status_"));
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "0").body().contains("作废，不允许再次撤销！"));
        assertEquals(0, ArTestData.rows("ar_cus_wallet", "TBNo_", tbNo).size());
    }

    @Test
    void aBadReceiptDateIsRefused() {
        String cus = ArTestData.customer();
        // Slashes instead of dashes fail the date check. The save redirects back to append, and
        // the following GET shows the message.
        HttpResponse<String> r = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "10", "tbDate", "2026/03/05");
        assertTrue(r.headers().firstValue("Location").orElse("").endsWith("TFrmPaidAR.append"));
        assertTrue(web.get("TFrmPaidAR.append").body().contains("您的收款日期 2026/03/05 格式输入有误"));
    }

    /** The wallet entries of the receipt once the queue has delivered (expected count). */
    static DataSet waitFor(String tbNo, int count) throws InterruptedException {
        DataSet ds = null;
        // Up to 100 reads, 100 ms apart, about ten seconds in all. It returns as soon as the count
        // is exactly right, so too many rows keep it waiting just as too few do.
        for (int i = 0; i < 100; i++) {
            ds = ArTestData.rows("ar_cus_wallet", "TBNo_", tbNo);
            if (ds.size() == count)
                return ds;
            Thread.sleep(100);
        }
        // Reached only on timeout; the assertion then reports the last count seen.
        assertEquals(count, ds.size());
        return ds;
    }
}
