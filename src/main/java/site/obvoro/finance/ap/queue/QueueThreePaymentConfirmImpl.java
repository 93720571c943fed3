package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.IHandle;

/**
 * Queues a third-party payment confirmation with order number, business serial number and callback
 * status.
 */
public interface QueueThreePaymentConfirmImpl {

    /**
     * 推送三方支付接口确认相关数据
     *
     * @param handle    语柄
     * @param appNo     单号
     * @param paymentNo 业务流水号
     * @param status    回调状态
     */
    void append(IHandle handle, String appNo, String paymentNo, String status);
}
