/*
 * Purchase adjustment form that reuses the generic adjustment page from FrmPsiAdjust and fills its
 * hooks for suppliers. The hooks supply the object label, the supplier picker dialog, the GP
 * document type, a toolbar link to the purchase list, the supplier info name and the supplier
 * download service. The parent page decides when each hook is called.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.reports.FrmPsiAdjust;

/**
 * 进货调整单
 */
@Webform(module = "FrmAPManage", name = "进货调整单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class FrmTranGP extends FrmPsiAdjust {

    @Override
    public String getObjLabel() {
        return "供应商名称";
    }

    @Override
    public String getDialog() {
        return DialogConfig.showSupDialog();
    }

    @Override
    protected String getTB() {
        // The GP type name is what ties this page to purchase adjustment documents.
        return TBType.GP.name();
    }

    @Override
    protected void createSheetUrl(UIToolbar toolBar) {
        UISheetUrl section1 = new UISheetUrl(toolBar);
        // The purchase list link opens in a new browser tab.
        section1.addUrl().setName("进货单").setSite("TFrmTranAB").setTarget("_blank");
    }

    @Override
    protected String getBaseInfo() {
        return "SelectSupInfo";
    }

    @Override
    protected ServiceSign getObjSign() {
        // Returns the supplier download service for the parent to fetch object details.
        return ScmServices.TAppSupInfo.Download;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
