/*
 * Declares the production-cost module entry with id 840, which the cost report forms name as their
 * module. It provides only readme text and default sub-call handling.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

/**
 * This entry needs only the "users" permission, while the forms under it require acc.product.cost.
 */
@Webform(id = 840, module = "McProduceCost", name = "生产成本", group = MenuGroupEnum.管理模组)
@Permission("users")
@Component
@Scope("prototype")
public class McProduceCost extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return "计算各项成本与利润";
    }

    @Override
    public String _call(String subCall) throws Exception {
        return super.callDefault(subCall);
    }
}
