package site.obvoro.common.finance.entity;

/** The kinds of voucher (ac_tranh.AccType_ holds the ordinal). */
public enum TAccType {
    记账凭证, 收款凭证, 付款凭证, 损益结转凭证;
}
