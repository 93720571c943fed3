// Replacement for the outside framework's cn.cerc.mis.other.MemoryBuffer: a row of values kept in Redis between requests.
package cn.cerc.mis.other;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * The values stored under the buffer type and keys (a user code and a form, say) are read when the
 * buffer is made; close() writes back the fields that were set, as text, in a Redis hash.
 */
public class MemoryBuffer implements AutoCloseable {
    private final String key;
    private final DataRow record = new DataRow();
    private final Set<String> changed = new LinkedHashSet<>();

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = bufferType.getDeclaringClass().getSimpleName() + "." + bufferType.name() + "." + String.join(".", keys);
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hgetAll(key).forEach(record::setValue);
        }
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value);
        changed.add(field);
        return this;
    }

    @Override
    public void close() {
        if (changed.isEmpty())
            return;
        Map<String, String> values = new LinkedHashMap<>();
        for (String field : changed)
            values.put(field, record.getString(field));
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, values);
        }
        changed.clear();
    }
}
