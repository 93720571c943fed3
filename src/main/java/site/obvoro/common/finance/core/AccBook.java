package site.obvoro.common.finance.core;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceDb;

/** The account balances (table AC_Amount2): debits and credits of each account a month, balance = debit - credit. */
public class AccBook implements UpdateManager.Book {

    @Override
    public boolean accept(UpdateManager.BookData data) {
        return data instanceof AccData acc && !acc.getAccCode().isEmpty();
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) {
        AccData acc = (AccData) data;
        String ym = acc.getDate() != null ? acc.getDate().getYearMonth() : bookMonth;
        FinanceDb.post(handle, "AC_Amount2", ym, Map.of("AccCode_", acc.getAccCode()),
                Map.of("DrAmount_", acc.dr(), "CrAmount_", acc.cr()), acc.dr() - acc.cr());
    }
}
