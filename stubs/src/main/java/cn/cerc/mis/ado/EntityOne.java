// Replacement for the outside framework's cn.cerc.mis.ado.EntityOne: one row of an entity's table, found by its key.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.IHandle;

/**
 * Opens the row whose @EntityKey fields hold the given values, then checks, inserts or updates it.
 * Writes go through the session's connection, so they join an open Transaction.
 */
public class EntityOne<T extends CustomEntity> {
    private final IHandle handle;
    private final EntityMeta<T> meta;
    private T entity;

    private EntityOne(IHandle handle, Class<T> clazz, String... values) {
        this.handle = handle;
        this.meta = new EntityMeta<>(clazz);
        this.entity = meta.find(handle, values);
    }

    /**
     * With @EntityKey(corpNo = true) CorpNo_ is the handle's corp and the values fill the other key
     * fields in order.
     */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityOne<>(handle, clazz, values);
    }

    /** Throws the supplied exception when the row exists. */
    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (entity != null)
            throw supplier.get();
        return this;
    }

    /** Throws the supplied exception when there is no such row. */
    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (entity == null)
            throw supplier.get();
        return this;
    }

    /**
     * The row found, or else a new entity filled by the action, completed by its onInsertPost and
     * inserted.
     */
    public T orElseInsert(Consumer<T> action) {
        if (entity != null)
            return entity;
        T item = meta.newEntity();
        action.accept(item);
        item.onInsertPost(handle);
        meta.insert(handle, item);
        entity = item;
        return item;
    }

    /** Changes the row found by the action, then onUpdatePost, and writes it. */
    public EntityOne<T> update(Consumer<T> action) {
        if (entity == null)
            throw new IllegalStateException("no row to update");
        action.accept(entity);
        entity.onUpdatePost(handle);
        meta.update(handle, entity);
        return this;
    }
}
