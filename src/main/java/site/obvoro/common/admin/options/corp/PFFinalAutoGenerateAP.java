/*
 * Declares the option that generates a payment when a payables document takes effect, defaulting
 * to "0". isOn converts the value stored under the class's simple name with on.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 应付账款单生效自动生成付款单
 */
@Component
public class PFFinalAutoGenerateAP extends CorpOption {
    private static final String DEFAULT = "0";

    public PFFinalAutoGenerateAP() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, PFFinalAutoGenerateAP.class.getSimpleName(), DEFAULT));
    }
}
