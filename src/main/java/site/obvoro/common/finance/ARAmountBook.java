/*
 * Posts receivable changes (ARAmountData) to ARAPamount through AmountBook. The rows are keyed by
 * TB_ 'AR', customer code and currency, which keeps them apart from the payable rows in the same
 * table.
 */
package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;
import site.obvoro.common.finance.ar.ARAmountData;

/** The receivables book: ARAPamount rows with TB_ = 'AR', one per customer, currency and month. */
public class ARAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof ARAmountData;
    }

    @Override
    protected String table() {
        return "ARAPamount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        // TAppCusInfo.GetCusARAmount reads these rows back by the same TB_ 'AR' and ObjCode_.
        return Map.of("TB_", "AR", "ObjCode_", data.getObjCode(), "Currency_", data.getCurrency());
    }

    @Override
    protected double net(AmountData data) {
        // For example, AddAmount_ 500, AdjAmount_ -50 and ActualAmount_ 200 move EndAmount_ by
        // 250.
        return ((ARAPAmountData) data).net();
    }
}
