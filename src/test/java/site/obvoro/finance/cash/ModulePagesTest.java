/*
 * Opens the payables, receivables and cash module pages and checks each one for its menu text and
 * card placeholders. It then calls execute, with an empty row, on every card service in its list.
 * outputTax reads the 销项税 figure for one year-month from SvrCardCpCrTaxSummary. The last test
 * reads it before and after a VR invoice dated on the first day of last month is confirmed, and
 * expects it to grow by exactly that invoice's tax.
 */
package site.obvoro.finance.cash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import site.obvoro.finance.FormClient;

/** 应付管理, 应收管理, 资金管理: the module pages with their cards; the monthly tax card counts an effective invoice. */
class ModulePagesTest {
    private final FormClient web = FormClient.start();

    @Test
    void theModulePagesShowTheirMenusAndCards() {
        String ap = web.get("FrmAPManage").body();
        assertTrue(ap.contains("data-card='SvrCardAPAmountTop'") && ap.contains("应付账款前五的供应商"), ap);
        String ar = web.get("FrmARManage").body();
        assertTrue(ar.contains("data-card='SvrCardARAmountTop'") && ar.contains("应收账款前五的客户"), ar);
        String cash = web.get("FrmCashManage").body();
        assertTrue(cash.contains("协助出纳管理现金与存款业务") && cash.contains("href='TSchAccBook1300'")
                && cash.contains("data-card='SvrCardCpCrTaxSummary'"), cash);
        // A <p class='message'> element on a page is taken as a failed card. The message supplier
        // runs only when the assertion fails, which is after find succeeded, so group(1) is then
        // defined.
        for (String page : new String[] { ap, ar, cash }) {
            var failed = java.util.regex.Pattern.compile("<p class='message'>([^<]+)").matcher(page);
            assertTrue(!failed.find(), () -> "a card failed: " + failed.group(1));
        }
    }

    @Test
    void everyCardOfCashAndCardAnswers() {
        for (String card : new String[] { "SvrCardAGYearAnalysis", "SvrCardCashARAPNum", "SvrCardAPManagerSummary",
                "SvrCardCashSummary", "SvrCardARAmountTop", "SvrCardCashARAPAmount", "SvrCardAPAmountTop",
                "SvrCardARBillAmountList", "SvrCardAPBillAmountList", "SvrCardARManagerSummary", "SvrCardCpCrTaxSummary" }) {
            // Each card is called as its name plus .execute and must return ok; the message names
            // the card that failed.
            var svr = call(card + ".execute", new DataRow());
            assertTrue(svr.isOk(), card + ": " + svr.message());
        }
    }

    private static double outputTax(String ym) {
        // locate moves the card's cursor to the row whose key equals ym and returns false when no
        // such row exists, which fails the test and prints the card data.
        DataSet card = call("SvrCardCpCrTaxSummary.execute", new DataRow()).dataOut();
        assertTrue(card.locate("key", ym), card.toString());
        return card.getDouble("销项税");
    }

    @Test
    void theTaxCardAddsAnEffectiveSalesInvoiceOfLastMonth() {
        // The card's row for the month before the current one is read both before and after the
        // invoice is confirmed.
        Datetime lastMonth = new Datetime().inc(Datetime.DateType.Month, -1);
        double before = outputTax(lastMonth.getYearMonth());
        String tbNo = call("SvrInvoiceInfo.append", DataRow.of("TB_", "VR", "ObjName_", FormClient.uniqueCode("客户"),
                "TaxRate_", 0.13, "InvoiceNo_", FormClient.uniqueCode("F"))).dataOut().head().getString("TBNo_");
        assertTrue(call("SvrInvoiceInfo.appendBody", DataRow.of("TBNo_", tbNo, "Subject_", "运费", "Num_", 1,
                "OriUP_", 226)).isOk());
        DataSet doc = call("SvrInvoiceInfo.download", DataRow.of("TBNo_", tbNo)).dataOut();
        // The date is changed through a modify of the whole downloaded slip, after the line has
        // been added.
        doc.head().setValue("TBDate_", lastMonth.toMonthBof().getDate());
        var saved = call("SvrInvoiceInfo.modify", doc);
        assertTrue(saved.isOk(), saved.message());
        // One unit at 226 and rate 0.13 gives a tax of 226 − 226/1.13 = 26.
        assertEquals(26, saved.dataOut().head().getDouble("Tax_"));
        var effect = call("SvrTranCRInvoice.updateStatus", DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(effect.isOk(), effect.message());
        assertEquals(before + 26, outputTax(lastMonth.getYearMonth()), 0.001);
    }
}
