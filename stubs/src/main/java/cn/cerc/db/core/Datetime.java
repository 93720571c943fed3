// Replacement for the outside framework's cn.cerc.db.core.Datetime: a point in time, written from its callers.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Datetime implements Comparable<Datetime> {

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // An empty value (read from a null or blank cell) prints as "" and sorts first.
    private final LocalDateTime value;

    public Datetime() {
        this(LocalDateTime.now().withNano(0));
    }

    public Datetime(long millis) {
        this(LocalDateTime.ofInstant(new Date(millis).toInstant(), ZoneId.systemDefault()).withNano(0));
    }

    public Datetime(Date date) {
        // by its millis: a java.sql.Date has no toInstant
        this(date == null ? null
                : LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).withNano(0));
    }

    /** Reads yyyy-MM-dd[ HH:mm[:ss]], yyyy/MM/dd, yyyyMMdd, yyyy-MM and yyyyMM (the first day of that month), yyyy (January 1st). */
    public Datetime(String text) {
        this(parse(text));
    }

    protected Datetime(LocalDateTime value) {
        this.value = value;
    }

    static LocalDateTime parse(String text) {
        if (text == null || text.isBlank())
            return null;
        String s = text.trim().replace('/', '-').replace('T', ' ');
        if (s.matches("\\d{6}"))
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)), 1).atStartOfDay();
        if (s.matches("\\d{8}"))
            s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
        if (s.matches("\\d{4}-\\d{1,2}"))
            s = s + "-1";
        if (s.matches("\\d{4}"))
            s = s + "-1-1";
        String[] parts = s.split(" +");
        String[] ymd = parts[0].split("-");
        if (ymd.length != 3)
            throw new IllegalArgumentException("not a date: " + text);
        int h = 0, m = 0, sec = 0;
        if (parts.length > 1) {
            String[] hms = parts[1].replaceAll("\\..*$", "").split(":");
            h = Integer.parseInt(hms[0]);
            m = hms.length > 1 ? Integer.parseInt(hms[1]) : 0;
            sec = hms.length > 2 ? Integer.parseInt(hms[2]) : 0;
        }
        return LocalDateTime.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2].trim()), h, m, sec);
    }

    protected Datetime create(LocalDateTime value) {
        return new Datetime(value);
    }

    protected LocalDateTime value() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public String getDate() {
        return value == null ? "" : value.toLocalDate().toString();
    }

    public String getTime() {
        return value == null ? "" : value.toLocalTime().withNano(0).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    public String getYearMonth() {
        return value == null ? "" : format("yyyyMM");
    }

    /** The year as text ("2024"); callers compare it with equals and join it into year-months. */
    public String getYear() {
        return value == null ? "" : String.valueOf(value.getYear());
    }

    public String format(String pattern) {
        return value == null ? "" : value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public long getTimestamp() {
        return value == null ? 0 : value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public Date asBaseDate() {
        return new Date(getTimestamp());
    }

    /** A new value moved by the given amount; this one is left as it is. */
    public Datetime inc(DateType type, int amount) {
        if (value == null)
            return this;
        return create(switch (type) {
            case Year -> value.plusYears(amount);
            case Month -> value.plusMonths(amount);
            case Day -> value.plusDays(amount);
            case Hour -> value.plusHours(amount);
            case Minute -> value.plusMinutes(amount);
            case Second -> value.plusSeconds(amount);
        });
    }

    public Datetime toMonthBof() {
        return value == null ? this : create(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        if (value == null)
            return this;
        LocalDate d = value.toLocalDate();
        return create(d.withDayOfMonth(d.lengthOfMonth()).atStartOfDay());
    }

    /**
     * The start of a period that holds this value: cut(Month) cuts the months off, the first day of its year at 00:00:00
     * (callers read 202305 as 202301); cut(Day) is the start of its day.
     */
    public Datetime cut(DateType type) {
        if (value == null)
            return this;
        return create(switch (type) {
            case Year, Month -> value.toLocalDate().withDayOfYear(1).atStartOfDay();
            case Day -> value.toLocalDate().atStartOfDay();
            case Hour -> value.truncatedTo(ChronoUnit.HOURS);
            case Minute -> value.truncatedTo(ChronoUnit.MINUTES);
            case Second -> value.truncatedTo(ChronoUnit.SECONDS);
        });
    }

    /** One part of the value: get(Month) is 1..12. */
    public int get(DateType type) {
        if (value == null)
            return 0;
        return switch (type) {
            case Year -> value.getYear();
            case Month -> value.getMonthValue();
            case Day -> value.getDayOfMonth();
            case Hour -> value.getHour();
            case Minute -> value.getMinute();
            case Second -> value.getSecond();
        };
    }

    /** The same day at 00:00:00. */
    public Datetime toDayStart() {
        return value == null ? this : new Datetime(value.toLocalDate().atStartOfDay());
    }

    /** The same day at 23:59:59. */
    public Datetime toDayEnd() {
        return value == null ? this : new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return new FastDate(value == null ? null : value.toLocalDate().atStartOfDay());
    }

    @Override
    public int compareTo(Datetime other) {
        if (value == null || other == null || other.value == null)
            return value == null ? (other == null || other.value == null ? 0 : -1) : 1;
        return value.compareTo(other.value);
    }

    public boolean before(Datetime other) {
        return compareTo(other) < 0;
    }

    public boolean after(Datetime other) {
        return compareTo(other) > 0;
    }

    /** How many whole units lie from the given value to this one. */
    public long subtract(DateType type, Datetime from) {
        ChronoUnit unit = switch (type) {
            case Year -> ChronoUnit.YEARS;
            case Month -> ChronoUnit.MONTHS;
            case Day -> ChronoUnit.DAYS;
            case Hour -> ChronoUnit.HOURS;
            case Minute -> ChronoUnit.MINUTES;
            case Second -> ChronoUnit.SECONDS;
        };
        if (type == DateType.Day || type == DateType.Month || type == DateType.Year)
            return unit.between(from.value.toLocalDate(), value.toLocalDate());
        return unit.between(from.value, value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "" : value.format(FULL);
    }
}
