package site.obvoro.common.finance.entity;

/** The kinds of voucher (ac_tranh.AccType_ holds the ordinal, numbered as TAppAccBook.GetReportDatal names them). */
public enum TAccType {
    /**
     * Ordinals start at 0: 收款凭证 is 0 and 损益结转凭证 is 3. Reordering the constants changes what a
     * stored AccType_ means.
     */
    收款凭证, 付款凭证, 记账凭证, 损益结转凭证;
}
