// Replacement for the outside framework's cn.cerc.mis.ado.BatchCache: entities of one table read by key as needed
// and kept for the rest of the request.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    /** The entity whose key fields (CorpNo_ left out) hold the values. */
    public Optional<T> get(String... keys) {
        return items.computeIfAbsent(String.join("\t", keys), k -> EntityQuery.findOne(handle, clazz, (Object[]) keys));
    }

    /** What the getter gives for the entity of the key ("" for no value), or the key itself when there is no such entity. */
    public String getOrDefault(Function<T, String> getter, String key) {
        return get(key).map(item -> {
            String value = getter.apply(item);
            return value == null ? "" : value;
        }).orElse(key);
    }
}
