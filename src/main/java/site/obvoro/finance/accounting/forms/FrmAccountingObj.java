/*
 * Maintains accounting object codes: the default entry lists objects filtered by type and status,
 * rendering them as stacked blocks on phones or as a data grid otherwise, with footer buttons that
 * open a client-side dialog for quick adds. A quick add posts back to the same entry with an
 * "opera" parameter, which calls the append service and redirects to the list. The append,
 * appendAll and modify entries call the matching finance services and hand their result message
 * across the redirect through a per-user memory buffer. The receiving page shows that message once
 * and then clears it.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TAcc", name = "对象代码维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 16, subname = "对象代码", parent = "FrmTAccBase")
@Description("对象代码维护")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-22")
public class FrmAccountingObj extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对象代码维护");

        // The buffer key "FrmAccountingObj" is shared with append and appendAll, so the messages
        // they store before redirecting here are read further down.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingObj")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmAccountingObj").dataRow(new DataRow()).strict(false);
            search.setId("appendAll");
            SsrFormStyleDefault style = search.defaultStyle();
            // 文本关键字 - 条件搜索栏目
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // 设定查询模板id
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get the "_execute_search" template with the type and status filters hidden by
            // default. Other clients get the "_pc" template with those filters shown as
            // selectable.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 按对象类型查找
            search.addBlock(style.getNumber("对象类型", "obj_type_")
                            .toList(AccountingObjEntity.ObjTypeEnum.values()))
                    .option("_addAll", "true")
                    .display(display);
            // 状态
            search.addBlock(style.getNumber("状态", "used_")
                            .toList(AccountingObjEntity.ObjUsedEnum.values()))
                    .display(display);

            // The status filter defaults to "1" and is set before loadConfig and readAll, so saved
            // or submitted values can replace it.
            search.dataRow()
                    .setValue("used_", "1");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "submit");

            // If the search fails, the page returns with only the error message and no list or
            // footer.
            ServiceSign svr = FinanceServices.SvrAccountingObj.search
                    .callLocal(header, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 数据来源
            DataSet dataOut = svr.dataOut();
            // Phones get a chunk of four block rows per record instead of the grid.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The lambda reads code_ from dataOut's current record when it runs, so each row's
                // link depends on the chunk having moved the dataset cursor to that row.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAccountingObj.modify");
                    url.putParam("code_", dataOut.getString("code_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("对象代码", "code_"));
                block2.slot1(chunkStyle.getRowString2("对象名称", "name_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowNumber("状态", "used_")
                        .toList(AccountingObjEntity.ObjUsedEnum.values()));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "remark_"));
            } else {
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "对象代码", "code_", 4);
                new StringField(grid, "对象名称", "name_", 4);
                new StringField(grid, "对象类型", "obj_type_name_", 4);
                // 状态
                RadioField used = new RadioField(grid, "状态", "used_", 4);
                used.add(AccountingObjEntity.ObjUsedEnum.values());

                new StringField(grid, "备注", "remark_", 6);

                OperaField operation = new OperaField(grid, "操作", 2);
                operation.setShortName("")
                        .createUrl((ds, url) -> {
                            url.setSite("FrmAccountingObj.modify");
                            url.putParam("code_", ds.getString("code_"));
                        });
            }

            UrlRecord urlRecord = new UrlRecord();
            UIFooter footer = jspPage.getFooter();
            urlRecord.setSite("javascript:appendObj('%s')", "");
            // Each button passes a label, a dialog name and an object type index from 0 to 4 to
            // appendObj. These fill the {0}, {1} and {2} placeholders of the dialog template built
            // below.
            footer.addButton("增加客户", "javascript:appendObj('客户', 'showCusDialog', 0)");
            footer.addButton("增加银行", "javascript:appendObj('银行', 'showsaScmbankDialog', 1)");
            footer.addButton("增加供应商", "javascript:appendObj('供应商', 'showSupDialog', 2)");
            footer.addButton("增加员工", "javascript:appendObj('员工', 'showWorker', 3)");
            footer.addButton("增加部门", "javascript:appendObj('部门', 'showDepartmentDialog', 4)");
            // Unlike the buttons above, this one navigates to the append page instead of opening
            // the dialog.
            footer.addButton("增加对象", "FrmAccountingObj.append");

            // 添加对象弹出框
            jspPage.addScriptCode(html -> {
                UIForm uiForm = new UIForm();
                uiForm.setAction("FrmAccountingObj").setId("appendForm");
                uiForm.setClientRender(true);

                UIDiv uiDiv2 = new UIDiv(uiForm).setCssClass("flexCenter");
                CodeNameField input = new CodeNameField(uiDiv2, "{0}名称：", "code_");
                input.setNameField("name_");
                input.setDialog("{1}");
                input.setReadonly(true);

                UIDiv uiDiv3 = new UIDiv(uiForm).setCssClass("flexCenter");
                // The input is named "Remark_" with a capital R, and the quick-add branch below
                // reads it back under that name into remark_.
                new StringField(uiDiv3, "备&nbsp&nbsp&nbsp注：", "Remark_");

                UIInput objType1 = new UIInput(uiForm).setName("obj_type_").setValue("{2}");
                objType1.setHidden(true);

                UIDiv uiDiv = new UIDiv(uiForm);
                uiDiv.setClientRender(true);
                ButtonField bt1 = new ButtonField(uiDiv, "保存", "cusAppend", "append");
                // The save button submits the dialog form back to this entry with the 'add'
                // operation, which the opera check below detects.
                bt1.setOnclick("javascript:submitForm('appendForm', 'add')");

                html.println(String.format("html = `<div>%s</div>`", uiForm.toString()));
            });

            // append脚本方法
            jspPage.addScriptFunction(html -> {
                // The variable is declared here in the function script and filled by the script
                // code above, so both pieces must be emitted for appendObj to work.
                html.println("let html;");
                html.println("function appendObj(val, dialog, objType) {\n" +
                        "    var box = new MessageDialog(\"添加\" + val + \"：\");\n" +
                        "    box.content = html.format(val, dialog, objType);\n" +
                        "    box.showButton = false;\n" +
                        "    box.width = 300;\n" +
                        "    box.height = 160;\n" +
                        "    box.show();\n" +
                        "    box.focus(\"subject\");\n" +
                        "}\n");
            });

            // 若requset中有值则为快速添加
            String submit = getRequest().getParameter("opera");
            // The quick-add check runs only after the search and page building, so a posted add
            // still performs the list query before redirecting.
            if (submit != null && !"".equals(submit)) {
                DataRow current = new DataRow();
                current.setValue("code_", getRequest().getParameter("code_"));
                current.setValue("name_", getRequest().getParameter("name_"));
                current.setValue("obj_type_", getRequest().getParameter("obj_type_"));
                current.setValue("remark_", getRequest().getParameter("Remark_"));
                // Object code, name, type and remark all come straight from the dialog's request
                // parameters. On failure the message is shown on the rebuilt list instead of
                // redirecting.
                ServiceSign svr1 = FinanceServices.SvrAccountingObj.append.callLocal(header, current);
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", "添加成功！");
                // Redirecting after a successful add means a browser refresh does not repost the
                // add. The stored message is shown by the next GET.
                return new RedirectPage(this, "FrmAccountingObj");
            }

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("添加客户资料").setSite("TFrmCusInfo");
            section1.addUrl().setName("添加银行资料").setSite("TFrmBankInfo");
            section1.addUrl().setName("添加供应商资料").setSite("TFrmSupInfo");
            section1.addUrl().setName("添加员工资料").setSite("FrmStaffMan");
            section1.addUrl().setName("添加部门资料").setSite("TFrmDeptInfo");

            // The buffer persists across requests, so the message is cleared once shown to keep it
            // from reappearing on later visits.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows a vertical form for type, name and remark. When posted with an opera value, it sends
     * the form's record to the appendFill service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAccountingObj", "对象代码维护");
        header.setPageTitle("增加");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingObj")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAccountingObj.append");
            search.setId("FrmAccountingObj");
            // 对象类型
            OptionField ofObjType = new OptionField(search, "对象类型", "obj_type_");
            ofObjType.copyValues(AccountingObjEntity.ObjTypeEnum.values());
            new StringField(search, "对象名称", "name_");
            new StringField(search, "备注", "remark_");
            // readAll runs after the fields are added so it can fill them from the request. On a
            // failed submit the entered values stay in the redisplayed form.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));

            // 执行新建操作
            String submit = getRequest().getParameter("opera");
            // With no opera parameter this is a first visit, so only the empty form is returned.
            if (submit == null || "".equals(submit))
                return jspPage;
            ServiceSign svr = FinanceServices.SvrAccountingObj.appendFill
                    .callLocal(header, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The success message goes into the list page's buffer, so it appears after the
            // redirect to the list.
            buff.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmAccountingObj");
        }
    }

    /**
     * Renders no page of its own: it calls the appendAll service with the request's "type"
     * parameter as type_ and always redirects to the list.
     */
    public IPage appendAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingObj")) {
            ServiceSign svr = FinanceServices.SvrAccountingObj.appendAll
                    .callLocal(this, DataRow.of("type_", getRequest().getParameter("type")));
            // Both outcomes are stored as a buffer message, so the list page reports either the
            // service error or the import success.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "导入成功！");

            return new RedirectPage(this, "FrmAccountingObj");
        }
    }

    /**
     * Loads one object by the code_ parameter and shows code and name read-only, with editable
     * status and remark. A post with opera saves through the modify service.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAccountingObj", "对象代码维护");
        header.setPageTitle("修改");

        // This entry uses its own buffer key "FrmAccountingObj.modify", so its messages appear
        // only on this page and not on the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAccountingObj.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmAccountingObj.modify");
            search.setId("FrmAccountingObj");

            String code = getRequest().getParameter("code_");
            ServiceSign svr = FinanceServices.SvrAccountingObj.search
                    .callLocal(header, DataRow.of("code_", code));

            // The service result's current record becomes the form record before the fields are
            // added, so they show the stored values.
            search.setRecord(svr.dataOut().current());

            StringField s1 = new StringField(search, "对象代码", "code_");
            s1.setReadonly(true);
            StringField s2 = new StringField(search, "对象名称", "name_");
            s2.setReadonly(true);
            new OptionField(search, "状态", "used_", 5)
                    .copyValues(AccountingObjEntity.ObjUsedEnum.values());
            new StringField(search, "备注", "remark_");
            // readAll comes after setRecord, so submitted status and remark values replace the
            // loaded ones in search.current().
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", search.getId()));

            // 执行更新代码
            String submit = getRequest().getParameter("opera");
            // Without an opera value nothing is saved, and the code falls through to show the form
            // and any pending message.
            if (submit == null || "".equals(submit))
                ;
            else {
                DataRow current = search.current();
                ServiceSign modify = FinanceServices.SvrAccountingObj.modify
                        .callLocal(this, current);
                if (modify.isFail()) {
                    buff.setValue("msg", modify.dataOut().message());
                } else {
                    buff.setValue("msg", "操作成功！");
                }
                // Both success and failure redirect back here with the same code_, so the page
                // reloads the saved state from the service and then shows the stored message.
                return new RedirectPage(this, "FrmAccountingObj.modify").put("code_", code);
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
     * Every function id is routed through the parent's default dispatch, which reaches the entries
     * above.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
