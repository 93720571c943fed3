/*
 * Checks the expense detail report, which gives one column per month for each account in a code
 * range plus an Amount_ for the year. A parent account is given a sub-account with expenses in May
 * and June and a carry-over in June, and the test reads the month columns and the year sum through
 * SvrExpenseDetails and the FrmExpenseDetails page. The head maps each column label to the field
 * that holds that month.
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

/** 费用明细表: the expense of each month per account, and the sum of the end year. */
class FrmExpenseDetailsTest {
    /**
     * Each test method gets its own instance and client.
     */
    private final FormClient web = FormClient.start();

    @Test
    void eachMonthShowsTheExpenseBeforeTheCarryOver() {
        String cost = ReportBook.account("管理费用", false), bank = ReportBook.account("银行", false);
        String office = ReportBook.child(cost, "办公费");
        ReportBook.voucher(YEAR + "-05-03", "五月", office, bank, 70);
        ReportBook.voucher(YEAR + "-06-03", "六月", office, bank, 30);
        // The carry-over credits the sub-account with the June 30 again. The last argument, 3, is
        // passed to ReportBook.voucher as given.
        ReportBook.voucher(YEAR + "-06-30", "结转", bank, office, 30, "", true, 3);

        DataSet rows = call("SvrExpenseDetails.search", DataRow.of("StartYM_", YEAR + "06", "EndYM_", YEAR + "06",
                "StartCode_", cost)).dataOut();
        // The head maps the label for the month to the name of the field that holds its amount.
        assertEquals("YM" + YEAR + "06", rows.head().getString(YEAR + "年06月"));
        // The two rows are the parent and its one sub-account.
        assertEquals(2, rows.size());
        rows.first();
        assertEquals(cost, rows.getString("Code_"));
        // The parent shows June's 30 from its sub-account. The carry-over's 30 is not set against
        // it, or the column would read 0.
        assertEquals(30, rows.getDouble("YM" + YEAR + "06"));
        assertEquals(100, rows.getDouble("Amount_")); // May and June of the year

        rows = call("SvrExpenseDetails.search", DataRow.of("StartYM_", YEAR + "05", "EndYM_", YEAR + "06",
                "StartCode_", office, "EndCode_", office)).dataOut();
        rows.first();
        // With the range narrowed to the sub-account and two months, May shows its 70.
        assertEquals(70, rows.getDouble("YM" + YEAR + "05"));

        String page = web.get("FrmExpenseDetails", "submit", "1", "StartYM_", YEAR + "05", "EndYM_", YEAR + "06",
                "StartCode_", office, "EndCode_", office).body();
        assertTrue(page.contains(YEAR + "年05月") && page.contains(office), page);
    }

    @Test
    void theMonthsAndTheFirstAccountAreRequired() {
        // With both months given but no StartCode_, the account is refused.
        assertEquals("起始科目不允许为空！", call("SvrExpenseDetails.search", DataRow.of("StartYM_", YEAR + "01",
                "EndYM_", YEAR + "02")).message());
        // A start month after the end month is refused even with an account given.
        assertEquals("起始年月不能大于结束年月！", call("SvrExpenseDetails.search", DataRow.of("StartYM_", YEAR + "03",
                "EndYM_", YEAR + "02", "StartCode_", "1001")).message());
        assertTrue(web.get("FrmExpenseDetails", "submit", "1", "StartYM_", YEAR + "01", "EndYM_", YEAR + "02").body()
                .contains("起始科目不允许为空！"));
    }
}
