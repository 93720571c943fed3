/*
 * Registers the payables decrease form, sharing TFrmPaidPA's Webform name, module and permission.
 * It is listed under FrmTranCPBill with submenu order 12, one above the increase entry's 11.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Webform(module = "FrmAPManage", name = "应付调整单", group = MenuGroupEnum.日常操作)
@Submenu(parent = "FrmTranCPBill", order = 12, subname = "调整：应付减少")
@Permission("acc.ap.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TFrmPaidPB extends TFrmPaidPAPB {

    @Override
    public String getTB() {
        // Returns the enum constant name "PB".
        return TBType.PB.name();
    }

    @Override
    public String getMenuName() {
        return "应付减少";
    }

    /**
     * Delegates any funcId to the inherited callDefault, and exceptions propagate.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
