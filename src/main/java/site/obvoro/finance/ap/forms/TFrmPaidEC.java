/*
 * Prepayment adjustment form that specialises TFrmPaidECED by returning the EC document type and
 * the "预付增加" menu name, while the parent supplies the page itself and routes function ids through
 * the default handling.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/**
 * 预付调整单
 */
@Webform(module = "FrmAPManage", name = "预付调整单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class TFrmPaidEC extends TFrmPaidECED {

    @Override
    public String getTB() {
        return TBType.EC.name();
    }

    @Override
    public String getMenuName() {
        return "预付增加";
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
