/*
 * Books an 800 statement and a 250 payment for one supplier in the current month, then reads the
 * yearly payable report and checks that month's two cells. It also checks that the receivable
 * report refuses a two-digit year.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/** 应付年报统计 (and 应收年报统计): a year's statements and payments by supplier (customer) and month. */
class FrmCRYearReportTest {
    private final FormClient web = FormClient.start();

    @Test
    void theYearShowsTheStatementsAndPaymentsOfTheSupplier() {
        String sup = FormClient.uniqueCode("S"), bank = FormClient.uniqueCode("银");
        insert("supinfo", "Code_", sup, "Name_", "年报" + sup, "ShortName_", "年报" + sup, "Currency_", "CNY", "Disable_", 0);
        CpcrTestData.statement(web, "CP", sup, CpcrTestData.purchase(sup, 800));
        // The bank account is created first, because the payment below names it.
        web.post("TFrmBankInfo.append", "Name_", bank, "Type_", "0", "InitAmount_", "0", "ConfigClass_", "", "opera", "submit");
        // a payment of 250 against the payables (冲抵账款), no statement line chosen
        web.post("TFrmPaidAP.appendSave", "objCode", sup, "objName", sup, "bankName", bank, "oriAmount", "250", "subject", "货款",
                "offset", "1");
        // appendFromCP redirects to the new payment, and its number is taken from after "tbNo=".
        // With no Location header, the string is empty and substring(4) throws.
        String location = web.post("TFrmPaidAP.appendFromCP", "payAmount", "250").headers().firstValue("Location").orElse("");
        web.post("TFrmPaidAP.modify", "tbNo", location.substring(location.indexOf("tbNo=") + 5), "status", "1");
        FastDate today = new FastDate();
        // getYearMonth gives year then month, as in "202501". Parsing the last two digits drops a
        // leading zero, so "03" becomes 3 and matches cell names such as num3_.
        int month = Integer.parseInt(today.getYearMonth().substring(4));
        String cp = web.get("FrmCPYearReport", "submit", "1", "Year_", today.getYearMonth().substring(0, 4), "Code_", sup).body();
        assertTrue(cp.contains("年报" + sup) && cp.contains("'num" + month + "_'>800<") && cp.contains("'back_num" + month + "_'>250<"), cp);
        // A year of "24" is refused with this message.
        assertTrue(web.get("FrmCRYearReport", "submit", "1", "Year_", "24").body().contains("统计年度不正确！"));
    }
}
