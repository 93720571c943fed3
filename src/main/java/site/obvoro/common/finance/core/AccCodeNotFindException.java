package site.obvoro.common.finance.core;

/** An account code that has no account in the chart (acctype2). */
public class AccCodeNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception, so callers must handle it; the message names the missing code.
     */
    public AccCodeNotFindException(String accCode) {
        super(String.format("会计科目 %s 不存在！", accCode));
    }
}
