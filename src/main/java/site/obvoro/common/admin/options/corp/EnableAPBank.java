package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 付款单必须填写供应商银行账户
 */
@Component
public class EnableAPBank extends CorpOption {
    /**
     * Declares the option that requires a supplier bank account on payments. It defaults to "0",
     * and isOn converts the value stored under the class's simple name.
     */
    private static final String DEFAULT = "0";

    public EnableAPBank() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableAPBank.class.getSimpleName(), DEFAULT));
    }
}
