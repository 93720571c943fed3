/*
 * Declares the report print security option as a Spring bean defaulting to "0". isOn converts the
 * value stored under the class's simple name with on.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用报表打印安全控制
 */
@Component
public class EnableReportSecurity extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableReportSecurity() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableReportSecurity.class.getSimpleName(), DEFAULT));
    }
}
