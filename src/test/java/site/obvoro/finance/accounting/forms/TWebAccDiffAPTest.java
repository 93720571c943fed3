/*
 * Checks the comparison of supplier payable balances with their ledger accounts, both as month
 * totals and line by line for one supplier's statement. Each test writes its rows straight into
 * the tables through insert. It then reads the result through the TWebAccDiffAP page via
 * FormClient and through the TAppAPAccDiffCheck services, which it runs in-process through call.
 * The expected figures follow directly from the amounts written, so every insert has to come
 * before the reads that depend on it.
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

/** 应付账与总账比较: a supplier's AP balance of a month against its payable account, in total and by statement. */
class TWebAccDiffAPTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test starts its own
     * client.
     */
    private final FormClient web = FormClient.start();

    /**
     * Runs the named service in-process under a fresh session and returns its sign, from which
     * tests read dataOut() or message(); the session is closed when the method returns.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * The query on 1=0 selects no rows, so append starts from an empty set. The new record gets
     * the session's CorpNo_, and values is then read as name, value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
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
     * Gives a supplier an AP balance and a payable account for month ym. The account is tied to
     * the supplier only by ObjCode_ in acctype2, since the two balance rows share no code.
     */
    private static void supplier(String sup, String ym, double apInit, double apEnd, double accInit, double accEnd) {
        String acc = FormClient.uniqueCode("2");
        insert("arapamount", "TB_", "AP", "YM_", ym, "ObjCode_", sup, "InitAmount_", apInit, "EndAmount_", apEnd);
        insert("acctype2", "Code_", acc, "Name_", sup, "ObjCode_", sup);
        insert("ac_amount2", "YM_", ym, "AccCode_", acc, "InitAmount_", accInit, "EndAmount_", accEnd);
    }

    @Test
    void theSuppliersBalancesAreComparedWithTheirAccounts() {
        String ym = "202506";
        String sup = FormClient.uniqueCode("S");
        String same = FormClient.uniqueCode("S");
        // sup differs only at the month end: 200 on AP against 150 on the account, so
        // DiffEndAmount_ is 200 - 150 = 50 and DiffInitAmount_ is 100 - 100 = 0. same agrees on
        // both sides and must show 0.
        supplier(sup, ym, 100, 200, 100, 150);
        supplier(same, ym, 40, 40, 40, 40);

        assertTrue(web.get("TWebAccDiffAP", "YM_", ym, "submit", "search").body().contains(sup));
        DataSet ds = call("TAppAPAccDiffCheck.APAccDiffCheck", DataRow.of("YM_", ym)).dataOut();
        assertTrue(ds.locate("SupCode_", sup));
        assertEquals(150, ds.getDouble("AccEndAmount_"));
        assertEquals(0, ds.getDouble("DiffInitAmount_"));
        assertEquals(50, ds.getDouble("DiffEndAmount_"));
        assertTrue(ds.locate("SupCode_", same));
        assertEquals(0, ds.getDouble("DiffEndAmount_"));

        // With Diff_ true, only suppliers with a difference are kept, so sup stays and same drops
        // out.
        ds = call("TAppAPAccDiffCheck.APAccDiffCheck", DataRow.of("YM_", ym, "Diff_", true)).dataOut();
        assertTrue(ds.locate("SupCode_", sup));
        assertFalse(ds.locate("SupCode_", same));
    }

    @Test
    void theStatementLinesOfTheMonthAreListedByDocument() {
        String sup = FormClient.uniqueCode("S");
        String bill = FormClient.uniqueCode("CP");
        String src = FormClient.uniqueCode("AB");
        insert("cpbillh", "TBNo_", bill, "TBDate_", "2025-07-10", "SupCode_", sup);
        // Only the Final_ 1 line is expected back, listed with its SrcNo_ as TBNo_; the Final_ 0
        // line of 20 must neither appear nor add up.
        insert("cpbillb", "TBNo_", bill, "It_", 1, "SrcNo_", src, "Amount_", 80, "Final_", 1);
        insert("cpbillb", "TBNo_", bill, "It_", 2, "SrcNo_", src + "X", "Amount_", 20, "Final_", 0);
        DataSet ds = call("TAppAPAccDiffCheck.APAccDiffDetailCheck", DataRow.of("YM_", "202507", "SupCode_", sup)).dataOut();
        assertEquals(1, ds.size());
        assertEquals(src, ds.getString("TBNo_"));
        assertEquals(80, ds.getDouble("APAmount_"));
        // No account entry is written for the document, so the difference is the whole 80 of the
        // statement.
        assertEquals(80, ds.getDouble("DiffAmount_"));
        // The bill is dated in July, so asking for 202508 returns no rows.
        assertEquals(0, call("TAppAPAccDiffCheck.APAccDiffDetailCheck",
                DataRow.of("YM_", "202508", "SupCode_", sup)).dataOut().size());
    }

    @Test
    void anEmptyMonthOrSupplierIsRefused() {
        // The refusals are read from message() rather than caught as exceptions: an empty YM_ for
        // the totals, and an empty SupCode_ for the detail.
        assertEquals("年月不允许为空", call("TAppAPAccDiffCheck.APAccDiffCheck", DataRow.of("YM_", "")).message());
        assertEquals("供应商代码不允许为空", call("TAppAPAccDiffCheck.APAccDiffDetailCheck",
                DataRow.of("YM_", "202507", "SupCode_", "")).message());
    }
}
