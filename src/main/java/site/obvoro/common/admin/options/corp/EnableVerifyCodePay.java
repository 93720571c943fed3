/*
 * Declares the option that requires an SMS code before payment, defaulting to "0". isOn converts
 * the value stored under the class's simple name with on.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 付款需短信验证码
 */
@Component
public class EnableVerifyCodePay extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableVerifyCodePay() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableVerifyCodePay.class.getSimpleName(), DEFAULT));
    }
}
