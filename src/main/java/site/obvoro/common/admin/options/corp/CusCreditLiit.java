package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 客户信用额度控制. Value_ is "on[,attached]": the first part switches the credit limit
 * check on, the attached part (after the comma) counts advance receipts (预收款) against the limit.
 */
@Component
public class CusCreditLiit extends CorpOption {
    private static final String DEFAULT = "0,0";

    public CusCreditLiit() {
        super(DEFAULT);
    }

    /** The attached value: whether advance receipts count against the customer's credit line. */
    public static boolean getAttachedValue(IHandle handle) {
        String[] parts = read(handle, CusCreditLiit.class.getSimpleName(), DEFAULT).split(",");
        // A value without a comma, such as "1", has no attached part and reads false; spaces
        // around the part are trimmed.
        return parts.length > 1 && on(parts[1].trim());
    }
}
