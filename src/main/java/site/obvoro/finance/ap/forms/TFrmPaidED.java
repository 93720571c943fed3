/*
 * Registers the prepayment decrease form under the FrmAPManage module, behind the acc.ap.manage
 * permission. It adds the document type and menu caption to the TFrmPaidECED settings.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

@Webform(module = "FrmAPManage", name = "预付调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TFrmPaidED extends TFrmPaidECED {

    @Override
    public String getTB() {
        // name() yields the enum constant's own name, so this returns "ED".
        return TBType.ED.name();
    }

    @Override
    public String getMenuName() {
        return "预付减少";
    }

    /**
     * Passes every funcId unchanged to the inherited callDefault, and any exception propagates.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
