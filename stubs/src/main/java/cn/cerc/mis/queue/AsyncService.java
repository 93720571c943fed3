// Replacement for the outside framework's cn.cerc.mis.queue.AsyncService: calls a service later on a worker thread.
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private ServiceSign sign;
    private String subject;

    public AsyncService(IHandle handle) {
        this.handle = handle;
    }

    public void setSign(ServiceSign sign) {
        this.sign = sign;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** Queues the call with the data in as it is now; the outcome is logged under the subject. */
    public String exec() {
        DataSet input = new DataSet();
        input.head().copyValues(dataIn.head());
        input.appendDataSet(dataIn);
        return QueueWorkers.submit(handle, "AsyncService", worker -> {
            ServiceSign result = sign.callLocal(worker, input);
            if (result.isFail())
                log.error("{} failed: {}", subject, result.message());
            else
                log.info("{} done", subject);
            return result.isOk();
        });
    }
}
