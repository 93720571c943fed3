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
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        String bcNo = FormClient.uniqueCode("BC");
        insert("TranB1H", "TBNo_", bcNo, "TB_", "BC", "TBDate_", new FastDate(), "CusCode_", cus, "Currency_", "CNY",
                "BoxAmount_", 800, "Tax_", 104, "Final_", 1, "ToBill_", 0, "Remark_", "");
        insert("TranB1B", "TBNo_", bcNo, "It_", 1, "PartCode_", "P1", "Desc_", "螺母", "Num_", 80, "OriUP_", 10, "BoxOriAmount_", 800);
        DataSet source = call("SvrTranCRBill.selectSourceToCR", DataRow.of("CusCode_", cus, "TBDate_To", new FastDate())).dataOut();
        assertTrue(source.locate("TBNo_", bcNo), source.toString());
        assertEquals(800, source.getDouble("Amount_"));
        assertTrue(web.get("FrmARSourceToCR", "submit", "search", "CusCode_", cus).body().contains(bcNo));

        DataSet one = new DataSet();
        one.append().copyRecord(source.current());
        var svr = call("SvrTranCRBill.reconciliationCompleted", DataRow.of("CusCode_", cus, "SelectSource", one.json()));
        assertTrue(svr.isOk(), svr.message());
        DataSet bill = call("SvrTranCRBill.download", DataRow.of("TBNo_", svr.dataOut().head().getString("TBNo_"))).dataOut();
        assertTrue(bill.locate("SrcNo_", bcNo), bill.toString());
        assertEquals(800, bill.getDouble("Amount_"));
    }
}
