// Replacement for the outside framework's cn.cerc.mis.ado.CustomEntity: the base class of entities (one table row each).
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

/**
 * An entity's declared fields are the columns of its table (@Table). Subclasses override the hooks
 * to fill their own columns and call super.
 */
public abstract class CustomEntity {

    /** Called before the entity is inserted. */
    public void onInsertPost(IHandle handle) {
    }

    /** Called before the changed entity is written. */
    public void onUpdatePost(IHandle handle) {
    }
}
