/*
 * Registers the bank charge default department option as a Spring bean whose default is empty; it
 * declares no accessor of its own.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 银行费用默认部门代码
 */
@Component
public class BMDefaultDeptCode extends CorpOption {
    private static final String DEFAULT = "";

    public BMDefaultDeptCode() {
        super(DEFAULT);
    }
}
