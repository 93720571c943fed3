/*
 * Declares the 应收明细汇总 corporate option as a Spring bean with "0" as its default. isOn reads the
 * value stored under this class's simple name and turns it into a boolean with the inherited on
 * helper.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 应收明细汇总
 */
@Component
public class ARDetailSummary extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "0";

    public ARDetailSummary() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, ARDetailSummary.class.getSimpleName(), DEFAULT));
    }
}
