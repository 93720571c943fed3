// Replacement for the outside framework's cn.cerc.db.core.FastDate: a day without a time, written from its callers.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class FastDate extends Datetime {

    public FastDate() {
        this(LocalDate.now().atStartOfDay());
    }

    public FastDate(String text) {
        this(parse(text));
    }

    FastDate(LocalDateTime value) {
        super(value == null ? null : value.toLocalDate().atStartOfDay());
    }

    @Override
    protected Datetime create(LocalDateTime value) {
        return new FastDate(value);
    }

    @Override
    public FastDate inc(DateType type, int amount) {
        return (FastDate) super.inc(type, amount);
    }

    @Override
    public FastDate cut(DateType type) {
        return (FastDate) super.cut(type);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toMonthEof() {
        return (FastDate) super.toMonthEof();
    }

    @Override
    public String toString() {
        return getDate();
    }
}
