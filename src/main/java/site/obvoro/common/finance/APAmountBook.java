/*
 * Posts payable changes (APAmountData) to ARAPamount through AmountBook. The rows are keyed by TB_
 * 'AP', object code and currency, which keeps them apart from the receivable rows in the same
 * table.
 */
package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;
import site.obvoro.common.finance.ap.APAmountData;

/** The payables book: ARAPamount rows with TB_ = 'AP', one per supplier, currency and month. */
public class APAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof APAmountData;
    }

    @Override
    protected String table() {
        return "ARAPamount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        // Map.of throws NullPointerException if the object code or currency was set to null; both
        // default to empty text.
        return Map.of("TB_", "AP", "ObjCode_", data.getObjCode(), "Currency_", data.getCurrency());
    }

    @Override
    protected double net(AmountData data) {
        // Additions plus adjustments, less BackAmount_ and ActualAmount_. For example, 1000 added
        // and 400 paid moves EndAmount_ by 600.
        return ((ARAPAmountData) data).net();
    }
}
