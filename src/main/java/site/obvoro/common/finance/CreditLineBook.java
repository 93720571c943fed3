/*
 * Posts each CreditLineData change through AmountBook's update to its customer's creditline row
 * (CusCode_), with Amount_ as the net change. When setCheckCusAllowAmount(true) has been called,
 * update reads that month's row back afterwards. It throws DataValidateException when a positive
 * change leaves EndAmount_ above a non-zero AllowAmount_.
 */
package site.obvoro.common.finance;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.other.UpdateManager.BookData;
import site.obvoro.common.finance.services.CreditLineData;

/**
 * The credit used by each customer (table creditline, a month row per customer); when asked, a
 * change that takes the used credit above the customer's allowed amount (AllowAmount_, 0 = no
 * limit) is refused.
 */
public class CreditLineBook extends AmountBook {
    /**
     * False unless set, so by default a CreditLineBook only posts.
     */
    private boolean checkCusAllowAmount;

    /**
     * Returns this so the call can be chained.
     */
    public CreditLineBook setCheckCusAllowAmount(boolean checkCusAllowAmount) {
        this.checkCusAllowAmount = checkCusAllowAmount;
        return this;
    }

    @Override
    public boolean accept(BookData data) {
        return data instanceof CreditLineData;
    }

    @Override
    protected String table() {
        return "creditline";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        return Map.of("CusCode_", data.getObjCode());
    }

    @Override
    protected double net(AmountData data) {
        return data.get("Amount_");
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, BookData data) throws Exception {
        // Posting comes first, so the EndAmount_ read below already includes this change.
        super.update(handle, bookMonth, initMonth, data);
        AmountData item = (AmountData) data;
        // Decreases and zero changes are never refused, and nothing is checked while the flag is
        // off.
        if (!checkCusAllowAmount || net(item) <= 0)
            return;
        var rows = FinanceDb.query(handle, "select EndAmount_,AllowAmount_ from creditline where CorpNo_=? and CusCode_=? and YM_=?",
                handle.getCorpNo(), item.getObjCode(), item.month(bookMonth));
        // With no row for that month there is nothing to compare, and the change stands.
        if (rows.isEmpty())
            return;
        double allow = ((Number) rows.get(0).get("AllowAmount_")).doubleValue();
        double used = ((Number) rows.get(0).get("EndAmount_")).doubleValue();
        // With allow 1000, used 1000 passes and used 1000.01 throws; an allow of 0 skips the test.
        if (allow > 0 && used > allow)
            throw new DataValidateException(String.format("客户 %s 的信用额度 %s 不足，已用 %s", item.getObjCode(), allow, used));
    }
}
