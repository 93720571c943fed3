/*
 * Declares the option that auto-generates an advance payment application when an expense claim
 * takes effect. It defaults to "0" and is exposed as a boolean through the inherited on helper.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 报销单生效自动生成预付款申请
 */
@Component
public class ERFinalAutoGenerateAPCashApply extends CorpOption {
    private static final String DEFAULT = "0";

    public ERFinalAutoGenerateAPCashApply() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, ERFinalAutoGenerateAPCashApply.class.getSimpleName(), DEFAULT));
    }
}
