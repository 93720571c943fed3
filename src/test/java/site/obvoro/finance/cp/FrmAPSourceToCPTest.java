/*
 * Runs the payable reconciliation flow end to end. A final purchase receipt head and line are
 * written straight into the tables, then listed through the service and the form. The listed row
 * is turned into a statement, which is confirmed, and the invoice summary is checked last. Each
 * step takes its input from the output of the one before (first the source row, then the statement
 * number), so the steps must stay in this order within the one test.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/** 应付对账作业: a supplier's final receipt (kept by the purchase module) is listed and made into a payable statement. */
class FrmAPSourceToCPTest {
    private final FormClient web = FormClient.start();

    @Test
    void aReceiptBecomesAPayableStatement() {
        CpcrTestData.assumeBuilt("site.obvoro.finance.cp.services.SvrTranCPBill");
        String sup = FrmTranCPInvoiceTest.supplier();
        String abNo = FormClient.uniqueCode("AB");
        insert("TranA2H", "TBNo_", abNo, "TB_", "AB", "TBDate_", new FastDate(), "SupCode_", sup, "Currency_", "CNY",
                "BoxAmount_", 500, "Tax_", 65, "CashAmount_", 0, "Final_", 1, "ToBill_", 0, "Remark_", "");
        insert("TranA2B", "TBNo_", abNo, "It_", 1, "PartCode_", "P1", "Desc_", "螺丝", "Num_", 100, "OriUP_", 5, "BoxOriAmount_", 500);
        // TBDate_To is today, so a receipt dated today falls inside the range.
        DataSet source = call("SvrTranCPBill.selectSourceToCP", DataRow.of("SupCode_", sup, "TBDate_To", new FastDate())).dataOut();
        assertTrue(source.locate("TBNo_", abNo), source.toString());
        assertEquals(500, source.getDouble("Amount_"));
        assertTrue(web.get("FrmAPSourceToCP", "submit", "1", "SupCode_", sup).body().contains(abNo));

        // locate left the cursor on this receipt, so only that row is copied, and the statement is
        // built from this receipt alone.
        DataSet one = new DataSet();
        one.append().copyRecord(source.current());
        var svr = call("SvrTranCPBill.reconciliationCompleted", DataRow.of("SupCode_", sup, "SelectSource", one.json()));
        assertTrue(svr.isOk(), svr.message());
        DataSet bill = call("SvrTranCPBill.download", DataRow.of("TBNo_", svr.dataOut().head().getString("TBNo_"))).dataOut();
        assertTrue(bill.locate("SrcNo_", abNo), bill.toString());
        assertEquals(500, bill.getDouble("Amount_"));

        String cpNo = svr.dataOut().head().getString("TBNo_");
        // The receipt's BillNo_ must now hold the new statement number, which ties the source to
        // the statement.
        assertEquals(cpNo, CpcrTestData.rows("TranA2H", "TBNo_='" + abNo + "'").getString("BillNo_"));
        var effect = call("SvrTranCPBill.updateStatus", DataRow.of("TBNo_", cpNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        assertEquals(1, call("SvrTranCPBill.download", DataRow.of("TBNo_", cpNo)).dataOut().head().getInt("Status_"));
        // A second confirm with the same Status_ is refused with this message, not applied twice.
        assertEquals("不可以重复确认单据！", call("SvrTranCPBill.updateStatus", DataRow.of("TBNo_", cpNo, "Status_", 1)).message());
        // 进项发票汇总表 lists the confirmed statement's 500 as added and not yet invoiced
        String ym = new FastDate().getYearMonth();
        // The same month is used at both ends, so only this month's movement is summed.
        DataSet sum = call("SvrCheckCPInvoiceBase.search", DataRow.of("YMFrom", ym, "YMTo", ym, "sup_code_", sup)).dataOut();
        assertEquals(500, sum.getDouble("add_amount_"), sum.toString());
        assertEquals(500, sum.getDouble("end_amount_"));
    }
}
