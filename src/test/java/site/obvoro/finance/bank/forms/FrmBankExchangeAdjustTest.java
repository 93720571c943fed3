/*
 * Covers exchange difference adjustments of a bank. Entries are made through the
 * FrmBankExchangeAdjust form or the service and found by bank or UID_. Approving writes the amount
 * into the bank's local end balance for the month, after which modify and delete are refused.
 * Unapproved entries can still be edited and deleted through the form.
 */
package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 汇差金额调整: an adjustment entered, approved into the bank's local balance, and then kept from changes. */
class FrmBankExchangeAdjustTest {
    private final FormClient web = FormClient.start();

    @Test
    void anAdjustmentIsEnteredApprovedAndLocked() {
        String bank = newBank();
        // opera add saves the posted fields. The row's YM_ is then read from the search, because
        // the month is set by the service.
        web.post("FrmBankExchangeAdjust.append", "opera", "add", "AccCode_", "1002", "BankCode_", bank, "Subject_", "汇差",
                "AdjustAmount_", "88.5");
        DataSet rows = call("SvrBankExchangeAdjust.search", DataRow.of("BankCode_", bank)).dataOut();
        assertEquals(1, rows.size());
        assertEquals(88.5, rows.getDouble("AdjustAmount_"));
        assertTrue(web.get("FrmBankExchangeAdjust", "BankCode_", bank, "YM_", rows.getString("YM_")).body().contains("汇差"));

        String uid = rows.getString("UID_");
        // checkBoxName carries the UID_ of the row to approve, and opera true approves it.
        web.post("FrmBankExchangeAdjust.updateStatus", "checkBoxName", uid, "opera", "true");
        assertTrue(call("SvrBankExchangeAdjust.search", DataRow.of("UID_", uid)).dataOut().getBoolean("Final_"));
        // The new bank starts with an opening amount of 0, so after approval its local end balance
        // is just the 88.5 adjustment. The +0 and the regex drop trailing zeros for the text
        // compare.
        assertEquals("88.5", value("select LocalEndAmount_+0 from bankamount where CorpNo_='%corp' and BankCode_='" + bank
                + "' and YM_='" + rows.getString("YM_") + "'").replaceAll("\\.?0+$", ""));
        assertEquals("已审核的记录不允许修改！", call("SvrBankExchangeAdjust.modify",
                DataRow.of("UID_", uid, "AdjustAmount_", 1, "BankCode_", bank, "AccCode_", "1002")).message());
        assertEquals("已审核的记录不允许删除！", call("SvrBankExchangeAdjust.delete", DataRow.of("UID_", uid)).message());
    }

    @Test
    void anEmptyOrZeroAdjustmentIsRefusedAndADraftIsEditedAndDeleted() {
        // With no AccCode_ the account check refuses first, before the amount is looked at.
        assertEquals("会计科目不允许为空！", call("SvrBankExchangeAdjust.append", DataRow.of("BankCode_", "x")).message());
        assertEquals("调整金额不允许为零！", call("SvrBankExchangeAdjust.append",
                DataRow.of("BankCode_", "x", "AccCode_", "1002", "AdjustAmount_", 0)).message());
        String bank = newBank();
        call("SvrBankExchangeAdjust.append", DataRow.of("BankCode_", bank, "AccCode_", "1002", "AdjustAmount_", 3));
        String uid = call("SvrBankExchangeAdjust.search", DataRow.of("BankCode_", bank)).dataOut().getString("UID_");
        // opera save posts the edit: amount 3 becomes 4 and the subject becomes 改.
        web.post("FrmBankExchangeAdjust.modify", "opera", "save", "UID_", uid, "BankCode_", bank, "AccCode_", "1002",
                "Subject_", "改", "AdjustAmount_", "4");
        DataSet row = call("SvrBankExchangeAdjust.search", DataRow.of("UID_", uid)).dataOut();
        assertEquals(4, row.getDouble("AdjustAmount_"));
        assertEquals("改", row.getString("Subject_"));
        // The modify page of an unapproved row offers the delete action used next.
        assertTrue(web.get("FrmBankExchangeAdjust.modify", "UID_", uid).body().contains("FrmBankExchangeAdjust.delete"));
        web.get("FrmBankExchangeAdjust.delete", "UID_", uid);
        assertTrue(call("SvrBankExchangeAdjust.search", DataRow.of("UID_", uid)).dataOut().eof());
    }
}
