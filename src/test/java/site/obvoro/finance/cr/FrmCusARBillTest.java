/*
 * Checks the monthly customer receivable statement. A balance row for last month is inserted, and
 * the queue is asked to build statements. The test polls the statement table until the row
 * appears, then checks the totals in search and download, and the Excel export link on the page.
 * Sending with nothing ticked is refused.
 */
package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/** 客户应收账款对账单: the month's statements are built by the queue from the receivable month balances. */
class FrmCusARBillTest {
    private final FormClient web = FormClient.start();

    /**
     * Reads up to 100 times, 100 ms apart, and returns the first non-empty result. On timeout it
     * returns one last read, which may be empty, so the caller's asserts fail on it.
     */
    static DataSet waitFor(String table, String condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            DataSet ds = rows(table, condition);
            if (!ds.eof())
                return ds;
            Thread.sleep(100);
        }
        return rows(table, condition);
    }

    @Test
    void theQueueBuildsTheCustomersStatementOfTheMonth() throws Exception {
        // The statement month is the month before today.
        String ym = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
        String cus = FormClient.uniqueCode("C");
        // Worked values: out 300 + (−20) = 280, in 150, and end 100 + 280 − 150 = 230.
        insert("arapamount", "YM_", ym, "TB_", "AR", "ObjCode_", cus, "InitAmount_", 100, "AddAmount_", 300, "AdjAmount_", -20,
                "ActualAmount_", 150, "EndAmount_", 230);
        // The page is first searched for the month, because createBill takes no month of its own.
        web.get("FrmCusARBill", "submit", "1", "ym_", ym);
        assertEquals(302, web.get("FrmCusARBill.createBill").statusCode());
        DataSet bill = waitFor("t_cus_ar_bill", "ym_='" + ym + "' and cus_code_='" + cus + "'");
        assertEquals(100, bill.getDouble("init_amount_"));
        assertEquals(280, bill.getDouble("out_amount_"));
        assertEquals(150, bill.getDouble("in_amount_"));
        DataSet ds = call("SvrCusARBill.search", DataRow.of("ym_", ym, "cus_code_", cus)).dataOut();
        assertEquals(230, ds.getDouble("total_amount_"));
        // 对账单 download: the unsigned statement replies with its total
        DataRow head = call("SvrCusARBill.download", DataRow.of("ym_", ym, "cus_code_", cus)).getHeadOutElseThrow();
        assertEquals(230, head.getDouble("TotalAmount"));
        // For an unsigned statement, reply_amount_ equals the total.
        assertEquals(230, head.getDouble("reply_amount_"));
        String page = web.get("FrmCusARBill").body();
        assertTrue(page.contains("后台正在计算客户应收账款对账单"));

        // 导出到excel: the link of the page carries the search's service and export key
        var link = java.util.regex.Pattern.compile("FrmCusARBill\\.export\\?([^'\"]+)").matcher(page);
        assertTrue(link.find(), page);
        // "&amp;" is unescaped, and the query is split on & and = into alternating names and
        // values. Each part is then URL-decoded before being passed to get as pairs.
        var params = link.group(1).replace("&amp;", "&").split("[&=]");
        for (int i = 0; i < params.length; i++)
            params[i] = java.net.URLDecoder.decode(params[i], java.nio.charset.StandardCharsets.UTF_8);
        var excel = web.get("FrmCusARBill.export", params);
        assertEquals(200, excel.statusCode());
        assertTrue(excel.headers().firstValue("Content-Type").orElse("").contains("excel"), excel.headers().toString());
    }

    @Test
    void sendingNeedsACheckedCustomer() {
        // sendBill is posted with no ticked rows. It redirects, and the refusal shows on the next
        // page.
        assertEquals(302, web.post("FrmCusARBill.sendBill").statusCode());
        assertTrue(web.get("FrmCusARBill").body().contains("请先勾选明细！"));
    }
}
