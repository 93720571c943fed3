/*
 * Serves the web pages that list, add, edit and delete payable bill types, each through a
 * FinanceServices.SvrCpBillType service call. execute reads the search box and calls search, then
 * shows the rows as chunks on a phone or as a grid otherwise. Each row links to modify with its
 * type_code_. modify can link to delete for records that are not system built-in. modify and
 * delete report back by writing "msg" into a per-user buffer named "FrmCpBillType" and redirecting
 * to the list, which shows that message once and clears it. modify keeps its own buffer,
 * "FrmCpBillType.modify", for the type code and for its own message.
 */
package site.obvoro.finance.cp.forms;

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
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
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

/**
 * Prototype scope gives each resolution of this form its own instance.
 */
@Webform(module = "FrmAPManage", name = "应付类型维护", group = MenuGroupEnum.基本设置)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-08")
public class FrmCpBillType extends CustomForm {

    /**
     * Builds the list page. The search service runs on every visit, so data shows as soon as the
     * window opens, not only after a submit.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("维护应付类型");

        // This buffer is shared by key with modify and delete. try-with-resources closes it
        // whether the method returns normally, returns early on failure, or throws.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmCpBillType");) {

            // Starts empty. readAll fills it from the request, and it is then passed unchanged as
            // the search criteria.
            DataRow current = new DataRow();
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCpBillType");
            search.buffer(buff);
            search.dataRow(current);

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The phone template is the default. Any other client replaces it with the PC
            // template.
            if (!this.isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("searchText_").autofocus(true));

            // 加载配置数据
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // 打开窗口时已经显示了数据
            final ServiceSign svr = FinanceServices.SvrCpBillType.search.callLocal(this, current);
            // On failure the page carries only the service message, with no list and no "add type"
            // button.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            /*************************** 手机版 ***************************/
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                var style4 = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getString2("", "type_name_"));
                // The callback reads type_code_ from dataOut's current record when it runs. It
                // therefore links to the right row only if it is evaluated while the dataset is
                // positioned on the row being drawn.
                block1.slot2(style4.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmCpBillType.modify");
                    url.putParam("type_code_", dataOut.getString("type_code_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(style4.getBoolean("默认类型", "default_"));
                block2.slot1(style4.getBoolean("是否为期初类型", "enable_init_"));
                block2.slot2(style4.getBoolean("系统内置", "system_"));
                var block3 = new VuiBlock3201(chunk);
                block3.slot1(style4.getString2("备注", "remark_"));
                /*********** 电脑版 **********/
            } else {
                // Desktop layout: one grid row per record, with an operation column that links to
                // the same modify URL.
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var style2 = grid.defaultStyle();

                grid.addBlock(style2.getIt());
                grid.addBlock(style2.getString("类型名称", "type_name_", 4)).display(0);
                grid.addBlock(style2.getBoolean("默认类型", "default_", 2));
                grid.addBlock(style2.getBoolean("是否为期初类型", "enable_init_", 2));
                grid.addBlock(style2.getBoolean("系统内置", "system_", 2));
                grid.addBlock(style2.getString("备注", "remark_", 6));

                grid.addBlock(style2.getOpera(2)).onCallback("url", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmCpBillType.modify");
                    url.putParam("type_code_", dataOut.getString("type_code_"));
                    return url.getUrl();
                }).display(0);

                // Runs after all blocks are added, so the saved configuration applies to the full
                // column set.
                grid.loadConfig(this);
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加类型", "FrmCpBillType.append");

            // Shows a message left by modify or delete before their redirect, then blanks it so a
            // refresh does not repeat it.
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles both the first display and the submit of the add form. An empty readAll result means
     * nothing was posted, and only the blank form is shown.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCpBillType", "应付类型维护");
        header.setPageTitle("增加应付类型");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加应付类型明细");

        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The button submits through client script using the generated form id, posting to the
        // action set on the next line.
        footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form.getId()));
        form.setAction("FrmCpBillType.append");

        new StringField(form, "类型名称", "type_name_");
        new BooleanField(form, "默认类型", "default_");
        new BooleanField(form, "是否为期初类型", "enable_init_");
        new StringField(form, "备注", "remark_");

        // Sends the submitted row straight to the append service. The page returns whichever way
        // the call goes, showing either the service error or the success text, without
        // redirecting.
        if (!Utils.isEmpty(form.readAll())) {
            ServiceSign svr = FinanceServices.SvrCpBillType.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            jspPage.setMessage("增加应付类型明细成功");
            return jspPage;
        } else {
            return jspPage;
        }
    }

    /**
     * Shows an edit form for one type and also saves it when posted.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCpBillType", "应付类型维护");
        header.setPageTitle("修改应付类型");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改应付类型明细");

        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
        form.setAction("FrmCpBillType.modify");
        // buff carries messages to the list page. buffM carries the type code and this page's own
        // message across the redirect after saving.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmCpBillType");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "FrmCpBillType.modify");) {

            // The redirect after saving adds no type_code_ parameter, so the redisplay depends on
            // the code being available through buffM.
            String typeCode = jspPage.getValue(buffM, "type_code_");
            // A missing code sends the user back to the list with an error rather than showing an
            // empty form.
            if (Utils.isEmpty(typeCode)) {
                buff.setValue("msg", "类型代码不允许为空！");
                return new RedirectPage(this, "FrmCpBillType");
            }
            // The record is looked up by passing the type code as the search text; the row whose
            // type code matches exactly is then located in the result to fill the form.
            ServiceSign svr1 = FinanceServices.SvrCpBillType.search.callLocal(this,
                    DataRow.of("searchText_", typeCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmCpBillType");
            }
            DataSet dataOut = svr1.dataOut();
            // Besides checking that the code exists, a successful locate moves the current record
            // to the match. Every getString and getBoolean below reads from that record.
            if (!dataOut.locate("type_code_", typeCode)) {
                buff.setValue("msg", "类型代码不存在！");
                return new RedirectPage(this, "FrmCpBillType");
            }

            // Each field is prefilled from the stored record before readAll. When the form is
            // posted, the submitted values then take the place of these defaults.
            StringField fdTypeName = new StringField(form, "类型名称", "type_name_");
            form.current().setValue(fdTypeName.getField(), dataOut.getString("type_name_"));
            // 如果是系统内置的，则不允许修改
            if (dataOut.getBoolean("system_")) {
                fdTypeName.setReadonly(true);
            }
            BooleanField fdDefault = new BooleanField(form, "默认类型", "default_");
            form.current().setValue(fdDefault.getField(), dataOut.getBoolean("default_"));
            BooleanField fdEnableInit = new BooleanField(form, "是否为期初类型", "enable_init_");
            form.current().setValue(fdEnableInit.getField(), dataOut.getBoolean("enable_init_"));
            StringField fdRemark = new StringField(form, "备注", "remark_");
            form.current().setValue(fdRemark.getField(), dataOut.getString("remark_"));
            // 如果是系统内置的，则不允许删除
            if (!dataOut.getBoolean("system_")) {
                // A plain GET link that passes the code as a query parameter, which delete reads
                // straight from the request.
                footer.addButton("删除", String.format("FrmCpBillType.delete?type_code_=%s", typeCode));
            }

            // The form has no field for type_code_, so the key is added to the row here before the
            // update is sent.
            if (!Utils.isEmpty(form.readAll())) {
                form.current().setValue("type_code_", typeCode);
                ServiceSign svr2 = FinanceServices.SvrCpBillType.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    buffM.setValue("msg", svr2.message());
                } else {
                    buffM.setValue("msg", "修改应付类型明细成功");
                }
                // Redirects after a post so that a reload does not send the update again. The
                // outcome travels in buffM to the redisplay.
                return new RedirectPage(this, "FrmCpBillType.modify");
            } else {
                // Shows the message saved before the redirect once, then clears it.
                if (!"".equals(buffM.getString("msg"))) {
                    jspPage.setMessage(buffM.getString("msg"));
                    buffM.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Reached from the delete link on the edit page. It always returns to the list, and the
     * message is either the success text or the service error.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmCpBillType");) {
            String typeCode = this.getRequest().getParameter("type_code_");
            if (Utils.isEmpty(typeCode)) {
                buff.setValue("msg", "类型代码不允许为空！");
                return new RedirectPage(this, "FrmCpBillType");
            }
            ServiceSign svr = FinanceServices.SvrCpBillType.delete.callLocal(this,
                    DataRow.of("type_code_", typeCode));
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, "FrmCpBillType");
        }
    }

    /**
     * Hands the requested function id to the base class's default dispatch, which makes methods
     * such as append, modify and delete reachable.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
