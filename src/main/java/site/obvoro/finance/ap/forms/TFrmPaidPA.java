/*
 * Registers the payables increase form in FrmAPManage under acc.ap.manage. It is also listed as
 * submenu order 11 under FrmTranCPBill, one below TFrmPaidPB's 12, and the two share a Webform
 * name.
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
@Submenu(parent = "FrmTranCPBill", order = 11, subname = "调整：应付增加")
@Permission("acc.ap.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TFrmPaidPA extends TFrmPaidPAPB {

    @Override
    public String getTB() {
        // Returns the enum constant name "PA", the document type that distinguishes this form from
        // TFrmPaidPB.
        return TBType.PA.name();
    }

    @Override
    public String getMenuName() {
        return "应付增加";
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
