/*
 * Checks the comparison of each bank's month with its account in the general ledger. The total
 * comes from bankamount against ac_amount2, and the detail from receipts against the vouchers
 * raised for them. The bank is tied to its account by AccCode_ in scmbank, and a voucher is tied
 * to its receipt through BusNo_. The class also reads the bank balance and journal services of
 * TAppAccType2. All figures are seeded through insert first and then read through the page or
 * through services run in-process.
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

/** 银行账与总账比较: a bank's month against its account in the general ledger, in total and by document. */
class TWebAccDiffBankTest {
    /**
     * Each test method gets its own instance, so each starts its own client.
     */
    private final FormClient web = FormClient.start();

    /**
     * Runs a service locally under a new session and returns the sign for dataOut() or message().
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * Appends one row to an empty set selected on 1=0, with CorpNo_ from the session and values
     * taken as name, value pairs; an odd count or a non-String name throws.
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

    @Test
    void theBankAndItsAccountAreComparedInTotalAndByDocument() {
        String bank = FormClient.uniqueCode("银行");
        String acc = FormClient.uniqueCode("A");
        String ym = "202503";
        // The bank is linked to acc only through AccCode_ here; without this row the comparison
        // has no account to match.
        insert("scmbank", "Code_", bank, "Name_", bank, "AccCode_", acc);
        insert("bankamount", "YM_", ym, "BankCode_", bank, "InitAmount_", 100, "EndAmount_", 150);
        // The bank ends at 150 and the account at 130, while both open at 100, which gives
        // DiffInitAmount_ 0 and DiffEndAmount_ 150 - 130 = 20.
        insert("ac_amount2", "YM_", ym, "AccCode_", acc, "InitAmount_", 100, "EndAmount_", 130);
        String receipt = FormClient.uniqueCode("AR");
        insert("arcashh", "TBNo_", receipt, "TBDate_", "2025-03-05", "BankName_", bank, "Amount_", 50, "Final_", 1);
        // The voucher carries the receipt number in BusNo_, which is how the detail pairs it with
        // the receipt.
        insert("ac_tranh", "TBNo_", receipt + "V", "TBDate_", "2025-03-05", "BusNo_", receipt, "Final_", 1);
        insert("ac_tranb", "TBNo_", receipt + "V", "It_", 1, "AccCode_", acc, "DrAmount_", 30);

        assertTrue(web.get("TWebAccDiffBank", "YM_", ym, "submit", "search").body().contains(bank));
        // The bank is still listed with Diff_ true because its end difference of 20 is not zero.
        DataSet ds = call("TAppBankAccDiffCheck.bankAccDiffCheck", DataRow.of("YM_", ym, "Diff_", true)).dataOut();
        assertTrue(ds.locate("BankCode_", bank));
        assertEquals(0, ds.getDouble("DiffInitAmount_"));
        assertEquals(20, ds.getDouble("DiffEndAmount_"));

        ds = call("TAppBankAccDiffCheck.bankAccDiffDetailCheck", DataRow.of("YM_", ym, "BankCode_", bank)).dataOut();
        // The receipt and its voucher make a single line: bank 50, account 30, difference 50 - 30
        // = 20.
        assertEquals(1, ds.size());
        assertEquals(receipt, ds.getString("TBNo_"));
        assertEquals(50, ds.getDouble("BankAmount_"));
        assertEquals(30, ds.getDouble("AccAmount_"));
        assertEquals(20, ds.getDouble("DiffAmount_"));
    }

    @Test
    void theBankBalancesAndJournalOfAMonthAreListed() {
        String bank = FormClient.uniqueCode("银行");
        // The balance row is consistent with itself: 100 + 80 - 30 = 150.
        insert("bankamount", "YM_", "202505", "BankCode_", bank, "InitAmount_", 100, "InAmount_", 80, "OutAmount_", 30,
                "EndAmount_", 150);
        insert("arcashh", "TBNo_", FormClient.uniqueCode("AR"), "TBDate_", "2025-05-02", "BankName_", bank, "OriAmount_", 80, "Final_", 1);
        insert("apcashh", "TBNo_", FormClient.uniqueCode("AP"), "TBDate_", "2025-05-09", "BankName_", bank, "OriAmount_", 30, "Final_", 1);
        DataSet amount = call("TAppAccType2.getBankAmount", DataRow.of("YM_", "202505", "BankCode_", bank)).dataOut();
        assertEquals(1, amount.size());
        assertEquals(150, amount.getDouble("EndAmount_"));
        // Without BankCode_ every bank of the month is listed, and the last row carries the label
        // 合计： in BankCode_ in place of a code.
        DataSet all = call("TAppAccType2.getBankAmount", DataRow.of("YM_", "202505")).dataOut();
        all.last();
        assertEquals("合计：", all.getString("BankCode_"));
        DataSet detail = call("TAppAccType2.getBankDetail", DataRow.of("BankCode_", bank, "TBDateFm", "2025-05-01",
                "TBDateTo", "2025-05-31")).dataOut();
        assertEquals(2, detail.size());
        // The two lines sum to 50 rather than 110, which 80 and 30 give only if the payment counts
        // against the receipt.
        assertEquals(50, detail.records().stream().mapToDouble(r -> r.getDouble("TOriAmount_")).sum());
    }

    @Test
    void aBankWithoutDifferenceIsLeftOutAndAnEmptyMonthRefused() {
        String bank = FormClient.uniqueCode("银行");
        String acc = FormClient.uniqueCode("A");
        insert("scmbank", "Code_", bank, "Name_", bank, "AccCode_", acc);
        insert("bankamount", "YM_", "202504", "BankCode_", bank, "InitAmount_", 5, "EndAmount_", 5);
        insert("ac_amount2", "YM_", "202504", "AccCode_", acc, "InitAmount_", 5, "EndAmount_", 5);
        // Equal balances on both sides still appear in the full list.
        assertTrue(call("TAppBankAccDiffCheck.bankAccDiffCheck", DataRow.of("YM_", "202504")).dataOut().locate("BankCode_", bank));
        // With Diff_ true the same bank is dropped, since both differences are 0.
        assertFalse(call("TAppBankAccDiffCheck.bankAccDiffCheck", DataRow.of("YM_", "202504", "Diff_", true)).dataOut()
                .locate("BankCode_", bank));
        assertEquals("年月不允许为空", call("TAppBankAccDiffCheck.bankAccDiffCheck", DataRow.of("YM_", "")).message());
    }
}
