/*
 * Holds the profit-and-loss carry-forward account option, with "4103" as its default, and returns
 * the stored account code through a static lookup.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 损益结转科目（本年利润）
 */
@Component
public class CarryForwardAccSettings extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "4103";

    public CarryForwardAccSettings() {
        super(DEFAULT);
    }

    /**
     * Reads under the class's simple name with "4103" as the fallback, so renaming the class
     * changes which saved setting is read.
     */
    public static String getAccCode(IHandle handle) {
        return read(handle, CarryForwardAccSettings.class.getSimpleName(), DEFAULT);
    }
}
