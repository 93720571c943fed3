package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 凭证按月编号
 */
@Component
public class EnableMonthAccNo extends CorpOption implements FinanceIBookOption {
    /**
     * Declares the option that numbers vouchers by month as a Spring bean defaulting to "0". isOn
     * reads the value stored under the class's simple name and converts it with on.
     */
    private static final String DEFAULT = "0";

    public EnableMonthAccNo() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableMonthAccNo.class.getSimpleName(), DEFAULT));
    }
}
