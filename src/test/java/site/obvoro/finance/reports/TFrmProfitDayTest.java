/*
 * Checks the 营业统计分析 screens against rows written straight into the document tables or entered
 * through the document screens, reading each rendered page as plain text. The first test builds
 * today's documents for one customer and two suppliers, runs the day statistics and checks each
 * object's line and a detail link. The other two tests use a random day of their own, so other
 * data of the same date stays out of the profit sums.
 */
package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.FormClient.text;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import site.obvoro.finance.FormClient;

/** 营业统计分析: the day totals of each customer and supplier, their details, and 营业利润统计分析. */
class TFrmProfitDayTest {
    private final FormClient web = FormClient.start();

    @Test
    void theDayTotalsNameTheirObjectsAndCountSalesOfBothTables() throws InterruptedException {
        String cus = FormClient.uniqueCode("C"), sup = FormClient.uniqueCode("S"), sup2 = FormClient.uniqueCode("S");
        String today = new Datetime().getDate();
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客" + cus, "Currency_", "CNY", "Disable_", 0);
        insert("supinfo", "Code_", sup, "Name_", "供应" + sup, "ShortName_", "供" + sup);
        insert("supinfo", "Code_", sup2, "Name_", "供应" + sup2, "ShortName_", "供" + sup2);
        // Each entry is table, TB_, amount and status. The 999 sale has status 0 and stays out, so
        // the customer's sales show 150, not 1149.
        Object[][] docs = { { "tranb1h", "BC", 100, 1 }, { "tranb1h", "BC", 50, 1 }, { "tranb1h", "BC", 999, 0 }, { "tranb2h", "AG", 20, 1 } };
        for (Object[] d : docs)
            insert((String) d[0], "TB_", d[1], "TBNo_", FormClient.uniqueCode("B"), "TBDate_", today, "Status_", d[3], "CusCode_", cus,
                    "TOriAmount_", d[2]);
        insert("trana2h", "TB_", "AB", "TBNo_", FormClient.uniqueCode("A"), "TBDate_", today, "Status_", 1, "SupCode_", sup, "TOriAmount_", 72);
        insert("trana2h", "TB_", "BG", "TBNo_", FormClient.uniqueCode("G"), "TBDate_", today, "Status_", 1, "SupCode_", sup, "TOriAmount_", 9);
        // 收款单 300 and 应付调整单 120.5 through their screens
        String ar = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "300", "tbDate", today, "subject", "货款", "salesMode",
                "0", "offset", "0").headers().firstValue("Location").orElse("");
        // The 收款单's number is whatever follows tbNo= in the Location header. Opening it with
        // status 1 puts its 300 into the totals.
        web.get("TFrmPaidAR.modify", "tbNo", ar.substring(ar.indexOf("tbNo=") + 5), "status", "1");
        Matcher pa = Pattern.compile("tbNo=(\\w+)").matcher(web.get("TFrmPaidPA.appendHead", "code", sup2).headers()
                .firstValue("Location").orElse(""));
        assertTrue(pa.find());
        web.get("TFrmPaidPA.modify", "tbNo", pa.group(1));
        web.post("TFrmPaidPA.appendBody", "subject", "运费补差", "amount", "120.5", "remark", "");
        web.get("TFrmPaidPA.updateStatus", "tbNo", pa.group(1), "status", "1");

        // 执行统计 of the day, then the totals: 150 - 20 + 300, -72 + 9, 120.5
        web.post("TFrmProfitDay", "TBDate_From", today, "TBDate_To", today, "submit", "search");
        web.get("TFrmProfitDay.reset");
        String page = "";
        // The statistics show up late, so the page is reloaded every 100 ms, up to 50 times, until
        // the second supplier's name appears. The sleep sits in the loop's update part, so it runs
        // after each failed read.
        for (int i = 0; i < 50 && !page.contains("供" + sup2); i++, Thread.sleep(100))
            page = web.get("TFrmProfitDay").body();
        String rows = text(page);
        // The customer's line reads 150 of BC sales, -20 for the tranb2h AG document and 300
        // received, with 430 in the last column. The trailing space keeps a longer number from
        // matching.
        assertTrue(rows.contains("客" + cus + " 150 0 0 0 -20 300 0 0 0 0 0 0 430 "), rows);
        assertTrue(rows.contains("供" + sup + " 0 0 0 0 0 0 -72 9 0 0 0 0 -63 "), rows);
        assertTrue(rows.contains("供" + sup2 + " 0 0 0 0 0 0 0 0 0 120.5 0 0 120.5 "), rows);

        // The link of the customer's BCAmount_ column. The page writes & as &amp;, which is turned
        // back before the link is fetched.
        Matcher link = Pattern.compile("href='(TFrmProfitDay.detail\\?objType=0&amp;objCode=" + cus + "[^']*BCAmount_)'").matcher(page);
        assertTrue(link.find(), page);
        String detail = text(web.get(link.group(1).replace("&amp;", "&")).body());
        // Both BC documents of status 1, 100 and 50, are listed in that order with today's date
        // and the customer's code and short name.
        assertTrue(detail.matches(".* " + today + " " + cus + " 客" + cus + " 100 .* " + today + " " + cus + " 客" + cus + " 50 .*"), detail);
    }

    @Test
    void theProfitAnalysisTakesReturnsOffAndCountsTheCash() {
        // a day of its own: purchase 72 (40 paid in cash), return 9 refunded (现金), sales 100 (cash) and 50 (20 by bank)
        String day = String.format("20%02d-%02d-%02d", Math.floorMod(System.nanoTime(), 90) + 10, Math.floorMod(System.nanoTime(), 12) + 1,
                Math.floorMod(System.nanoTime() / 7, 28) + 1);
        insert("trana2h", "TB_", "AB", "TBNo_", FormClient.uniqueCode("A"), "TBDate_", day, "Status_", 1, "TOriAmount_", 72, "PayType_", 1,
                "CashAmount_", 40);
        insert("trana2h", "TB_", "BG", "TBNo_", FormClient.uniqueCode("G"), "TBDate_", day, "Status_", 1, "TOriAmount_", 9, "PayType_", 0);
        insert("tranb1h", "TB_", "BC", "TBNo_", FormClient.uniqueCode("B"), "TBDate_", day, "Status_", 1, "TOriAmount_", 100, "PayType_", 1,
                "CashAmount_", 100);
        insert("tranb2h", "TB_", "BE", "TBNo_", FormClient.uniqueCode("E"), "TBDate_", day, "Status_", 1, "TOriAmount_", 50, "PayType_", 1,
                "BankAmount_", 20);
        String page = text(web.post("TFrmProfitDay.searchProfit", "dateFrom", day, "dateTo", day, "chkIn", "on", "chkOutBC", "on",
                "chkOutBE", "on", "submit", "search").body());
        // 进货 72 - 9, 销售 150, 收款 100 + 20, 付款 40 - 9, 现金 120 - 31
        assertTrue(page.contains("进货总额： 63 销售总额： 150 收款总额： 120 付款总额： 31 现金(应收-应付)汇总： 89 "), page);
    }

    @Test
    void theProfitAnalysisLeavesPurchasesOutWhenTheirBoxIsUnticked() {
        String day = String.format("20%02d-%02d-%02d", Math.floorMod(System.nanoTime(), 90) + 10, Math.floorMod(System.nanoTime(), 12) + 1,
                Math.floorMod(System.nanoTime() / 7, 28) + 1), purchase = FormClient.uniqueCode("A");
        insert("trana2h", "TB_", "AB", "TBNo_", purchase, "TBDate_", day, "Status_", 1, "TOriAmount_", 72);
        // A first open with no form posted shows chkIn ticked, so the post below changes that
        // default.
        assertTrue(web.get("TFrmProfitDay.searchProfit").body().contains("name='chkIn' value='true' checked"));
        // chkIn is left out of the post, which is how an unticked box arrives. The two sale boxes
        // are sent as true.
        String page = web.post("TFrmProfitDay.searchProfit", "dateFrom", day, "dateTo", day, "chkOutBC", "true", "chkOutBE", "true",
                "submit", "search").body();
        // The purchase number must not appear, and chkIn must come back unticked while chkOutBC
        // stays ticked.
        assertFalse(page.contains(purchase) || page.contains("name='chkIn' value='true' checked"), page);
        assertTrue(page.contains("name='chkOutBC' value='true' checked"), page);
    }
}
