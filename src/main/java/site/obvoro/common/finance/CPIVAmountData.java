package site.obvoro.common.finance;

/** A change to the purchase invoices still to come from a supplier, kept by CPIVAmountBook. */
public class CPIVAmountData extends AmountData {

    public void setAddAmount(double amount) {
        // Feeds add_amount_, which the book's net counts as positive.
        add("add_amount_", amount);
    }

    public void setFinishAmount(double amount) {
        // Feeds finish_amount_, which the book's net subtracts.
        add("finish_amount_", amount);
    }
}
