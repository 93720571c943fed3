/*
 * Runs the 代收款登记 wizard: appendStep2 takes the customer whose payment is collected, then append
 * takes the collecting customer. Append saves a row in t_fast_register and redirects to that row's
 * modify page. The steps rely on the session, since append carries only the collector's code, and
 * append called without a code answers 500. Auditing a saved row makes an adjustment document
 * whose number is kept in RANo_.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/** 代收款登记表: a customer's payment collected by another customer registered through the wizard and listed. */
class FrmCollectionRegisterTest {
    private final FormClient web = FormClient.start();

    @Test
    void aCollectionIsRegisteredAndListed() {
        String cus = ArTestData.customer();
        String collector = ArTestData.customer();
        web.get("FrmCollectionRegister.selectCus");
        // appendStep2 keeps the customer and redirects to SelectCusInfo.
        assertEquals("SelectCusInfo", web.get("FrmCollectionRegister.appendStep2", "code", cus).headers()
                .firstValue("Location").orElse(""));
        HttpResponse<String> r = web.get("FrmCollectionRegister.append", "code", collector);
        String location = r.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("FrmCollectionRegister.modify"), location + r.body());
        // t_fast_register is the one table whose name starts with t_ that ArTestData.rows filters
        // by CorpNo_.
        DataSet row = ArTestData.rows("t_fast_register", "CusCode_", cus);
        assertEquals(1, row.size());
        assertEquals(collector, row.getString("FastCusCode_"));
        assertTrue(web.get(location).body().contains(collector));
    }

    /** 审核 makes the agency 调整单 (RA/RB): they touch no customer's credit and are not undone by hand. */
    @Test
    void anAuditedCollectionMakesAgencyAdjustments() {
        String cus = ArTestData.customer();
        String collector = ArTestData.customer();
        web.get("FrmCollectionRegister.appendStep2", "code", cus);
        // The modify page named by append's redirect is opened before anything is posted to
        // modify.
        web.get(web.get("FrmCollectionRegister.append", "code", collector).headers().firstValue("Location").orElse(""));
        // Posts today's date with an amount of 300 and no handling fee; the audit follows as a
        // separate post to the same page.
        web.post("FrmCollectionRegister.modify", "opera", "modify", "TBDate_", new FastDate().toString(),
                "CusCode_", cus, "FastCusCode_", collector, "Amount_", "300", "HandlingFee_", "0", "Remark_", "");
        web.post("FrmCollectionRegister.modify", "opera", "audit");
        String ra = ArTestData.rows("t_fast_register", "CusCode_", cus).getString("RANo_");
        assertTrue(ra.startsWith("RA"), ra);
        // The collected customer gets no creditline row.
        assertEquals(0, ArTestData.rows("creditline", "CusCode_", cus).size());
        // Setting the RA document back to status 0 through TAppTranFY.update_status is refused
        // with a message that names it.
        assertEquals(String.format("单据 %s 为代收调整单, 不允许手动撤销！", ra), ArTestData.call("TAppTranFY.update_status",
                DataRow.of("TBNo_", ra, "Status_", 0)).message());
    }

    @Test
    void theCollectingCustomerIsRequired() {
        HttpResponse<String> r = web.get("FrmCollectionRegister.append");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("错误的调用方式！"), r.body());
        // The unknown code appears in the answering page.
        String page = web.get("FrmCollectionRegister.appendStep2", "code", "NOSUCHCUS").body();
        assertTrue(page.contains("NOSUCHCUS"), page);
    }
}
