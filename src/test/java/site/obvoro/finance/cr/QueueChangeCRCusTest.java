package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import java.util.List;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.core.TBType;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cr.queue.QueueChangeCRCus;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

/** 应收变更单's customer change: a pushed message reaches QueueChangeCRCus, which records the change and its steps. */
class QueueChangeCRCusTest {
    private final FormClient web = FormClient.start();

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
        insert("crbillh", "TBNo_", crNo, "TBDate_", "2025-04-10", "Status_", 1, "CusCode_", "C0", "Final_", 1);
        push(crNo, "C1");
        var head = FrmCusARBillTest.waitFor("t_qf_conversion_h", "tb_no_='" + crNo + "'");
        assertEquals(1, head.getInt("change_version_"));
        assertEquals("C1", head.getString("target_cus_code_"));
        assertEquals(crNo.replace("CR", "BC"), rows("t_qf_conversion_b", "tb_no_='" + crNo + "'").getString("src_no_"));
        assertEquals(6, rows("t_qf_conversion_detail", "tb_no_='" + crNo + "'").size());
    }

    @Test
    void aStatementNotInEffectIsNotChanged() throws InterruptedException {
        String crNo = FormClient.uniqueCode("CR");
        insert("crbillh", "TBNo_", crNo, "TBDate_", "2025-04-10", "Status_", 0, "CusCode_", "C0");
        push(crNo, "C1");
        Thread.sleep(1500);
        assertEquals(0, rows("t_qf_conversion_h", "tb_no_='" + crNo + "'").size());
    }
}
