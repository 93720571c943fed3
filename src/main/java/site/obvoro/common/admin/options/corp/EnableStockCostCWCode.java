/*
 * Declares the option that calculates stock cost per warehouse, defaulting to "0". isOn converts
 * the value stored under the class's simple name with the inherited on helper.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 按仓别计算库存成本
 */
@Component
public class EnableStockCostCWCode extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableStockCostCWCode() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnableStockCostCWCode.class.getSimpleName(), DEFAULT));
    }
}
