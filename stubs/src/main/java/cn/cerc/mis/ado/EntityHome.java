// Part of the replacement for the outside framework's cn.cerc.mis.ado: the rows of an entity's table that were
// opened, kept in a MysqlQuery, and the entities made from them.
package cn.cerc.mis.ado;

import java.util.IdentityHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The data set is the truth: an entity is made from its row (once, then the same object is
 * handed out) and writing it copies its fields that hold a value into the row and posts the row,
 * which writes it to the table (joining an open Transaction of the session).
 */
abstract class EntityHome<T extends CustomEntity> implements IHandle {
    final IHandle handle;
    final EntityMeta<T> meta;
    final MysqlQuery query;
    private final Map<DataRow, T> entities = new IdentityHashMap<>();

    EntityHome(IHandle handle, Class<T> clazz, SqlText sql) {
        this.handle = handle;
        this.meta = EntityMeta.of(clazz);
        this.query = new MysqlQuery(handle);
        if (sql == null) {
            query.add(SqlWhere.create(clazz).sqlText().text());
            return;
        }
        query.add(sql.text());
        query.setMaximum(sql.maximum());
        query.open();
        query.first();
    }

    /** The session of the handle it was opened with (callers open related entities with it). */
    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        handle.setSession(session);
    }

    /** The rows themselves. */
    public MysqlQuery dataSet() {
        return query;
    }

    public int size() {
        return query.size();
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public boolean isPresent() {
        return query.size() > 0;
    }

    /** A new entity of this table; post() inserts it here. */
    public T newEntity() {
        T entity = meta.newEntity();
        entity.setEntityHome(this);
        return entity;
    }

    /** The 1-based number of the entity's row, 0 when it has none here. */
    public int findRecNo(T entity) {
        return indexOf(entity.entityRow) + 1;
    }

    T entity(DataRow row) {
        return entities.computeIfAbsent(row, key -> {
            T entity = key.asEntity(meta.clazz);
            entity.setEntityHome(this);
            entity.entityRow = key;
            return entity;
        });
    }

    int indexOf(DataRow row) {
        var records = query.records();
        for (int i = 0; row != null && i < records.size(); i++)
            if (records.get(i) == row)
                return i;
        return -1;
    }

    /** Updates the entity's row, or inserts a row for a new entity (CorpNo_ from the session when the key has it). */
    void save(T entity) {
        int index = indexOf(entity.entityRow);
        if (index >= 0) {
            entity.onUpdatePost(handle);
            query.setRecNo(index + 1);
            query.edit();
        } else {
            entity.onInsertPost(handle);
            query.append();
        }
        DataRow row = query.current();
        DataRow values = new DataRow().loadFromEntity(entity);
        for (var item : values.items().entrySet())
            if (item.getValue() != null && !(index >= 0 && item.getKey().equals(meta.id)))
                row.setValue(item.getKey(), item.getValue());
        if (index < 0 && meta.corpField != null && !row.hasValue(meta.corpField))
            row.setValue(meta.corpField, handle.getCorpNo());
        if (meta.version != null)
            row.setValue(meta.version, index < 0 ? 0 : row.getInt(meta.version) + 1);
        query.post();
        meta.fill(entity, row);
        entity.setEntityHome(this);
        entity.entityRow = row;
        entities.put(row, entity);
    }

    void delete(DataRow row) {
        int index = indexOf(row);
        if (index < 0)
            return;
        query.setRecNo(index + 1);
        query.delete();
        entities.remove(row);
    }
}
