package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.IHandle;

/**
 * Queues a payment cash-flow entry for an order number and write-off amount.
 */
public interface QueueApToWalletImpl {

    /**
     * 推送付款资金流水相关数据
     *
     * @param handle 语柄
     * @param tbNo   付款单号
     * @param money  本次核销金额
     */
    void append(IHandle handle, String tbNo, double money);
}
