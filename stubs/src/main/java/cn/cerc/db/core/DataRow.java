// Replacement for the outside framework's cn.cerc.db.core.DataRow: one row of named values, written from its callers.
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class DataRow {

    enum RowState {
        None, Insert, Update
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final FieldDefs fields;
    private final DataSet dataSet;
    private RowState state = RowState.None;
    // The values as they were when edit() began; the storage layer writes only what changed.
    private Map<String, Object> history;

    public DataRow() {
        this.fields = new FieldDefs();
        this.dataSet = null;
    }

    /** A row of the data set, sharing its field list. */
    DataRow(DataSet dataSet) {
        this.fields = dataSet.fields();
        this.dataSet = dataSet;
    }

    /** The data set that holds this row; null for a row on its own. */
    public DataSet dataSet() {
        return dataSet;
    }

    /** A row from field/value pairs: of("Code_", "USD", "Point_", 2). */
    public static DataRow of(Object... pairs) {
        if (pairs.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of takes field/value pairs");
        DataRow row = new DataRow();
        for (int i = 0; i < pairs.length; i += 2)
            row.setValue((String) pairs[i], pairs[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        fields.add(field);
        items.put(field, value instanceof Variant v ? v.value() : value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public String getString(String field) {
        return Variant.asString(items.get(field));
    }

    public int getInt(String field) {
        return (int) Variant.asLong(items.get(field));
    }

    public long getLong(String field) {
        return Variant.asLong(items.get(field));
    }

    public double getDouble(String field) {
        return Variant.asDouble(items.get(field));
    }

    /** The number rounded half up; scale -2 keeps two decimals. */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public boolean getBoolean(String field) {
        return Variant.asBoolean(items.get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Variant.asBigDecimal(items.get(field));
    }

    /** The enum constant held as its ordinal or its name; null when the field is empty. */
    public <E extends Enum<E>> E getEnum(String field, Class<E> clazz) {
        return Variant.asEnum(items.get(field), clazz);
    }

    /** The field as a cell that reads and writes this row. */
    public DataCell bind(String field) {
        return new DataCell(this, field);
    }

    public DataRow remove(String field) {
        items.remove(field);
        return this;
    }

    /** Removes every value (the field list of a data set stays). */
    public DataRow clear() {
        items.clear();
        return this;
    }

    public Datetime getDatetime(String field) {
        return Variant.asDatetime(items.get(field));
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    /** The field is there and holds more than null or an empty text. */
    public boolean hasValue(String field) {
        return !"".equals(getString(field));
    }

    public boolean exists(String field) {
        return fields.exists(field);
    }

    public FieldDefs fields() {
        return fields;
    }

    public Map<String, Object> items() {
        return items;
    }

    /** Copies every field of the source into this row. */
    public DataRow copyValues(DataRow source) {
        source.items.forEach(this::setValue);
        return this;
    }

    /** Copies the named fields that the source has (the others stay as they are). */
    public DataRow copyValues(DataRow source, FieldDefs defs) {
        return copyValues(source, defs.names().toArray(new String[0]));
    }

    public DataRow copyValues(DataRow source, String... fields) {
        if (fields.length == 0)
            return copyValues(source);
        for (String field : fields)
            if (source.exists(field))
                setValue(field, source.getValue(field));
        return this;
    }

    /** Copies source field sourceFields[i] into field targetFields[i]. */
    public DataRow copyValues(DataRow source, String[] sourceFields, String[] targetFields) {
        for (int i = 0; i < sourceFields.length; i++)
            setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /**
     * Sets a field of the row for each declared instance field of the entity, by name (enums as
     * their ordinal, as they are kept in the tables).
     */
    public DataRow loadFromEntity(Object entity) {
        try {
            for (Field f : entityFields(entity.getClass())) {
                Object value = f.get(entity);
                setValue(f.getName(), value instanceof Enum<?> e ? e.ordinal() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** A new entity whose declared instance fields take the row's values of the same names. */
    public <T> T asEntity(Class<T> clazz) {
        try {
            var ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (Field f : entityFields(clazz))
                if (items.containsKey(f.getName()))
                    f.set(entity, convert(items.get(f.getName()), f.getType()));
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    private static List<Field> entityFields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                f.setAccessible(true);
                list.add(f);
            }
        return list;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type) {
        if (value == null)
            return type.isPrimitive() ? convert(0, type) : null;
        if (type == String.class)
            return Variant.asString(value);
        if (type == Integer.class || type == int.class)
            return (int) Variant.asLong(value);
        if (type == Long.class || type == long.class)
            return Variant.asLong(value);
        if (type == Double.class || type == double.class)
            return Variant.asDouble(value);
        if (type == Boolean.class || type == boolean.class)
            return Variant.asBoolean(value);
        if (type == BigDecimal.class)
            return Variant.asBigDecimal(value);
        if (type == FastDate.class)
            return Variant.asDatetime(value).toFastDate();
        if (type == Datetime.class)
            return Variant.asDatetime(value);
        if (type.isEnum())
            return Variant.asEnum(value, (Class<Enum>) type);
        return value;
    }

    public int size() {
        return items.size();
    }

    RowState state() {
        return state;
    }

    void setState(RowState state) {
        this.state = state;
        this.history = state == RowState.Update ? new LinkedHashMap<>(items) : null;
    }

    Map<String, Object> history() {
        return history;
    }

    /** The value the field held when edit() began; for a row not being edited, its current value. */
    public Object getOldValue(String field) {
        return history != null ? history.get(field) : items.get(field);
    }

    public String json() {
        return GSON.toJson(toJson());
    }

    public DataRow setJson(String json) {
        items.clear();
        if (json != null && !json.isBlank())
            readJson(JsonParser.parseString(json).getAsJsonObject());
        return this;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        items.forEach((k, v) -> obj.add(k, toJson(v)));
        return obj;
    }

    void readJson(JsonObject obj) {
        for (var e : obj.entrySet())
            setValue(e.getKey(), fromJson(e.getValue()));
    }

    private static JsonElement toJson(Object value) {
        if (value == null)
            return com.google.gson.JsonNull.INSTANCE;
        if (value instanceof Number n)
            return new JsonPrimitive(n);
        if (value instanceof Boolean b)
            return new JsonPrimitive(b);
        return new JsonPrimitive(Variant.asString(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (!e.isJsonPrimitive())
            return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            if (d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE && !p.getAsString().contains("."))
                return (int) d;
            return d;
        }
        return p.getAsString();
    }

    @Override
    public String toString() {
        return json();
    }
}
