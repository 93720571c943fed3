/*
 * Holds the finance reviewer for receivable statements, with an empty default, and returns the
 * stored text as is.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 应收对账单财务复核人员
 */
@Component
public class TranARWorkFlowUser extends CorpOption {
    private static final String DEFAULT = "";

    public TranARWorkFlowUser() {
        super(DEFAULT);
    }

    /**
     * DEFAULT is empty, so this can return "", and callers must handle a missing reviewer.
     */
    public static String value(IHandle handle) {
        return read(handle, TranARWorkFlowUser.class.getSimpleName(), DEFAULT);
    }
}
