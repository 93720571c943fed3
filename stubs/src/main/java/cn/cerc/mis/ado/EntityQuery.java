// Replacement for the outside framework's cn.cerc.mis.ado.EntityQuery: reads entities (or their rows) of a table.
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityQuery {

    /** The entity whose key fields (CorpNo_ from the handle when the key says so) hold the values. */
    public static <T extends CustomEntity> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... values) {
        return Optional.ofNullable(EntityOne.open(handle, clazz, values).get());
    }

    /** The entities whose first key fields hold the values. */
    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        return new LinkedHashSet<>(EntityMany.open(handle, clazz, values).stream().toList());
    }

    public static <T extends CustomEntity> Set<T> findMany(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return new LinkedHashSet<>(EntityMany.open(handle, clazz, action).stream().toList());
    }

    /** Reads the table's entities by key as they are asked for. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    /** The rows themselves, read-only: changes to them stay in memory. */
    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        MysqlQuery query = new MysqlQuery(handle);
        var sql = EntityMeta.sql(handle, clazz, action);
        query.add(sql.text());
        query.setMaximum(sql.maximum());
        return query.openReadonly();
    }
}
