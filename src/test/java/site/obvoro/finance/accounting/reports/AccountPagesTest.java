/*
 * Checks the drill-down and display rules of several account pages against accounts and vouchers
 * made through ReportBook. The balance and income-statement pages must open an account's
 * sub-accounts from its link. The entry journal must render its descriptions as markup rather than
 * as escaped text. The documents page must link each line to its voucher and run a credit
 * account's balance forward from its opening. Each test builds its own accounts before reading a
 * page, and the expected amounts are traced from the vouchers it writes.
 */
package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 科目余额查询 and 利润表 open an account's sub-accounts from its link; 会计分录序时簿 shows the entries as text; 凭证明细查询 opens a line's voucher and runs a credit account's balance on its side. */
class AccountPagesTest {
    /**
     * Each test method gets its own instance and client.
     */
    private final FormClient web = FormClient.start();

    @Test
    void theLinkOfAnAccountShowsItsSubAccounts() {
        String parent = ReportBook.account("上级", false), child = ReportBook.child(parent, "下级");
        String top = web.post("TSchAccBookAll", "submit", "search", "YM", YEAR + "01", "rootCode", "").body();
        // At the top level the parent shows as a link carrying its rootCode, while its child is
        // not listed yet.
        assertTrue(top.contains("TSchAccBookAll?rootCode=" + parent + "'") && !top.contains(child), top);
        // Following that link lists the child.
        assertTrue(web.get("TSchAccBookAll", "rootCode", parent).body().contains(child));
    }

    @Test
    void theLinkOfAnAccountInTheIncomeStatementShowsItsSubAccounts() {
        String cost = ReportBook.account("费用", false, true), office = ReportBook.child(cost, "办公");
        ReportBook.voucher(YEAR + "-05-05", "五月", office, ReportBook.account("收入", true), 70);
        // The search posts the May range. The next request carries no months, so the 70 it shows
        // for the 办公 sub-account is read within this range.
        web.post("TSchIncomeStatement", "submit", "search", "AccCode_", "", "YMFrom_", YEAR + "05", "YMTo_", YEAR + "05");
        String page = web.get("TSchIncomeStatement", "accCode", cost).body();
        assertTrue(ReportBook.row(page, "办公").contains(" 70 "), page);
    }

    @Test
    void theEntriesOfAVoucherReadAsText() {
        String cost = ReportBook.account("费用", false), income = ReportBook.account("收入", true);
        String tbNo = ReportBook.voucher(YEAR + "-03-05", "三月", cost, income, 10);
        String page = web.post("FrmAccEntry", "submit", "search", "TBNo_", tbNo, "TBDate_From", YEAR + "-03-01",
                "TBDate_To", YEAR + "-03-31", "TB_", "AC", "Status_", "").body();
        // The description must arrive as a real span element; the next assertion rules out the
        // escaped form.
        assertTrue(page.contains("<span style='white-space: nowrap'>三月</span>"), page);
        assertFalse(page.contains("&lt;span"), page);
    }

    @Test
    void theLinkOfALineOpensItsVoucher() {
        String cost = ReportBook.account("费用", false), income = ReportBook.account("收入", true);
        String tbNo = ReportBook.voucher(YEAR + "-04-05", "四月", cost, income, 10); // income on line 2
        String page = web.get("TWebAccDocuments", "submit", "search", "accCode", income, "beginYM", YEAR + "04", "endYM", YEAR + "04").body();
        assertTrue(page.contains("'TFrmAccBook.modify?tbNo=" + tbNo + "-1'"), page); // the voucher's head line
        String voucher = web.get("TFrmAccBook.modify", "tbNo", tbNo + "-1").body();
        // The voucher page must show the number and not the 不存在 text.
        assertTrue(voucher.contains(tbNo) && !voucher.contains("不存在"), voucher);
    }

    @Test
    void aCreditAccountRunsOnFromItsOpening() {
        String cost = ReportBook.account("费用", false), income = ReportBook.child(ReportBook.account("收入", true), "下级");
        // An opening of 580 is entered for the credit account and then made effective, before the
        // January voucher is written.
        web.post("TFrmInitInput.append", "opera", "append", "AccCode_", income, "Amount_", "580");
        web.get("TFrmInitInput.takeEffect");
        ReportBook.voucher(YEAR + "-01-05", "一月", cost, income, 600);
        String page = web.get("TWebAccDocuments", "submit", "search", "accCode", income, "beginYM", YEAR + "01", "endYM", YEAR + "01").body();
        // The row's last column runs the balance on the credit side: the opening 580 plus the 600
        // credited gives 1,180.
        assertTrue(ReportBook.row(page, "一月").endsWith(" 600 0 1,180 "), ReportBook.row(page, "一月"));
        page = web.get("TWebAccDocuments", "submit", "search", "accCode", income, "beginYM", (YEAR - 1) + "12", "endYM", YEAR + "01").body();
        assertTrue(ReportBook.row(page, "一月").endsWith(" 600 0 1,180 "), ReportBook.row(page, "一月")); // from the month before the opening
    }
}
