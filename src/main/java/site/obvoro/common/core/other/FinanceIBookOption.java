package site.obvoro.common.core.other;

/**
 * A book (corporation) option of the finance module; each bean of this type is one option, known by
 * its simple class name (Code_ of the options table).
 */
public interface FinanceIBookOption {
}
