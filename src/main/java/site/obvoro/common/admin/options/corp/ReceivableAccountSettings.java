/*
 * Holds the default receipt account option, with "1002" as its default, and returns the stored
 * account code through a static lookup.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 收款默认科目
 */
@Component
public class ReceivableAccountSettings extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "1002";

    public ReceivableAccountSettings() {
        super(DEFAULT);
    }

    /**
     * Reads under the class's simple name with DEFAULT as the fallback, so renaming the class
     * changes which saved value is found.
     */
    public static String getAccCode(IHandle handle) {
        return read(handle, ReceivableAccountSettings.class.getSimpleName(), DEFAULT);
    }
}
