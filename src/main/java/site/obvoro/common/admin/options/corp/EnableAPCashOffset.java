package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用预付款冲销
 */
@Component
public class EnableAPCashOffset extends CorpOption {
    /**
     * Declares the advance payment offset option as a Spring bean defaulting to "0". isOn converts
     * the value stored under the class's simple name with on.
     */
    private static final String DEFAULT = "0";

    public EnableAPCashOffset() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableAPCashOffset.class.getSimpleName(), DEFAULT));
    }
}
