package site.obvoro.common.finance;

/**
 * A change to the receivable or payable of an object (table ARAPamount): sales or purchases
 * (AddAmount_), receipts or payments (DiffAmount, kept as ActualAmount_, which the reports show as
 * 本期收款/本期付款), adjustments, reconciled, taxed and invoiced amounts and the statement additions
 * and reductions.
 */
public abstract class ARAPAmountData extends AmountData {

    /**
     * Each setter adds to the column's amount, so two calls of 100 make 200.
     */
    public void setAddAmount(double amount) {
        add("AddAmount_", amount);
    }

    public void setDiffAmount(double amount) {
        // DiffAmount is kept in the ActualAmount_ column.
        add("ActualAmount_", amount);
    }

    public void setAdjAmount(double amount) {
        add("AdjAmount_", amount);
    }

    public void setBillAmount(double amount) {
        add("BillAmount_", amount);
    }

    public void setTaxAmount(double amount) {
        add("TaxAmount_", amount);
    }

    public void setIvAmount(double amount) {
        add("IVAmount_", amount);
    }

    public void setAddCrCpAmount(double amount) {
        add("AddCrCpAmount_", amount);
    }

    public void setBackCrCpAmount(double amount) {
        add("BackCrCpAmount_", amount);
    }

    /** The change of the balance: additions and adjustments less returns and settlements. */
    double net() {
        // AddAmount_ 1000, AdjAmount_ -50 and ActualAmount_ 600 give 350; BackAmount_ has no
        // setter here, and the bill, tax, invoice and statement amounts do not move the balance.
        return get("AddAmount_") + get("AdjAmount_") - get("BackAmount_") - get("ActualAmount_");
    }
}
