package site.obvoro.common.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractDataRowQueue;

/**
 * Receivable bills (CR) of source documents, made or voided in the background (see QueueCP).
 */
@Component
public class QueueCR extends AbstractDataRowQueue {
    private static final String CREATE = "SvrTranCRBill.createCRBill";
    private static final String CANCEL = "SvrTranCRBill.cancelCRBill";

    /** Makes or voids the receivable bill of the source document now, in the caller's work. */
    public static void syncCRCP_应收(IHandle handle, QueueOperateEnum operate, DataRow head) {
        // Runs in the caller's thread; a failing service throws IllegalStateException to the
        // caller.
        QueueCP.run(handle, QueueCP.message(head, operate), CREATE, CANCEL);
    }

    /**
     * Same message layout as QueueCP, so run reads both.
     */
    public String append_创建(IHandle handle, DataRow head) {
        return pushToLocal(handle, QueueCP.message(head, QueueOperateEnum.创建));
    }

    public String append_作废(IHandle handle, DataRow head) {
        return pushToLocal(handle, QueueCP.message(head, QueueOperateEnum.作废));
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        return QueueCP.run(handle, data, CREATE, CANCEL);
    }
}
