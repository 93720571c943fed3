package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;

/** The sales invoice book (table t_invoice_month_amount, tb_ CR): reconciled amounts less invoiced ones, per customer and month. */
public class CRIVAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof CRIVAmountData;
    }

    @Override
    protected String table() {
        // Shared with CPIVAmountBook. The tb_ key CR keeps the sales rows apart from the purchase
        // rows.
        return "t_invoice_month_amount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        return Map.of("tb_", "CR", "obj_code_", data.getObjCode());
    }

    @Override
    protected boolean lowerCase() {
        // The invoice table uses lower-case column names.
        return true;
    }

    @Override
    protected double net(AmountData data) {
        // 1000 added and 600 finished give a net of 400.
        return data.get("add_amount_") - data.get("finish_amount_");
    }
}
