// Replacement for the outside framework's cn.cerc.db.core.ServiceException: a service could not do its work.
package cn.cerc.db.core;

/**
 * Unchecked: callers catch DataException around DataValidateException.stopRun (QueueChangeCRCus), so
 * that one is a DataException kind, and they throw it from lambdas and from undeclared methods.
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
