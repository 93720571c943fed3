// Replacement for the outside framework's cn.cerc.mis.ado.EntityMany: the rows of an entity's table found by the
// first key fields or by conditions, as entities.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityMany<T extends CustomEntity> extends EntityHome<T> implements Iterable<T> {

    private EntityMany(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql);
    }

    /** No rows yet (nothing is read); inserted entities go to the entity's table. */
    public EntityMany(IHandle handle, Class<T> clazz) {
        super(handle, clazz, null);
    }

    /**
     * The rows whose first key fields hold the values (CorpNo_ is the handle's corp when the key says
     * so); no values: every row of the corp.
     */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, EntityMeta.sql(handle, clazz, values));
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new EntityMany<>(handle, clazz, EntityMeta.sql(handle, clazz, action));
    }

    /** The rows of the given SQL (a select of the entity's table, say). */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityMany<>(handle, clazz, sql);
    }

    public T get(int index) {
        return entity(query.records().get(index));
    }

    @Override
    public Iterator<T> iterator() {
        return list().iterator();
    }

    public Stream<T> stream() {
        return list().stream();
    }

    private List<T> list() {
        List<T> items = new ArrayList<>();
        for (DataRow row : query.records())
            items.add(entity(row));
        return items;
    }

    /** The entities by the value that the getter gives, in row order. */
    public <K> LinkedHashMap<K, T> map(Function<T, K> getter) {
        LinkedHashMap<K, T> items = new LinkedHashMap<>();
        for (T item : list())
            items.put(getter.apply(item), item);
        return items;
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** A new entity filled by the action, completed by its onInsertPost and inserted. */
    public T insert(Consumer<T> action) {
        T item = newEntity();
        action.accept(item);
        save(item);
        return item;
    }

    public EntityMany<T> insert(Collection<T> items) {
        for (T item : items)
            save(item);
        return this;
    }

    /** Writes the entity (inserts it when it has no row here). */
    public EntityMany<T> post(T entity) {
        save(entity);
        return this;
    }

    /** Changes every entity by the action and writes it. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T item : list()) {
            action.accept(item);
            save(item);
        }
        return this;
    }

    /** Deletes the rows whose entities meet the test. */
    public EntityMany<T> deleteIf(Predicate<T> test) {
        for (T item : list())
            if (test.test(item))
                delete(item.entityRow);
        return this;
    }

    public EntityMany<T> deleteAll() {
        return deleteIf(item -> true);
    }

    public EntityMany<T> deleteAll(Collection<T> items) {
        for (T item : items)
            delete(item.entityRow);
        return this;
    }
}
