// Replacement for the outside framework's cn.cerc.db.redis.JedisFactory: connections to Redis from a pool.
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** A pool on the settings redis.host and redis.port; closing a Jedis taken from it gives it back. */
public final class JedisFactory {
    private static final JedisPool pool = new JedisPool(ServerConfig.getProperty("redis.host", "localhost"),
            Integer.parseInt(ServerConfig.getProperty("redis.port", "6379")));

    private JedisFactory() {
    }

    public static Jedis getJedis() {
        return pool.getResource();
    }
}
