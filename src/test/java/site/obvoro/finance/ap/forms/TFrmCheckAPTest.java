/*
 * Writes purchase receipts through ApData or CpcrTestData and checks them on the 应付账款汇总表 screens
 * for the current month. They must be listed in 对账明细 and marked or unmarked as reconciled. They
 * are printed to PDF and exported to Excel through links found on the page, shown in the supplier
 * history, and reached from 对账单. A post with nothing checked must leave a message on a later page.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.line;
import static site.obvoro.finance.ap.ApData.purchase;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 应付账款汇总表: a supplier's purchase lines are listed in 对账明细, marked reconciled, printed and exported. */
class TFrmCheckAPTest {
    private final FormClient web = FormClient.start();

    @Test
    void purchaseLinesAreListedAndMarkedReconciled() {
        String supCode = TFrmPaidAPTest.supplierAndBank()[0];
        String tbNo = purchase(supCode);
        String ym = new Datetime().getYearMonth();
        String page = web.get("TFrmCheckAP.showTBDetail", "supCode", supCode, "ymFrom", ym, "ymTo", ym).body();
        assertTrue(page.contains(tbNo + "`1"), page);

        // opera 1 marks the line reconciled and opera 0 clears it. The IsBill_ column of the
        // purchase line shows each result, and the first post answers 302.
        var res = web.post("TFrmCheckAP.updateBill", "checkBoxName", tbNo + "`1", "opera", "1");
        assertEquals(302, res.statusCode());
        assertEquals(true, line("trana2b", "IsBill_", tbNo));
        web.post("TFrmCheckAP.updateBill", "checkBoxName", tbNo + "`1", "opera", "0");
        assertEquals(false, line("trana2b", "IsBill_", tbNo));
    }

    @Test
    void theDetailIsPrintedAsPdfAndExportedToExcel() {
        String supCode = TFrmPaidAPTest.supplierAndBank()[0];
        purchase(supCode);
        String ym = new Datetime().getYearMonth();
        String page = web.get("TFrmCheckAP.showTBDetail", "supCode", supCode, "ymFrom", ym, "ymTo", ym).body();
        // The page's links carry an exportKey. The test reads the key and its service name from
        // the HTML, where & is written as &amp;, and sends them back.
        var m = Pattern.compile("TFrmCheckAP\\.printTBDetailPDF\\?supCode=(\\w+)&amp;showManageNo=false&amp;service=([\\w.]+)&amp;exportKey=(\\w+)")
                .matcher(page);
        assertTrue(m.find(), page);
        var pdf = web.get("TFrmCheckAP.printTBDetailPDF", "supCode", m.group(1), "showManageNo", "false", "service",
                m.group(2), "exportKey", m.group(3));
        // Only the leading %PDF of the body is checked.
        assertTrue(pdf.body().startsWith("%PDF"));
        m = Pattern.compile("TFrmCheckAP\\.exportTBDetail\\?service=([\\w.]+)&amp;exportKey=(\\w+)").matcher(page);
        assertTrue(m.find());
        var xls = web.get("TFrmCheckAP.exportTBDetail", "service", m.group(1), "exportKey", m.group(2));
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.body());
    }

    @Test
    void theSupplierHistoryIsShownAndPrinted() {
        String supCode = TFrmPaidAPTest.supplierAndBank()[0];
        String tbNo = purchase(supCode);
        assertTrue(web.get("TFrmCheckAP.showDetail", "supCode", supCode).body().contains(tbNo));
        FastDate today = new FastDate();
        // The range runs from the first day of the month to today, so it holds the purchase
        // written today.
        var pdf = web.get("TFrmCheckAP.printDetailPDF", "supCode", supCode, "dateFrom", today.toMonthBof().toString(),
                "dateTo", today.toString());
        assertTrue(pdf.body().startsWith("%PDF"));
    }

    @Test
    void theRowsPurchaseLinkListsThePurchasesOfItsStatements() {
        String supCode = TFrmPaidAPTest.supplierAndBank()[0];
        String ab = CpcrTestData.purchase(supCode, 800);
        CpcrTestData.statement(web, "CP", supCode, ab);
        String ym = new Datetime().getYearMonth();
        // This list is reached through FrmTranCPBill.showABDetail for the statement's supplier,
        // not through TFrmCheckAP.
        String page = web.get("FrmTranCPBill.showABDetail", "supCode", supCode, "ymFrom", ym, "ymTo", ym).body();
        assertTrue(page.contains(ab), page);
    }

    @Test
    void nothingCheckedIsRefused() {
        // The post has no checkBoxName. Its message is looked for on the next page, opened for the
        // code S-NONE.
        web.post("TFrmCheckAP.updateBill", "opera", "1");
        String ym = new Datetime().getYearMonth();
        assertTrue(web.get("TFrmCheckAP.showTBDetail", "supCode", "S-NONE", "ymFrom", ym, "ymTo", ym).body()
                .contains("请先勾选需要对账的明细"));
    }
}
