package site.obvoro.common.finance;

/**
 * 供应商欠款 as the receivable documents keep it: the payables (APAmountData) that a receipt or
 * receivable adjustment brings about, kept in the payables book (ARAPamount, TB_ = 'AP').
 */
public class ASAmountBook extends APAmountBook {
}
