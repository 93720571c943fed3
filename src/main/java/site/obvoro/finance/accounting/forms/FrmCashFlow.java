/*
 * Maintains the rows of the cash flow statement template. The default action asks the cash-flow
 * search service for rows and lists them, as stacked cards on phones or as a grid otherwise, with
 * links to add, modify, restore defaults and export. Modify and append build edit forms and call
 * the service only when the request carries a non-empty "opera" parameter. Modify and importNew
 * keep their result message in a per-user memory buffer and redirect, so the message shows once on
 * the next render and is then cleared. importNew writes under the same "FrmCashFlow" key that the
 * list page reads.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.accounting.entity.CashFlowEntity;

@Webform(module = "TAcc", name = "现金流量维护", group = MenuGroupEnum.基本设置)
@Submenu(order = 17, subname = "现金流量", parent = "FrmTAccBase")
@Description("维护现金流量表模板，编写现金流量公式")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "刘洋", date = "2024-04-03")
public class FrmCashFlow extends CustomForm {

    /**
     * Builds the list page: search form, service query, mobile or desktop layout, export link,
     * then any pending message from the buffer.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对现金流量表的数据查询 增加 修改");

        // The buffer key "FrmCashFlow" is shared with importNew, which is how its result message
        // reaches this page after the redirect. try-with-resources closes the buffer on every exit
        // path, including the early return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCashFlow")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCashFlow");
            search.buffer(buff);
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.dataRow(new DataRow());
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.loadConfig(this);
            // Fills the search row from the request; that row is passed as-is to the search
            // service below as its filter.
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrCashFlow.search.callLocal(this,search.dataRow());
            // On failure the message goes into the buffer and the page returns before the footer,
            // detail, export link and message display are built. The message is therefore not
            // shown on this render but on the next one.
            if (svr.isFail()){
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut =  svr.dataOut();

            // 页脚按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", "FrmCashFlow.append");
            footer.addButton("恢复默认值", "FrmCashFlow.importNew");

            // 明细
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();

                // 第一行
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getRowString2("现金流量名称", "Name_").hideTitle(true));
                // The callback reads Code_ from dataOut's current record, so each card's edit link
                // depends on the chunk positioning dataOut on that card's row while rendering.
                block1.slot2(style1.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCashFlow.modify");
                    url.putParam("Code_", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                // 第二行
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString2("行号", "RowNo_"));
                block2.slot1(style1.getRowString2("现金流量代码", "Code_"));

                // 第三行
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style1.getRowString2("现金流量公式", "CashFormula_"));

                // 第四行
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                SsrGridStyleDefault style1 = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();

                // The It_ sequence column; display(0) is applied here and to the operation column
                // below, unlike the other columns.
                grid.addBlock(style1.getIt()).display(0);
                grid.addBlock(style1.getString("现金流量代码", "Code_", 3));
                grid.addBlock(style1.getString("行号", "RowNo_", 3));
                // The name is prefixed with blank space from copyBlankSpace based on Level_, so
                // child rows appear indented. Left alignment keeps that indentation visible.
                grid.addBlock(style2.getCustomString("现金流量名称", "Name_", () ->
                        FinanceTools.copyBlankSpace(dataOut.getInt("Level_")) + dataOut.getString("Name_"), 8))
                        .option("align", AlginEnum.left.name());
                grid.addBlock(style1.getString("现金流量公式", "CashFormula_", 8));
                // CollectBranch_ is stored as a number and shown through the CollectBranchEnum
                // values list, the same list the modify and append forms use for their option
                // field.
                grid.addBlock(style1.getNumber("收/支", "CollectBranch_", 2)
                        .toList(CashFlowEntity.CollectBranchEnum.values()));
                grid.addBlock(style1.getString("备注","Remark_",8));
                // Same edit-link callback as the mobile layout: it takes Code_ from dataOut's
                // current record.
                grid.addBlock(style1.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCashFlow.modify");
                    url.putParam("Code_", dataOut.getString("Code_"));
                    return url.getUrl();
                }).display(0);
                // Loads the saved grid configuration after all blocks are added, so it can apply
                // to every column.
                grid.loadConfig(this);
            }

            // 导出
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // The link carries the search call's id and export key, which lets export() reproduce
            // this query's result through the export queue.
            section1.addUrl().setSite("FrmCashFlow.export")
                    .setName("导出到Excel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 展示提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows a pending buffered message once, then blanks it so a page refresh does not
            // repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands the export off to ExportExcelQueue under this form's name and the export link's
     * target.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCashFlow", "FrmCashFlow.export");
    }

    /**
     * Edit page for one row, located by the Code_ request parameter. Its messages use the separate
     * buffer key "FrmCashFlow.modify", so they never appear on the list page.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCashFlow", "现金流量维护");
        header.setPageTitle("修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCashFlow.modify")) {
            // 工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("现金流量 修改");
            section.addLine("函数: ");
            section.addLine("row(#100): 通过现金流量表取得行号获取余额");
            section.addLine("ac(1001): 通过会计科目余额表取得科目代码获取余额");
            section.addLine("例子: ");
            section.addLine("①=row(#100)+row(#101)");
            section.addLine("②row(#100)");
            section.addLine("③ac(1001)");

            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            form.setAction("FrmCashFlow.modify");
            String code = this.getRequest().getParameter("Code_");
            // Throws WorkingException with the code in the text when no entity matches, so the
            // form is never bound to an empty record.
            EntityOne<CashFlowEntity> open = EntityOne.open(this, CashFlowEntity.class, code).isEmptyThrow(() -> new WorkingException(String.format("现金流量代码：%s 不存在 无法进行修改", code)));
            // Binds the first loaded record to the form, so the fields start with the stored
            // values.
            DataRow dataSet =  open.dataSet().records().get(0);
            form.setRecord(dataSet);

            StringField fdCode = new StringField(form, "代码", "Code_");
            // Code_ is the lookup key and is reused in the redirect below, so it is shown but not
            // editable.
            fdCode.setReadonly(true);
            new StringField(form, "名称", "Name_");
            new StringField(form, "序", "It_");
            OptionField fdAssortment = new OptionField(form, "收/支", "CollectBranch_", 5);
            fdAssortment.copyValues(CashFlowEntity.CollectBranchEnum.values());
            new TextAreaField(form, "<span onclick='showMathDialog(2)'><u>"
                    + "现金流量公式" + "</u></span>", "CashFormula_");
            new StringField(form, "备注", "Remark_");
            // Overlays any posted field values onto the bound record. On a save request,
            // form.current() therefore holds the user's edits.
            form.readAll();

            //表格底部提交按钮
            UIFooter footer = jspPage.getFooter();
            // The button submits the form with 'save'. The request reaches the save branch only
            // when the opera parameter below arrives non-empty.
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", form.getId()));

            //进行保存
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign svr = FinanceServices.SvrCashFlow.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "操作成功！");
                }
                // Post-redirect-get: the result message waits in the buffer, and the reloaded page
                // shows it through the message step at the end of this method.
                return new RedirectPage(this, "FrmCashFlow.modify").put("Code_", code);
            }

            // 展示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Entry page for a new row. It uses no buffer: the service result is set on the page directly,
     * and the form stays on this page after a successful add.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCashFlow", "现金流量维护");
        header.setPageTitle("增加");

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金流量 增加");
        section.addLine("函数: ");
        section.addLine("row(#100): 通过现金流量表取得行号获取余额");
        section.addLine("ac(1001): 通过会计科目余额表取得科目代码获取余额");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetUrl section2 = new UISheetUrl(toolBar);
        section2.addUrl(new UrlRecord("javascript: showMathDialog(2);", "math函数生成器"));
        section2.addUrl(new UrlRecord("javascript: showRowDialog(2);", "row函数生成器"));
        section2.addUrl(new UrlRecord("javascript: showAcDialog();", "ac函数生成器"));

        // 表格底部提交按钮
        UIFooter footer = jspPage.getFooter();

        // 录入页面
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("FrmCashFlow.append");
        search.setId("cashFlowAdd");

        // The button refers to the form by id, so the id must be set before this line. The 'add'
        // argument is submitted with the form.
        footer.addButton("增加", String.format("javascript:submitForm('%s', 'add')", search.getId()));
        StringField fdName = new StringField(search, "现金流量名称", "Name_");
        fdName.setPlaceholder("现金流量名称不允许为空");
        fdName.setShowStar(true);
        OptionField fdAssortment = new OptionField(search, "收/支", "CollectBranch_", 5);
        fdAssortment.copyValues(CashFlowEntity.CollectBranchEnum.values());
        new TextAreaField(search, "现金流量公式", "CashFormula_")
                .setMark(new UIText().setText("例：①=row(#100)+row(#101) ②row(#100) ③ac(1001)"));
        new StringField(search, "备注", "Remark_");
        // Copies posted values into the form row. On first open, with no "opera" parameter, the
        // fields are only rendered.
        search.readAll();

        String submit = this.getRequest().getParameter("opera");
        // Failure returns the page with the service message. Success sets a confirmation message
        // and returns the same page.
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = FinanceServices.SvrCashFlow.append.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("添加成功");
        }

        return jspPage;
    }

    /**
     * Calls the service's restore-defaults operation with an empty row. The result goes under the
     * list page's buffer key, and control redirects there to display it.
     */
    public IPage importNew() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCashFlow")) {
            ServiceSign svr = FinanceServices.SvrCashFlow.importNew.callLocal(this, new DataRow());
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "恢复默认值成功!");
            }
        }
        return new RedirectPage(this, "FrmCashFlow");
    }

    /**
     * Routes every function id through the base class's default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
