package site.obvoro.common.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractDataRowQueue;

/**
 * Updates the state of an invoice application (TBNo_, IVNo_, ApplyStatus_, isCancel) in the
 * background once its sales invoice changes.
 */
@Component
public class QueueInvoiceApply extends AbstractDataRowQueue {

    public String append(IHandle handle, DataRow data) {
        // The row is queued as given, not copied.
        return pushToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        ServiceSign svr = new ServiceSign("SvrCRInvoiceApply.updateApplyStatus").callLocal(handle, data);
        // A failed update throws so the queue sees it as failed.
        if (svr.isFail())
            throw new IllegalStateException(svr.message());
        return true;
    }
}
