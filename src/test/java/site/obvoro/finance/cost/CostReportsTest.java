/*
 * Checks cost reports by posting to their forms over FormClient and matching the page text that
 * text() flattens from the HTML. Data is seeded either through the pages themselves or straight
 * into tables with CpcrTestData.insert. The plan test saves an opening plan, then posts actuals
 * for two fresh months and reads the second month's plan beside its actuals. The allocation test
 * seeds process_detail rows of both calculation types, and the order-cost test seeds an order line
 * with a standard cost and reads the computed fields.
 */
package site.obvoro.finance.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.FormClient.text;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import site.obvoro.finance.FormClient;

/** 计划成本设置, 计件 / 计时分摊明细表 and 订单成本表 as their screens show them. */
class CostReportsTest {
    private final FormClient web = FormClient.start();

    /** A month of the 22nd century that the other tests do not use. */
    private static String month() {
        // The year is 2100 plus nanoTime mod 800, so 2100 to 2899, and the month is 1 to 12 from a
        // second clock read divided by 3. For example, 2345 and 7 give "234507". Two draws can
        // still meet, only unlikely.
        return String.format("%d%02d", 2100 + Math.floorMod(System.nanoTime(), 800), 1 + Math.floorMod(System.nanoTime() / 3, 12));
    }

    /**
     * Lists at most 10 plan rows of one month as flattened text, so that a row reads as
     * space-separated values.
     */
    private String plans(String ym) {
        return text(web.post("FrmProjectCost", "ym_", ym, "maxRecord", "10", "submit", "search").body());
    }

    @Test
    void thePlanShowsItsSharesAndTheMonthsActualCosts() {
        // the opening plan: 600 / 300 / 100 of 1000
        Matcher ym = Pattern.compile("name='ym_' value='(\\d{6})'").matcher(web.get("FrmProjectCost.modify").body());
        // The modify page fills its month input itself, and the plan is saved for that month
        // rather than for one of the test's own.
        assertTrue(ym.find());
        web.post("FrmProjectCost.modify", "ym_", ym.group(1), "part_cost_", "600", "work_cost_", "300", "charge_cost_", "100",
                "other_cost_", "0", "opera", "modify");
        // Each share is its cost over the total of 1000; for example, 600 / 1000 gives 60.00%.
        assertTrue(plans(ym.group(1)).contains(" 600.00 60.00% 300.00 30.00% 100.00 10.00% 0.00 0.00% 1000.00 "));

        // the actual costs of two months: the second month's plan (made from the first's actuals) shows its actuals beside it
        String first = month(), second = new Datetime(first).inc(Datetime.DateType.Month, 1).getYearMonth();
        // second is the month after first by Datetime's month increment; for example, 210512 gives
        // 210601.
        web.post("FrmActualCost.append", "ym_", first, "part_cost_", "100", "work_cost_", "50", "charge_cost_", "30", "other_cost_", "20",
                "opera", "append");
        web.post("FrmActualCost.append", "ym_", second, "part_cost_", "110", "work_cost_", "40", "charge_cost_", "35", "other_cost_", "15",
                "opera", "append");
        // first has no plan, so second's plan is first's actuals doubled: 100/50/30/20 become
        // 200/100/60/40 of 400, with shares of 50%, 25%, 15% and 10%. That row is followed by
        // second's own actuals of 110/40/35/15.
        assertTrue(plans(second).contains(second + " 200.00 50.00% 100.00 25.00% 60.00 15.00% 40.00 10.00% 400.00 110.00 40.00 35.00 15.00 "),
                plans(second));
    }

    @Test
    void theAllocationListsKeepToTheirKindAndFilters() {
        String ym = month(), no = FormClient.uniqueCode("W");
        // Each row is a number suffix, an order suffix and cal_type_. Rows 1 and 2 are type 0 and
        // rows 3 and 4 are type 1, while order O1 appears under both types so the order filter can
        // be seen keeping to its type.
        Object[][] rows = { { "1", "O1", 0 }, { "2", "O2", 0 }, { "3", "O1", 1 }, { "4", "O3", 1 } };
        for (Object[] r : rows)
            insert("process_detail", "ym_", ym, "tb_no_", no + r[0], "it_", 1, "ord_no_", no + r[1], "cal_type_", r[2]);
        String time = web.post("FrmStockProcessTime", "ym_", ym, "part_code_", "", "tb_no_", "", "ord_no_", "", "dept_code_", "",
                "maxRecord", "500", "submit", "search").body();
        // The 计时 screen lists only type 0 rows: 1 and 2 appear, 3 and 4 do not.
        assertTrue(time.contains(no + "1") && time.contains(no + "2") && !time.contains(no + "3") && !time.contains(no + "4"), time);
        time = web.post("FrmStockProcessTime", "ym_", ym, "part_code_", "", "tb_no_", no + "2", "ord_no_", "", "dept_code_", "",
                "maxRecord", "500", "submit", "search").body();
        // Filtering by row 2's number leaves row 1 out.
        assertTrue(time.contains(no + "2") && !time.contains(no + "1"), time);
        String piece = web.post("FrmStockProcessPiece", "ym_", ym, "part_code_", "", "op_no_", "", "ord_no_", no + "O1", "dept_code_", "",
                "maxRecord", "500", "submit", "search").body();
        // The 计件 screen filtered on O1 keeps only row 3. Row 1 shares the order but is type 0, and
        // row 4 is type 1 on another order.
        assertTrue(piece.contains(no + "3") && !piece.contains(no + "1") && !piece.contains(no + "4"), piece);
    }

    @Test
    void anImportedOrderLineEarnsItsSaleLessTheStandardCost() {
        // 10 pieces sold at 8, standard cost 5 each: profit 30, 37.5 % of the sale
        String ord = FormClient.uniqueCode("D"), part = FormClient.uniqueCode("P");
        insert("ordh", "TBNo_", ord, "TBDate_", new Datetime().getDate(), "CusCode_", "");
        insert("ordb", "TBNo_", ord, "It_", 1, "PartCode_", part, "Num_", 10, "OriUP_", 8, "OriAmount_", 80);
        // The standard cost row is for the current month, the same month as the order's date.
        insert("part_std_cost", "YM_", new Datetime().getYearMonth(), "PartCode_", part, "TotalUP_", 5);
        // The append answers with a redirect back to the list, read from the Location header.
        assertEquals("TFrmOrdCost", web.post("TFrmOrdCost.append", "item", ord + "/1").headers().firstValue("Location").orElse(""));
        String page = web.get("TFrmOrdCost.modify", "ordNo", ord, "ordIt", "1").body();
        // (?s) lets .* cross line breaks, and the three fields must appear in this order. Standard
        // amount is 10 x 5 = 50, profit is 80 - 50 = 30, and the rate is 30 / 80 = 37.5.
        assertTrue(page.matches("(?s).*name='StdAmount_' value='50(\\.0+)?'.*name='ProfitRate_' value='37.5'"
                + ".*name='ProfitAmount_' value='30(\\.0+)?'.*"), page);
        assertFalse(page.contains("没有成本记录"));
    }
}
