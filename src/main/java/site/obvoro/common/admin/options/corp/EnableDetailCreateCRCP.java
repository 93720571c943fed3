package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 按明细生成应收应付对账单
 */
@Component
public class EnableDetailCreateCRCP extends CorpOption {
    /**
     * Declares the option that builds receivable and payable statements by detail. It defaults to
     * "0", and isOn converts the value stored under the class's simple name.
     */
    private static final String DEFAULT = "0";

    public EnableDetailCreateCRCP() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableDetailCreateCRCP.class.getSimpleName(), DEFAULT));
    }
}
