package site.obvoro.common.core.constant;

/**
 * Value sets of the finance tables.
 */
public final class FinanceConstant {

    private FinanceConstant() {
    }

    /** Reconciliation state of a statement (stored as the ordinal). */
    public enum BillStatusEnum {
        /**
         * Stored as the ordinal, so the order must not change; new states go last.
         */
        未对账, 对账中, 已对账
    }
}
