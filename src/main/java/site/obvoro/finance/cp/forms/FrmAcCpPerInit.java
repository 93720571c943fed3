/*
 * Shows, adds, activates and deletes personal payable opening balances for the company's initial
 * accounting year-month, and imports them from Excel. execute is the list page: it reads search
 * filters into a row carrying ym_, asks the SvrAcCpPerInit search service for matching rows, and
 * draws them as cards on phones or as a grid otherwise, with a summed total. The append,
 * takeEffect, delete and deleteAll actions call the matching service. They leave a result text
 * under "msg" in a per-user MemoryBuffer keyed by this form's name and then redirect. execute and
 * append show that text once and then clear it. For Excel import, ImportExcelPage maps sheet
 * columns to fields, and importExecute sends each row to the importInit service.
 */
package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmAPManage", name = "个人应付期初录入", group = MenuGroupEnum.基本设置)
@Description("个人应付期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-02-26")
public class FrmAcCpPerInit extends CustomForm implements IimportExcel {

    /**
     * Builds the list page; every filter and result depends on the opening year-month read from
     * the company settings.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("个人应付期初录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("个人应付期初录入");

        // The buffer is shared with the other actions, which leave their "msg" here before
        // redirecting back to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            String ym = AccInitYearMonth.getYearMonth(this);
            DataRow current = new DataRow();
            current.setValue("ym_", ym);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmAcCpPerInit.class.getSimpleName());
            // On phones the code and supplier filters start hidden and use the phone template;
            // other clients get the selectable display and the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.addBlock(style.getString("开账年月", "ym_").readonly(true)).fixed(search);
            search.addBlock(style.getCodeName("个人代码", "per_code_", "showPerSupDialog")
                    .readonly(true)).display(display);
            search.addBlock(style.getCodeName("归属供应商",
                    "sup_code_", DialogConfig.showSupDialog()).readonly(true)).display(display);
            search.loadConfig(this);
            search.strict(false);

            // Copies the submitted filters into current, which already holds ym_, so the search
            // service receives the year-month along with the filters.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.search.callLocal(this, current);
            // On a failed search the page shows only the message, with no results, footer buttons
            // or totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(blockStyle.getIt());
                // The lambda reads per_code_ from whichever dataOut record is current when it
                // runs, so each card's delete link carries that row's code.
                block11.slot1(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCpPerInit.delete");
                    url.putParam("perSupCode", dataOut.getString("per_code_"));
                    return url.getUrl();
                }).text("删除"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("个人代码", "per_code_"));
                block2.slot1(blockStyle.getRowString2("个人名称", "per_sup_name_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getString2("归属供应商代码", "sup_code_"));
                block3.slot1(blockStyle.getString2("归属供应商名称", "sup_name_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("期初余额", "amount_"));
                // final_ is shown as text rather than as a boolean, so a true value appears as 已生效
                // and false as 未生效.
                block4.slot1(chunkStyle.getCustomRowString("生效状态", "final_", () -> dataOut.getBoolean("final_") ? "已生效" : "未生效"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString2("备注", "remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("个人代码", "per_code_", 4));
                grid.addBlock(gridStyle.getString("个人名称", "per_sup_name_", 4));
                grid.addBlock(gridStyle.getString("归属供应商代码", "sup_code_", 4));
                grid.addBlock(gridStyle.getString("归属供应商名称", "sup_name_", 4));
                grid.addBlock(gridStyle.getDouble("期初余额", "amount_").align(AlginEnum.right));
                grid.addBlock(gridCommonStyle.getCustomString("生效状态", "final_", () -> dataOut.getBoolean("final_") ? "已生效" : "未生效", 4));
                grid.addBlock(gridStyle.getString("备注", "remark_", 4));
                // Builds a raw anchor to the delete action with the row's per_code_ as perSupCode,
                // the same parameter delete reads.
                grid.addBlock(gridCommonStyle.getCustomString("操作", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCpPerInit.delete");
                    url.putParam("perSupCode", dataOut.getString("per_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                }, 2)).display(0);
                grid.loadConfig(this);
            }
            UIFooter footer = jspPage.getFooter();
            footer.addButton("期初录入", "FrmAcCpPerInit.append");
            footer.addButton("生效", "FrmAcCpPerInit.takeEffect");

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("批量删除").setSite("FrmAcCpPerInit.deleteAll");
            urlSection.addUrl().setName("期初导入").setSite("FrmAcCpPerInit.importExcel");

            // Totals amount_ over every returned row, so the toolbar figure follows the current
            // filters.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("amount_").run();
            UISheetLine lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");
            new StrongItem(lineSection).setName("期初金额").setValue(sr.getDouble("amount_"));

            // 数据操作反馈
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the entry form and, on the same action, saves a submitted entry.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("期初数据录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("期初余额请依照实际运营状态填写，该项将影响您的应付数据真实性！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcCpPerInit.append");
            // The person is picked through a dialog that fills both the code and the name, because
            // the field itself is read-only.
            CodeNameField fdPerSupCode = new CodeNameField(form, "个人名称", "per_code_");
            fdPerSupCode.setNameField("per_sup_name_").setDialog("showPerSupDialog");
            fdPerSupCode.setShowStar(true).setPlaceholder("请选择个人名称");
            fdPerSupCode.setRequired(true).setReadonly(true);

            DoubleField fdAmount = new DoubleField(form, "期初金额", "amount_");
            fdAmount.setPlaceholder("期初金额不允许为零");
            new StringField(form, "备注", "remark_");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // The save branch runs only when readAll returns something non-empty; a plain visit
            // skips it and renders the empty form.
            if (!Utils.isEmpty(form.readAll())) {
                String ym = AccInitYearMonth.getYearMonth(this);

                // Adds the opening year-month to the submitted row, because the form has no field
                // for it.
                ServiceSign svr = FinanceServices.SvrAcCpPerInit.append.callLocal(this, form.current().setValue("ym_", ym));
                if (svr.isFail()) {
                    // A failed save redirects back to this form, and the block below then shows
                    // the service message there.
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmAcCpPerInit.append");
                }
                // The success text quotes the value held by the person field and is shown on the
                // list page after the redirect.
                buff.setValue("msg", String.format("【%s】期初录入成功！", fdPerSupCode.getString()));
                return new RedirectPage(this, "FrmAcCpPerInit");
            }

            // 数据操作反馈
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Activates the opening balances in one service call with no arguments, then returns to the
     * list with the outcome.
     */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.takeEffect.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "期初金额生效成功！" : svr.message());
            return new RedirectPage(this, "FrmAcCpPerInit");
        }
    }

    /**
     * Removes one person's opening balance, using the perSupCode parameter that the list page's
     * delete links supply.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            String perSupCode = getRequest().getParameter("perSupCode");
            // A missing or empty code never reaches the service; the user is sent back to the list
            // with an error message.
            if (Utils.isEmpty(perSupCode)) {
                buff.setValue("msg", "个人代码不允许为空！");
                return new RedirectPage(this, "FrmAcCpPerInit");
            }

            ServiceSign svr = FinanceServices.SvrAcCpPerInit.delete.callLocal(
                    this, DataRow.of("per_code_", perSupCode));

            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, "FrmAcCpPerInit");
        }
    }

    /**
     * Calls the same delete service as delete but sends no row, so no per_code_ filter is passed.
     */
    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpPerInit")) {
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.delete.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, "FrmAcCpPerInit");
        }
    }

    /**
     * The column list binds sheet headers to field names, so importExecute receives rows keyed
     * per_code_, per_name_, obj_code_, amount_ and remark_.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("per_code_", "个人代码");
        page.addColumn("per_name_", "个人名称");
        page.addColumn("obj_code_", "对象代码");
        page.addColumn("amount_", "期初金额");
        page.addColumn("remark_", "备注");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
        /* NO CODE */
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            // 1.传递业务数据
            ServiceSign svr = FinanceServices.SvrAcCpPerInit.importInit.callLocal(handle, current);
            if (svr.isFail())
                throw new WorkingException(svr.dataOut().message());

            // 返回导入成功
            return ImportResult.succeed(svr.dataOut().getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage messages) throws Exception {
        /* NO CODE */
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands the function id to the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
