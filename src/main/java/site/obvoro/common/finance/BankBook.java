/*
 * Posts bank movements (BankData) to BankAmount, one row per bank account and month. AmountBook
 * adds the amounts and moves EndAmount_ by money in less money out. This class then sets the
 * month's closing exchange rate when one is given.
 */
package site.obvoro.common.finance;

import java.util.Map;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.other.UpdateManager.BookData;
import site.obvoro.common.finance.services.BankData;

/** The bank book (table BankAmount): money in and out of each bank account a month, and the month's end rate. */
public class BankBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof BankData;
    }

    @Override
    protected String table() {
        return "BankAmount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        // Keyed by bank code alone, with no currency key, unlike the ARAPamount books.
        return Map.of("BankCode_", data.getObjCode());
    }

    @Override
    protected double net(AmountData data) {
        // For example, 500 in and 200 out raises EndAmount_ by 300.
        return data.get("InAmount_") - data.get("OutAmount_");
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, BookData data) throws Exception {
        super.update(handle, bookMonth, initMonth, data);
        BankData bank = (BankData) data;
        // A rate of 0 counts as none and leaves the stored EndExRate_ unchanged. The update uses
        // the same month(bookMonth) as the posting, so it targets the month row just posted.
        if (bank.getEndExRate() != 0)
            FinanceDb.execute(handle, "update BankAmount set EndExRate_=? where CorpNo_=? and BankCode_=? and YM_=?",
                    bank.getEndExRate(), handle.getCorpNo(), bank.getObjCode(), bank.month(bookMonth));
    }
}
