package site.obvoro.common.finance;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager;

/**
 * A monthly amount book kept in a table: each accepted change is added to the month row of its
 * keys, and the closing balance (EndAmount_) moves by the change's net amount.
 */
public abstract class AmountBook implements UpdateManager.Book {

    protected abstract String table();

    protected abstract Map<String, Object> keys(AmountData data);

    protected abstract double net(AmountData data);

    /** True where the table names its columns corp_no_, ym_, init_amount_ and end_amount_. */
    protected boolean lowerCase() {
        return false;
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData data) throws Exception {
        AmountData item = (AmountData) data;
        // Posts to the month of the change (or bookMonth when it has no date); initMonth is not
        // used here.
        FinanceDb.post(handle, table(), item.month(bookMonth), keys(item), item.amounts, net(item), lowerCase());
    }
}
