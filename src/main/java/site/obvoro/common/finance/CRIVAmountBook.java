package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;

/** The sales invoice book (table crivamount): reconciled amounts less invoiced ones, per customer and month. */
public class CRIVAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof CRIVAmountData;
    }

    @Override
    protected String table() {
        return "crivamount";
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
