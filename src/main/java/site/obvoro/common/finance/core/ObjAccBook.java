package site.obvoro.common.finance.core;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;

/**
 * The balances of each account (and of its parents, as AccBook) by accounting object (table ac_accounting_obj_amount,
 * code_ = object code), in the account's direction; an opening balance adds to init_amount_.
 */
public class ObjAccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        // A line needs both an account and an object code. Lines without an object go only to the
        // other books.
        return data instanceof AccData acc && !acc.getAccCode().isEmpty() && !acc.getObjCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        // initMonth is not used; opening lines go to init_amount_ through postByCode.
        AccBook.postByCode(handle, "ac_accounting_obj_amount", acc.getObjCode(), acc, acc.month(bookMonth));
    }
}
