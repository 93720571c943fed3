package site.obvoro.common.core;

/**
 * A business rule stopped the work; the message tells the user why.
 */
public class WorkingException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }
}
