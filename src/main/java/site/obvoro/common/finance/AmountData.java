package site.obvoro.common.finance;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import site.obvoro.common.core.other.UpdateManager;

/**
 * One change to an amount book: the date, currency and object it is for, and the amounts by the
 * book table's column; the book adds them to the month row.
 */
public abstract class AmountData implements UpdateManager.BookData {
    private Datetime date;
    private String currency = "";
    private String objCode = "";
    /**
     * Package-visible so the books can post it; columns keep the order in which they were first
     * added.
     */
    final Map<String, Double> amounts = new LinkedHashMap<>();

    protected void add(String column, double amount) {
        // Repeated columns are summed: 100 then -30 leaves 70.
        amounts.merge(column, amount, Double::sum);
    }

    double get(String column) {
        return amounts.getOrDefault(column, 0d);
    }

    /** The amount kept for the column, 0 when none. */
    public double amount(String column) {
        return get(column);
    }

    public Datetime getDate() {
        return date;
    }

    public void setDate(Datetime date) {
        this.date = date;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    /** The month of the change, or the book month when the change has no date. */
    public String month(String bookMonth) {
        // An undated change falls in the book month.
        return date != null ? date.getYearMonth() : bookMonth;
    }
}
