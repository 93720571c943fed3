/*
 * Checks four ledger services and the balance page against two confirmed vouchers on the
 * sub-account office: 100 in January and 40 in February. The accounts and vouchers are created
 * once in the @BeforeAll method, held in static fields, and read by every test. A test that needs
 * a draft books it on an account of its own, so office's figures stay the same for the others.
 */
package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;
import static site.obvoro.finance.accounting.reports.ReportBook.call;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/** 科目余额表, 科目明细账, 科目多栏帐, 会计分录序时簿: the figures of two confirmed vouchers (January 100, February 40). */
class LedgerScreensTest {
    /**
     * Set once before all tests and shared by them; no test changes these fields.
     */
    private static String cost, income, office, january, february;
    private final FormClient web = FormClient.start();

    @BeforeAll
    static void vouchers() {
        FormClient.start();
        cost = ReportBook.account("费用", false);
        income = ReportBook.account("收入", true);
        office = ReportBook.child(cost, "办公");
        // The voucher numbers are kept so the subsidiary ledger and the journal can find the lines
        // by TBNo_.
        january = ReportBook.voucher(YEAR + "-01-05", "一月", office, income, 100);
        february = ReportBook.voucher(YEAR + "-02-10", "二月", office, income, 40);
    }

    @Test
    void theBalanceSheetOfAccountsAddsTheMonths() {
        DataSet rows = call("SvrAccBookAll.search", DataRow.of("StartYM_", YEAR + "01", "EndYM_", YEAR + "02",
                "StartCode_", office, "EndCode_", office, "level", 8)).dataOut();
        assertTrue(rows.locate("Code_", office));
        assertEquals(140, rows.getDouble("DrAmount_"));
        // There is no opening, so the ending debit equals the two months' debits: 100 + 40 = 140.
        assertEquals(140, rows.getDouble("EndDrAmount_"));
        assertTrue(web.get("FrmAccBookAll").body().contains("科目余额表"));
    }

    /** This month, with no voucher of its own, carries February's balance. */
    @Test
    void theBalanceRunsOnIntoTheMonthsWithoutVouchers() {
        String ym = new FastDate().getYearMonth();
        DataSet rows = call("SvrAccBookAll.search", DataRow.of("StartYM_", ym, "EndYM_", ym, "StartCode_", office, "EndCode_", office,
                "level", 8)).dataOut();
        assertTrue(rows.locate("Code_", office));
        assertEquals(140, rows.getDouble("EndDrAmount_"));
    }

    @Test
    void theSubsidiaryLedgerRunsThroughTheVouchers() {
        DataSet rows = call("SvrSubsidiaryLedger.search", DataRow.of("StartYM_", YEAR + "01", "EndYM_", YEAR + "02",
                "StartCode_", office, "EndCode_", office)).dataOut();
        assertTrue(rows.locate("TBNo_", january));
        // Amount_ is the running balance after each voucher: 100 after January.
        assertEquals(100, rows.getDouble("Amount_"));
        assertTrue(rows.locate("TBNo_", february));
        // The balance after February is 100 + 40 = 140.
        assertEquals(140, rows.getDouble("Amount_"));
    }

    /** The desktop page's script posts 包含未过账凭证 only when it is ticked, as the service reads the box by its presence. */
    @Test
    void theSubsidiaryLedgerListsADraftOnlyWithTheBox() {
        // The draft goes on a new account so that office's 140, asserted by the other tests, does
        // not change.
        String account = ReportBook.account("草稿", false);
        String draft = ReportBook.voucher(YEAR + "-03-05", "未确认", account, income, 7, "", false);
        DataRow head = DataRow.of("StartYM_", YEAR + "03", "EndYM_", YEAR + "03", "StartCode_", account, "EndCode_", account);
        assertFalse(call("SvrSubsidiaryLedger.search", head).dataOut().locate("TBNo_", draft));
        // setValue changes head itself, so this second call sends the same range with IsPosting
        // added.
        assertTrue(call("SvrSubsidiaryLedger.search", head.setValue("IsPosting", true)).dataOut().locate("TBNo_", draft));
    }

    @Test
    void theMultiColumnAccountShowsTheSubAccountColumn() {
        DataSet rows = call("SvrMultiColumnAccount.search", DataRow.of("StartYM_", YEAR + "01", "EndYM_", YEAR + "02",
                "AccCode_", cost)).dataOut();
        // Each sub-account of the parent gets a column whose name is CodeName_ followed by its
        // code.
        assertTrue(rows.head().exists("CodeName_" + office));
        rows.last();
        assertEquals("期末余额", rows.getString("Desc_"));
        assertEquals(140, rows.getDouble("Amount_"));
        // office has no sub-account, so it cannot give a multi-column book and the service answers
        // with this message.
        assertEquals("您所选的科目:" + office + " 无法生成多栏账，请选择非明细科目！", call("SvrMultiColumnAccount.search",
                DataRow.of("StartYM_", YEAR + "01", "EndYM_", YEAR + "02", "AccCode_", office)).message());
    }

    @Test
    void theJournalOfEntriesListsTheVoucher() {
        DataSet rows = call("TAppAccBook.searchAccEntry", DataRow.of("TBNo_", february, "Status_", "-2",
                "TBDate_From", YEAR + "-02-01", "TBDate_To", YEAR + "-02-28", "MaxRecord_", 100)).dataOut();
        // The voucher number together with February's dates leaves a single row.
        assertEquals(1, rows.size());
        rows.first();
        // contains is used, so the cell only has to include office's code.
        assertTrue(rows.getString("AccCode_").contains(office));
    }
}
