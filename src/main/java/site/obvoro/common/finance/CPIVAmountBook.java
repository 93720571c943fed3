package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;

/** The purchase invoice book (table cpivamount): reconciled amounts less invoiced ones, per supplier and month. */
public class CPIVAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof CPIVAmountData;
    }

    @Override
    protected String table() {
        return "cpivamount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        return Map.of("ObjCode_", data.getObjCode());
    }

    @Override
    protected double net(AmountData data) {
        return data.get("AddAmount_") - data.get("FinishAmount_");
    }
}
