// Part of the replacement for the outside framework's cn.cerc.mis.ado: what an entity class says about its table.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.persistence.Id;
import javax.persistence.Version;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/**
 * The columns are the entity's declared instance fields, by name; the table is @Table(name), the
 * key fields @EntityKey (with corpNo = true the corp field is the session's corp). The @Id field
 * is never changed by an update, a @Version field counts the updates of the row.
 */
final class EntityMeta<T extends CustomEntity> {
    private static final Map<Class<?>, EntityMeta<?>> metas = new ConcurrentHashMap<>();
    final Class<T> clazz;
    final EntityKey key;
    final List<Field> fields = new ArrayList<>();
    String id;
    String version;
    String corpField;

    private EntityMeta(Class<T> clazz) {
        this.clazz = clazz;
        this.key = clazz.getAnnotation(EntityKey.class);
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
                continue;
            field.setAccessible(true);
            fields.add(field);
            if (field.isAnnotationPresent(Id.class))
                id = field.getName();
            if (field.isAnnotationPresent(Version.class))
                version = field.getName();
        }
        if (key != null && key.corpNo())
            for (String name : key.fields())
                if (isCorp(name))
                    corpField = name;
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomEntity> EntityMeta<T> of(Class<T> clazz) {
        return (EntityMeta<T>) metas.computeIfAbsent(clazz, k -> new EntityMeta<>(clazz));
    }

    private static boolean isCorp(String field) {
        return "corpno".equalsIgnoreCase(field.replace("_", ""));
    }

    /** The select of the rows whose key fields (the corp one left out) start with the values. */
    static SqlText sql(IHandle handle, Class<?> clazz, Object... values) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        SqlWhere where = SqlWhere.create(handle, clazz);
        int next = 0;
        if (key != null)
            for (String name : key.fields())
                if (next < values.length && !(key.corpNo() && isCorp(name)))
                    where.eq(name, values[next++]);
        if (next < values.length)
            throw new IllegalArgumentException(clazz.getSimpleName() + ": more values than key fields");
        return where.build();
    }

    /** The select of the rows of the session's corp (when the key has it) and the caller's conditions. */
    static SqlText sql(IHandle handle, Class<?> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        return where.build();
    }

    T newEntity() {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + " cannot be created", e);
        }
    }

    /** Sets the entity's fields to the values of the row. */
    void fill(T entity, DataRow row) {
        T values = row.asEntity(clazz);
        try {
            for (Field field : fields)
                field.set(entity, field.get(values));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
