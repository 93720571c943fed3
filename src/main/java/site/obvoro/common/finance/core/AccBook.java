package site.obvoro.common.finance.core;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceDb;

/** The account balances (table AC_Amount2): debits and credits of each account a month; the balance
 * runs in the account's direction (debit - credit, or credit - debit for a credit account). */
public class AccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        return data instanceof AccData acc && !acc.getAccCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        String ym = acc.getDate() != null ? acc.getDate().getYearMonth() : bookMonth;
        // the balance runs in the account's own direction: credit accounts (acctype2.DrCr_) grow by credits
        boolean credit = FinanceDb.number(handle, "select DrCr_+0 from acctype2 where CorpNo_=? and Code_=?",
                handle.getCorpNo(), acc.getAccCode()) != 0;
        FinanceDb.post(handle, "AC_Amount2", ym, Map.of("AccCode_", acc.getAccCode()),
                Map.of("DrAmount_", acc.dr(), "CrAmount_", acc.cr()), credit ? acc.cr() - acc.dr() : acc.dr() - acc.cr());
    }
}
