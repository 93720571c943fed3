package site.obvoro.common.finance.core;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceDb;

/**
 * The balances of each account (and of its parents, as AccBook) by accounting object (table ac_accounting_obj_amount,
 * code_ = object code), in the account's direction; an opening balance adds to init_amount_.
 */
public class ObjAccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        return data instanceof AccData acc && !acc.getAccCode().isEmpty() && !acc.getObjCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        String ym = acc.getDate() != null ? acc.getDate().getYearMonth() : bookMonth;
        for (var account : AccBook.accounts(handle, acc.getAccCode()))
            FinanceDb.post(handle, "ac_accounting_obj_amount", ym, Map.of("code_", acc.getObjCode(), "acc_code_", account.get("Code_")),
                    acc.isOpening() ? Map.of("init_amount_", AccBook.net(account, acc)) : Map.of("dr_amount_", acc.dr(), "cr_amount_", acc.cr()),
                    AccBook.net(account, acc), true);
    }
}
