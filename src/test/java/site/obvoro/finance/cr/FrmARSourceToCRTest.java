/*
 * Mirrors the payable flow for receivables. A final sale head and line are inserted, listed, and
 * made into a statement. The statement is then confirmed and checked on the output-invoice
 * summary, and finally invoiced, with the tax checked. Statement number and sale number carry from
 * step to step, so the order is fixed.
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

/** 应收对账作业: a customer's final sale (kept by the sales module) is listed and made into a receivable statement. */
class FrmARSourceToCRTest {
    private final FormClient web = FormClient.start();

    @Test
    void aSaleBecomesAReceivableStatement() {
        CpcrTestData.assumeBuilt("site.obvoro.finance.cr.services.SvrTranCRBill");
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0,
                "TaxRate_", 13);
        String bcNo = FormClient.uniqueCode("BC");
        insert("TranB1H", "TBNo_", bcNo, "TB_", "BC", "TBDate_", new FastDate(), "CusCode_", cus, "Currency_", "CNY",
                "BoxAmount_", 800, "Tax_", 104, "Final_", 1, "ToBill_", 0, "Remark_", "");
        insert("TranB1B", "TBNo_", bcNo, "It_", 1, "PartCode_", "P1", "Desc_", "螺母", "Num_", 80, "OriUP_", 10, "BoxOriAmount_", 800);
        DataSet source = call("SvrTranCRBill.selectSourceToCR", DataRow.of("CusCode_", cus, "TBDate_To", new FastDate())).dataOut();
        assertTrue(source.locate("TBNo_", bcNo), source.toString());
        assertEquals(800, source.getDouble("Amount_"));
        // This form is submitted with "search", while the payable source form uses "1".
        assertTrue(web.get("FrmARSourceToCR", "submit", "search", "CusCode_", cus).body().contains(bcNo));

        DataSet one = new DataSet();
        // Only the located sale row is copied, so the statement covers this sale alone.
        one.append().copyRecord(source.current());
        var svr = call("SvrTranCRBill.reconciliationCompleted", DataRow.of("CusCode_", cus, "SelectSource", one.json()));
        assertTrue(svr.isOk(), svr.message());
        DataSet bill = call("SvrTranCRBill.download", DataRow.of("TBNo_", svr.dataOut().head().getString("TBNo_"))).dataOut();
        assertTrue(bill.locate("SrcNo_", bcNo), bill.toString());
        assertEquals(800, bill.getDouble("Amount_"));

        // confirmed, the statement's 800 is listed on 销项发票汇总表 as added and not yet invoiced
        String crNo = svr.dataOut().head().getString("TBNo_");
        var effect = call("SvrTranCRBill.updateStatus", DataRow.of("TBNo_", crNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        String ym = new FastDate().getYearMonth();
        DataSet sum = call("SvrCheckCRInvoiceSearch.execute", DataRow.of("ym_from_", ym, "ym_to_", ym, "cus_code_", cus)).dataOut();
        assertEquals(800, sum.getDouble("add_amount_"), sum.toString());
        assertEquals(800, sum.getDouble("end_amount_"));

        // an output invoice takes the customer's rate of 13 as 13 %: 800 / 1.13 * 0.13
        String ivNo = call("SvrTranCRInvoice.append", DataRow.of("ObjCode_", cus)).dataOut().head().getString("TBNo_");
        DataSet lines = new DataSet();
        lines.append().setValue("TBNo_", crNo).setValue("It_", 1).setValue("SrcNo_", bcNo).setValue("SrcTB_", "BC").setValue("Amount_", 800);
        assertTrue(call("SvrTranCRInvoice.importCR", DataRow.of("TBNo_", ivNo, "SelectSource", lines.json())).isOk());
        // 800 / 1.13 is about 707.96, and × 0.13 gives 92.035. The exact double comparison passes
        // only if Tax_ is kept rounded to 92.04.
        assertEquals(92.04, call("SvrTranCRInvoice.download", DataRow.of("TBNo_", ivNo)).dataOut().head().getDouble("Tax_"));
    }
}
