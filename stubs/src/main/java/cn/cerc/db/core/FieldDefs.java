// Replacement for the outside framework's cn.cerc.db.core.FieldDefs: the ordered field list of a row or data set.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldDefs implements Iterable<FieldMeta> {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    /** Adds the field when it is not there yet; either way returns its meta. */
    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public FieldDefs remove(String code) {
        items.remove(code);
        return this;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }
}
