/*
 * Covers the bank opening balance. The FrmAcBankInit form and the SvrAcBankInit services enter,
 * list, validate and delete balances, and takeEffect writes them into bankamount for their month.
 * Each test creates its own bank through newBank, so the rows do not clash. After taking effect a
 * balance must no longer be deletable.
 */
package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.finance.FormClient;

/** 资金期初录入: the opening balance of a bank, in effect in the bank balances of the opening month. */
class FrmAcBankInitTest {
    private final FormClient web = FormClient.start();

    @Test
    void anOpeningBalanceIsEnteredListedAndTakesEffect() {
        String bank = newBank();
        // opera save makes the append page store the entry rather than only show the form.
        String page = web.post("FrmAcBankInit.append", "opera", "save", "bank_name_", bank, "amount_", "1234.5",
                "remark_", "开账").body();
        assertTrue(page.contains("期初数据录入成功"), page);
        var rows = call("SvrAcBankInit.search", DataRow.of("bank_name_", bank)).dataOut();
        assertEquals(1234.5, rows.getDouble("amount_"));
        assertTrue(web.get("FrmAcBankInit", "bank_name_", bank).body().contains(bank));

        // takeEffect takes no bank, so it applies every pending balance; ym_ is read afterwards to
        // find the month it wrote.
        web.get("FrmAcBankInit.takeEffect");
        String ym = call("SvrAcBankInit.search", DataRow.of("bank_name_", bank)).dataOut().getString("ym_");
        // value() replaces %corp with the session corp. The stored decimal is normalised before
        // comparing with the typed text.
        assertEquals("1234.5", strip(value("select InitAmount_ from bankamount where CorpNo_='%corp' and YM_='" + ym
                + "' and BankCode_='" + bank + "'")));
        assertTrue(call("SvrAcBankInit.search", DataRow.of("bank_name_", bank)).dataOut().getBoolean("final_"));
        assertEquals("期初金额已生效，不允许删除！", call("SvrAcBankInit.delete", DataRow.of("bank_name_", bank)).message());
    }

    @Test
    void anEmptyZeroUnknownOrRepeatedEntryIsRefusedAndDraftsAreDeleted() {
        // Empty bank name and zero amount are refused by the form itself; an unknown bank is
        // refused by the service.
        assertTrue(web.post("FrmAcBankInit.append", "opera", "save", "bank_name_", "", "amount_", "1").body()
                .contains("银行名称不允许为空！"));
        assertTrue(web.post("FrmAcBankInit.append", "opera", "save", "bank_name_", "x", "amount_", "0").body()
                .contains("期初金额不允许为零！"));
        assertEquals("银行 无此银行 不存在！",
                call("SvrAcBankInit.append", DataRow.of("bank_name_", "无此银行", "amount_", 5)).message());
        String bank = newBank();
        assertTrue(call("SvrAcBankInit.append", DataRow.of("bank_name_", bank, "amount_", 5)).isOk());
        // A second entry for the same bank is refused even with a different amount.
        assertTrue(call("SvrAcBankInit.append", DataRow.of("bank_name_", bank, "amount_", 6)).message().contains("已录入"));
        assertTrue(call("SvrAcBankInit.delete", DataRow.of("bank_name_", bank)).isOk());
        assertTrue(call("SvrAcBankInit.search", DataRow.of("bank_name_", bank)).dataOut().eof());
        // Deleting again after the draft is gone reports nothing to delete instead of succeeding.
        assertEquals("没有可删除的期初金额！", call("SvrAcBankInit.delete", DataRow.of("bank_name_", bank)).message());
        String other = newBank();
        assertTrue(call("SvrAcBankInit.append", DataRow.of("bank_name_", other, "amount_", 7)).isOk());
        // deleteAll clears draft balances, so the other bank's entry disappears without a per-bank
        // delete.
        web.get("FrmAcBankInit.deleteAll");
        assertTrue(call("SvrAcBankInit.search", DataRow.of("bank_name_", other)).dataOut().eof());
    }

    private static String strip(String number) {
        // Strips an optional dot and the trailing zeros, e.g. "1234.50" becomes "1234.5". null
        // passes through.
        return number == null ? null : number.replaceAll("\\.?0+$", "");
    }
}
