/*
 * Checks the cash and bank journals: the confirmed voucher lines of an account and its
 * sub-accounts, with a running balance. The result opens with a 期初余额 row, lists the lines of the
 * date range, and closes with a 本期合计 row. Vouchers are written through ReportBook and read through
 * SvrCashBankJournal and the two journal pages. The balances traced below assume all four vouchers
 * are in place before the first search.
 */
package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;
import static site.obvoro.finance.accounting.reports.ReportBook.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 现金日记账 and 银行日记账: the confirmed lines of an account and its sub-accounts with the running balance. */
class FrmCashJournalTest {
    /**
     * Each test method gets its own instance and client.
     */
    private final FormClient web = FormClient.start();

    @Test
    void theJournalRunsFromTheOpeningBalanceThroughTheLines() {
        String cash = ReportBook.account("现金", false), other = ReportBook.account("收入", true);
        String till1 = ReportBook.child(cash, "前台"), till2 = ReportBook.child(cash, "后台");
        ReportBook.voucher(YEAR + "-01-05", "收款", till1, other, 500);
        String paid = ReportBook.voucher(YEAR + "-01-10", "付款", other, till2, 120);
        String got = ReportBook.voucher(YEAR + "-02-03", "收款二", till1, other, 30);
        // This voucher of 7 is written unconfirmed, and the journal leaves it out: the total stays
        // at 410 rather than 417.
        ReportBook.voucher(YEAR + "-02-04", "未确认", till1, other, 7, "", false);

        DataSet accs = call("SvrCashBankJournal.getAccType", DataRow.of("Code_", cash)).dataOut();
        // The three accounts are the cash root and its two sub-accounts.
        assertEquals(3, accs.size());
        assertTrue(accs.locate("Code_", till2));

        DataSet rows = call("SvrCashBankJournal.search", DataRow.of("StartYM_", YEAR + "-01-06", "EndYM_", YEAR + "-02-28",
                "Code_", cash)).dataOut();
        // The range starts on January 6, after the receipt of 500. That receipt goes into the
        // opening, followed by the two lines, the payment of 120 and the receipt of 30, and then
        // the total row.
        assertEquals(4, rows.size());
        rows.first();
        assertEquals("期初余额", rows.getString("Desc_"));
        assertEquals(500, rows.getDouble("Amount_"));
        rows.next();
        assertEquals(paid, rows.getString("TBNo_"));
        assertEquals(120, rows.getDouble("CrAmount_"));
        // After the payment of 120 the running balance is 500 - 120 = 380.
        assertEquals(380, rows.getDouble("Amount_"));
        rows.last();
        assertEquals("本期合计", rows.getString("Desc_"));
        assertEquals(30, rows.getDouble("DrAmount_"));
        assertEquals(120, rows.getDouble("CrAmount_"));
        // 500 - 120 + 30 = 410, still on the debit side.
        assertEquals(410, rows.getDouble("Amount_"));
        assertEquals("借", rows.getString("DrCr_"));

        // a later range opens from the month's balance in the account book
        rows = call("SvrCashBankJournal.search", DataRow.of("StartYM_", YEAR + "-02-01", "EndYM_", YEAR + "-02-28",
                "Code_", till1)).dataOut();
        rows.first();
        // till1 alone opens February at 500; the payment of 120 went through till2.
        assertEquals(500, rows.getDouble("Amount_"));
        rows.last();
        // The February receipt of 30 brings it to 530.
        assertEquals(530, rows.getDouble("Amount_"));

        // the lines of one object only (none kept under this one)
        rows = call("SvrCashBankJournal.search", DataRow.of("StartYM_", YEAR + "-02-01", "EndYM_", YEAR + "-02-28",
                "Code_", cash, "ObjCode_", FormClient.uniqueCode("O"))).dataOut();
        // Only the opening and total rows remain, both at 0.
        assertEquals(2, rows.size());
        assertEquals(0, rows.getDouble("Amount_"));

        String page = web.get("FrmCashJournal", "submit", "1", "StartYM_", YEAR + "-02-01", "EndYM_", YEAR + "-02-28",
                "Code_", cash).body();
        // The page formats the balance with two decimals.
        assertTrue(page.contains(got) && page.contains("410.00"), page);
        assertTrue(web.get("FrmCashBankJournal", "submit", "1", "StartYM_", YEAR + "-01-01", "EndYM_", YEAR + "-01-31",
                "Code_", cash).body().contains(paid));
    }

    @Test
    void aMissingOrReversedRangeIsRefused() {
        // With no StartYM_, the empty range is refused.
        assertEquals("日期范围不允许为空！", call("SvrCashBankJournal.search", DataRow.of("EndYM_", YEAR + "-01-31",
                "Code_", "1001")).message());
        assertEquals("起始日期不能大于结束日期！", call("SvrCashBankJournal.search", DataRow.of("StartYM_", YEAR + "-02-01",
                "EndYM_", YEAR + "-01-31", "Code_", "1001")).message());
        // The page reports the reversed range even without a Code_.
        assertTrue(web.get("FrmCashJournal", "submit", "1", "StartYM_", YEAR + "-02-01", "EndYM_", YEAR + "-01-31")
                .body().contains("起始日期不能大于结束日期！"));
        // an account not in the chart (the cash root of a new book) has nothing: opening and total read 0
        DataSet rows = call("SvrCashBankJournal.search", DataRow.of("StartYM_", YEAR + "-01-01", "EndYM_", YEAR + "-01-31",
                "Code_", FormClient.uniqueCode("Z"))).dataOut();
        assertEquals(2, rows.size());
        assertEquals(0, rows.getDouble("Amount_"));
    }
}
