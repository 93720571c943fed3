/*
 * Declares the ERP synchronisation option as a Spring bean defaulting to "0". isOn converts the
 * value stored under the class's simple name with on.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用ERP同步
 */
@Component
public class EnableSyncERP extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableSyncERP() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableSyncERP.class.getSimpleName(), DEFAULT));
    }
}
