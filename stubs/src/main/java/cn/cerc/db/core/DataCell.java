// Replacement for the outside framework's cn.cerc.db.core.DataCell: one field of a row, read and written in place.
package cn.cerc.db.core;

/** The typed reads of Variant on the current value of one field of a row. */
public class DataCell extends Variant {
    private final DataRow source;
    private final String key;

    public DataCell(DataRow source, String key) {
        this.source = source;
        this.key = key;
    }

    public String key() {
        return key;
    }

    public DataRow source() {
        return source;
    }

    /** The enum constant held as its ordinal or its name; null when the field is empty. */
    public <E extends Enum<E>> E getEnum(Class<E> clazz) {
        return asEnum(value(), clazz);
    }

    @Override
    public Object value() {
        return source.getValue(key);
    }

    @Override
    public DataCell setValue(Object value) {
        source.setValue(key, value);
        return this;
    }
}
