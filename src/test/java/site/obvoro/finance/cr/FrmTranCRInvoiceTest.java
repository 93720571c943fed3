/*
 * Tests of output and input invoices, driven through services and web forms. Invoice numbers come
 * from the Location header of redirecting requests, which number() reads. The settled-line test
 * chains several steps in order: shipment, CR statement, receipt settling the line, invoice
 * importing that line. Its checks are the invoice's status, a single arapamount row for the
 * customer and the invoiced amount on the statement. Other tests cover the signing-record link,
 * unit prices of lines added by hand, and finding an invoice application.
 */
package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 销项发票管理 / 销项发票申请审核 / 应收年报统计. */
class FrmTranCRInvoiceTest {
    private final FormClient web = FormClient.start();

    @Test
    void anOutputInvoiceIsAddedForTheCustomer() {
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        // Invoices key the customer as ObjCode_, where statements use CusCode_.
        var svr = call("SvrTranCRInvoice.append", DataRow.of("ObjCode_", cus));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        DataSet ds = call("SvrTranCRInvoice.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(cus, ds.head().getString("ObjCode_"));
        assertTrue(web.get("FrmTranCRInvoice.modify", "tbNo", tbNo).body().contains(tbNo));
        assertEquals("客户代码 X 不存在！", call("SvrTranCRInvoice.append", DataRow.of("ObjCode_", "X")).message());
    }

    @Test
    void anInvoiceOfASettledStatementLinePostsOnceToTheCustomersBalance() {
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        String bc = CpcrTestData.shipment(cus, 500);
        String cr = CpcrTestData.statement(web, "CR", cus, bc);
        // 收款单 settles the line (导入冲账明细), so the customer has a balance of this month
        String ar = number(web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "500", "tbDate", new FastDate().toString(),
                "subject", "货款", "salesMode", "0", "offset", "1"));
        // The selection page is opened before createAR, in the same order the page flow uses.
        web.get("TFrmPaidAR.selectCR", "cusCode", cus, "tbNo", ar);
        web.post("TFrmPaidAR.createAR", "tbNo", ar, "checkBoxName", cr + "`1`500");
        // Status 1 puts the receipt into effect, which gives the customer a balance for this
        // month.
        web.get("TFrmPaidAR.modify", "tbNo", ar, "status", "1");
        // 销项发票: 增加, 选择明细 lists the settled line, 保存 its number, 生效
        String iv = number(web.get("FrmTranCRInvoice.appendHead", "code", cus));
        web.get("FrmTranCRInvoice.modify", "tbNo", iv);
        String lines = web.get("FrmTranCRInvoice.selectDetail", "tbNo", iv, "cusCode", cus).body();
        // A selectable line is keyed statement`line`shipment`line, for example cr`1`bc`1. The same
        // key is posted to importDetailCR.
        assertTrue(lines.contains(cr + "`1`" + bc + "`1"), lines);
        web.post("FrmTranCRInvoice.importDetailCR", "tbNo", iv, "checkBoxName", cr + "`1`" + bc + "`1", "selectSource",
                CpcrTestData.hidden(lines, "selectSource"));
        // the lines show with the inputs that 保存 posts (the grid's template)
        assertTrue(web.get("FrmTranCRInvoice.modify", "tbNo", iv).body().contains("name='Amount_' value='500'"));
        // The JSON has an empty body array. Only the head's InvoiceNo_ is set, to "F" plus the
        // invoice number.
        web.post("FrmTranCRInvoice.saveData", "data", "{\"head\":{\"TBNo_\":\"" + iv + "\",\"InvoiceNo_\":\"F" + iv + "\"},\"body\":[]}");
        String page = web.post("FrmTranCRInvoice.modify", "tbNo", iv, "status", "1").body();
        // The page is passed as the failure message, so a refused take-effect shows why.
        assertEquals(1, call("SvrTranCRInvoice.download", DataRow.of("TBNo_", iv)).dataOut().head().getInt("Status_"), page);
        DataSet book = CpcrTestData.rows("arapamount", "ObjCode_='" + cus + "'");
        // Exactly one arapamount row for the customer, holding 500, shows that the invoice posted
        // once.
        assertEquals(1, book.size());
        assertEquals(500, book.getDouble("IVAmount_"));
        // 应收对账单 shows the invoiced amount (已开票金额)
        assertEquals(500, call("SvrTranCRBill.download", DataRow.of("TBNo_", cr)).dataOut().head().getDouble("IVAmount_"));
    }

    @Test
    void theSigningRecordLinkOfAnInvoiceWaitingForSigningOpensTheInvoicesRecord() {
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        insert("supinfo", "Code_", cus, "Name_", "供应商" + cus, "ShortName_", "供" + cus, "Currency_", "CNY", "Disable_", 0);
        for (String[] form : new String[][] { { "FrmTranCRInvoice", "VR" }, { "FrmTranCPInvoice", "VP" } }) {
            // 新增发票, 增加 a line, 保存 its number, 生效 while signing is on for the type: it waits for signing
            String iv = number(web.get(form[0] + ".appendHead", "code", cus));
            web.get(form[0] + ".modify", "tbNo", iv);
            web.post(form[0] + ".appendBody", "subject", "服务费", "unit", "次", "num", "1", "amount", "300");
            web.post(form[0] + ".saveData", "data", "{\"head\":{\"TBNo_\":\"" + iv + "\",\"InvoiceNo_\":\"F" + iv + "\"},\"body\":[]}");
            FormClient.withSigning(form[1], "boss", () -> web.post(form[0] + ".modify", "tbNo", iv, "status", "1"));
            // 查看签核记录 calls showFlowRecord of the page's script, which opens the invoice's record
            String page = web.get(form[0] + ".modify", "tbNo", iv).body();
            // Quotes around the number are HTML-escaped as &#39; on the page.
            assertTrue(page.contains("javascript:showFlowRecord(&#39;" + iv + "&#39;)") && page.contains("js/arap/ar/FrmTranCRBill_modify.js"), page);
            // The script text is matched exactly, including the newline and four spaces of
            // indentation.
            assertTrue(web.get("js/arap/ar/FrmTranCRBill_modify.js").body().contains("function showFlowRecord(tbNo) {\n"
                    + "    window.open('FrmInvoiceInfo.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));"));
            String record = web.get("FrmInvoiceInfo.showFlowRecord", "TBNo", iv).body();
            // The record page names the invoice and shows boss as still to sign.
            assertTrue(record.contains("发票单号：" + iv) && record.contains("boss：待签"), record);
        }
    }

    @Test
    void aLineAddedByHandGetsItsUnitPrice() {
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        insert("supinfo", "Code_", cus, "Name_", "供应商" + cus, "ShortName_", "供" + cus, "Currency_", "CNY", "Disable_", 0);
        for (String form : new String[] { "FrmTranCRInvoice", "FrmTranCPInvoice" }) {
            // 增加 a line of 4 at 10 and one without a quantity
            String iv = number(web.get(form + ".appendHead", "code", cus));
            web.get(form + ".modify", "tbNo", iv);
            // A line of quantity 4 and amount 10 should get OriUP_ 10 / 4 = 2.5.
            web.post(form + ".appendBody", "subject", "服务费", "unit", "次", "num", "4", "amount", "10");
            // A line of quantity 0 should get OriUP_ 0, with no division by the zero quantity.
            web.post(form + ".appendBody", "subject", "运费", "unit", "次", "num", "0", "amount", "100");
            // Replacing Frm with Svr turns the form name into its service, for example
            // SvrTranCRInvoice.
            DataSet lines = call(form.replace("Frm", "Svr") + ".download", DataRow.of("TBNo_", iv)).dataOut();
            assertEquals(2, lines.size(), form + lines);
            assertEquals(2.5, lines.records().get(0).getDouble("OriUP_"), form);
            assertEquals(0, lines.records().get(1).getDouble("OriUP_"), form);
        }
    }

    /**
     * Returns everything after "tbNo=" in the Location header, so the number must be the last
     * parameter. With no Location header the empty string makes substring(4) throw, which fails
     * the test.
     */
    private static String number(java.net.http.HttpResponse<String> redirect) {
        String location = redirect.headers().firstValue("Location").orElse("");
        return location.substring(location.indexOf("tbNo=") + 5);
    }

    @Test
    void anInvoiceApplicationOfACustomerIsFound() {
        String tbNo = FormClient.uniqueCode("IF");
        // The application is inserted directly, dated today, with TB_ CR and amount 99, so that a
        // search over today's range can find it.
        insert("t_invoice_applyh", "TBNo_", tbNo, "TB_", "CR", "TBDate_", new FastDate(), "ObjCode_", "C9", "Amount_", 99, "Status_", 1);
        DataSet ds = call("SvrCRInvoiceApply.search", DataRow.of("TBDate_From", new FastDate(), "TBDate_To", new FastDate(),
                "TBNo_", tbNo)).dataOut();
        // locate moves the cursor to the matching row, so the getDouble below reads that row.
        assertTrue(ds.locate("TBNo_", tbNo), ds.toString());
        assertEquals(99, ds.getDouble("Amount_"));
    }
}
