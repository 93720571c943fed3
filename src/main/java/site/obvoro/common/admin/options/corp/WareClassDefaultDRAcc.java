/*
 * Supplies the default depreciation expense account for asset classes, labelled through Spring's
 * @Description. Its default is empty, and getAccCode reads it under the class's simple name.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 资产类别默认折旧费用科目
 */
@Component
@Description("资产管理默认会计科目：折旧费用科目")
public class WareClassDefaultDRAcc extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "";

    public WareClassDefaultDRAcc() {
        super(DEFAULT);
    }

    /**
     * DEFAULT is empty, so an unset account can come back as "", and callers must handle an empty
     * code.
     */
    public static String getAccCode(IHandle handle) {
        return read(handle, WareClassDefaultDRAcc.class.getSimpleName(), DEFAULT);
    }
}
