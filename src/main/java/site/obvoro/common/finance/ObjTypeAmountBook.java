package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;

/** The receivables by customer type (table objtypeamount): one row per type, currency and month. */
public class ObjTypeAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        // accept answers false for every other kind of BookData.
        return data instanceof ObjTypeAmountData;
    }

    @Override
    protected String table() {
        return "objtypeamount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        // Type and currency pick the row; the month is not part of these keys.
        return Map.of("ObjType_", ((ObjTypeAmountData) data).getObjType(), "Currency_", data.getCurrency());
    }

    @Override
    protected double net(AmountData data) {
        // This cast holds because accept only lets ObjTypeAmountData through, and that class
        // extends ARAPAmountData.
        return ((ARAPAmountData) data).net();
    }
}
