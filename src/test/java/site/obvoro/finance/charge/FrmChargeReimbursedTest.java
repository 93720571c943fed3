/*
 * Tests the expense reimbursement slip through SvrChargeReimbursed and its list page. employee
 * writes a new department and employee directly to the database, and slip builds a head with that
 * employee as both claimant and receiver, plus one line of a given amount. Each test starts from
 * an empty slip made by append and filled in by modify. The tests check the summed amount and user
 * names, confirmation and the payment source list, refusals for a missing claimant and a negative
 * amount, and how a cancelled slip (status -1) shows on the list page under a chosen status and
 * under the default one.
 */
package site.obvoro.finance.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/**
 * 费用报销单 and 报销审核作业: a slip gets its claimant and lines, sums them, is confirmed and then waits for payment;
 * without a claimant it cannot be confirmed, and a negative amount is refused.
 */
class FrmChargeReimbursedTest {
    private final FormClient web = FormClient.start();

    /**
     * Same local service call as elsewhere: a fresh AppSession per call, with a DataSet passed
     * whole and any other argument cast to DataRow.
     */
    private static ServiceSign call(String service, Object headIn) {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            return headIn instanceof DataSet ds ? new ServiceSign(service).callLocal(handle, ds)
                    : new ServiceSign(service).callLocal(handle, (DataRow) headIn);
        }
    }

    /**
     * Inserts a dept row and a p_hr row for corp 100001 over plain JDBC, with WorkStatus_ 1 and
     * the employee code also used as Mobile_. It returns that code; the stored name is 员工 plus the
     * code, which is what WorkerName_ is checked against.
     */
    private static String employee() throws Exception {
        String hr = FormClient.uniqueCode("H"), dept = FormClient.uniqueCode("D");
        try (Connection conn = MysqlDatabase.open()) {
            try (PreparedStatement ps = conn.prepareStatement("insert into dept (CorpNo_,Code_,Name_) values ('100001',?,?)")) {
                ps.setString(1, dept);
                ps.setString(2, "部门" + dept);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Mobile_,WorkStatus_) values ('100001',?,?,?,?,1)")) {
                ps.setString(1, hr);
                ps.setString(2, "员工" + hr);
                ps.setString(3, dept);
                ps.setString(4, hr);
                ps.executeUpdate();
            }
        }
        return hr;
    }

    /**
     * HCode_ and ReceiveHCode_ are the same employee. The date is one fixed day, which search
     * below uses as both ends of its range.
     */
    private static DataSet slip(String tbNo, String hr, double amount) {
        DataSet ds = new DataSet();
        ds.head().setValue("TBNo_", tbNo).setValue("HCode_", hr).setValue("ReceiveHCode_", hr).setValue("PayType_", 1)
                .setValue("TBDate_", "2026-12-01").setValue("Remark_", "出差");
        ds.append().setValue("It_", 1).setValue("ExpenseCode_", "F001").setValue("Subject_", "车费").setValue("Amount_", amount);
        return ds;
    }

    @Test
    void aSlipIsSummedConfirmedAndAwaitsPayment() throws Exception {
        String hr = employee();
        // append takes an empty row and returns a new slip number, and modify then fills that
        // slip.
        String tbNo = call("SvrChargeReimbursed.append", DataRow.of()).dataOut().head().getString("TBNo_");
        ServiceSign svr = call("SvrChargeReimbursed.modify", slip(tbNo, hr, 88.8));
        assertTrue(svr.isOk(), svr.message());
        DataRow head = call("SvrChargeReimbursed.download", DataRow.of("TBNo_", tbNo)).dataOut().head();
        assertEquals(88.8, head.getDouble("Amount_"), 0.001);
        // Both names must read 管理员, although the posted slip carries no user names at all.
        assertEquals("管理员", head.getString("AppName_"));
        assertEquals("管理员", head.getString("UpdateName_"));
        // Status 1 confirms the slip, after which it must appear once in selectSourceToPF with the
        // employee's name.
        svr = call("SvrChargeReimbursed.update_status", DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = call("SvrChargeReimbursed.selectSourceToPF", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(1, ds.size());
        // first() puts the cursor on the single row before its field is read.
        ds.first();
        assertEquals("员工" + hr, ds.getString("WorkerName_"));
        assertTrue(web.get("FrmChargeReimbursed.modify", "tbNo", tbNo).body().contains(tbNo));
    }

    @Test
    void aSlipWithoutClaimantOrWithNegativeAmountIsRefused() throws Exception {
        String tbNo = call("SvrChargeReimbursed.append", DataRow.of()).dataOut().head().getString("TBNo_");
        // Confirming a slip that was never given a claimant is refused with this message.
        assertEquals("报销人不允许为空！", call("SvrChargeReimbursed.update_status", DataRow.of("TBNo_", tbNo, "Status_", 1)).message());
        // The amount of -1 is already refused by modify, before any confirmation.
        assertEquals("报销金额不得小于零", call("SvrChargeReimbursed.modify", slip(tbNo, employee(), -1)).message());
    }

    @Test
    void aCancelledSlipIsListedUnderCancelled() throws Exception {
        String tbNo = call("SvrChargeReimbursed.append", DataRow.of()).dataOut().head().getString("TBNo_");
        assertTrue(call("SvrChargeReimbursed.modify", slip(tbNo, employee(), 10)).isOk());
        assertTrue(call("SvrChargeReimbursed.update_status", DataRow.of("TBNo_", tbNo, "Status_", -1)).isOk());
        // The option value for 已作废 is read from the page, so the search posts whatever value the
        // page uses for cancelled slips.
        Matcher cancelled = Pattern.compile("<option value='([^']*)'>已作废").matcher(web.get("FrmChargeReimbursed").body());
        assertTrue(cancelled.find());
        String page = web.get("FrmChargeReimbursed", "submit", "search", "TBNo_", tbNo, "Status_", cancelled.group(1),
                "TBDate_From", "2026-12-01", "TBDate_To", "2026-12-01").body();
        assertTrue(page.contains("FrmChargeReimbursed.modify?tbNo=" + tbNo), page);
    }

    @Test
    void aCancelledSlipIsLeftOutByAPlainSearchFromTheStart() throws Exception {
        String tbNo = call("SvrChargeReimbursed.append", DataRow.of()).dataOut().head().getString("TBNo_");
        assertTrue(call("SvrChargeReimbursed.modify", slip(tbNo, employee(), 10)).isOk());
        assertTrue(call("SvrChargeReimbursed.update_status", DataRow.of("TBNo_", tbNo, "Status_", -1)).isOk());
        // 全部 lists it (and keeps no choice, so that the page opens at its start again)
        assertTrue(search(tbNo, "").contains("modify?tbNo=" + tbNo));
        // The option marked selected on a fresh page is the default status. The reluctant *? over
        // the earlier options leaves that value in group 2, and the cancelled slip must not be
        // listed under it.
        Matcher chosen = Pattern.compile("<select name='Status_'>(<option[^>]*>[^<]*</option>)*?<option value='([^']*)' selected")
                .matcher(web.get("FrmChargeReimbursed").body());
        assertTrue(chosen.find());
        assertFalse(search(tbNo, chosen.group(2)).contains("modify?tbNo=" + tbNo));
    }

    /**
     * Searches the list page for one slip number and status over the single fixed date that slip
     * uses, and returns the page HTML.
     */
    private String search(String tbNo, String status) {
        return web.get("FrmChargeReimbursed", "submit", "search", "TBNo_", tbNo, "Status_", status, "TBDate_From",
                "2026-12-01", "TBDate_To", "2026-12-01").body();
    }
}
