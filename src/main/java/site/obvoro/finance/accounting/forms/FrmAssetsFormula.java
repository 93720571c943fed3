/*
 * A web form for maintaining the balance-sheet formula rows. execute lists the rows returned by
 * the search service, either as a two-sided grid or as phone chunks. Each row pairs an asset entry
 * with a liability-and-equity entry and links to modify. append and modify show edit forms and
 * send the submitted row to the matching FinanceServices.SvrAssetsFormula call, reload restores
 * the defaults, and export hands off to the Excel queue. A per-user MemoryBuffer passes a one-shot
 * "msg" from an action to the next page render; reload shares execute's buffer key, while modify
 * uses its own ".modify" key.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.accounting.entity.AssetsFormulaEntity;

/**
 * 资产负债表维护
 *
 */
@Webform(module = "TAcc", name = "资产负债表维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 18, subname = "资产负债表", parent = "FrmTAccBase")
@Description("维护资产负债表模板，编写资产负债公式")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-03")
public class FrmAssetsFormula extends CustomForm {

    /**
     * Builds the listing page: it reads the search conditions, calls the search service once, and
     * uses the result both for the rows shown and for the export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 工具栏设置
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("资产负债表维护");
        }

        // The buffer key is the plain form name, the same key reload writes its "msg" to, so
        // reload's outcome is shown here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAssetsFormula.class.getSimpleName())) {

            // 检索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // Binding the search form to the buffer ties its field values to this user's form
            // buffer, alongside the "msg" entry read at the end of this method.
            search.action(FrmAssetsFormula.class.getSimpleName()).buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_execute_search");

            {
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(style.getSearchTextButton().field("SearchText_"));
                // An empty Display_ means no filter ("所有"); "true" and "false" restrict the list
                // to shown or hidden rows.
                search.addBlock(style.getString("状态", "Display_").toMap("", "所有").toMap("true", "显示").toMap("false", "未显示"));
            }

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The search row, filled from the request by readAll, is the service input; the
            // returned ServiceSign supplies dataOut for the layout below and the id and export key
            // for the export link.
            ServiceSign callResult = FinanceServices.SvrAssetsFormula.search.callLocal(header, search.dataRow());
            {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("增加", FrmAssetsFormula.class.getSimpleName() + ".append");
                // The restore-defaults button targets reload(), which calls the reload service and
                // redirects back here with a result message.
                footer.addButton("恢复默认", FrmAssetsFormula.class.getSimpleName() + ".reload");
            }

            DataSet dataOut = callResult.dataOut();
            // Phone clients get a stacked chunk layout; other clients get a grid with both sides
            // of each row as side-by-side columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon cmStyle = new SsrChunkStyleCommon();

                var block11 = new VuiBlock1101(chunk);
                block11.slot0(style.getIt());

                var block2 = new VuiBlock310101(chunk);
                block2.slot0(style.getRowString2("行号", "RowNo1_"));
                block2.slot1(style.getRowString2("状态", "Display1_"));
                // The lambda reads RowNo1_ from dataOut's current record when it runs, so the link
                // depends on dataOut being positioned on the record being rendered.
                block2.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmAssetsFormula.class.getSimpleName() + ".modify");
                    url.putParam("RowNo_", dataOut.getString("RowNo1_"));
                    return url.getUrl();
                }));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(style.getRowString2("资产类科目", "AccName1_"));

                var block4 = new VuiBlock310101(chunk);
                block4.slot0(style.getRowString2("行号", "RowNo2_"));
                block4.slot1(style.getRowString2("状态", "Display2_"));
                // The liability side may be empty on a row; in that case Content2_ is blank and
                // the lambda returns "" instead of a link, so no edit link appears for a missing
                // entry.
                block4.slot2(cmStyle.getCustomString("", "Content2_", () -> {
                    String content2 = "";
                    if (!Utils.isEmpty(dataOut.getString("Content2_"))) {
                        UIUrl url = new UIUrl().setText(dataOut.getString("Content2_"));
                        url.setSite(FrmAssetsFormula.class.getSimpleName() + ".modify");
                        url.putParam("RowNo_", dataOut.getString("RowNo2_"));
                        content2 = url.toString();
                    }
                    return content2;
                }));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(style.getRowString2("负债及所有者权益类科目", "AccName2_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // Column suffix 1 is the asset side and suffix 2 the liability-and-equity side of
                // the same output row; each side carries its own sequence, row number, name,
                // status and action.
                StringField fdItemId1 = new StringField(grid, "序", "It1_", 2);
                StringField fdNo1 = new StringField(grid, "行号", "RowNo1_", 2);

                StringField fdAccName1 = new StringField(grid, "资产类科目", "AccName1_", 6);
                // The name is prefixed with spacing from FinanceTools.copyBlankSpace(Level1_), so
                // deeper account levels appear indented under their parents.
                fdAccName1.createText((ds, html) ->
                        html.println(FinanceTools.copyBlankSpace(ds.getInt("Level1_")) + ds.getString("AccName1_")));

                StringField fdDisplay1 = new StringField(grid, "状态", "Display1_", 2);
                fdDisplay1.setAlign("center");
                fdDisplay1.setShortName("setShortName");
                StringField fdContent1 = new StringField(grid, "操作", "Content1_", 2);
                fdContent1.setAlign("center");
                fdContent1.setCSSClass_phone("right");
                // The action cell links to modify with RowNo1_, the row number that modify uses to
                // load the entity.
                fdContent1.setShortName("").createUrl((ds, url) -> {
                    url.setSite(FrmAssetsFormula.class.getSimpleName() + ".modify");
                    url.putParam("RowNo_", ds.getString("RowNo1_"));
                });

                StringField fdItemId2 = new StringField(grid, "序", "It2_", 2);
                StringField fdNo2 = new StringField(grid, "行号", "RowNo2_", 2);

                StringField fdAccName2 = new StringField(grid, "负债及所有者权益类科目", "AccName2_", 6);
                fdAccName2.createText((ds, html) ->
                        html.println(FinanceTools.copyBlankSpace(ds.getInt("Level2_")) + ds.getString("AccName2_")));
                StringField fdDisplay2 = new StringField(grid, "状态", "Display2_", 2);
                fdDisplay2.setAlign("center");
                StringField fdContent2 = new StringField(grid, "操作", "Content2_", 2);
                fdContent2.setAlign("center");
                fdContent2.setCSSClass_phone("right");
                // Same as the asset side, but the link carries RowNo2_ so it opens the
                // liability-and-equity row.
                fdContent2.setShortName("").createUrl((ds, url) -> {
                    url.setSite(FrmAssetsFormula.class.getSimpleName() + ".modify");
                    url.putParam("RowNo_", ds.getString("RowNo2_"));
                });
            }

            {// 导出到Excel
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                // The export link carries the search call's id and export key, so the export
                // request refers to this particular search result.
                section.addUrl().setSite(FrmAssetsFormula.class.getSimpleName() + ".export").setName("导出到Excel")
                        .putParam("service", callResult.id()).putParam("exportKey", callResult.getExportKey());
            }
            // 错误提示
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared right after it is shown, so it appears only once and not
            // again on refresh.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    // 导出Excel
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under the form name, with ".export" as the action
        // path.
        return new ExportExcelQueue(this).export(FrmAssetsFormula.class.getSimpleName(), FrmAssetsFormula.class.getSimpleName() + ".export");
    }


    /**
     * On first open this shows an empty entry form; on submit it calls the append service and
     * shows the result on the same page without a redirect.
     */
    public IPage append() {
        var jspPage = new UICustomPage(this);
        {// 标题栏设置
            var header = jspPage.getHeader();
            header.addLeftMenu("FrmAssetsFormula", "资产负债表维护");
            header.setPageTitle("增加");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAssetsFormula.class.getSimpleName())) {

            var toolbar = jspPage.getToolBar(this);
            {
                var section = new UISheetHelp(toolbar);
                section.addLine("资产负债表 增加");
                section.addLine("函数: ");
                section.addLine("row(#100): 通过资产负债表取得行号获取余额");
                section.addLine("ac(1001): 通过会计科目余额表取得科目代码获取余额");
            }

            {
                var toolBar = jspPage.getToolBar();
                var bar = new UISheetUrl(toolBar);
                // These links open client-side dialogs that help compose math, row and ac
                // expressions for the formula field.
                bar.addUrl(new UrlRecord("javascript: showMathDialog(1);", "math函数生成器"));
                bar.addUrl(new UrlRecord("javascript: showRowDialog(1);", "row函数生成器"));
                bar.addUrl(new UrlRecord("javascript: showAcDialog();", "ac函数生成器"));
            }

            // 页脚
            UIFooter footer = jspPage.getFooter();
            // 编辑表单
            var search = new UIFormVertical(jspPage.getContent());
            search.setAction(FrmAssetsFormula.class.getSimpleName() + ".append");
            search.setId("FormulaFlowAdd");
            // 按钮
            footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));
            StringField fdName = new StringField(search, "科目名称", "AccName_");

            // Type_ decides the column the row belongs to: "0" is the asset side and "1" the
            // liability-and-equity side.
            var fdType = new OptionField(search, "科目属性", "Type_", 5);
            fdType.put("0", "资产");
            fdType.put("1", "负债及所有者权益");

            var fdFormula = new TextAreaField(search, "资产负债表公式", "Formula_");
            fdFormula.setMark(new UIText()
                    .setText("例：①=row(#100)+row(#101) ②row(#100) ③ac(1001)"));
            var fdDisplay = new OptionField(search, "状态", "Display_", 5);
            fdDisplay.put("true", "显示");
            fdDisplay.put("false", "取消显示");

            new TextAreaField(search, "备注", "Remark_", 6);
            // 查找赋值
            search.readAll();

            // 确定返回的状态
            String submit = getRequest().getParameter("opera");
            // A missing or empty "opera" parameter means the form is only being opened, so nothing
            // is sent to the service.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The service receives the row as read from the request; on failure its dataOut
            // message is shown instead of the success text.
            ServiceSign callHandle = FinanceServices.SvrAssetsFormula.append.callLocal(this, search.current());
            if (!callHandle.isFail()) {
                jspPage.setMessage("添加成功");
            } else {
                jspPage.setMessage(callHandle.dataOut().message());
            }
            return jspPage;
        }
    }

    /**
     * Loads one formula row by RowNo_ into an edit form; on submit it calls the modify service and
     * redirects back to this page with a buffered result message.
     */
    public IPage modify() throws WorkingException {
        var jspPage = new UICustomPage(this);
        {// 标题栏设置
            var header = jspPage.getHeader();
            header.addLeftMenu("FrmAssetsFormula", "资产负债表维护");
            header.setPageTitle("修改");
        }

        // The ".modify" suffix keeps this page's messages apart from the listing's buffer, so an
        // edit result is shown on the edit page and not on the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAssetsFormula.class.getSimpleName() + ".modify")) {
            var toolbar = jspPage.getToolBar(this);
            {
                var section = new UISheetHelp(toolbar);
                section.addLine("资产负债表 修改");
                section.addLine("函数: ");
                section.addLine("row(#100): 通过资产负债表取得行号获取余额");
                section.addLine("ac(1001): 通过会计科目余额表取得科目代码获取余额");
                section.addLine("例子: ");
                section.addLine("①=row(#100)+row(#101)");
                section.addLine("②row(#100)");
                section.addLine("③ac(1001)");
            }

            var form = jspPage.createForm();
            form.setId("form");
            form.setAction(FrmAssetsFormula.class.getSimpleName() + ".modify");

            String rowNo = this.getRequest().getParameter("RowNo_");
            // A RowNo_ that matches no entity raises WorkingException with the row number in the
            // text, so the form is never built over an empty record.
            var entityOne = EntityOne.open(this, AssetsFormulaEntity.class, rowNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("资产负债表：%s 不存在 无法进行修改", rowNo)));
            // The stored record is attached before readAll, so readAll then reads request values
            // into the same record that was loaded.
            DataRow dataRow = entityOne.dataSet().records().get(0);
            form.setRecord(dataRow);

            var fdCode = new StringField(form, "行号", "RowNo_");
            // The row number is read-only because it is the key used to load the entity and to
            // rebuild the redirect after saving.
            fdCode.setReadonly(true);

            new StringField(form, "科目名称", "AccName_");
            new StringField(form, "序", "It_");

            // 资产负债公式定义
            new TextAreaField(form, "<span onclick='showMathDialog(1)'><u>资产负债表公式</u></span>",
                    "Formula_");
            //科目属性
            var fdType = new OptionField(form, "科目属性", "Type_", 5);
            fdType.put("0", "资产");
            fdType.put("1", "负债及所有者权益");
            // 状态
            var fdDisplay = new OptionField(form, "状态", "Display_", 5);
            fdDisplay.put("true", "显示");
            fdDisplay.put("false", "取消显示");

            new TextAreaField(form, "备注", "Remark_", 6);

            form.readAll();
            // 页脚
            var footer = jspPage.getFooter();
            // 按钮
            footer.addButton("保存",
                    String.format("javascript:submitForm('%s', 'save')", form.getId()));

            // 确定返回的状态
            String submit = getRequest().getParameter("opera");
            // Without "opera" this is a plain display, which is also the redirect target after a
            // save; any result message is shown once here and then cleared.
            if (submit == null || "".equals(submit)) {
                // 错误提示
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            DataRow current = form.current();
            // The current form row, with the read-only RowNo_ still set, is passed to the modify
            // service.
            ServiceSign callHandle = FinanceServices.SvrAssetsFormula.modify.callLocal(this, current);
            if (callHandle.isFail()) {
                buff.setValue("msg", callHandle.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }
            // Redirecting after saving means a browser refresh repeats the GET and does not
            // resubmit the form; RowNo_ is added again so the same row reloads.
            return new RedirectPage(this, FrmAssetsFormula.class.getSimpleName() + ".modify").put("RowNo_", rowNo);
        }
    }

    /**
     * Dispatches named function calls through the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Calls the reload service to restore the default rows, then returns to the listing with the
     * outcome in the buffer.
     */
    public IPage reload() {
        String buffKey = FrmAssetsFormula.class.getSimpleName();
        // Uses the same buffer key as execute, so the message written here is the one execute
        // reads after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
            ServiceSign svr = FinanceServices.SvrAssetsFormula.reload.callLocal(this);
            if (svr.isFail()) {
                // The failure text embeds the service's own message after the fixed prefix.
                buff.setValue("msg", String.format("恢复默认失败，失败原因：%s", svr.message()));
            } else {
                buff.setValue("msg", "恢复默认成功！");
            }
            // Redirecting to the plain form name opens execute, which shows the buffered message
            // once.
            return new RedirectPage(this, buffKey);
        }
    }
}
