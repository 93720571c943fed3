/*
 * Shows and saves one corporation option. execute always redirects to FrmFinanceVineOptions;
 * modify reads all options through GetCorpOptions, shows the row of the requested code in a form
 * that posts back to itself, and on a post saves the entered Value_ through saveOption.
 */
package site.obvoro.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.StringField;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 企业参数设置 (the admin module's screen that the finance pages link to): modify?code=X shows the option's
 * value and saves a new one through TAppVineOptions.saveOption; isFinance=true returns to 财务参数设置.
 */
@Component
@Scope("prototype")
public class TFrmVineOptions extends CustomForm {

    @Override
    public IPage execute() {
        return new RedirectPage(this, "FrmFinanceVineOptions");
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("参数设置");
        String code = getRequest().getParameter("code");
        // back is set only when isFinance is exactly "true"; it adds that parameter to the form
        // action and picks the redirect after a successful save.
        String back = "true".equals(getRequest().getParameter("isFinance")) ? "FrmFinanceVineOptions" : null;
        ServiceSign svr = AdminServices.TAppVineOptions.GetCorpOptions.callLocal(this, new DataRow());
        // A missing code, or one not among the returned options, ends here with a message; a found
        // row becomes the current record that setRecord uses.
        if (code == null || !svr.dataOut().locate("Code_", code))
            return page.setMessage(String.format("参数 %s 不存在", code));
        UIFormVertical form = page.createForm();
        form.setId("option");
        form.setAction(String.format("TFrmVineOptions.modify?code=%s%s", code, back != null ? "&isFinance=true" : ""));
        form.setRecord(svr.dataOut().current());
        new StringField(form, "参数描述", "Title_").setReadonly(true);
        new StringField(form, "参数代码", "Code_").setReadonly(true);
        new StringField(form, "当前状态", "Value_");
        page.getFooter().addButton("保存", "javascript:submitForm('option', 'save')");
        // A null from readAll returns the page with the form only and saves nothing.
        if (form.readAll() == null)
            return page;
        ServiceSign save = AdminServices.TAppVineOptions.saveOption.callLocal(this,
                DataRow.of("Code_", code, "Value_", form.current().getString("Value_")));
        if (save.isFail())
            return page.setMessage(save.message());
        return back != null ? new RedirectPage(this, back) : page.setMessage("保存成功！");
    }
}
