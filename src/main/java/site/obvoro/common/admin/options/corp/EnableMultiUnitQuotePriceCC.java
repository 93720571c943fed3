package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 对账单启用多单位报价
 */
@Component
public class EnableMultiUnitQuotePriceCC extends CorpOption {
    /**
     * Declares the multi-unit quotation option for statements as a Spring bean defaulting to "0".
     * isOn converts the value stored under the class's simple name with on.
     */
    private static final String DEFAULT = "0";

    public EnableMultiUnitQuotePriceCC() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableMultiUnitQuotePriceCC.class.getSimpleName(), DEFAULT));
    }
}
