package site.obvoro.common.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;

/**
 * A card service: its output data set is the figures of one card of a module page. The sub
 * interfaces tell how the card shows them.
 */
public interface IVuiReport {

    /**
     * The output fields of a card, in declaration order: field name to display name (the
     * {@link Column} name, else the field name).
     */
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields such as constants are not output fields.
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            // An empty Column name falls back to the field name, as an absent annotation does.
            result.put(field.getName(), column != null && !column.name().isEmpty() ? column.name() : field.getName());
        }
        return result;
    }
}
