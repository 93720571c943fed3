// Replacement for the outside framework's cn.cerc.db.core.Variant: one value with typed reads, written from its callers.
package cn.cerc.db.core;

import java.math.BigDecimal;

public class Variant {
    private Object value;

    public Variant() {
    }

    public Variant(Object value) {
        this.value = value;
    }

    public Object value() {
        return value;
    }

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public String getString() {
        return asString(value());
    }

    public int getInt() {
        return (int) asLong(value());
    }

    public long getLong() {
        return asLong(value());
    }

    public double getDouble() {
        return asDouble(value());
    }

    public boolean getBoolean() {
        return asBoolean(value());
    }

    public FastDate getFastDate() {
        return asDatetime(value()).toFastDate();
    }

    public Datetime getDatetime() {
        return asDatetime(value());
    }

    public boolean hasValue() {
        return value() != null && !"".equals(asString(value()));
    }

    static String asString(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            BigDecimal d = value instanceof BigDecimal b ? b : BigDecimal.valueOf(((Number) value).doubleValue());
            String text = d.stripTrailingZeros().toPlainString();
            return "-0".equals(text) ? "0" : text;
        }
        if (value instanceof java.sql.Timestamp ts)
            return new Datetime(ts.getTime()).toString();
        if (value instanceof java.sql.Date date)
            return date.toString();
        return value.toString();
    }

    static long asLong(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Number n)
            return n instanceof Double || n instanceof Float || n instanceof BigDecimal ? Math.round(n.doubleValue() * 1e6) / 1000000 : n.longValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        String text = value.toString().trim();
        if (text.isEmpty())
            return 0;
        if ("true".equalsIgnoreCase(text))
            return 1;
        if ("false".equalsIgnoreCase(text))
            return 0;
        return (long) Double.parseDouble(text);
    }

    static double asDouble(Object value) {
        if (value == null)
            return 0;
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof Number n)
            return n.doubleValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        String text = value.toString().trim().replace(",", "");
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    static BigDecimal asBigDecimal(Object value) {
        if (value instanceof BigDecimal d)
            return d;
        if (value instanceof Number n && !(n instanceof Double || n instanceof Float))
            return BigDecimal.valueOf(n.longValue());
        return BigDecimal.valueOf(asDouble(value));
    }

    static <E extends Enum<E>> E asEnum(Object value, Class<E> clazz) {
        if (clazz.isInstance(value))
            return clazz.cast(value);
        String text = asString(value);
        if (text.isEmpty())
            return null;
        if (text.matches("-?\\d+(\\.0+)?"))
            return clazz.getEnumConstants()[(int) asLong(value)];
        return Enum.valueOf(clazz, text);
    }

    static boolean asBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "on".equalsIgnoreCase(text);
    }

    static Datetime asDatetime(Object value) {
        if (value instanceof Datetime d)
            return d;
        if (value instanceof java.util.Date d)
            return new Datetime(d);
        if (value instanceof java.time.LocalDateTime t)
            return new Datetime(java.sql.Timestamp.valueOf(t));
        if (value instanceof java.time.LocalDate t)
            return new Datetime(java.sql.Date.valueOf(t));
        return new Datetime(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return getString();
    }
}
