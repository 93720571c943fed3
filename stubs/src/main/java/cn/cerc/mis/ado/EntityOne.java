// Replacement for the outside framework's cn.cerc.mis.ado.EntityOne: one row of an entity's table, found by its key
// or by conditions.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

/** Opens the (first) row found, then checks, inserts, updates or deletes it. */
public class EntityOne<T extends CustomEntity> extends EntityHome<T> {

    private EntityOne(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql);
    }

    /**
     * The row whose @EntityKey fields hold the values: CorpNo_ is the handle's corp when the key
     * says so, the values fill the other key fields in order.
     */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, EntityMeta.sql(handle, clazz, values));
    }

    /** The first row of the handle's corp (when the key has it) that meets the conditions. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new EntityOne<>(handle, clazz, EntityMeta.sql(handle, clazz, action));
    }

    /** The first row of the given SQL (a SqlWhere's build(), say). */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityOne<>(handle, clazz, sql);
    }

    /** The entity of the row, or null when there is none. */
    public T get() {
        return isEmpty() ? null : entity(query.records().get(0));
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        return isEmptyThrow(supplier).get();
    }

    /** The row itself (null when there is none). */
    public DataRow current() {
        return isEmpty() ? null : query.records().get(0);
    }

    /** Throws the supplied exception when the row exists. */
    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** Throws the supplied exception when there is no such row. */
    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** The row found, or else a new entity filled by the action, completed by its onInsertPost and inserted. */
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return get();
        T item = newEntity();
        action.accept(item);
        save(item);
        return item;
    }

    /** Changes the row found by the action, then onUpdatePost, and writes it; nothing when there is no row (update(..).orElseInsert(..)). */
    public EntityOne<T> update(Consumer<T> action) {
        T item = get();
        if (item == null)
            return this;
        action.accept(item);
        save(item);
        return this;
    }

    /** Writes the entity to the row (inserts it when there is none). */
    public EntityOne<T> post(T entity) {
        if (entity.entityRow == null && isPresent())
            entity.entityRow = current();
        save(entity);
        return this;
    }

    /** Deletes the row. */
    public EntityOne<T> delete() {
        if (isPresent())
            delete(current());
        return this;
    }
}
