/*
 * Registers a menu entry in the management group, open to the users permission, that describes
 * itself as computing costs and profits. Each new instance is a fresh bean, and every call hands
 * its link id to the inherited default handling.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Webform(module = "McTradeCost", group = MenuGroupEnum.管理模组, name = "贸易成本", id = 850)
@Permission("users")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(name = "李明", date = "2024-03-08")
public class McTradeCost extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return "计算各项成本与利润";
    }

    /**
     * Passes linkId straight to callDefault and returns its result unchanged.
     */
    @Override
    public String _call(String linkId) throws Exception {
        return super.callDefault(linkId);
    }
}
