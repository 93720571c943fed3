// Replacement for the outside framework's cn.cerc.mis.client.ServiceExecuteException: a service call that failed.
package cn.cerc.mis.client;

import cn.cerc.db.core.ServiceException;

/** A ServiceException kind, unchecked. */
public class ServiceExecuteException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
