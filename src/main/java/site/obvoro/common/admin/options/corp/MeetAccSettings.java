/*
 * Holds the default payment account option, with "1002" as its default, and returns the stored
 * code through a static lookup.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 付款默认科目
 */
@Component
public class MeetAccSettings extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "1002";

    public MeetAccSettings() {
        super(DEFAULT);
    }

    /**
     * The key is the class's simple name, and the same DEFAULT constant is both the constructor's
     * default and read's fallback.
     */
    public static String getAccCode(IHandle handle) {
        return read(handle, MeetAccSettings.class.getSimpleName(), DEFAULT);
    }
}
