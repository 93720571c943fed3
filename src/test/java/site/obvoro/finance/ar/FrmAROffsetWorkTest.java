/*
 * Checks the 收款单冲账作业 pages by making receipts with TFrmPaidARTest.receipt and confirming them
 * through TFrmPaidAR.modify with status 1. Such a receipt then appears in the FrmAROffsetWork
 * list, and offsetting it against statement lines moves RemainAmount_ in arcashh. The detail page
 * is opened before workFinish, importCR and deleteBody, which carry no receipt number, so those
 * calls act on the receipt that detail opened.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 收款单冲账作业: an effective offsetting receipt waits in the list until its offset is finished. */
class FrmAROffsetWorkTest {
    private final FormClient web = FormClient.start();

    @Test
    void anOffsettingReceiptIsListedAndFinished() {
        String cus = ArTestData.customer();
        String tbNo = TFrmPaidARTest.receipt(web, cus, "120", "1");
        web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "1");
        String list = web.get("FrmAROffsetWork", "TBDate_From", "2026-03-01", "TBDate_To", "2026-03-31",
                "objCode", cus, "submit", "search").body();
        assertTrue(list.contains(tbNo), list);
        assertTrue(web.get("FrmAROffsetWork.detail", "tbNo", tbNo).body().contains(tbNo));

        // workFinish redirects back to the list and sets OffsetStatus_, after which the receipt no
        // longer appears in a search.
        assertEquals("FrmAROffsetWork", web.get("FrmAROffsetWork.workFinish").headers().firstValue("Location").orElse(""));
        assertTrue(ArTestData.rows("arcashh", "TBNo_", tbNo).getBoolean("OffsetStatus_"));
        assertTrue(web.get("FrmAROffsetWork").body().contains("冲账完成！"));
        list = web.get("FrmAROffsetWork", "TBDate_From", "2026-03-01", "TBDate_To", "2026-03-31", "objCode", cus,
                "submit", "search").body();
        assertTrue(!list.contains(tbNo), list);
    }

    @Test
    void aDeletedOffsetLineGivesItsAmountBackToTheReceipt() {
        String cus = ArTestData.customer();
        String cr = CpcrTestData.statement(web, "CR", cus, CpcrTestData.shipment(cus, 100));
        String tbNo = TFrmPaidARTest.receipt(web, cus, "300", "1");
        web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "1");
        web.get("FrmAROffsetWork.detail", "tbNo", tbNo);
        String lines = web.get("FrmAROffsetWork.selectCR", "cusCode", cus).body();
        assertTrue(lines.contains(cr + "`1`100"), lines);
        web.post("FrmAROffsetWork.importCR", "checkBoxName", cr + "`1`100");
        // Importing the statement's 100 against the receipt of 300 leaves 300 - 100 = 200 still to
        // offset.
        assertEquals(200, ArTestData.rows("arcashh", "TBNo_", tbNo).getDouble("RemainAmount_"));
        assertTrue(web.post("FrmAROffsetWork.deleteBody", "it", "2").body().contains("删除成功！"));
        assertEquals(1, ArTestData.rows("arcashb", "TBNo_", tbNo).size());
        assertEquals(300, ArTestData.rows("arcashh", "TBNo_", tbNo).getDouble("RemainAmount_"));
    }
}
