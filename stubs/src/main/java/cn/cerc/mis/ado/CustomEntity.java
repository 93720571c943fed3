// Replacement for the outside framework's cn.cerc.mis.ado.CustomEntity: the base class of entities (one table row each).
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/**
 * An entity's declared fields are the columns of its table (@Table). Subclasses override the hooks
 * to fill their own columns and call super. An entity read through EntityOne/EntityMany (or made
 * by their newEntity) belongs to it: post() writes it there.
 */
public abstract class CustomEntity {
    private transient EntityHome<?> entityHome;
    transient DataRow entityRow;

    /** Called before the entity is inserted. */
    public void onInsertPost(IHandle handle) {
    }

    /** Called before the changed entity is written. */
    public void onUpdatePost(IHandle handle) {
    }

    /** Makes the entity belong to the EntityOne or EntityMany, for post() and findRecNo(). */
    public void setEntityHome(EntityHome<?> entityHome) {
        this.entityHome = entityHome;
    }

    /** Writes the entity to the rows it belongs to (inserting it when it is new there). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void post() {
        if (entityHome == null)
            throw new IllegalStateException(getClass().getSimpleName() + " belongs to no EntityOne or EntityMany");
        ((EntityHome) entityHome).save(this);
    }

    /** The 1-based number of the entity's row among the rows it belongs to (0 when it has none). */
    public int findRecNo() {
        return entityHome == null ? 0 : entityHome.indexOf(entityRow) + 1;
    }
}
