/*
 * Registers the payment account setting option as a Spring bean with an empty default; it declares
 * no static accessor of its own.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 付款科目设置
 */
@Component
public class EnablePaymentAccount extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "";

    public EnablePaymentAccount() {
        super(DEFAULT);
    }
}
