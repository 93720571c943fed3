package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.IHandle;

import site.obvoro.finance.ap.queue.data.APWriteBXData;

/**
 * Publishes goods payment write-off data to a queue.
 */
public interface QueueAPWriteBX {
    /**
     * 推送货款核销相关数据
     *
     * @param handle 语柄
     * @param data   货款核销相关数据
     */
    void appendMsg(IHandle handle, APWriteBXData data);
}
