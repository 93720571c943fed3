/*
 * Holds the voucher summary text used when carrying forward profit and loss, with 结转本期损益 as the
 * default, and returns it through a static lookup.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 损益结转凭证摘要
 */
@Component
public class CarryForwardDescSettings extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "结转本期损益";

    public CarryForwardDescSettings() {
        super(DEFAULT);
    }

    /**
     * The key is the class's simple name, and DEFAULT is both the constructor's default and read's
     * fallback.
     */
    public static String getDesc(IHandle handle) {
        return read(handle, CarryForwardDescSettings.class.getSimpleName(), DEFAULT);
    }
}
