/*
 * Holds the decimal setting for cost unit prices and returns it as an int to use as a rounding
 * position.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 成本计算单价小数位（Utils.roundTo 的位数，-4 即 4 位小数）
 */
@Component
public class CostCalMethod extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "-4";

    public CostCalMethod() {
        super(DEFAULT);
    }

    /**
     * Integer.parseInt turns the stored text into the position: the default "-4" gives -4, which
     * the class note reads as four decimals. Text that is not an integer throws
     * NumberFormatException.
     */
    public static int getPoint(IHandle handle) {
        return Integer.parseInt(read(handle, CostCalMethod.class.getSimpleName(), DEFAULT));
    }
}
