package site.obvoro.common.core.other;

/**
 * A document number, document type or user that the work needs is not there; the message names it.
 * Unchecked, as WorkingException.
 */
public class UserNotFindException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserNotFindException(String code) {
        // The message names the user code that was not found.
        super(String.format("用户 %s 不存在", code));
    }
}
