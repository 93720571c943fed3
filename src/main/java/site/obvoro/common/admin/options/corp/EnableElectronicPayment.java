package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用电子支付
 */
@Component
public class EnableElectronicPayment extends CorpOption {
    /**
     * Declares the electronic payment option as a Spring bean defaulting to "0". isOn converts the
     * value stored under the class's simple name with the inherited on helper.
     */
    private static final String DEFAULT = "0";

    public EnableElectronicPayment() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableElectronicPayment.class.getSimpleName(), DEFAULT));
    }
}
