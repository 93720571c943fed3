package site.obvoro.common.core.other;

/**
 * A document number, document type or user that the work needs is not there; the message names it.
 * Unchecked, as WorkingException.
 */
public class TBNoNotFindException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String code) {
        // Code "AB001" gives the message "单号 AB001 不存在".
        super(String.format("单号 %s 不存在", code));
    }
}
