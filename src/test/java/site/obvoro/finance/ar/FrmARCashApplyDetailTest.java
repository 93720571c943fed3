package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 对账单: the monthly statement page of a customer; a month without a statement is reported. */
class FrmARCashApplyDetailTest {
    private final FormClient web = FormClient.start();

    @Test
    void aMissingStatementIsReported() {
        String cus = ArTestData.customer();
        // The book is read back from the customer's own row, so the page is asked about the book
        // the customer was saved in.
        String corp = ArTestData.rows("cusinfo", "Code_", cus).getString("CorpNo_");
        // A customer made just now has no statement for 202603.
        String page = web.get("FrmARCashApplyDetail", "corpNo", corp, "ym", "202603", "cusCode", cus).body();
        assertTrue(page.contains("找不到该数据！"), page);
    }
}
