/*
 * Registers the asset requisition sign-off user option as a Spring bean with an empty default and
 * no accessor of its own.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 资产请购单签核人员
 */
@Component
public class TranFBWorkFlowUser extends CorpOption {
    private static final String DEFAULT = "";

    public TranFBWorkFlowUser() {
        super(DEFAULT);
    }
}
