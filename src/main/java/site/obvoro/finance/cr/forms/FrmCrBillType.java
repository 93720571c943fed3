/*
 * Maintains receivable bill types. execute lists types through the search service, filtered by a
 * search text, as stacked blocks on phones or a configurable grid otherwise, and each entry links
 * to modify. append creates a type, modify edits one, and delete removes one. Status messages
 * travel through a "msg" value in per-user MemoryBuffers. delete and modify's early exits write to
 * the list page's buffer and redirect to FrmCrBillType, where execute shows the message once and
 * clears it. modify's own save result goes into a separate ".modify" buffer and is shown after
 * redirecting back to itself. Types flagged system_ keep a read-only name and get no delete
 * button.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Permission("acc.ar.manage")
@Webform(module = "FrmARManage", name = "应收类型维护", group = MenuGroupEnum.基本设置)
@Component
@Scope("prototype")
@LastModified(name = "王明", main = "王明", date = "2024-04-08")
public class FrmCrBillType extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("维护应收类型");
        // The buffer key matches the one modify and delete use for their messages, which is how
        // those pages hand a message back to this list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmCrBillType.class.getSimpleName())) {
            DataRow current = new DataRow();
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmCrBillType");
            form.buffer(buff);
            form.dataRow(current);
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones and other clients render the search form from different template ids.
            if (!this.isPhone()) {
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("searchText_").autofocus(true));
            form.loadConfig(this);
            form.strict(false);
            // readAll fills current with the submitted search text, and current is then passed
            // unchanged as the search service's input.
            form.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrCrBillType.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getString2("", "type_name_"));
                // The link callback reads type_code_ from dataOut's current record at the moment
                // it runs, so it depends on the data set being positioned on the entry being
                // rendered.
                block1.slot2(style4.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCrBillType.modify");
                    url.putParam("type_code_", dataOut.getString("type_code_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style4.getBoolean("默认类型", "default_"));
                block2.slot1(style4.getBoolean("是否为期初类型", "enable_init_"));
                block2.slot2(style4.getBoolean("系统内置", "system_"));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot1(style4.getString2("备注", "remark_"));
            } else {
                // The grid columns follow the same fields as the phone blocks. loadConfig is
                // called after all blocks are added so the saved configuration applies to them.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                grid.addBlock(style2.getIt());
                grid.addBlock(style2.getString("类型名称", "type_name_", 4)).display(0);
                grid.addBlock(style2.getBoolean("默认类型", "default_", 2));
                grid.addBlock(style2.getBoolean("是否为期初类型", "enable_init_", 2));
                grid.addBlock(style2.getBoolean("系统内置", "system_", 2));
                grid.addBlock(style2.getString("备注", "remark_", 6));
                grid.addBlock(style2.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCrBillType.modify");
                    url.putParam("type_code_", dataOut.getString("type_code_"));
                    return url.getUrl();
                }).display(0);
                grid.loadConfig(this);
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加类型", "FrmCrBillType.append");

            // The message left by modify or delete is shown once, then reset to an empty string so
            // it does not reappear on the next visit.
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * A first visit gets an empty form, because readAll returns nothing without submitted fields.
     * A submission sends the form's current row to the append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCrBillType", "应收类型维护");
        header.setPageTitle("增加应收类型");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("增加应收类型明细");

        UIFormVertical form = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form.getId()));

        form.setAction("FrmCrBillType.append");
        new StringField(form, "类型名称", "type_name_");
        new BooleanField(form, "默认类型", "default_");
        new BooleanField(form, "是否为期初类型", "enable_init_");
        new StringField(form, "备注", "remark_");

        if (!Utils.isEmpty(form.readAll())) {
            ServiceSign svr = FinanceServices.SvrCrBillType.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // On success the same page is returned with a confirmation message instead of a
            // redirect, so the entered values remain in the form.
            jspPage.setMessage("增加应收类型明细成功");
            return jspPage;
        }
        return jspPage;
    }

    /**
     * Loads one type by code, prefills the form from it, and on submission saves the changes. It
     * uses two buffers: buff for messages to the list page and buffM for messages to this page.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCrBillType", "应收类型维护");
        header.setPageTitle("修改应收类型");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("修改应收类型明细");

        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

        form.setAction("FrmCrBillType.modify");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmCrBillType.class.getSimpleName());
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmCrBillType.class.getSimpleName() + ".modify")) {
            String typeCode = jspPage.getValue(buffM, "type_code_");
            // Without a type code there is nothing to edit, so the user goes back to the list,
            // where execute shows the message left in buff.
            if (Utils.isEmpty(typeCode)) {
                buff.setValue("msg", "类型代码不允许为空！");
                return new RedirectPage(this, "FrmCrBillType");
            }

            // The type code is looked up through the general search text, and the record whose
            // type code matches exactly is then located in the result.
            ServiceSign svrSearch = FinanceServices.SvrCrBillType.search.callLocal(this, DataRow.of("searchText_", typeCode));
            if (svrSearch.isFail()) {
                buff.setValue("msg", svrSearch.message());
                return new RedirectPage(this,"FrmCrBillType");
            }
            DataSet dataOut = svrSearch.dataOut();
            // locate also positions dataOut on the match, and every getString or getBoolean below
            // reads from that record. For example, searching "A1" may return A1 and A10, and only
            // A1 is used.
            if (!dataOut.locate("type_code_", typeCode)) {
                buff.setValue("msg", "类型代码不存在！");
                return new RedirectPage(this, "FrmCrBillType");
            }

            // 填写界面基本属性内容
            StringField fdTypeName = new StringField(form, "类型名称", "type_name_");
            form.current().setValue(fdTypeName.getField(), dataOut.getString("type_name_"));
            // The name of a system built-in type cannot be changed on this form, though its other
            // fields stay editable.
            if (dataOut.getBoolean("system_")) {
                fdTypeName.setReadonly(true);
            }
            BooleanField fdDefault = new BooleanField(form, "默认类型", "default_");
            form.current().setValue(fdDefault.getField(), dataOut.getBoolean("default_"));
            BooleanField fdEnableInit = new BooleanField(form, "是否为期初类型", "enable_init_");
            form.current().setValue(fdEnableInit.getField(), dataOut.getBoolean("enable_init_"));
            StringField fdRemark = new StringField(form, "备注", "remark_");
            form.current().setValue(fdRemark.getField(), dataOut.getString("remark_"));

            // 非系统内置类型可删除
            if (!dataOut.getBoolean("system_")) {
                // The delete link carries the type code as a query parameter, which delete reads
                // back from the request.
                footer.addButton("删除", String.format("FrmCrBillType.delete?type_code_=%s", typeCode));
            }

            // A non-empty readAll means the form was submitted. type_code_ is added by hand
            // because the form has no field for it, and the modify service receives it together
            // with the edited values.
            if (!Utils.isEmpty(form.readAll())) {
                form.current().setValue("type_code_", typeCode);
                ServiceSign svrModify = FinanceServices.SvrCrBillType.modify.callLocal(this, form.current());
                if (svrModify.isFail()) {
                    buffM.setValue("msg", svrModify.message());
                } else {
                    buffM.setValue("msg", "修改应收类型明细成功");
                }
                // Redirecting back to this page after saving makes the next load show the result
                // message from buffM and show the record as it was reloaded from the service.
                return new RedirectPage(this,"FrmCrBillType.modify");
            }

            //显示提示内容
            if (!"".equals(buffM.getString("msg"))) {
                // The message is cleared after it is shown, so reloading the page does not repeat
                // it.
                jspPage.setMessage(buffM.getString("msg"));
                buffM.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage delete() {
        // This buffer shares the list page's key, so the result message written here appears on
        // FrmCrBillType after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmCrBillType.class.getSimpleName())) {
            String typeCode = this.getRequest().getParameter("type_code_");
            if (Utils.isEmpty(typeCode)) {
                buff.setValue("msg", "类型代码不允许为空！");
                return new RedirectPage(this, "FrmCrBillType");
            }

            ServiceSign svr = FinanceServices.SvrCrBillType.delete.callLocal(this, DataRow.of("type_code_", typeCode));
            // Both outcomes redirect to the list: success stores a fixed confirmation, and failure
            // stores the service's own message.
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, "FrmCrBillType");
        }
    }

    /**
     * Request dispatch is left to the parent class's default handling.
     */
    @Override
    public String _call(String findCode) throws Exception {
        return super.callDefault(findCode);
    }

}
