package site.obvoro.common.core;

/**
 * A business rule stopped the work; the message tells the user why. Unchecked: the callers throw it
 * from lambdas and from methods that do not declare it.
 */
public class WorkingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

    /** The message made with String.format from the format and its arguments. */
    public WorkingException(String format, Object... args) {
        // A stray % in the format throws IllegalFormatException; a call with no arguments uses the
        // one-argument constructor instead.
        super(String.format(format, args));
    }
}
