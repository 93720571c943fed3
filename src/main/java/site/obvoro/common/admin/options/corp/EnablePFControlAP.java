package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 应付账款单控制付款
 */
@Component
public class EnablePFControlAP extends CorpOption {
    /**
     * Declares the option under which payables documents control payments. It defaults to "0", and
     * isOn converts the value stored under the class's simple name with on.
     */
    private static final String DEFAULT = "0";

    public EnablePFControlAP() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, EnablePFControlAP.class.getSimpleName(), DEFAULT));
    }
}
