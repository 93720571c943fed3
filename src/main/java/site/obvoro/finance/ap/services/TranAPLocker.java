package site.obvoro.finance.ap.services;

import cn.cerc.db.redis.JedisFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class TranAPLocker {
    private static final Logger log = LoggerFactory.getLogger(TranAPLocker.class);
    private final String corpNo;
    private final String tbNo;
    private final String lockKey;

    public TranAPLocker(String corpNo, String tbNo) {
        this.corpNo = corpNo;
        this.tbNo = tbNo;
        // The key is scoped by company and document number, for example payAP:corp:tbNo.
        this.lockKey = String.join(":", "payAP", corpNo, tbNo);
    }

    public boolean lock() {
        try (Jedis redis = JedisFactory.getJedis()) {
            // SET with NX returns null when the key already exists, meaning another submission
            // holds the lock. The expiry is set in the same command, so the 15-minute expiry
            // bounds how long a lock survives if unlock is never called.
            if (redis.set(this.lockKey, "lock", SetParams.setParams().nx().ex(60 * 15)) == null) {
                log.warn("{} 付款单 {} 正在处理中 {}, ", corpNo, tbNo, lockKey);
                return false;
            }
        }
        log.warn("{} 付款单 {} 允许提交，添加分布式锁 {} 15分钟", corpNo, tbNo, lockKey);
        return true;
    }

    public void unlock() {
        try (Jedis redis = JedisFactory.getJedis()) {
            // The key is deleted without checking who set it, so any holder can release it.
            redis.del(lockKey);
        }
        log.warn("{} 付款单 {} 提交成功，释放分布式锁 {}", corpNo, tbNo, lockKey);
    }
}
