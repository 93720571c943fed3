package site.obvoro.common.core.other;

/**
 * A document number, document type or user that the work needs is not there; the message names it.
 * Unchecked, as WorkingException.
 */
public class TBNotSupportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String code) {
        // The message names the document type that is not supported.
        super(String.format("不支持的单别：%s", code));
    }
}
