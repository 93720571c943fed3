package site.obvoro.common.finance.accounting.change.bank;

/** Changes of bank records. */
public class BankChangeExecute {

    /** The direction of a bank change. */
    public enum BankChangeEnum {
        /**
         * By ordinal, 收入 is 0 and 支出 is 1.
         */
        收入, 支出;
    }
}
