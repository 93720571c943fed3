/*
 * Saves and confirms an application with one line of 40, and checks that searchPFCanToAP lists
 * that line for the supplier. It then turns the line into a payment with selectSourceToAP. The
 * payment must take the application's subject, the application must record the payment number, and
 * the line must drop off the list.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 申请单付款作业: confirmed application lines not yet paid are listed and turned into one payment. */
class FrmPFSourceToAPTest {
    static {
        // Called once when the class loads. The returned client is not kept, since every step goes
        // through TFrmPaidAPTest.call.
        FormClient.start();
    }

    @Test
    void confirmedApplicationLinesBecomeAPayment() {
        String[] sb = TFrmPaidAPTest.supplierAndBank();
        DataSet pf = new DataSet();
        pf.head().setValue("ObjCode_", sb[0]).setValue("ObjName_", sb[0]).setValue("TBDate_", new FastDate())
                .setValue("PayType_", 0).setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("Subject_", "货款");
        pf.append().setValue("Amount_", 40).setValue("Subject_", "货款");
        String pfNo = TFrmPaidAPTest.call("SvrAPCashApply.save", pf).dataOut().head().getString("TBNo_");
        ServiceSign svr = TFrmPaidAPTest.call("SvrAPCashApply.updateStatus", DataRow.of("TBNo_", pfNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());

        DataSet lines = TFrmPaidAPTest.call("SvrAPCashApply.searchPFCanToAP", DataRow.of("ObjCode_", sb[0])).dataOut();
        // Exactly one listed line: the single line of 40 of the sheet just confirmed.
        assertEquals(1, lines.size());

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ObjCode_", sb[0]).setValue("BankName_", sb[1]).setValue("PayType_", 0)
                .setValue("TBDate_", new FastDate()).setValue("Currency_", "CNY").setValue("ExRate_", 1)
                .setValue("OriAmount_", 40).setValue("FirstPFNo_", pfNo).setValue("SupAccountBank_", "工商银行")
                .setValue("SupAccountNo_", "6222000011112222").setValue("SupPayeeName_", sb[0]);
        dataIn.append().setValue("Amount_", 40).setValue("PFNo_", pfNo).setValue("PFIt_", 1);
        svr = TFrmPaidAPTest.call("SvrAPCashApply.selectSourceToAP", dataIn);
        assertTrue(svr.isOk(), svr.message());
        String apNo = svr.dataOut().head().getString("TBNo_");
        assertTrue(apNo.startsWith("AP"), apNo);
        assertEquals("货款", TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", apNo)).dataOut().head().getString("Subject_"));
        assertEquals(apNo, TFrmPaidAPTest.call("SvrAPCashApply.download", DataRow.of("TBNo_", pfNo)).dataOut().getString("APNo_"));
        // Once paid, nothing is left to pay for this supplier, so the list is empty.
        assertEquals(0, TFrmPaidAPTest.call("SvrAPCashApply.searchPFCanToAP", DataRow.of("ObjCode_", sb[0])).dataOut().size());
    }
}
