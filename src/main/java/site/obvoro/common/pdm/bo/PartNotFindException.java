package site.obvoro.common.pdm.bo;

/**
 * A product (part) that does not exist; the message names it.
 */
public class PartNotFindException extends Exception {
    /**
     * The exception is checked, so callers must catch it or declare it.
     */
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String message) {
        super(message);
    }
}
