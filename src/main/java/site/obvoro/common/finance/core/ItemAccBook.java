package site.obvoro.common.finance.core;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;

/**
 * The balances of each account (and of its parents, as AccBook) by accounting item (table ac_accounting_amount,
 * code_ = item code), in the account's direction; an opening balance adds to init_amount_.
 */
public class ItemAccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        // A line needs both an account and an item code. The same line can also go to AccBook,
        // ObjAccBook and CashAccBook.
        return data instanceof AccData acc && !acc.getAccCode().isEmpty() && !acc.getItemCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        // initMonth is not used; the line's month comes from the book month.
        AccBook.postByCode(handle, "ac_accounting_amount", acc.getItemCode(), acc, acc.month(bookMonth));
    }
}
