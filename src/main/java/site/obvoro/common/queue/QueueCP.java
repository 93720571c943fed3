package site.obvoro.common.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractDataRowQueue;

/**
 * Payable bills (CP) of source documents, made or voided in the background: the message is the
 * source document's head (TB_, TBNo_, SupCode_) plus Operate_.
 */
@Component
public class QueueCP extends AbstractDataRowQueue {

    /** Queues making the payable bill of the effective source document. */
    public String request_创建(IHandle handle, DataRow head) {
        // The message holds a copy of the head, so later changes to the caller's row do not reach
        // the queue.
        return pushToLocal(handle, message(head, QueueOperateEnum.创建));
    }

    /** Queues voiding the payable bill line of the source document. */
    public String request_作废(IHandle handle, DataRow head) {
        return pushToLocal(handle, message(head, QueueOperateEnum.作废));
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        return run(handle, data, "SvrTranCPBill.createCPBill", "SvrTranCPBill.cancelCPBill");
    }

    /**
     * Operate_ is stored as the enum ordinal, so queued messages depend on the order of
     * QueueOperateEnum. isAsync marks the call as made from the queue.
     */
    static DataRow message(DataRow head, QueueOperateEnum operate) {
        DataRow row = new DataRow().copyValues(head);
        row.setValue("Operate_", operate.ordinal());
        row.setValue("isAsync", true);
        return row;
    }

    /**
     * Runs the create or cancel service; cancel takes the bill (TBNo_) and its source document (SrcNo_) as the
     * undone document sends them, or finds the bill by SrcNo_ when only the source document (TBNo_) is sent.
     */
    static boolean run(IHandle handle, DataRow data, String create, String cancel) {
        ServiceSign svr;
        // Any Operate_ other than 创建's ordinal is treated as a cancel.
        if (data.getInt("Operate_") == QueueOperateEnum.创建.ordinal()) {
            svr = new ServiceSign(create).callLocal(handle, data);
        } else if (data.hasValue("SrcNo_")) {
            svr = new ServiceSign(cancel).callLocal(handle, data);
        } else {
            // Only SrcNo_ (the source document) is sent, with TBNo_ blank; the head's other fields
            // are not passed on.
            DataRow row = DataRow.of("SrcNo_", data.getString("TBNo_"), "TBNo_", "", "isAsync", true);
            svr = new ServiceSign(cancel).callLocal(handle, row);
        }
        // Throwing makes the failure reach the queue instead of being reported as done.
        if (svr.isFail())
            throw new IllegalStateException(svr.message());
        return true;
    }
}
