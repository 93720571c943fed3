/*
 * Opens each listed report screen with a plain GET and no parameters. It checks for status 200 and
 * for a body that holds the expected title text. One redirect is followed, so a screen that
 * answers 302 is judged by the page at its Location.
 */
package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import site.obvoro.finance.FormClient;

/** Each accounting report opens from the start, as a new user of the book sees it. */
class ReportScreensTest {
    private final FormClient web = FormClient.start();

    /**
     * Each row is a form name and then a title fragment. The fragment is matched with contains, so
     * a short text like 多栏 is enough.
     */
    @ParameterizedTest
    @CsvSource({ "FrmAccBookAll,科目余额表", "FrmAccEntry,会计分录序时簿", "FrmBalanceSheet,资产负债表", "FrmCashBankJournal,银行日记账",
            "FrmCashBookAll,现金流量科目余额表", "FrmCashFlowAmount,现金流量", "FrmCashJournal,现金日记账", "FrmExpenseDetails,费用明细表",
            "FrmFinancialSummaryReport,运单财务汇总", "FrmGeneralIedger,科目总分类账", "FrmItemBookAll,项目科目余额表",
            "FrmItemGeneralIedger,项目科目总分类", "FrmItemSubsidiaryLedger,项目科目明细", "FrmMultiColumnAccount,多栏",
            "FrmObjBookAll,对象科目余额表", "FrmObjGeneralIedger,对象科目总分类", "FrmObjSubsidiaryLedger,对象科目明细",
            "FrmProfitStatement,利润表", "FrmSubsidiaryLedger,明细账", "FrmTrialBalanceSurface,试算平衡",
            "TSchAccBookAll,科目余额", "TSchBalanceSheet,资产负债表", "TSchExpenses1,科目余额比较", "TSchExpenses2,财务年度汇总",
            "TSchIncomeStatement,利润表", "TWebAccDocuments,凭证明细" })
    void theScreenOpens(String form, String title) {
        HttpResponse<String> page = web.get(form);
        // Only one hop is followed, so a second 302 fails the 200 check. If Location is missing,
        // the form itself is asked for again.
        if (page.statusCode() == 302) // a screen may build its data first and then show itself again (运单财务汇总)
            page = web.get(page.headers().firstValue("Location").orElse(form));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(title), page.body());
    }
}
