/*
 * Maintains asset categories as a web form: it lists and searches them, adds new ones and edits
 * existing ones, and each category carries four ledger accounts (fixed asset, accumulated
 * depreciation, depreciation expense and impairment). The list page sends its search fields to the
 * finance search service and shows the result as cards on phones and as a grid elsewhere, and each
 * row links to the edit page with its Code_. The add page fills in the company default accounts
 * before submission. The edit page loads one record by code, saves changes, then redirects.
 * Messages travel through a per-user memory buffer that the list and edit pages both read and
 * clear.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.WareClassDefaultCRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultDRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultFAAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultMRAcc;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccCodeNotFindException;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.finance.entity.WareClassRecordEntity;

/**
 * The class is registered as a prototype-scoped Spring component, so each lookup of the bean gets
 * a fresh instance with no state shared between uses. Only users holding the "ware.base.manage"
 * permission can open it.
 */
@Webform(module = "pa", name = "资产类别维护", group = MenuGroupEnum.基本设置)
@Description("维护资产类别及对应的固定资产科目、累计折旧科目、减值准备科目")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-04")
public class FrmWareClassRecord extends CustomForm {

    /**
     * Builds the list page: a search form for name and usage status, then the search results, then
     * any pending one-time message left in the buffer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产类别维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmWareClassRecord.append");
        
        // The buffer is keyed by user code and form name, and modify opens it under the same key.
        // A message written there after a successful edit can therefore be shown by either page.
        // Try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareClassRecord");) {
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareClassRecord");
            form.buffer(buff);
            // Seeds Used_ with 1, so the first view filters on that status until the user picks
            // another value.
            form.dataRow(DataRow.of("Used_", 1));
            form.strict(false);
            form.templateId(FrmWareClassRecord.class.getSimpleName() + "_execute_search");
            
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("名称", "ClassName_").autofocus(true)));
            form.addBlock(style.getNumber("使用状态", "Used_")
                    .toList(WareClassRecordEntity.WareClassRecordUsedEnum.values())).option("_addAll", "true");
            
            form.loadConfig(this);
            // Runs after the blocks and saved config are set up, so submitted request values land
            // in form.dataRow() before it is passed to the search service.
            form.readAll(this.getRequest(), "submit");

            // The search gets the form row (ClassName_, Used_). On failure only the service
            // message is shown and no list is built.
            ServiceSign svr = FinanceServices.SvrWareClassRecord.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();            
            // Phones get stacked blocks (name and action, then two rows of two account names), and
            // other clients get a one-line-per-category grid.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault defaultStyle = chunk.defaultStyle();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(defaultStyle.getIt());
                block11.slot1(defaultStyle.getString2("", "ClassName_"));
                // The callback reads Code_ from whatever row dataOut is positioned on when it
                // runs, which makes the link per-record. For example, a row with Code_ A01 yields
                // a link to FrmWareClassRecord.modify with code=A01.
                block11.slot2(defaultStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareClassRecord.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(defaultStyle.getString2("固定资产科目", "FAAccName"));
                block2.slot1(defaultStyle.getString2("累计折旧科目", "CrAccName"));
                
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(defaultStyle.getString2("折旧费用科目", "DrAccName"));
                block3.slot1(defaultStyle.getString2("减值准备科目", "MrAccName"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut).templateId(this.getClass().getSimpleName() + "_execute_grid");
                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString("资产类别", "ClassName_", 4));
                grid.addBlock(defaultStyle.getString("固定资产科目", "FAAccName", 4));
                grid.addBlock(defaultStyle.getString("累计折旧科目", "CrAccName", 4));
                grid.addBlock(defaultStyle.getString("折旧费用科目", "DrAccName", 4));
                grid.addBlock(defaultStyle.getString("减值准备科目", "MrAccName", 4));
                // Same per-row link as the phone layout, attached to the grid's operation column.
                grid.addBlock(defaultStyle.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareClassRecord.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                });
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // Shows the buffered message once and then blanks it, so a later visit does not repeat
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        
        return jspPage;
    }
    
    /**
     * Add page. It is declared to throw AccCodeNotFindException because a configured default
     * account code with no matching account record aborts the whole page instead of rendering it.
     */
    public IPage append() throws AccCodeNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWareClassRecord.class.getSimpleName(), "资产类别维护");
        header.setPageTitle("新增资产类别");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增资产类别，类别及名称不允许为空！");
        
        // The defaults come from company option settings, and any of the four codes may be empty.
        String drAccCode = WareClassDefaultDRAcc.getAccCode(this);
        String crAccCode = WareClassDefaultCRAcc.getAccCode(this);
        String faAccCode = WareClassDefaultFAAcc.getAccCode(this);
        String mrAccCode = WareClassDefaultMRAcc.getAccCode(this);
        String drName = "", crName = "", faName = "", mrName = "";
        // The warning checks only the expense, accumulated-depreciation and fixed-asset defaults,
        // so an empty impairment default alone produces no warning.
        if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode) || Utils.isEmpty(faAccCode)) {
            section.addLine("<span style='color: red;'>您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！</span>");
        }

        // Each non-empty code is resolved to its account name for display. An empty code skips the
        // lookup and leaves its name as "".
        if (!Utils.isEmpty(drAccCode)) {
            Acctype2Entity drAcc = EntityQuery.findOne(this, Acctype2Entity.class, drAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(drAccCode));
            drName = drAcc.getName_();
        }
        
        if (!Utils.isEmpty(crAccCode)) {
            Acctype2Entity crAcc = EntityQuery.findOne(this, Acctype2Entity.class, crAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(crAccCode));
            crName = crAcc.getName_();
        }
        
        if (!Utils.isEmpty(faAccCode)) {
            Acctype2Entity faAcc = EntityQuery.findOne(this, Acctype2Entity.class, faAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(faAccCode));
            faName = faAcc.getName_();
        }
        
        if (!Utils.isEmpty(mrAccCode)) {
            Acctype2Entity mrAcc = EntityQuery.findOne(this, Acctype2Entity.class, mrAccCode)
                    .orElseThrow(() -> new AccCodeNotFindException(mrAccCode));
            mrName = mrAcc.getName_();
        }
        
        // The form posts back to this same method, which serves both the first display and the
        // save.
        UIFormVertical form = jspPage.createForm();
        form.setAction(FrmWareClassRecord.class.getSimpleName() + ".append");
        
        // These defaults are written before form.readAll(), so values sent in the request take
        // their place when the user has picked other accounts.
        DataRow record = form.current();
        record.setValue("DrAccCode_", drAccCode);
        record.setValue("DrAccName", drName);
        record.setValue("CrAccCode_", crAccCode);
        record.setValue("CrAccName", crName);
        record.setValue("FAAccCode_", faAccCode);
        record.setValue("FAAccName", faName);
        record.setValue("MrAccCode_", mrAccCode);
        record.setValue("MrAccName", mrName);
        
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        StringField col = new StringField(form, "资产类别", "ClassName_");
        col.setRequired(true).setPlaceholder("不允许为空！").setShowStar(true);
        
        // Account fields are read-only text. They change only through the showAccountEditDialog
        // picker, which fills both the code field and the paired name field.
        CodeNameField fdFAAccCode = new CodeNameField(form, "固定资产科目", "FAAccCode_");
        fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog").setReadonly(true);
        
        CodeNameField fdCrAccCode = new CodeNameField(form, "累计折旧科目", "CrAccCode_");
        fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        
        CodeNameField fdDrAccCode = new CodeNameField(form, "折旧费用科目", "DrAccCode_");
        fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        
        CodeNameField fdMrAccCode = new CodeNameField(form, "减值准备科目", "MrAccCode_");
        fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog").setReadonly(true);
        
        // Unlike modify, this form has no Used_ field, so a new category's status is whatever the
        // append service assigns.
        col = new StringField(form, "备注", "Remark_");
                    
        form.readAll();

        // Any "opera" parameter, even an empty one, counts as a save request here. When it is
        // absent the page just shows the prefilled form.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null) {
            ServiceSign svr = FinanceServices.SvrWareClassRecord.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                // On success the same page is returned with the submitted values still filled in,
                // and there is no redirect.
                jspPage.setMessage("添加成功！");
            }
        }
        
        return jspPage;
    }
    
    /**
     * Edit page for one category, selected by the "code" request parameter.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWareClassRecord.class.getSimpleName(), "资产类别维护");
        header.setPageTitle("修改");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改当前分类");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareClassRecord");) {
            String code = this.getRequest().getParameter("code");
            // Without a code there is nothing to load, so the page returns only the message.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("资产类别代码不允许为空！");
                return jspPage;
            }
            
            // Fetches the stored record. A failure, such as an unknown code, shows the service
            // message instead of the form.
            ServiceSign svr = FinanceServices.SvrWareClassRecord.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            // Loads the downloaded row into the form. readAll() later lays any submitted values
            // over it, and the merged row is what modify receives.
            form.setRecord(dataOut.current());
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            StringField col;
            col = new StringField(form, "资产类别", "ClassName_");
            col.setRequired(true).setPlaceholder("不允许为空").setShowStar(true);
            
            CodeNameField fdFAAccCode = new CodeNameField(form, "固定资产科目", "FAAccCode_");
            fdFAAccCode.setNameField("FAAccName").setDialog("showAccountEditDialog").setReadonly(true);
            
            CodeNameField fdCrAccCode = new CodeNameField(form, "累计折旧科目", "CrAccCode_");
            fdCrAccCode.setNameField("CrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            
            CodeNameField fdDrAccCode = new CodeNameField(form, "折旧费用科目", "DrAccCode_");
            fdDrAccCode.setNameField("DrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            
            CodeNameField fdMrAccCode = new CodeNameField(form, "减值准备科目", "MrAccCode_");
            fdMrAccCode.setNameField("MrAccName").setDialog("showAccountEditDialog").setReadonly(true);
            
            col = new StringField(form, "备注", "Remark_");
            
            // Usage status is editable only on this page, with choices taken from the entity's
            // status enum.
            OptionField useFld = new OptionField(form, "使用状态", "Used_");
            useFld.copyValues(WareClassRecordEntity.WareClassRecordUsedEnum.values()).setReadonly(false);
            form.readAll();

            String submit = this.getRequest().getParameter("opera");
            // A missing or empty "opera" means a plain view, so it falls through to the message
            // display below.
            if (submit == null || "".equals(submit))
                ;
            else {
                ServiceSign svr2 = FinanceServices.SvrWareClassRecord.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                } else {
                    // The success message goes into the buffer and the browser is redirected back
                    // to this page with the same code. Reloading then repeats a GET, not the save,
                    // and the redirected request shows and clears the message further down.
                    buff.setValue("msg", "资产大类修改成功");
                    return new RedirectPage(this, FrmWareClassRecord.class.getSimpleName() + ".modify").put("code", code);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        
        return jspPage;
    }
    
    /**
     * Routes the requested function id through the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
