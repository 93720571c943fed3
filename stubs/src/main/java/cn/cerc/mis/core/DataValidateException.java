// Replacement for the outside framework's cn.cerc.mis.core.DataValidateException: input that a service refuses.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

/** A DataException kind, unchecked: callers throw it from lambdas and from methods that only declare DataException. */
public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Throws with the message when the value is the one given (null counts as ""). */
    public static void stopRun(String message, Object refuse, Object value) throws DataValidateException {
        stopRun(message, java.util.Objects.equals(refuse == null ? "" : refuse, value == null ? "" : value));
    }

    /** Throws with the message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }
}
