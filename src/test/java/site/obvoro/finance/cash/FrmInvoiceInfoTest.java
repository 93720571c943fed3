package site.obvoro.finance.cash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 发票资料维护 and 发票金额汇总表: a sales invoice registered with a line whose tax comes out of its amount. */
class FrmInvoiceInfoTest {
    private final FormClient web = FormClient.start();

    @Test
    void aSalesInvoiceIsRegisteredWithItsLinesAndTax() {
        String buyer = FormClient.uniqueCode("客户");
        var start = web.post("FrmInvoiceInfo.appendInvoice", "tb", "VR", "opera", "1", "ObjName_", buyer,
                "InvoiceNo_", "NO1", "TaxRate_", "0.13", "Subject_", "运费", "Amount_", "113");
        // A 302 redirect is taken as success here, and the body is shown only when it is missing.
        assertEquals(302, start.statusCode(), start.body());
        // The post returns no slip number, so search filters on invoice number NO1 over a wide
        // date range, and locate picks the row with this run's unique buyer.
        DataSet found = call("SvrInvoiceInfo.search", DataRow.of("TB_", "VR", "SearchText_", "", "InvoiceNo_", "NO1",
                "TBDate_From", "2000-01-01", "TBDate_To", "2999-12-31")).dataOut();
        assertTrue(found.locate("ObjName_", buyer), found.toString());
        String tbNo = found.getString("TBNo_");

        assertTrue(web.get("FrmInvoiceInfo.modify", "tbNo", tbNo).body().contains(buyer));
        // appendBody also has no slip number; it follows the modify page opened for this slip. 2 ×
        // 56.5 = 113, and at rate 0.13 the tax is 113 − 113/1.13 = 13.
        web.post("FrmInvoiceInfo.appendBody", "subject", "运费", "num", "2", "oriUP", "56.5");
        DataSet doc = call("SvrInvoiceInfo.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(2, doc.size());
        assertTrue(doc.locate("It_", 2));
        assertEquals(113, doc.getDouble("Amount_"));
        assertEquals(13, doc.getDouble("Tax_"));
        assertEquals(113, doc.head().getDouble("Amount_"));
        assertEquals(13, doc.head().getDouble("Tax_"));
        DataSet edit = new DataSet();
        edit.head().setValue("TBNo_", tbNo).setValue("Remark_", "改过");
        edit.append().setValue("It_", 2).setValue("Subject_", "运费").setValue("Num_", 4).setValue("Amount_", 226)
                .setValue("Tax_", 26);
        String saved = web.post("FrmInvoiceInfo.saveData", "data", edit.json()).body();
        assertTrue(saved.contains("保存成功！"), saved);
        doc = call("SvrInvoiceInfo.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals("改过", doc.head().getString("Remark_"));
        assertEquals(226, doc.head().getDouble("Amount_"));
        assertEquals(26, doc.head().getDouble("Tax_"));

        // The slip's own date picks the searchCheck month. The total before confirming is kept, so
        // only the +226 difference is checked, whatever else that month holds.
        String ym = doc.head().getFastDate("TBDate_").getYearMonth();
        double before = call("SvrInvoiceInfo.searchCheck", DataRow.of("YMFrom", ym, "YMTo", ym)).dataOut().first()
                .getDouble("Amount_");
        var svr = call("SvrTranCRInvoice.updateStatus", DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        DataSet check = call("SvrInvoiceInfo.searchCheck", DataRow.of("YMFrom", ym, "YMTo", ym)).dataOut().first();
        assertEquals("销项", check.getString("TB_"));
        // The 0.001 tolerance absorbs floating-point error in the summed amounts.
        assertEquals(before + 226, check.getDouble("Amount_"), 0.001);
        // The same edit, saved again after status 1, must come back with the refusal text.
        String refused = web.post("FrmInvoiceInfo.saveData", "data", edit.json()).body();
        assertTrue(refused.contains("已确认的单据不可以进行修改保存！"), refused);
        assertTrue(web.get("FrmCheckInvoice", "YMFrom", ym, "YMTo", ym).body().contains("销项"));
        String detail = web.get("FrmCheckInvoice.showDetail", "tb", "VR", "ymFrom", ym, "ymTo", ym).body();
        assertTrue(detail.contains(buyer), detail);
    }

    @Test
    void anInvoiceWithoutBuyerIsRefused() {
        // The service's message and the form's page must both carry this text when ObjName_ is
        // empty.
        assertEquals("对象简称不允许为空", call("SvrInvoiceInfo.append", DataRow.of("TB_", "VR", "ObjName_", "")).message());
        String page = web.post("FrmInvoiceInfo.appendInvoice", "tb", "VR", "opera", "1", "ObjName_", "").body();
        assertTrue(page.contains("对象简称不允许为空"), page);
    }
}
