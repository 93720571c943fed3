/*
 * Tests the general ledger service SvrGeneralIedger.search and its page. Each test books vouchers
 * on fresh accounts through ReportBook and then reads the rows back. For an account range, each
 * account gives three rows in order: the opening balance, the month, and the year to date, with a
 * 借 or 贷 direction. A draft voucher counts only when IsPosting is sent, and a profit statement row
 * number can replace the code range.
 */
package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;
import static site.obvoro.finance.accounting.reports.ReportBook.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 科目总分类账: opening balance, the month's and the year's debits and credits of each account. */
class FrmGeneralIedgerTest {
    private final FormClient web = FormClient.start();

    @Test
    void eachAccountShowsItsOpeningMonthAndYear() {
        // cost is a debit-side account and income a credit-side one, so the two directions can be
        // checked separately.
        String cost = ReportBook.account("费用", false), income = ReportBook.account("收入", true);
        String office = ReportBook.child(cost, "办公");
        ReportBook.voucher(YEAR + "-01-05", "一月", office, income, 100);
        ReportBook.voucher(YEAR + "-02-10", "二月", office, income, 40);
        // The 5 is saved but not confirmed, so it stays a draft and only the IsPosting query below
        // counts it.
        ReportBook.voucher(YEAR + "-02-20", "未确认", office, income, 5, "", false);
        String ym = YEAR + "02";

        DataSet rows = call("SvrGeneralIedger.search", DataRow.of("YM_", ym, "StartCode_", cost, "EndCode_", cost)).dataOut();
        // The range cost..cost also takes in office, so the query returns two accounts with three
        // rows each.
        assertEquals(6, rows.size()); // the account and its sub-account, three rows each
        rows.first();
        assertEquals(cost, rows.getString("Code_"));
        // The opening of February is January's 100, carried forward.
        assertEquals(100, rows.getDouble("Amount_"));
        rows.next();
        assertEquals(40, rows.getDouble("DrAmount_"));
        // The month row adds February's 40 to the opening: 100 + 40 = 140.
        assertEquals(140, rows.getDouble("Amount_"));
        rows.next();
        assertEquals("本年累计", rows.getString("Desc_"));
        // The year total adds January and February, 100 + 40 = 140, and stands on the debit side
        // because cost is a debit account.
        assertEquals(140, rows.getDouble("DrAmount_"));
        assertEquals("借", rows.getString("DrCr_"));

        rows = call("SvrGeneralIedger.search", DataRow.of("YM_", ym, "StartCode_", income, "EndCode_", income)).dataOut();
        rows.last();
        // The same vouchers credit income, so its year row shows 140 on the credit side.
        assertEquals(140, rows.getDouble("CrAmount_"));
        assertEquals(140, rows.getDouble("Amount_"));
        assertEquals("贷", rows.getString("DrCr_"));

        // vouchers not yet confirmed count when asked for
        rows = call("SvrGeneralIedger.search", DataRow.of("YM_", ym, "StartCode_", office, "EndCode_", office,
                "IsPosting", true)).dataOut();
        rows.last();
        // With IsPosting, the draft is added: 140 + 5 = 145.
        assertEquals(145, rows.getDouble("Amount_"));

        String page = web.get("FrmGeneralIedger", "submit", "1", "YM_", ym, "Code_", office, "Name_", "办公").body();
        assertTrue(page.contains(office) && page.contains("140"), page);
    }

    @Test
    void aProfitStatementRowListsTheAccountsOfItsFormula() {
        String cost = ReportBook.account("费用", false), income = ReportBook.account("收入", true);
        ReportBook.voucher(YEAR + "-03-05", "三月", cost, income, 60);
        call("SvrProfitStatementMaintain.search", new DataRow());
        // A unique name lets locate find this run's row among rows left by earlier runs.
        String name = FormClient.uniqueCode("利润");
        ServiceSign svr = call("SvrProfitStatementMaintain.append", DataRow.of("Name_", name,
                "Formula_", "ac(" + cost + ")", "Display_", true));
        assertTrue(svr.isOk(), svr.message());
        DataSet lines = call("SvrProfitStatementMaintain.search", new DataRow()).dataOut();
        assertTrue(lines.locate("Name_", name));
        DataSet rows = call("SvrGeneralIedger.search", DataRow.of("YM_", YEAR + "03", "RowNo_", lines.getString("RowNo_"),
                "classState", "1")).dataOut();
        // The formula names only cost, which has no sub-account here, so the result is one
        // account's three rows.
        assertEquals(3, rows.size());
        rows.first();
        assertEquals(cost, rows.getString("Code_"));
    }

    @Test
    void aMonthIsRequired() {
        assertEquals("查询年月不允许为空！", call("SvrGeneralIedger.search", DataRow.of("StartCode_", "1001")).message());
        // "20241" has five digits and is rejected by its format, not because it is missing.
        assertEquals("查询年月格式不正确：20241", call("SvrGeneralIedger.search", DataRow.of("YM_", "20241")).message());
    }
}
