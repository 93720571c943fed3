package site.obvoro.finance.cr.queue.change.impl;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

/** Extension of the customer change: beans of this type check the message first and change their own documents. */
public interface IChangeCRCusExecute {

    /**
     * Called before changeSrc; throwing here leaves this bean's documents unchanged.
     */
    void check(IHandle handle, QueueChangeCRCusData data) throws DataException;

    /**
     * May throw any exception, not only DataException as check does.
     */
    void changeSrc(IHandle handle, QueueChangeCRCusData data) throws Exception;
}
