package site.obvoro.common.finance.core;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceDb;

/**
 * The balances of each account (and of its parents, parent_code_ = the account's PCode_, as AccBook) by cash flow item
 * (table ac_accounting_amount_cash, code_ = cash flow item): debit - credit, and credit - debit for an outflow item
 * (t_cash_flow.CollectBranch_ 0 = 流出, as CashFlowData signs it), so 现金流量报表 shows an outflow as paid.
 */
public class CashAccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        return data instanceof AccData acc && !acc.getAccCode().isEmpty() && !acc.getCashCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        String ym = acc.month(bookMonth);
        // Checked for each line. A cash code that is missing from t_cash_flow, or has
        // CollectBranch_ other than 0, counts as inflow.
        boolean out = FinanceDb.query(handle, "select 1 from t_cash_flow where CorpNo_=? and Code_=? and CollectBranch_=0",
                handle.getCorpNo(), acc.getCashCode()).size() > 0;
        // The net follows the cash item's direction, not the account's. parent_code_ is part of
        // the row's key.
        for (var account : AccBook.accounts(handle, acc.getAccCode()))
            FinanceDb.post(handle, "ac_accounting_amount_cash", ym, Map.of("code_", acc.getCashCode(), "acc_code_", account.get("Code_"),
                    "parent_code_", account.get("PCode_")), Map.of("dr_amount_", acc.dr(), "cr_amount_", acc.cr()),
                    out ? acc.cr() - acc.dr() : acc.dr() - acc.cr(), true);
    }
}
