/*
 * Tests of the customer change of receivable statements. Some push a QueueChangeCRCusData message
 * straight to QueueChangeCRCus; others use the FrmTranCRBill.changeCusCode form. Results are read
 * from t_qf_conversion_h, t_qf_conversion_b and t_qf_conversion_detail, which are filled by the
 * queue rather than during the call. For that reason the tests poll or sleep before asserting. Two
 * form tests check that a statement, and a receipt that settled one of its shipments, move to the
 * target customer.
 */
package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import java.util.List;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.core.TBType;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;
import site.obvoro.finance.cr.queue.QueueChangeCRCus;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

/** 应收变更单's customer change: a pushed message reaches QueueChangeCRCus, which records the change and its steps. */
class QueueChangeCRCusTest {
    private final FormClient web = FormClient.start();

    /**
     * Builds a message with one line, It 1 of type BC, whose number is crNo with CR replaced by
     * BC. The message changes fixed customer C0 to target and is appended through a Handle on a
     * session closed right after.
     */
    private static void push(String crNo, String target) {
        QueueChangeCRCusData.TcNoEntity line = new QueueChangeCRCusData.TcNoEntity();
        line.setIt(1);
        line.setTb(TBType.BC);
        line.setTcNo(crNo.replace("CR", "BC"));
        QueueChangeCRCusData data = new QueueChangeCRCusData();
        data.setCrNo(crNo);
        data.setCrDate(new FastDate("2025-04-10"));
        data.setChangeDate(new FastDate());
        data.setCusCode("C0");
        data.setTargetCusCode(target);
        data.setReason("客户合并");
        data.setTcNos(List.of(line));
        try (AppSession session = new AppSession()) {
            new QueueChangeCRCus().appendToLocal(new Handle(session), data);
        }
    }

    @Test
    void aChangeOfAnEffectiveStatementIsRecordedWithItsSteps() throws InterruptedException {
        String crNo = FormClient.uniqueCode("CR");
        // An in-effect statement (Status_ 1, Final_ 1) is inserted directly, with no lines.
        insert("crbillh", "TBNo_", crNo, "TBDate_", "2025-04-10", "Status_", 1, "CusCode_", "C0", "Final_", 1);
        push(crNo, "C1");
        // The head row is read through FrmCusARBillTest.waitFor, because the queue writes it after
        // push returns.
        var head = FrmCusARBillTest.waitFor("t_qf_conversion_h", "tb_no_='" + crNo + "'");
        assertEquals(1, head.getInt("change_version_"));
        assertEquals("C1", head.getString("target_cus_code_"));
        assertEquals(crNo.replace("CR", "BC"), rows("t_qf_conversion_b", "tb_no_='" + crNo + "'").getString("src_no_"));
        // The change is recorded as five step rows.
        assertEquals(5, rows("t_qf_conversion_detail", "tb_no_='" + crNo + "'").size());
        // 更换客户's history names the user who made the change (创建人员)
        assertTrue(web.get("FrmTranCRBill.QFConversionInfo", "tbNo", crNo).body().contains(">管理员<"));
        try (AppSession session = new AppSession()) {
            assertEquals("管理员", new ServiceSign("SvrQFConversion.search").callLocal(new Handle(session),
                    DataRow.of("tb_no_", crNo)).dataOut().getString("update_name_"), "修改人员");
        }
    }

    /** 变更客户 on 应收对账单 for the chosen lines (It`SrcNo); waits until every step has run and gives the steps. */
    private DataSet change(String crNo, String target, String... lines) throws InterruptedException {
        // The request posts tbNo, changeCus and changeReason, then one checkBoxName pair for each
        // line key.
        web.post("FrmTranCRBill.changeCusCode", java.util.stream.Stream.concat(java.util.stream.Stream.of("tbNo", crNo,
                "changeCus", target, "changeReason", "客户合并"), java.util.Arrays.stream(lines).flatMap(l -> java.util.stream.Stream.of(
                        "checkBoxName", l))).toArray(String[]::new));
        DataSet steps = rows("t_qf_conversion_detail", "tb_no_='" + crNo + "'");
        // Polls up to 100 times at 100 ms (about 10 s) while there are no steps or any step is
        // still at state_ 0. The last read is returned either way, so callers' allMatch state_ 1
        // checks report steps that never finished.
        for (int i = 0; i < 100 && (steps.eof() || steps.records().stream().anyMatch(r -> r.getInt("state_") == 0)); i++) {
            Thread.sleep(100);
            steps = rows("t_qf_conversion_detail", "tb_no_='" + crNo + "'");
        }
        return steps;
    }

    private static String customer() {
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        return cus;
    }

    @Test
    void aStatementOfAShipmentWithoutReceiptChangesItsCustomer() throws InterruptedException {
        // Two fresh customers: the current one and the target.
        String cus = customer(), target = customer();
        String bc = CpcrTestData.shipment(cus, 500);
        String cr = CpcrTestData.statement(web, "CR", cus, bc);
        DataSet steps = change(cr, target, "1`" + bc);
        assertTrue(steps.records().stream().allMatch(r -> r.getInt("state_") == 1), steps.toString());
        assertEquals(target, rows("crbillh", "TBNo_='" + cr + "'").getString("CusCode_"));
    }

    @Test
    void aShipmentAndTheReceiptThatSettledItMoveToTheOtherCustomer() throws InterruptedException {
        String cus = customer(), target = customer();
        String bc1 = CpcrTestData.shipment(cus, 300), bc2 = CpcrTestData.shipment(cus, 200);
        String cr = CpcrTestData.statement(web, "CR", cus, bc1, bc2);
        String location = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "300", "tbDate", new FastDate().toString(),
                "subject", "货款", "salesMode", "0", "offset", "1").headers().firstValue("Location").orElse("");
        String ar = location.substring(location.indexOf("tbNo=") + 5);
        web.get("TFrmPaidAR.selectCR", "cusCode", cus, "tbNo", ar);
        // The line number of bc1 is looked up, since the statement has two lines and the order is
        // not assumed.
        int it = rows("crbillb", "TBNo_='" + cr + "' and SrcNo_='" + bc1 + "'").getInt("It_");
        // Settles 300 of bc1's line, all of it.
        web.post("TFrmPaidAR.createAR", "tbNo", ar, "checkBoxName", cr + "`" + it + "`300");
        web.get("TFrmPaidAR.modify", "tbNo", ar, "status", "1");

        DataSet steps = change(cr, target, it + "`" + bc1);
        assertTrue(steps.records().stream().allMatch(r -> r.getInt("state_") == 1), steps.toString());
        // bc1's line now sits on a statement whose customer is the target. The original statement
        // stays with cus, because bc2 was not chosen.
        DataSet moved = rows("crbillb", "SrcNo_='" + bc1 + "'");
        assertEquals(target, rows("crbillh", "TBNo_='" + moved.getString("TBNo_") + "'").getString("CusCode_"));
        assertEquals(cus, rows("crbillh", "TBNo_='" + cr + "'").getString("CusCode_"));
        // The receipt line that refers to bc1 ends up on a receipt head for the target.
        DataSet receipt = rows("arcashb", "SrcNo_='" + bc1 + "'");
        assertEquals(target, rows("arcashh", "TBNo_='" + receipt.getString("TBNo_") + "'").getString("ObjCode_"));
    }

    @Test
    void aStatementNotInEffectIsNotChanged() throws InterruptedException {
        String crNo = FormClient.uniqueCode("CR");
        // Status_ 0 marks the statement as not in effect.
        insert("crbillh", "TBNo_", crNo, "TBDate_", "2025-04-10", "Status_", 0, "CusCode_", "C0");
        push(crNo, "C1");
        // There is no signal for "nothing happened", so the test waits a fixed 1.5 s before
        // checking that no head row was written.
        Thread.sleep(1500);
        assertEquals(0, rows("t_qf_conversion_h", "tb_no_='" + crNo + "'").size());
    }
}
