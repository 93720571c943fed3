package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 总账开账年月（yyyyMM）
 */
@Component
public class AccGeneralInitYearMonth extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "";

    public AccGeneralInitYearMonth() {
        super(DEFAULT);
    }

    /**
     * Overridden so callers see the current-year fallback, not the empty DEFAULT.
     */
    @Override
    public String getValue(IHandle handle) {
        return getYearMonth(handle);
    }

    /** The opening year-month (yyyyMM); until one is saved, January of the current year. */
    public static String getYearMonth(IHandle handle) {
        String value = read(handle, AccGeneralInitYearMonth.class.getSimpleName(), "");
        // The fallback follows the clock's year, so it changes at year end until a value is saved.
        return value.isEmpty() ? java.time.Year.now() + "01" : value;
    }

    /** The year-month, or the opening one when it is earlier. */
    public static String getAccOpening(IHandle handle, String yearMonth) {
        return isLtAccOpening(handle, yearMonth) ? getYearMonth(handle) : yearMonth;
    }

    /** True when the year-month (yyyyMM, other characters ignored) is before the opening one. */
    public static boolean isLtAccOpening(IHandle handle, String yearMonth) {
        String ym = yearMonth.replaceAll("\\D", "");
        // Fewer than six digits never counts as earlier; equal-length digit strings compare in
        // month order.
        return ym.length() >= 6 && ym.substring(0, 6).compareTo(getYearMonth(handle)) < 0;
    }
}
