/*
 * Resolves the stock cost opening year-month (yyyyMM). Both the bean's getValue and the static
 * getYearMonth return this same resolved value, so the two always agree.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 成本期初年月（yyyyMM）
 */
@Component
public class StockCostYearMonth extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "";

    public StockCostYearMonth() {
        super(DEFAULT);
    }

    @Override
    public String getValue(IHandle handle) {
        return getYearMonth(handle);
    }

    /** The opening year-month (yyyyMM); until one is saved, January of the current year. */
    public static String getYearMonth(IHandle handle) {
        // An empty read result becomes Year.now() plus "01", which is January of the current year
        // on the system clock. Any non-empty value is returned as stored, without checks.
        String value = read(handle, StockCostYearMonth.class.getSimpleName(), "");
        return value.isEmpty() ? java.time.Year.now() + "01" : value;
    }

}
