// Replacement for the outside framework's cn.cerc.db.core.DataException: data that the work needs is missing or wrong.
package cn.cerc.db.core;

/**
 * A ServiceException (callers declare "throws ServiceException" where they throw DataException kinds);
 * unchecked like it.
 */
public class DataException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
