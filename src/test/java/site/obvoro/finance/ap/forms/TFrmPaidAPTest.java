/*
 * Drives 付款单 end to end through in-process service calls and the web pages. Helpers create a
 * supplier and a bank account and save a one-line payment. The tests then make payments effective,
 * revoke them, settle a statement line, export the list, sign them and check refused repeats. The
 * static call and savePayment helpers are also used by the other test classes in this package.
 * Page steps go through the instance's FormClient, so posts and the gets that follow them share
 * one web client.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 付款单: a payment to a supplier is saved, made effective (lowering the payable) and printed. */
class TFrmPaidAPTest {
    private final FormClient web = FormClient.start();

    /**
     * Runs the named service locally with a Handle over a new AppSession. try-with-resources
     * closes the session before the caller reads the returned ServiceSign, so each call gets its
     * own session.
     */
    static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    /**
     * For services that read only the head: the row's values are copied into the head of an empty
     * DataSet, with no body rows.
     */
    static ServiceSign call(String service, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return call(service, dataIn);
    }

    /** A new supplier and a new bank account (through their own services); returns {supCode, bankName}. */
    static String[] supplierAndBank() {
        String name = FormClient.uniqueCode("供");
        // This bank and account number are the payee details that savePayment later copies into
        // the payment.
        ServiceSign sup = call("TAppSupInfo.Append", DataRow.of("ShortName_", name, "SupAccountBank_", "工商银行",
                "SupAccountNo_", "6222000011112222"));
        assertTrue(sup.isOk(), sup.message());
        String bank = FormClient.uniqueCode("银");
        ServiceSign svr = call("TAppBankInfo.Append", DataRow.of("Name_", bank, "Currency_", "CNY"));
        assertTrue(svr.isOk(), svr.message());
        // Index 0 is the code the supplier service assigned and index 1 is the bank name as
        // entered; callers depend on this order.
        return new String[]{sup.dataOut().head().getString("Code_"), bank};
    }

    /** Saves a payment of amount to the supplier from the bank, with the payee details as the 付款单 page copies them; returns its number. */
    static String savePayment(String supCode, String bank, double amount) {
        return savePayment(supCode, bank, amount, false);
    }

    /** As savePayment, offset = 冲抵账款 (the payment is to be offset against payables). */
    static String savePayment(String supCode, String bank, double amount, boolean offset) {
        return savePayment(supCode, bank, amount, offset, "CNY");
    }

    /**
     * ExRate_ is 1 whatever the currency, so a USD payment of 100 is saved with the same figures
     * as a CNY one.
     */
    static String savePayment(String supCode, String bank, double amount, boolean offset, String currency) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Offset_", offset);
        dataIn.head().setValue("ObjCode_", supCode).setValue("BankName_", bank).setValue("TBDate_", new FastDate())
                .setValue("Currency_", currency).setValue("ExRate_", 1).setValue("OriAmount_", amount)
                .setValue("Subject_", "货款").setValue("Remark_", "测试付款")
                .setValue("SupAccountBank_", "工商银行").setValue("SupAccountNo_", "6222000011112222").setValue("SupPayeeName_", supCode);
        // A single body line carries the whole amount, so the head and line totals agree; for
        // example, 300 gives OriAmount_ 300 and Amount_ 300.
        dataIn.append().setValue("It_", 1).setValue("Amount_", amount).setValue("Subject_", "货款");
        ServiceSign svr = call("TAppTranAP.save", dataIn);
        assertTrue(svr.isOk(), svr.message());
        // The service's reply head carries the number it assigned to the new bill.
        return svr.dataOut().head().getString("TBNo_");
    }

    @Test
    void aPaymentIsSavedMadeEffectiveAndShown() {
        String[] sb = supplierAndBank();
        String tbNo = savePayment(sb[0], sb[1], 300, true);
        assertTrue(tbNo.startsWith("AP"), tbNo);

        DataSet ds = call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(sb[0], ds.head().getString("ObjCode_"));
        assertEquals(300, ds.head().getDouble("OriAmount_"));
        assertEquals(1, ds.size());

        // Status_ is sent as the enum's ordinal, not its name.
        ServiceSign svr = call("TAppTranAP.update_status", DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal()));
        assertTrue(svr.isOk(), svr.message());
        ds = call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(TBStatusEnum.已生效, ds.head().getEnum("Status_", TBStatusEnum.class));
        // the payment takes 300 out of the bank account it was paid from
        DataRow bank = call("TAppTranAP.getBankAmount", DataRow.of("BankName", sb[1])).dataOut().head();
        assertEquals(300, bank.getDouble("OutAmount_"));
        // The account was added without an opening amount, so its end balance is 0 − 300 = −300.
        assertEquals(-300, bank.getDouble("EndAmount_"));

        // 应付账款 shows the supplier's payable as the book now holds it: 300 paid ahead
        String page = web.get("TFrmPaidAP.modify", "tbNo", tbNo).body();
        assertTrue(page.contains(tbNo) && page.contains("<strong id='apAmount'>-300<"), page);
        var pdf = web.get("TFrmPaidAP.printAPVoucher", "tbNo", tbNo);
        // On failure this shows only the first 300 characters of the body; Math.min keeps
        // substring in range for shorter bodies.
        assertTrue(pdf.body().startsWith("%PDF"), pdf.body().substring(0, Math.min(300, pdf.body().length())));
        assertTrue(web.get("TFrmPaidAP.exportPdf", "tbNo", tbNo).body().startsWith("%PDF"));
    }

    @Test
    void theHeadShowsItsDateAsItsPatternTakesItAndPostsToItsOwnWindow() {
        String[] sb = supplierAndBank();
        String page = web.get("TFrmPaidAP.modify", "tbNo", savePayment(sb[0], sb[1], 50)).body();
        // The date is compared in the text form FastDate.toString gives, so the page must render
        // it in that same pattern.
        assertTrue(page.contains("name='TBDate_' value='" + new FastDate() + "'"), page);
        assertTrue(page.contains("<form method='post' id='form1' class='modify' data-tab-model='true' action='TFrmPaidAP.modify'>"), page);
    }

    @Test
    void aPaymentIsEnteredOnItsCreatePageConfirmedAndRevoked() {
        String[] sb = supplierAndBank();
        assertTrue(web.get("TFrmPaidAP.append").body().contains("付款单建立"));
        // The page posts lowercase field names that end up in the head fields checked below.
        var res = web.post("TFrmPaidAP.appendSave", "objCode", sb[0], "objName", sb[0], "bankName", sb[1],
                "oriAmount", "88", "subject", "货款", "remark", "页面建立");
        assertEquals(302, res.statusCode());
        String location = res.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("TFrmPaidAP.modify?tbNo=AP"), location);
        // The number is taken as everything after tbNo= in Location, so this relies on tbNo being
        // its last parameter.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        DataSet ds = call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(88, ds.head().getDouble("OriAmount_"));
        // No account number was posted; it comes from the supplier record made in supplierAndBank.
        assertEquals("6222000011112222", ds.head().getString("SupAccountNo_"));
        assertEquals("页面建立", ds.head().getString("Remark_"));

        // 生效 and 撤销 from the same page: the bank book moves out and back
        web.post("TFrmPaidAP.modify", "tbNo", tbNo, "status", "1");
        // The notice of the status post appears on the next load of the modify page.
        assertTrue(web.get("TFrmPaidAP.modify", "tbNo", tbNo).body().contains("单据生效成功！"));
        assertEquals(88, call("TAppTranAP.getBankAmount", DataRow.of("BankName", sb[1])).dataOut().head().getDouble("OutAmount_"));
        // Status 0 revokes the payment, which puts the 88 back, so OutAmount_ returns to 0.
        web.post("TFrmPaidAP.modify", "tbNo", tbNo, "status", "0");
        ds = call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(TBStatusEnum.未生效, ds.head().getEnum("Status_", TBStatusEnum.class));
        assertEquals(0, call("TAppTranAP.getBankAmount", DataRow.of("BankName", sb[1])).dataOut().head().getDouble("OutAmount_"));
    }

    @Test
    void aPaymentSettlesTheStatementLineOfAPurchase() {
        String[] sb = supplierAndBank();
        String cp = CpcrTestData.statement(web, "CP", sb[0], CpcrTestData.purchase(sb[0], 800));
        // 生效 of the statement posts its line, which waits to be paid
        assertEquals(800, CpcrTestData.rows("arapamount", "ObjCode_='" + sb[0] + "'").getDouble("BillAmount_"));
        // 付款单 with 冲抵账款: 选择应付对账明细 lists the line, 确定 takes it
        web.post("TFrmPaidAP.appendSave", "objCode", sb[0], "objName", sb[0], "bankName", sb[1], "oriAmount", "800",
                "subject", "货款", "offset", "1");
        // selectCP takes no parameters, so what it lists depends on the appendSave just made
        // through the same web client.
        String lines = web.get("TFrmPaidAP.selectCP").body();
        // A line key joins the statement number, the line number and the amount with backticks:
        // cp`1`800.
        assertTrue(lines.contains(cp + "`1`800"), lines);
        String location = web.post("TFrmPaidAP.appendFromCP", "checkBoxName", cp + "`1`800", "payAmount", "0").headers()
                .firstValue("Location").orElse("");
        // The number of the payment built from the statement line is read from the redirect, as in
        // the create-page test.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        web.post("TFrmPaidAP.modify", "tbNo", tbNo, "status", "1");
        // APStatus_ 1 marks the statement line as settled by the payment.
        assertEquals(1, CpcrTestData.rows("cpbillb", "TBNo_='" + cp + "'").getInt("APStatus_"));
        DataSet book = CpcrTestData.rows("arapamount", "ObjCode_='" + sb[0] + "'");
        assertEquals(0, book.getDouble("BillAmount_"));
        // Once the payment is effective, the 800 moves from waiting (BillAmount_) to paid
        // (ActualAmount_).
        assertEquals(800, book.getDouble("ActualAmount_"));
    }

    @Test
    void theListedPaymentsAreExportedToExcel() {
        String[] sb = supplierAndBank();
        String tbNo = savePayment(sb[0], sb[1], 70);
        String page = web.get("TFrmPaidAP", "submit", "search", "SearchText_", tbNo).body();
        // The export link is HTML-escaped, so the pattern matches &amp;. Group 1 captures the
        // service and group 2 the export key.
        var m = java.util.regex.Pattern.compile("TFrmPaidAP\\.export\\?service=([\\w.]+)&amp;exportKey=(\\w+)").matcher(page);
        assertTrue(m.find(), page);
        var xls = web.get("TFrmPaidAP.export", "service", m.group(1), "exportKey", m.group(2));
        assertEquals(200, xls.statusCode());
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.headers().toString());
    }

    /** 冲抵账款 payments of one supplier in two currencies in a month: the payables book keeps a row per currency. */
    @Test
    void paymentsInTwoCurrenciesTakeEffectInOneMonth() {
        String[] sb = supplierAndBank();
        // The same supplier and bank are used for both currencies, and each payment is made
        // effective at once.
        for (String currency : new String[] { "CNY", "USD" }) {
            ServiceSign svr = call("TAppTranAP.update_status", DataRow.of("TBNo_", savePayment(sb[0], sb[1], 100, true, currency),
                    "Status_", TBStatusEnum.已生效.ordinal()));
            assertTrue(svr.isOk(), svr.message());
        }
        // One arapamount row for each currency.
        assertEquals(2, CpcrTestData.rows("arapamount", "ObjCode_='" + sb[0] + "'").size());
    }

    @Test
    void anEffectivePaymentCannotBeSavedOrConfirmedTwice() {
        String[] sb = supplierAndBank();
        String tbNo = savePayment(sb[0], sb[1], 50);
        assertTrue(call("TAppTranAP.update_status", DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal())).isOk());
        assertEquals("不可以重复确认单据！",
                call("TAppTranAP.update_status", DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal())).message());
        assertEquals("调用错误，不能保存已生效的数据！",
                call("TAppTranAP.save", DataRow.of("TBNo_", tbNo, "Final_", true, "OffsetStatus_", true)).message());
        // 增加 of a line, as the page posts it (without Final_)
        assertEquals("调用错误，不能保存已生效的数据！",
                call("TAppTranAP.tranBappend", DataRow.of("TBNo_", tbNo, "subject", "运费", "amount", "5")).message());
        // After all the refusals the saved amount is unchanged at 50.
        assertEquals(50, call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut().head().getDouble("OriAmount_"));
    }

    /** A payment sent for signing is a draft source of vouchers until its checker's 同意 on its page. */
    @Test
    void aPaymentSentForSigningTakesEffectOnTheCheckersAgreement() {
        String[] sb = supplierAndBank();
        // state reads the tb_state_ of the payment's row in the voucher source table for this
        // book.
        String tbNo = savePayment(sb[0], sb[1], 300), state = "select tb_state_ from ac_source_data where corp_no_=? and tb_no_=?";
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // Everything inside this block runs under FormClient.withSigning, given the bill type
            // AP and this session's user.
            FormClient.withSigning("AP", h.getUserCode(), () -> {
                web.post("TFrmPaidAP.modify", "tbNo", tbNo, "status", "1");
                // Posting 生效 while signing is on leaves the voucher source in draft.
                assertEquals(0, FinanceDb.number(h, state, h.getCorpNo(), tbNo)); // 草稿
                // follow acts on the link labelled 同意 in the bill's page.
                web.follow(web.get("TFrmPaidAP.modify", "tbNo", tbNo).body(), "同意");
                web.get("TFrmPaidAP.modify", "tbNo", tbNo); // where 同意 leads, which shows its notice once
            });
            // After the agreement the source row is marked effective.
            assertEquals(1, FinanceDb.number(h, state, h.getCorpNo(), tbNo)); // 生效
        }
    }
}
