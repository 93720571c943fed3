/*
 * Declares a single operation that appends work for a UID, throwing WorkingException.
 */
package site.obvoro.finance.cost.queue;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.WorkingException;

public interface QueueTFrmPaidRBToServiceImpl {
    void append(IHandle handle, String UID) throws WorkingException;
}
