// Replacement for the outside framework's cn.cerc.mis.other.MemoryBuffer: a row of values kept in Redis between requests.
package cn.cerc.mis.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * The values stored under the buffer type and keys (a user code and a form, say) are read when the
 * buffer is made; close() writes the row back (as text, in a Redis hash) when it was changed or
 * handed out by getRecord(), or removes it after clear().
 */
public class MemoryBuffer implements AutoCloseable {
    private final String key;
    private final DataRow record = new DataRow();
    private boolean modified;

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = bufferType.getDeclaringClass().getSimpleName() + "." + bufferType.name() + "." + String.join(".", keys);
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hgetAll(key).forEach(record::setValue);
        }
    }

    /** The Redis key of a value kept for the class: "ClassName.key.version". */
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return clazz.getName() + "." + key + "." + version;
    }

    public static String buildObjectKey(Class<?> clazz, String key) {
        return clazz.getName() + "." + key;
    }

    /** The row of values itself; what is set on it is kept too. */
    public DataRow getRecord() {
        modified = true;
        return record;
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public double getDouble(String field) {
        return record.getDouble(field);
    }

    public Object getValue(String field) {
        return record.getValue(field);
    }

    /** Keeps the value (an enum as its ordinal, as the forms' number fields read it back). */
    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value instanceof Enum<?> e ? e.ordinal() : value);
        modified = true;
        return this;
    }

    /** Forgets every value. */
    public void clear() {
        record.clear();
        modified = true;
    }

    @Override
    public void close() {
        if (!modified)
            return;
        Map<String, String> values = new LinkedHashMap<>();
        for (String field : record.items().keySet())
            if (field != null)
                values.put(field, record.getString(field));
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
            if (!values.isEmpty())
                redis.hset(key, values);
        }
        modified = false;
    }
}
