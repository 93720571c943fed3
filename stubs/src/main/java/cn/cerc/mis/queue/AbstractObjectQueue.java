// Replacement for the outside framework's cn.cerc.mis.queue.AbstractObjectQueue: a queue of message objects,
// each delivered to the queue bean's execute on a worker thread.
package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;

public abstract class AbstractObjectQueue<T> {

    public abstract Class<T> getClazz();

    /** Handles one message; false means it was not processed. */
    public abstract boolean execute(IHandle handle, T data);

    public String getTopic() {
        return getClass().getSimpleName();
    }

    /** Queues the message for the Spring bean of this queue class (this object when there is none); returns its id. */
    public String appendToLocal(IHandle handle, T data) {
        if (data instanceof CustomMessageData msg && !msg.validate())
            throw new IllegalArgumentException("invalid message for queue " + getTopic());
        AbstractObjectQueue<T> bean = QueueWorkers.bean(this);
        return QueueWorkers.submit(handle, getTopic(), worker -> bean.execute(worker, data));
    }
}
