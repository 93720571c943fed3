// Replacement for the outside framework's cn.cerc.db.core.DataSet: a head row, a list of rows and a cursor over them.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DataSet implements Iterable<DataRow> {
    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private DataRow head;
    // 1-based; 0 before the first row, size() + 1 after the last.
    private int recNo = 0;
    // fetch() keeps its own position: the 0-based index of the row it gave last, -1 before the first.
    // first(), a load and clear() reset it; append() and the other moves leave it alone.
    private int fetchNo = -1;
    private int state = 0;
    private String message = "";
    private boolean meta;
    // false after disableStorage(): changes stay in memory
    protected boolean storage = true;
    // true for a data set opened read-only: changes stay in memory
    protected boolean readonly;

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    /** The rows themselves: callers may insert a row (records().add(0, row)). */
    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        return this;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    /** The row under the cursor, or null before the first and after the last. */
    public DataRow current() {
        return recNo >= 1 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public DataSet first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchNo = -1;
        return this;
    }

    public DataSet last() {
        recNo = records.size();
        return this;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    /**
     * Puts the cursor on the row after the one fetch() gave last (the first row after first(), a load
     * or clear(), also when rows were appended since) and says whether there is one; when there is
     * none the cursor stays on the last row, so that eof() after a fetch loop tells an empty data set.
     */
    public boolean fetch() {
        if (fetchNo + 1 < records.size()) {
            recNo = ++fetchNo + 1;
            return true;
        }
        recNo = records.size();
        return false;
    }

    /** Steps back one row and says whether there is one. */
    public boolean prior() {
        if (recNo > 0)
            recNo--;
        return recNo >= 1;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    /** A new row at the end, kept in memory only; the cursor stays where it is. */
    public DataRow createDataRow() {
        DataRow row = new DataRow(this);
        records.add(row);
        return row;
    }

    public DataSet disableStorage() {
        storage = false;
        return this;
    }

    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** With meta on, json() also carries the fields with their names. */
    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    /** Makes sure that every field of the rows is in the field list. */
    public DataSet buildMeta() {
        for (DataRow row : records)
            row.items().keySet().forEach(fields::add);
        return this;
    }

    /** Sorts the rows by the fields ("Code_", "TBNo_ DESC" or "A_,B_ desc"); the cursor goes to the first row. */
    public DataSet setSort(String... fields) {
        Comparator<DataRow> all = null;
        for (String item : String.join(",", fields).split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty())
                continue;
            Comparator<DataRow> one = (a, b) -> compare(a.getValue(parts[0]), b.getValue(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]))
                one = one.reversed();
            all = all == null ? one : all.thenComparing(one);
        }
        return all == null ? this : setSort(all);
    }

    public DataSet setSort(Comparator<DataRow> comparator) {
        records.sort(comparator);
        return first();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number x && b instanceof Number y)
            return Double.compare(x.doubleValue(), y.doubleValue());
        if (a instanceof Comparable x && a.getClass() == b.getClass())
            return x.compareTo(b);
        return Variant.asString(a).compareTo(Variant.asString(b));
    }

    /** Key field value to value field value, for every row. */
    public Map<String, String> toMap(String keyField, String valueField) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    public DataSet append() {
        DataRow row = new DataRow(this);
        row.setState(DataRow.RowState.Insert);
        records.add(row);
        recNo = records.size();
        return this;
    }

    public DataSet edit() {
        DataRow row = currentOrFail();
        if (row.state() == DataRow.RowState.None)
            row.setState(DataRow.RowState.Update);
        return this;
    }

    public DataSet post() {
        DataRow row = currentOrFail();
        if (row.state() != DataRow.RowState.None) {
            onPost(row, row.state() == DataRow.RowState.Insert);
            row.setState(DataRow.RowState.None);
        }
        return this;
    }

    /** Removes the row under the cursor; the cursor then stands on the row after it. */
    public DataSet delete() {
        DataRow row = currentOrFail();
        if (row.state() != DataRow.RowState.Insert)
            onDelete(row);
        records.remove(recNo - 1);
        // the row after the deleted one moves into its place: fetch() gives it next
        if (recNo - 1 <= fetchNo)
            fetchNo--;
        return this;
    }

    /** Called by post() for a new or edited row; a data set kept in a database writes it there. */
    protected void onPost(DataRow row, boolean insert) {
    }

    /** Called by delete() for a row that was loaded; a data set kept in a database removes it there. */
    protected void onDelete(DataRow row) {
    }

    public DataSet clear() {
        records.clear();
        head = null;
        recNo = 0;
        fetchNo = -1;
        return this;
    }

    private DataRow currentOrFail() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("the data set has no current row");
        return row;
    }

    public DataSet setValue(String field, Object value) {
        currentOrFail().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return currentOrFail().getValue(field);
    }

    public String getString(String field) {
        return currentOrFail().getString(field);
    }

    public int getInt(String field) {
        return currentOrFail().getInt(field);
    }

    public long getLong(String field) {
        return currentOrFail().getLong(field);
    }

    public double getDouble(String field) {
        return currentOrFail().getDouble(field);
    }

    public double getDouble(String field, int scale) {
        return currentOrFail().getDouble(field, scale);
    }

    public boolean getBoolean(String field) {
        return currentOrFail().getBoolean(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return currentOrFail().getBigDecimal(field);
    }

    public <E extends Enum<E>> E getEnum(String field, Class<E> clazz) {
        return currentOrFail().getEnum(field, clazz);
    }

    public Datetime getDatetime(String field) {
        return currentOrFail().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return currentOrFail().getFastDate(field);
    }

    /**
     * Moves the cursor to the first row whose fields (names split by ';') hold the given values and
     * says whether one was found; values are compared by their text, or as numbers.
     */
    public boolean locate(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        if (codes.length != values.length)
            throw new IllegalArgumentException("locate: " + codes.length + " fields, " + values.length + " values");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean found = true;
            for (int j = 0; j < codes.length && found; j++)
                found = same(row.getValue(codes[j]), values[j]);
            if (found) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    static boolean same(Object a, Object b) {
        String x = Variant.asString(a), y = Variant.asString(b);
        if (x.equals(y))
            return true;
        try {
            return !x.isEmpty() && !y.isEmpty() && Double.parseDouble(x) == Double.parseDouble(y);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Appends a copy of every row of the source; the cursor then stands on the last row. */
    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead && source.head != null)
            head().copyValues(source.head);
        return appendDataSet(source);
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        for (FieldMeta meta : source.fields)
            fields.add(meta.code());
        return this;
    }

    /** Copies the source's values (all of them, or only those named by defs) into the current row. */
    public DataSet copyRecord(DataRow source) {
        currentOrFail().copyValues(source);
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        currentOrFail().copyValues(source, defs);
        return this;
    }

    public DataSet copyRecord(DataRow source, String... fields) {
        currentOrFail().copyValues(source, fields);
        return this;
    }

    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        currentOrFail().copyValues(source, sourceFields, targetFields);
        return this;
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public DataSet setOk() {
        return setState(1);
    }

    public DataSet setError() {
        return setState(-1);
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    /** {"head":{...},"body":[{...},...]}, with the state and message when they are set. */
    public String json() {
        JsonObject obj = new JsonObject();
        if (state != 0)
            obj.addProperty("state", state);
        if (!message.isEmpty())
            obj.addProperty("message", message);
        if (head != null && head.size() > 0)
            obj.add("head", head.toJson());
        if (meta) {
            JsonObject names = new JsonObject();
            for (FieldMeta f : fields)
                names.addProperty(f.code(), f.name());
            obj.add("meta", names);
        }
        JsonArray body = new JsonArray();
        for (DataRow row : records)
            body.add(row.toJson());
        obj.add("body", body);
        return new GsonBuilder().serializeNulls().create().toJson(obj);
    }

    /** Replaces the content with the one that json() wrote; the cursor stands on the first row. */
    public DataSet setJson(String json) {
        clear();
        if (json == null || json.isBlank())
            return this;
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        if (obj.has("state"))
            state = obj.get("state").getAsInt();
        if (obj.has("message"))
            message = obj.get("message").getAsString();
        if (obj.has("meta")) {
            meta = true;
            for (var e : obj.getAsJsonObject("meta").entrySet())
                fields.add(e.getKey()).setName(e.getValue().getAsString());
        }
        if (obj.has("head") && obj.get("head").isJsonObject())
            head().readJson(obj.getAsJsonObject("head"));
        if (obj.has("body"))
            for (JsonElement e : obj.getAsJsonArray("body")) {
                append();
                current().readJson(e.getAsJsonObject());
                current().setState(DataRow.RowState.None);
            }
        return first();
    }

    /** Rows loaded from storage are marked unchanged. */
    protected void loaded() {
        for (DataRow row : records)
            row.setState(DataRow.RowState.None);
        first();
    }

    @Override
    public String toString() {
        return json();
    }
}
