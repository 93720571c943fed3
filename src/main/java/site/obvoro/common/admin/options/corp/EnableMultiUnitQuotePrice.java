package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用多单位报价
 */
@Component
public class EnableMultiUnitQuotePrice extends CorpOption {
    /**
     * Declares the multi-unit quotation option as a Spring bean defaulting to "0". isOn converts
     * the value stored under the class's simple name with the inherited on helper.
     */
    private static final String DEFAULT = "0";

    public EnableMultiUnitQuotePrice() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableMultiUnitQuotePrice.class.getSimpleName(), DEFAULT));
    }
}
