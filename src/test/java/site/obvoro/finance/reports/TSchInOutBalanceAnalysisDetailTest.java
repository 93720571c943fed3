/*
 * Posts three purchase documents of one product: an AB and an AD in January 2025 and an AD in
 * February. It searches January and checks that the product's 其他明细 page holds only the other
 * document of that month.
 */
package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 进销存分析 其他明细: the link of a product shows its other documents of the month that was searched. */
class TSchInOutBalanceAnalysisDetailTest {
    private final FormClient web = FormClient.start();

    @Test
    void theOtherDocumentsOfTheSearchedMonthAreShown() {
        String sup = FormClient.uniqueCode("S"), part = FormClient.uniqueCode("P");
        insert("trana2h", "TBNo_", part + "A", "TB_", "AB", "TBDate_", "2025-01-10", "SupCode_", sup, "Status_", 1);
        insert("trana2b", "TBNo_", part + "A", "It_", 1, "PartCode_", part, "Num_", 10);
        insert("trana2h", "TBNo_", part + "D", "TB_", "AD", "TBDate_", "2025-01-20", "SupCode_", sup, "Status_", 1);
        insert("trana2b", "TBNo_", part + "D", "It_", 1, "PartCode_", part, "Num_", 2);
        insert("trana2h", "TBNo_", part + "E", "TB_", "AD", "TBDate_", "2025-02-20", "SupCode_", sup, "Status_", 1);
        insert("trana2b", "TBNo_", part + "E", "It_", 1, "PartCode_", part, "Num_", 3);
        insert("part_cus", "CusCode_", sup, "PartCode_", part, "CusPart_", part);
        String page = web.post("TSchInOutBalanceAnalysis", "supCode", sup, "SupCode_", sup, "YM_", "202501",
                "submit", "search").body();
        assertTrue(page.contains("TSchInOutBalanceAnalysis.detail?partCode=" + part + "'"), page);
        // The detail request names only the product, so the month must come from the search posted
        // just before in the same web session.
        String detail = web.get("TSchInOutBalanceAnalysis.detail", "partCode", part).body();
        // part+D is an AD of 20 January, inside the searched month. part+E is an AD of 20
        // February, so its absence shows the month filter.
        assertTrue(detail.contains(part + "D") && !detail.contains(part + "E"), detail);
    }
}
