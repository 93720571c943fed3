// Replacement for the outside framework's cn.cerc.db.core.DataRow: one row of named values, written from its callers.
package cn.cerc.db.core;

import java.util.LinkedHashMap;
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
    private RowState state = RowState.None;
    // The values as they were when edit() began; the storage layer writes only what changed.
    private Map<String, Object> history;

    public DataRow() {
        this(new FieldDefs());
    }

    DataRow(FieldDefs fields) {
        this.fields = fields;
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

    public boolean getBoolean(String field) {
        return Variant.asBoolean(items.get(field));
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

    public DataRow copyValues(DataRow source, FieldDefs defs) {
        for (FieldMeta meta : defs)
            setValue(meta.code(), source.getValue(meta.code()));
        return this;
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
