/*
 * Checks the comparison of customer receivable balances with their ledger accounts, both as month
 * totals and by statement line. It follows the same pattern as the payable side. Rows go in
 * through insert, customers are tied to accounts by ObjCode_ in acctype2, and results are read
 * through the TWebAccDiffAR page and the TAppARAccDiffCheck services run in-process. Every
 * expected number is traced from the amounts inserted before it.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 应收账与总账比较: a customer's AR balance of a month against its receivable account, in total and by statement. */
class TWebAccDiffARTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test has its own
     * client.
     */
    private final FormClient web = FormClient.start();

    /**
     * Runs a service locally under a new session and returns its sign for dataOut() or message();
     * the session closes on return.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * Selecting on 1=0 opens an empty set to append to. CorpNo_ comes from the session, and the
     * rest of values must be name, value pairs. An odd length or a non-String name fails with an
     * exception before post.
     */
    private static void insert(String table, Object... values) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s where 1=0", table).open();
            query.append().setValue("CorpNo_", session.getCorpNo());
            for (int i = 0; i < values.length; i += 2)
                query.setValue((String) values[i], values[i + 1]);
            query.post();
        }
    }

    /**
     * Writes the AR balance, an account linked by ObjCode_, and that account's balances, all for
     * the same month.
     */
    private static void customer(String cus, String ym, double arInit, double arEnd, double accInit, double accEnd) {
        String acc = FormClient.uniqueCode("1");
        insert("arapamount", "TB_", "AR", "YM_", ym, "ObjCode_", cus, "InitAmount_", arInit, "EndAmount_", arEnd);
        insert("acctype2", "Code_", acc, "Name_", cus, "ObjCode_", cus);
        insert("ac_amount2", "YM_", ym, "AccCode_", acc, "InitAmount_", accInit, "EndAmount_", accEnd);
    }

    @Test
    void theCustomersBalancesAreComparedWithTheirAccounts() {
        String ym = "202506";
        String cus = FormClient.uniqueCode("C");
        String same = FormClient.uniqueCode("C");
        // cus has 200 against 150 at the end and 100 against 100 at the start, so the opening
        // difference is 0.
        customer(cus, ym, 100, 200, 100, 150);
        customer(same, ym, 40, 40, 40, 40);
        // An AS row for the same customer and month is added. The expected AREndAmount_ of 210 =
        // 200 + 10 shows it counts toward the AR end balance, which makes DiffEndAmount_ 210 - 150
        // = 60.
        insert("arapamount", "TB_", "AS", "YM_", ym, "ObjCode_", cus, "InitAmount_", 0, "EndAmount_", 10);

        assertTrue(web.get("TWebAccDiffAR", "YM_", ym, "submit", "search").body().contains(cus));
        DataSet ds = call("TAppARAccDiffCheck.ARAccDiffCheck", DataRow.of("YM_", ym)).dataOut();
        assertTrue(ds.locate("CusCode_", cus));
        assertEquals(150, ds.getDouble("AccEndAmount_"));
        assertEquals(0, ds.getDouble("DiffInitAmount_"));
        assertEquals(210, ds.getDouble("AREndAmount_"));
        assertEquals(60, ds.getDouble("DiffEndAmount_"));
        assertTrue(ds.locate("CusCode_", same));
        assertEquals(0, ds.getDouble("DiffEndAmount_"));

        // Diff_ true keeps only customers with a difference, so cus is listed and same, whose
        // differences are all 0, is not.
        ds = call("TAppARAccDiffCheck.ARAccDiffCheck", DataRow.of("YM_", ym, "Diff_", true)).dataOut();
        assertTrue(ds.locate("CusCode_", cus));
        assertFalse(ds.locate("CusCode_", same));
    }

    @Test
    void theStatementLinesOfTheMonthAreListedByDocument() {
        String cus = FormClient.uniqueCode("C");
        String bill = FormClient.uniqueCode("CR");
        String src = FormClient.uniqueCode("AB");
        insert("crbillh", "TBNo_", bill, "TBDate_", "2025-07-10", "CusCode_", cus);
        // Only this Final_ 1 line is expected, and it comes back under its SrcNo_; the Final_ 0
        // line of 20 is left out.
        insert("crbillb", "TBNo_", bill, "It_", 1, "SrcNo_", src, "Amount_", 80, "Final_", 1);
        insert("crbillb", "TBNo_", bill, "It_", 2, "SrcNo_", src + "X", "Amount_", 20, "Final_", 0);
        DataSet ds = call("TAppARAccDiffCheck.ARAccDiffDetailCheck", DataRow.of("YM_", "202507", "CusCode_", cus)).dataOut();
        assertEquals(1, ds.size());
        assertEquals(src, ds.getString("TBNo_"));
        assertEquals(80, ds.getDouble("ARAmount_"));
        // No account entry exists for the document, so the whole 80 is the difference.
        assertEquals(80, ds.getDouble("DiffAmount_"));
        // The statement is dated in July, so August has no lines.
        assertEquals(0, call("TAppARAccDiffCheck.ARAccDiffDetailCheck",
                DataRow.of("YM_", "202508", "CusCode_", cus)).dataOut().size());
    }

    @Test
    void anEmptyMonthOrCustomerIsRefused() {
        // An empty month, or an empty customer for the detail, comes back as a message instead of
        // data.
        assertEquals("年月不允许为空", call("TAppARAccDiffCheck.ARAccDiffCheck", DataRow.of("YM_", "")).message());
        assertEquals("客户代码不允许为空", call("TAppARAccDiffCheck.ARAccDiffDetailCheck",
                DataRow.of("YM_", "202507", "CusCode_", "")).message());
    }
}
