/*
 * Declares the electronic sign-off option as a Spring bean defaulting to "0". isOn converts the
 * value stored under the class's simple name with the inherited on helper.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用电子签核
 */
@Component
public class EnableWorkFlowSign extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableWorkFlowSign() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableWorkFlowSign.class.getSimpleName(), DEFAULT));
    }
}
