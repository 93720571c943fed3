/*
 * Registers the other-payables decrease form, the counterpart of TFrmPaidOF with the same Webform
 * name, module and permission. getTB and the menu caption are what set it apart.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Webform(module = "FrmAPManage", name = "其他应付调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TFrmPaidOG extends TFrmPaidOFOG {

    @Override
    public String getTB() {
        // Returns the enum constant name "OG".
        return TBType.OG.name();
    }

    @Override
    public String getMenuName() {
        return "其他应付减少";
    }

    /**
     * Hands any funcId unchanged to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
