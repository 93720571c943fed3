package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用业务中心模式
 */
@Component
public class EnableBusiCenterMode extends CorpOption {
    /**
     * Declares the business center mode option as a Spring bean defaulting to "0". isOn converts
     * the value stored under the class's simple name with on.
     */
    private static final String DEFAULT = "0";

    public EnableBusiCenterMode() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableBusiCenterMode.class.getSimpleName(), DEFAULT));
    }
}
