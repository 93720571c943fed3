package site.obvoro.common.finance;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;

/** The purchase invoice book (table t_invoice_month_amount, tb_ CP): reconciled amounts less invoiced ones, per supplier and month. */
public class CPIVAmountBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof CPIVAmountData;
    }

    @Override
    protected String table() {
        // Shared with CRIVAmountBook. The tb_ key CP keeps the purchase rows apart from the sales
        // rows.
        return "t_invoice_month_amount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        return Map.of("tb_", "CP", "obj_code_", data.getObjCode());
    }

    @Override
    protected boolean lowerCase() {
        // The invoice table uses lower-case column names (corp_no_, ym_, init_amount_,
        // end_amount_).
        return true;
    }

    @Override
    protected double net(AmountData data) {
        // 1000 added and 600 finished give a net of 400.
        return data.get("add_amount_") - data.get("finish_amount_");
    }
}
