// Part of the replacement for the outside framework's cn.cerc.mis.ado: maps an entity class to its table by reflection.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * The columns are the entity's declared instance fields, by name; the table is @Table(name). The
 * @Id field is the row's identity for updates, a @GeneratedValue field is filled by the database on
 * insert, and a @Version field counts the updates of the row.
 */
class EntityMeta<T extends CustomEntity> {
    private final Class<T> clazz;
    private final String table;
    private final EntityKey key;
    private final List<Field> fields = new ArrayList<>();
    private Field id;
    private Field version;

    EntityMeta(Class<T> clazz) {
        this.clazz = clazz;
        Table tab = clazz.getAnnotation(Table.class);
        this.key = clazz.getAnnotation(EntityKey.class);
        if (tab == null || key == null)
            throw new IllegalArgumentException(clazz.getName() + " lacks @Table or @EntityKey");
        this.table = tab.name();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
                continue;
            field.setAccessible(true);
            fields.add(field);
            if (field.isAnnotationPresent(Id.class))
                id = field;
            if (field.isAnnotationPresent(Version.class))
                version = field;
        }
    }

    /**
     * The entity whose key fields hold the values (CorpNo_ from the handle when the key says so,
     * the given values in order for the others), or null when there is none.
     */
    T find(IHandle handle, String... values) {
        StringBuilder sql = new StringBuilder("select * from " + table + " where ");
        List<Object> params = new ArrayList<>();
        int next = 0;
        for (String name : key.fields()) {
            if (!params.isEmpty())
                sql.append(" and ");
            sql.append(name).append("=?");
            if (key.corpNo() && "CorpNo_".equals(name))
                params.add(handle.getCorpNo());
            else if (next < values.length)
                params.add(values[next++]);
            else
                throw new IllegalArgumentException(clazz.getSimpleName() + ": no value for the key field " + name);
        }
        if (next != values.length)
            throw new IllegalArgumentException(clazz.getSimpleName() + ": too many key values");
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                Set<String> columns = new HashSet<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    columns.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                T entity = newEntity();
                for (Field field : fields)
                    if (columns.contains(field.getName().toLowerCase()))
                        field.set(entity, read(rs, field));
                return entity;
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    T newEntity() {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + " cannot be created", e);
        }
    }

    /** Inserts the fields that hold a value and sets the generated value back into the entity. */
    void insert(IHandle handle, T entity) {
        List<Field> cols = new ArrayList<>();
        try {
            if (version != null && version.get(entity) == null)
                version.set(entity, 0);
            for (Field field : fields)
                if (!field.isAnnotationPresent(GeneratedValue.class) && field.get(entity) != null)
                    cols.add(field);
            String names = String.join(",", cols.stream().map(Field::getName).toList());
            String marks = String.join(",", cols.stream().map(f -> "?").toList());
            String sql = String.format("insert into %s (%s) values (%s)", table, names, marks);
            try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (int i = 0; i < cols.size(); i++)
                    ps.setObject(i + 1, toSql(cols.get(i).get(entity)));
                ps.executeUpdate();
                if (id != null && id.isAnnotationPresent(GeneratedValue.class))
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (rs.next())
                            id.set(entity, id.getType() == Integer.class ? (Object) rs.getInt(1) : (Object) rs.getLong(1));
                    }
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes every field of the entity to its row, found by the @Id field. With a @Version field the
     * row must still hold the version that was read, and the version goes up by one.
     */
    void update(IHandle handle, T entity) {
        if (id == null)
            throw new IllegalStateException(clazz.getSimpleName() + " has no @Id field");
        try {
            Object oldVersion = version == null ? null : version.get(entity);
            if (version != null)
                version.set(entity, oldVersion == null ? 1 : ((Number) oldVersion).intValue() + 1);
            List<Field> cols = fields.stream().filter(f -> f != id).toList();
            String sets = String.join(",", cols.stream().map(f -> f.getName() + "=?").toList());
            String sql = String.format("update %s set %s where %s=?", table, sets, id.getName());
            if (version != null)
                sql += " and " + version.getName() + "=?";
            try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
                int i = 0;
                for (Field field : cols)
                    ps.setObject(++i, toSql(field.get(entity)));
                ps.setObject(++i, id.get(entity));
                if (version != null)
                    ps.setObject(++i, oldVersion == null ? 0 : oldVersion);
                if (ps.executeUpdate() == 0) {
                    if (version != null)
                        version.set(entity, oldVersion);
                    throw new IllegalStateException(String.format("%s: the row %s=%s was not updated (changed or removed by another user)",
                            clazz.getSimpleName(), id.getName(), id.get(entity)));
                }
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /** The column's value as the field's type (the entities use wrapper types, Datetime, FastDate and enums). */
    private static Object read(ResultSet rs, Field field) throws SQLException {
        String name = field.getName();
        Class<?> type = field.getType();
        if (rs.getObject(name) == null)
            return null;
        if (type == String.class)
            return rs.getString(name);
        if (type == Integer.class)
            return rs.getInt(name);
        if (type == Long.class)
            return rs.getLong(name);
        if (type == Double.class)
            return rs.getDouble(name);
        if (type == Boolean.class)
            return rs.getBoolean(name);
        if (type == FastDate.class)
            return new FastDate(rs.getDate(name).toString());
        if (type == Datetime.class)
            return new Datetime(rs.getTimestamp(name).getTime());
        if (type.isEnum())
            return type.getEnumConstants()[rs.getInt(name)];
        return rs.getObject(name);
    }

    /** A field's value as a JDBC parameter. */
    private static Object toSql(Object value) {
        if (value instanceof FastDate date)
            return date.isEmpty() ? null : Date.valueOf(date.getDate());
        if (value instanceof Datetime time)
            return time.isEmpty() ? null : new Timestamp(time.getTimestamp());
        if (value instanceof Enum<?> item)
            return item.ordinal();
        return value;
    }
}
