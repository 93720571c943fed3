// Replacement for the outside framework's cn.cerc.db.core.DataSet: a head row, a list of rows and a cursor over them.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DataSet {
    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private DataRow head;
    // 1-based; 0 before the first row, size() + 1 after the last.
    private int recNo = 0;
    // true when the cursor already stands on the row that the next fetch() is to return.
    private boolean fetchPending = true;
    private int state = 0;
    private String message = "";

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return Collections.unmodifiableList(records);
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        this.fetchPending = false;
        return this;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean bof() {
        return recNo <= 0;
    }

    /** The row under the cursor, or null before the first and after the last. */
    public DataRow current() {
        return recNo >= 1 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public DataSet first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchPending = true;
        return this;
    }

    public DataSet last() {
        recNo = records.size();
        fetchPending = false;
        return this;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        fetchPending = false;
        return recNo <= records.size();
    }

    /** Steps to the next row (the first after first() or a fresh load) and says whether there is one. */
    public boolean fetch() {
        if (fetchPending) {
            fetchPending = false;
            if (recNo == 0 && !records.isEmpty())
                recNo = 1;
            return recNo >= 1 && recNo <= records.size();
        }
        return next();
    }

    public DataSet append() {
        DataRow row = new DataRow(fields);
        row.setState(DataRow.RowState.Insert);
        records.add(row);
        recNo = records.size();
        fetchPending = false;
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
        fetchPending = true;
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
        fetchPending = true;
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

    public boolean getBoolean(String field) {
        return currentOrFail().getBoolean(field);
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
                fetchPending = false;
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
