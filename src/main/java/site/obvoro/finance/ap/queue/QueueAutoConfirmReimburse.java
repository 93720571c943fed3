package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.IHandle;

import site.obvoro.finance.ap.queue.data.QueueAutoConfirmReimburseImplData;

/**
 * Sends data for automatic confirmation of reimbursement bills; may throw on send failure.
 */
public interface QueueAutoConfirmReimburse {

    /**
     * 推送自动确认报销单据相关数据
     *
     * @param handle 语柄
     * @param data   自动确认报销单据相关数据
     */
    void send(IHandle handle, QueueAutoConfirmReimburseImplData data) throws Exception;
}
