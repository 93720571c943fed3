package site.obvoro.common.finance;

/** A change to the sales invoices still to be issued to a customer, kept by CRIVAmountBook. */
public class CRIVAmountData extends AmountData {

    public void setAddAmount(double amount) {
        add("AddAmount_", amount);
    }

    public void setFinishAmount(double amount) {
        add("FinishAmount_", amount);
    }
}
