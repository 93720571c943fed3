package site.obvoro.common.finance;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * The currencies of a corporation (the rows of currencyh: code, name, decimal places, default flag
 * and current rate), cached in Redis under the key "CurrencyRate.&lt;corpNo&gt;".
 */
public class CurrencyRate {

    private static String buildKey(String corpNo) {
        return CurrencyRate.class.getSimpleName() + "." + corpNo;
    }

    /** Drops the cached currencies of the handle's corporation, after they were changed. */
    public static void del(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(buildKey(handle.getCorpNo()));
        }
    }
}
