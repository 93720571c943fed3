// Replacement for the outside framework's cn.cerc.mis.queue.AbstractDataRowQueue: a queue of DataRow messages,
// each delivered to the queue bean's execute on a worker thread.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

public abstract class AbstractDataRowQueue {

    /** Handles one message; false means it was not processed. */
    public abstract boolean execute(IHandle handle, DataRow data);

    public String getTopic() {
        return getClass().getSimpleName();
    }

    /** Queues a copy of the row for the Spring bean of this queue class (this object when there is none); returns its id. */
    protected String pushToLocal(IHandle handle, DataRow data) {
        DataRow copy = new DataRow().copyValues(data);
        AbstractDataRowQueue bean = QueueWorkers.bean(this);
        return QueueWorkers.submit(handle, getTopic(), worker -> bean.execute(worker, copy));
    }
}
