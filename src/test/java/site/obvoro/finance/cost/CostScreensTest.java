/*
 * Opens every costing screen with a plain GET and checks its status, a word of its title and that
 * the body has no exception text. Two further tests seed data. One shows that the standard cost
 * list prints each product's own description, joined to its spec when there is one. The other
 * shows that importing the allocation of a month without a plan lands on the detail page with a
 * message and a working Excel export link.
 */
package site.obvoro.finance.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.FormClient.text;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import java.net.http.HttpResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import site.obvoro.finance.FormClient;

/** Each costing screen opens from the start, as a new user of the book sees it. */
class CostScreensTest {
    private final FormClient web = FormClient.start();

    /**
     * Each CSV row pairs a form name with a word that must appear on its page.
     */
    @ParameterizedTest
    @CsvSource({ "FrmActualCost,实际成本", "FrmProcessStandardCost,标准工费", "FrmProduceCostAdjust,成本调整", "FrmProjectCost,计划成本",
            "FrmStockProcessPiece,计件", "FrmStockProcessTime,计时", "McProduceCost,生产成本", "McTradeCost,贸易成本",
            "TFrmOrdCost,订单成本", "TFrmProductCost,标准成本", "TFrmPaidFY,费用单" })
    void theScreenOpens(String form, String text) {
        HttpResponse<String> page = web.get(form);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(text), page.body());
        // A page answering 200 can still carry a stack trace, so the body is searched for that
        // word as well.
        assertFalse(page.body().contains("Exception"), page.body());
    }

    @Test
    void theStandardCostRowsShowTheirOwnProductNames() {
        // A month of the year 2090, 01 to 12 from the clock, away from the 2100-and-later months
        // that the other cost tests draw.
        String ym = "2090" + String.format("%02d", Math.floorMod(System.nanoTime(), 12) + 1), a = FormClient.uniqueCode("P"),
                b = FormClient.uniqueCode("P");
        insert("partinfo", "Code_", a, "Desc_", "甲" + a, "Spec_", "");
        insert("partinfo", "Code_", b, "Desc_", "乙" + b, "Spec_", "大");
        insert("part_std_cost", "YM_", ym, "PartCode_", a);
        insert("part_std_cost", "YM_", ym, "PartCode_", b);
        String page = text(web.post("TFrmProductCost", "YM_", ym, "submit", "search").body());
        // The spec is joined with a full-width comma only when it is non-empty: a shows 甲a alone,
        // and b shows 乙b，大.
        assertTrue(page.contains(" 非制成品 甲" + a + " ") && page.contains(" 非制成品 乙" + b + "，大 "), page);
    }

    @Test
    void theAllocationDetailShowsTheImportAndExports() {
        // Month 209901 has no planned cost, so the import redirects to the detail page carrying
        // that message.
        var back = web.get("FrmStockProcessTime.importProcess", "ym", "209901");
        assertEquals("FrmStockProcessDetail", back.headers().firstValue("Location").orElse(""));
        String page = web.get("FrmStockProcessDetail").body();
        assertEquals("209901 没有计划成本，请先设置！", FormClient.message(page));
        Matcher m = Pattern.compile("href='(FrmStockProcessDetail.exportList[^']*)'").matcher(page);
        assertTrue(m.find(), page);
        // The link is HTML-escaped in the page, so &amp; is turned back into & before it is
        // requested.
        var excel = web.get(m.group(1).replace("&amp;", "&"));
        assertTrue(excel.headers().firstValue("Content-Type").orElse("").contains("excel"), excel.body());
    }
}
