// Replacement for the outside framework's cn.cerc.db.redis.Redis: text values on the Redis server.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

/** A connection from JedisFactory (closing it gives it back), and one-call static helpers. */
public class Redis implements AutoCloseable {
    private final Jedis jedis = JedisFactory.getJedis();

    public String get(String key) {
        return jedis.get(key);
    }

    /** Keeps the value for the given seconds. */
    public void setex(String key, long seconds, String value) {
        jedis.setex(key, seconds, value);
    }

    @Override
    public void close() {
        jedis.close();
    }

    public static String getValue(String key) {
        try (Redis redis = new Redis()) {
            return redis.get(key);
        }
    }

    public static void setValue(String key, String value, long seconds) {
        try (Redis redis = new Redis()) {
            redis.setex(key, seconds, value);
        }
    }

    public static void delete(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
    }
}
