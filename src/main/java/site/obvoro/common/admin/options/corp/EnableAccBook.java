package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 启用会计凭证
 */
@Component
public class EnableAccBook extends CorpOption implements FinanceIBookOption {
    /**
     * Declares the accounting voucher option as a Spring bean defaulting to "0". isOn reads the
     * value stored under the class's simple name and converts it with the inherited on helper.
     */
    private static final String DEFAULT = "0";

    public EnableAccBook() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableAccBook.class.getSimpleName(), DEFAULT));
    }
}
