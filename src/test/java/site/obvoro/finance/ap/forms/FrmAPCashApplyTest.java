/*
 * Drives 付款申请单 through its services: save with lines, download, search, and the modify page.
 * Another test confirms an application with the 企业参数 PFFinalAutoGenerateAP switched on. That must
 * make a payment and, once the payment is effective, mark the application paid. A last test checks
 * that a confirmed sheet cannot be saved. Suppliers and service calls come from the TFrmPaidAPTest
 * helpers.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.finance.FormClient;

/** 付款申请单: an application to pay a supplier is saved with its lines, found again and shown. */
class FrmAPCashApplyTest {
    private final FormClient web = FormClient.start();

    @Test
    void anApplicationIsSavedFoundAndShown() {
        // sb[0] is the supplier code and is also used as its name; the second element, passed
        // elsewhere as a bank name, goes unused in this file.
        String[] sb = TFrmPaidAPTest.supplierAndBank();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ObjCode_", sb[0]).setValue("ObjName_", sb[0]).setValue("TBDate_", new FastDate())
                .setValue("PayType_", 0).setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("Subject_", "货款")
                .setValue("Remark_", "申请付款").setValue("SupAccountBank_", "工商银行").setValue("SupAccountNo_", "6222000011112222");
        // Two lines of 120 and 80, so the download below must give back two records.
        dataIn.append().setValue("Amount_", 120).setValue("Subject_", "货款");
        dataIn.append().setValue("Amount_", 80).setValue("Subject_", "运费");
        ServiceSign svr = TFrmPaidAPTest.call("SvrAPCashApply.save", dataIn);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        // The service gives the number, and it starts with PF.
        assertTrue(tbNo.startsWith("PF"), tbNo);

        DataSet ds = TFrmPaidAPTest.call("SvrAPCashApply.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(2, ds.size());
        assertEquals(sb[0], ds.head().getString("ObjCode_"));
        // The applicant and the last editor both come back as 管理员.
        assertEquals("管理员", ds.head().getString("AppName"));
        assertEquals("管理员", ds.head().getString("UpdateName"));
        ds = TFrmPaidAPTest.call("SvrAPCashApply.search", DataRow.of("ObjCode_", sb[0])).dataOut();
        // A search by supplier must find exactly this one sheet.
        assertEquals(1, ds.size());
        assertEquals(tbNo, ds.records().get(0).getString("TBNo_"));

        assertTrue(web.get("FrmAPCashApply.modify", "tbNo", tbNo).body().contains(tbNo));
    }

    @Test
    void aConfirmedApplicationBecomesAPaymentThroughItsQueueAndIsMarkedPaid() throws InterruptedException {
        String[] sb = TFrmPaidAPTest.supplierAndBank();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ObjCode_", sb[0]).setValue("ObjName_", sb[0]).setValue("TBDate_", new FastDate())
                .setValue("PayType_", 0).setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("Subject_", "货款")
                .setValue("SupAccountBank_", "工商银行").setValue("SupAccountNo_", "6222000011112222").setValue("SupPayeeName_", sb[0]);
        dataIn.append().setValue("Amount_", 66).setValue("Subject_", "货款");
        String tbNo = TFrmPaidAPTest.call("SvrAPCashApply.save", dataIn).dataOut().head().getString("TBNo_");
        // 企业参数 应付账款单生效自动生成付款单 (set through its own service), on only for this test
        DataRow option = DataRow.of("Code_", "PFFinalAutoGenerateAP", "Value_", "1");
        // The option is saved before confirming. The finally block sets it back to 0 even when an
        // assertion fails, so later tests see it off.
        assertTrue(TFrmPaidAPTest.call("TAppVineOptions.saveOption", option).isOk());
        try {
            ServiceSign svr = TFrmPaidAPTest.call("SvrAPCashApply.updateStatus", DataRow.of("TBNo_", tbNo, "Status_", 1));
            assertTrue(svr.isOk(), svr.message());
            String apNo = "";
            // The payment is made through a queue, not within updateStatus. The test therefore
            // polls download every 100 ms, at most 100 times (about 10 seconds), until APNo_ is no
            // longer empty.
            for (int i = 0; i < 100 && apNo.isEmpty(); i++) {
                Thread.sleep(100);
                apNo = TFrmPaidAPTest.call("SvrAPCashApply.download", DataRow.of("TBNo_", tbNo)).dataOut().getString("APNo_");
            }
            assertTrue(apNo.startsWith("AP"), "no payment made from " + tbNo);
            DataSet ap = TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", apNo)).dataOut();
            assertEquals(sb[0], ap.head().getString("ObjCode_"));
            // The payment carries the supplier and the single 66 line amount of the application.
            assertEquals(66, ap.head().getDouble("OriAmount_"));

            // the payment made effective marks the application line paid (QueueAPCashApply)
            svr = TFrmPaidAPTest.call("TAppTranAP.update_status", DataRow.of("TBNo_", apNo, "Status_", 1));
            assertTrue(svr.isOk(), svr.message());
            int apStatus = 0;
            // The same polling: the loop ends at the first nonzero APStatus_ or after 100 tries.
            // The value must then be the ordinal of 已付款.
            for (int i = 0; i < 100 && apStatus == 0; i++) {
                Thread.sleep(100);
                apStatus = TFrmPaidAPTest.call("SvrAPCashApply.download", DataRow.of("TBNo_", tbNo)).dataOut().getInt("APStatus_");
            }
            assertEquals(APCashApplyBEntity.APApplyStatusEnum.已付款.ordinal(), apStatus);
        } finally {
            TFrmPaidAPTest.call("TAppVineOptions.saveOption", DataRow.of("Code_", "PFFinalAutoGenerateAP", "Value_", "0"));
        }
    }

    @Test
    void aConfirmedApplicationCannotBeSavedAgain() {
        // Only the message is checked. The head carries Final_ true and a number, PF-X, that no
        // test saves.
        assertEquals("调用错误，不能保存已生效的数据！",
                TFrmPaidAPTest.call("SvrAPCashApply.save", DataRow.of("TBNo_", "PF-X", "Final_", true)).message());
    }
}
