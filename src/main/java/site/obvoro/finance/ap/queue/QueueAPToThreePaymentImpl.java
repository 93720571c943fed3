package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.IHandle;

/**
 * Queues a third-party payment start for an order number, manual or automatic.
 */
public interface QueueAPToThreePaymentImpl {

    /**
     * 推送三方支付接口自动发起相关数据
     *
     * @param handle 语柄
     * @param appNo  单号
     * @param isAuto 是否自动发起
     */
    void append(IHandle handle, String appNo, boolean isAuto);
}
