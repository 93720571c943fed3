package site.obvoro.common.admin.entity;

/**
 * How a user may see a kind of unit price (and the amounts from it); stored by ordinal.
 */
public enum TUserUPControl {
    /**
     * Ordinals are stored. upReadWrite (2) is the default in ReportOptions.
     */
    upHide, upReadonly, upReadWrite
}
