package site.obvoro.common.finance.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceDb;

/**
 * The account balances (table AC_Amount2): debits and credits of each account a month, posted to the line's
 * account and to each of its parents (ParentCode_ = the account's PCode_, '' on the first level); the balance
 * runs in each account's direction (debit - credit, or credit - debit for a credit account). ProfitAmount_ keeps
 * the month's amount of a 损益 account (PLAcc_) in its direction, the lines of the 损益结转凭证 left out. An opening
 * balance (AccData.isOpening) adds to InitAmount_ instead of the debits and credits.
 */
public class AccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        // A line with no account code is skipped, because the parent walk needs a code to start
        // from.
        return data instanceof AccData acc && !acc.getAccCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        String ym = acc.month(bookMonth);
        // The same debit and credit go to the account and to every parent. Each one's net follows
        // its own DrCr_.
        for (var account : accounts(handle, acc.getAccCode())) {
            double net = net(account, acc);
            // ProfitAmount_ stays 0 on a 损益结转 line and on any account whose PLAcc_ is 0. Example:
            // credit 100 to a credit-side 损益 account gives profit 100. On a debit-side parent the
            // same line gives -100.
            double profit = acc.isCarried() || ((Number) account.get("PLAcc_")).intValue() == 0 ? 0 : net;
            // An opening line writes only InitAmount_. Any other line writes the debit, the credit
            // and the profit.
            FinanceDb.post(handle, "AC_Amount2", ym, Map.of("AccCode_", account.get("Code_")), acc.isOpening() ? Map.of("InitAmount_", net)
                    : Map.of("DrAmount_", acc.dr(), "CrAmount_", acc.cr(), "ProfitAmount_", profit), net);
            // The WHERE clause has no month, so every month's row of the account gets the current
            // PCode_. A first-level account gets ''.
            FinanceDb.execute(handle, "update AC_Amount2 set ParentCode_=? where CorpNo_=? and AccCode_=?",
                    account.get("PCode_"), handle.getCorpNo(), account.get("Code_"));
        }
    }

    /**
     * The account and its parents up to the first level (acctype2.PCode_), each as Code_, PCode_, DrCr_ (1 = a
     * credit account) and PLAcc_ (1 = a 损益 account); a code not in the chart stands alone as a debit account.
     */
    static List<Map<String, Object>> accounts(IHandle handle, String accCode) {
        List<Map<String, Object>> result = new ArrayList<>();
        // The walk ends only at an empty PCode_, so the chart must have no PCode_ loop.
        for (String code = accCode; !code.isEmpty(); code = (String) result.get(result.size() - 1).get("PCode_")) {
            // The +0 turns the flags into numbers, which the code reads through Number.intValue().
            var rows = FinanceDb.query(handle, "select Code_,coalesce(PCode_,'') as PCode_,DrCr_+0 as DrCr_,PLAcc_+0 as PLAcc_"
                    + " from acctype2 where CorpNo_=? and Code_=?", handle.getCorpNo(), code);
            // An unknown code stands in as a debit, non-损益 account with no parent, which ends the
            // walk after it.
            result.add(rows.isEmpty() ? Map.of("Code_", code, "PCode_", "", "DrCr_", 0, "PLAcc_", 0) : rows.get(0));
        }
        return result;
    }

    /**
     * Posts the line to a book of balances by account and code (table's code_: the line's item or object), for the
     * account and each parent, in each account's direction.
     */
    static void postByCode(IHandle handle, String table, String code, AccData acc, String ym) {
        // Same walk as update(). Here code_ and acc_code_ key the row, and there is no
        // ProfitAmount_.
        for (var account : accounts(handle, acc.getAccCode())) {
            double net = net(account, acc);
            FinanceDb.post(handle, table, ym, Map.of("code_", code, "acc_code_", account.get("Code_")),
                    acc.isOpening() ? Map.of("init_amount_", net) : Map.of("dr_amount_", acc.dr(), "cr_amount_", acc.cr()), net, true);
        }
    }

    /** The line's change of the account's balance, in the account's direction. */
    static double net(Map<String, Object> account, AccData acc) {
        // Example: a line with credit 50. A credit account's balance moves +50; a debit account's
        // moves -50.
        return ((Number) account.get("DrCr_")).intValue() != 0 ? acc.cr() - acc.dr() : acc.dr() - acc.cr();
    }
}
