package site.obvoro.common.queue;

/**
 * What a bill queue message asks: make the bill of a source document, or void it.
 */
public enum QueueOperateEnum {
    /**
     * Queued messages store the ordinal (创建 0, 作废 1); reordering or inserting constants changes
     * what pending messages mean.
     */
    创建, 作废
}
