package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.IHandle;

import site.obvoro.finance.ap.queue.data.QueueAPCashWritebackData;

/**
 * Publishes write-back data to a queue.
 */
public interface QueueAPCashWriteback {

    /**
     * 推送回写相关数据
     *
     * @param handle 语柄
     * @param data   回写相关数据
     */
    void appendMsg(IHandle handle, QueueAPCashWritebackData data);
}
