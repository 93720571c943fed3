/*
 * Drives the 请款单 pages over HTTP through FormClient and checks the results in the database with
 * ArTestData.rows. Each test starts from a fresh customer made by ArTestData.customer and posts
 * FrmARCashApply.appendSave. It reads the new document number from the Location header of the
 * redirect, taking the text after "tbNo=". That number then keys the head in arcash_applyh and the
 * lines in arcash_applyb.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 请款单: a payment request of a customer saved, listed, and refused as effective while it has no lines. */
class FrmARCashApplyTest {
    private final FormClient web = FormClient.start();

    @Test
    void aRequestIsSavedAndListed() {
        String cus = ArTestData.customer();
        // appendSave answers with a redirect whose Location names the modify page of the new
        // request, and the number there begins with RF.
        HttpResponse<String> r = web.post("FrmARCashApply.appendSave", "objCode", cus, "tbDate", "2026-03-06",
                "dueDate", "2026-03-20", "subject", "三月货款", "salesMode", "0");
        String location = r.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("FrmARCashApply.modify?tbNo=RF"), location);
        // indexOf("tbNo=") + 5 skips the five characters of "tbNo=" and keeps everything after
        // them, so the number must be the last thing in the Location.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        DataSet head = ArTestData.rows("arcash_applyh", "TBNo_", tbNo);
        assertEquals(cus, head.getString("ObjCode_"));
        assertEquals("三月货款", head.getString("Subject_"));
        // A saved request starts at Status_ 0, the same state the refused 生效 test checks stays
        // unchanged.
        assertEquals(0, head.getInt("Status_"));

        assertTrue(web.get("FrmARCashApply.modify", "tbNo", tbNo).body().contains(tbNo));
        // the modify page shows the customer's 应收账款 as the book holds it, here -300 after a receipt
        web.get("TFrmPaidAR.modify", "tbNo", TFrmPaidARTest.receipt(web, cus, "300", "1"), "status", "1");
        String page = web.get("FrmARCashApply.modify", "tbNo", tbNo).body();
        assertTrue(page.contains("<strong id='arAmount'>-300<"), page);
        // The list is searched by number within March 2026, the month that holds the tbDate of
        // 2026-03-06.
        String list = web.get("FrmARCashApply", "TBNo_", tbNo, "dateFrom", "2026-03-01", "dateTo", "2026-03-31",
                "submit", "search").body();
        assertTrue(list.contains(tbNo), list);
    }

    @Test
    void aRequestTakesTheLinesOfAStatement() {
        String cus = ArTestData.customer();
        // A statement (CR) built over a shipment of 400 for the same customer gives the request
        // something to take.
        String cr = CpcrTestData.statement(web, "CR", cus, CpcrTestData.shipment(cus, 400));
        String location = web.post("FrmARCashApply.appendSave", "objCode", cus, "tbDate", "2026-03-06", "salesMode", "0")
                .headers().firstValue("Location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        String lines = web.get("FrmARCashApply.selectCR", "cusCode", cus, "tbNo", tbNo).body();
        // selectCR offers the statement as its number, 1 and 400 joined by backticks, and createAR
        // takes that same string back as checkBoxName.
        assertTrue(lines.contains(cr + "`1`400"), lines);
        web.post("FrmARCashApply.createAR", "tbNo", tbNo, "checkBoxName", cr + "`1`400");
        DataSet line = ArTestData.rows("arcash_applyb", "TBNo_", tbNo);
        assertEquals(cr, line.getString("CRNo_"));
        // The request line keeps the statement's number and its amount of 400.
        assertEquals(400, line.getDouble("Amount_"));
    }

    @Test
    void aRequestWithoutLinesIsNotMadeEffectiveAndABadDateIsRefused() {
        String cus = ArTestData.customer();
        String location = web.post("FrmARCashApply.appendSave", "objCode", cus, "tbDate", "2026-03-06", "salesMode", "0")
                .headers().firstValue("Location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        // Posting status 1 asks for 生效; with no lines the request is refused and its Status_ stays
        // 0.
        String page = web.post("FrmARCashApply.modify", "tbNo", tbNo, "status", "1").body();
        assertTrue(page.contains("单据生效失败，原因：单身记录为空，不允许确认单据！"), page);
        assertEquals(0, ArTestData.rows("arcash_applyh", "TBNo_", tbNo).getInt("Status_"));

        // A date not written as yyyy-MM-dd is refused, and the message is shown on the next append
        // page, so that page is fetched after the post.
        web.post("FrmARCashApply.appendSave", "objCode", cus, "tbDate", "6/3/2026");
        assertTrue(web.get("FrmARCashApply.append").body().contains("您的单据日期 6/3/2026 格式输入有误"));
    }
}
