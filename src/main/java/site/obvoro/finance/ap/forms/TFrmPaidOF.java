/*
 * Registers the other-payables increase form in FrmAPManage under acc.ap.manage. Its Webform name
 * matches TFrmPaidOG's, so only getTB and the menu caption tell the two apart.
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
public class TFrmPaidOF extends TFrmPaidOFOG {

    @Override
    public String getTB() {
        // Returns the enum constant name "OF".
        return TBType.OF.name();
    }

    @Override
    public String getMenuName() {
        return "其他应付增加";
    }

    /**
     * Delegates any funcId to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
