/*
 * Shows a page whose entire content comes from a VuiSearchEnvironment: execute builds one over
 * this form and returns its page. _call passes every function id to the inherited default
 * dispatch.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.VuiSearchEnvironment;

/*
 * 财务对账列表
 */
@LastModified(name = "王明", date = "2023-10-08")
@Webform(module = "pa", name = "固定资产与总账对账", group = MenuGroupEnum.管理报表)
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmAccDiffPA extends CustomForm {

    public IPage execute() throws Exception {
        // The environment is handed this form, so it builds the page from this form's request and
        // context.
        VuiSearchEnvironment vse = new VuiSearchEnvironment(this);
        return vse.getPage();
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
