/*
 * Registers the retail card bank account option as a Spring bean with an empty default and no
 * accessor of its own.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 零售默认刷卡银行账户
 */
@Component
public class BEDefaultBankAccount extends CorpOption {
    private static final String DEFAULT = "";

    public BEDefaultBankAccount() {
        super(DEFAULT);
    }
}
