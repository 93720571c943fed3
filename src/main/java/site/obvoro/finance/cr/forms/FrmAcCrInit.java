/*
 * Builds the accounts-receivable opening-balance pages: a list with search, an entry form, actions
 * to take effect, delete one customer or delete all, and Excel import. The list page calls the
 * search service with the form's current row. It sums amount_ for the toolbar. It renders cards on
 * phones and a grid elsewhere. Every action method opens the same per-user MemoryBuffer, keyed by
 * this class's simple name, and writes its outcome to "msg". It then redirects, and the landing
 * page (the list, or the entry form after a failed save) shows that message once and clears it.
 * Imported rows go through the same append service as the entry form.
 */
package site.obvoro.finance.cr.forms;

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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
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

/**
 * 期初录入
 */
@Webform(module = "FrmARManage", name = "应收期初录入", group = MenuGroupEnum.基本设置)
@Description("应收期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-25")
public class FrmAcCrInit extends CustomForm implements IimportExcel {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应收期初录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("应收期初录入");

        // The buffer is closed by try-with-resources. Each page and action reopens it under the
        // same user and key, which is how "msg" survives a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            String ym = AccInitYearMonth.getYearMonth(this);
            // The opening year-month goes both into the buffer and into the search row, so the
            // read-only 开账年月 field has a value before the request is read.
            buff.setValue("ym", ym);
            DataRow current = new DataRow();
            current.setValue("ym_", ym);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmAcCrInit.class.getSimpleName());

            //region 自定义布局
            int display = ViewDisplay.默认隐藏.ordinal();
            // The phone template id is set first and replaced only when the client is not a phone.
            // The customer filter starts hidden on phones and becomes selectable on desktop.
            search.templateId(FrmAcCrInit.class.getSimpleName() + "execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmAcCrInit.class.getSimpleName() + "execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // fixed(search) keeps the year-month block in place whatever layout loadConfig
            // applies.
            search.addBlock(style.getString("开账年月", "ym_").readonly(true)).fixed(search);
            search.addBlock(style.getString("客户名称", "cus_code_").dialog(new String[] { DialogConfig.showCusDialog() })
                    .readonly(true)).display(display);
            search.loadConfig(this);
            //endregion

            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrAcCrInit.search.callLocal(this, current);
            // On failure the page returns with only the service message, with no list, footer
            // buttons or totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                //region 自定义布局
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("客户代码", "cus_code_"));
                // The lambda reads cus_code_ from dataOut when it is called. The delete link
                // therefore carries the code of whatever record dataOut is positioned on at render
                // time.
                block1.slot2(chunkStyleCommon.getCustomString("", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCrInit.delete");
                    url.putParam("cusCode", dataOut.getString("cus_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                }));
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(blockStyle.getRowString2("客户名称", "cus_name_"));
                block2.slot1(blockStyle.getNumber("期初余额", "amount_"));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                // final_ is shown as text rather than a boolean: true gives 已生效 and false gives
                // 未生效.
                block3.slot0(chunkStyleCommon.getCustomString("生效状态", "final_", () ->
                        dataOut.getBoolean("final_") ? "已生效" : "未生效"));
                block3.slot1(blockStyle.getString2("备注", "remark_"));
                //endregion
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                //region 自定义布局
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                // display(0) on the row-number and action columns is the same call used for the
                // search filter's visibility mode. Here it passes the literal 0 instead of a
                // ViewDisplay ordinal.
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("客户代码", "cus_code_", 4));
                grid.addBlock(gridStyle.getString("客户名称", "cus_name_", 4));
                grid.addBlock(gridStyle.getDouble("期初余额", "amount_").align(AlginEnum.right));
                grid.addBlock(gridStyleCommon.getCustomString("生效状态", "final_",
                        () -> dataOut.getBoolean("final_") ? "已生效" : "未生效", 4));
                grid.addBlock(gridStyle.getString("备注", "remark_", 4));
                // Same delete link as the phone card, placed in a narrow 操作 column.
                grid.addBlock(gridStyleCommon.getCustomString("操作", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAcCrInit.delete");
                    url.putParam("cusCode", dataOut.getString("cus_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                }, 2)).display(0);
                grid.loadConfig(this);
                //endregion
            }
            UIFooter footer = jspPage.getFooter();
            footer.addButton("期初录入", "FrmAcCrInit.append");
            footer.addButton("生效", "FrmAcCrInit.takeEffect");

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("批量删除")
                    .setSite("FrmAcCrInit.deleteAll");
            urlSection.addUrl().setName("期初导入").setSite("FrmAcCrInit.importExcel");

            // run() totals amount_ over every record of dataOut. For example, rows of 100 and
            // 250.5 show 350.5 as 期初金额 in the toolbar.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("amount_").run();

            UISheetLine lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");
            new StrongItem(lineSection).setName("期初金额").setValue(sr.getDouble("amount_"));

            // Shows a message left by append, takeEffect, delete or deleteAll before the redirect,
            // then blanks it so a refresh doesn't show it again.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 期初录入执行方法
     **/
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("期初数据录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("期初余额请依照实际运营状态填写，该项将影响您的应收数据真实性！");

        // Shares the list page's buffer so a save result can be handed to whichever page it
        // redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcCrInit.append");

            // 基础选项
            CodeNameField fdCusCode = new CodeNameField(form, "客户名称", "cus_code_");
            // The customer picker fills both code and name. Being read-only, it can only be set
            // through the dialog.
            fdCusCode.setNameField("cus_name_")
                    .setDialog("showCusDialog2");
            fdCusCode.setShowStar(true).setPlaceholder("请选择客戶");
            fdCusCode.setRequired(true).setReadonly(true);

            StringField fdAmount = new StringField(form, "期初金额", "amount_");
            fdAmount.setPlaceholder("期初金额不允许为零");
            new StringField(form, "备注", "remark_");

            // The first readAll binds any posted values into the fields so a redisplayed form
            // keeps them. The second call's non-empty result is what switches this request from
            // showing the form to saving it.
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存",
                    String.format("javascript:submitForm('%s')", form.getId()));

            if (!Utils.isEmpty(form.readAll())) {
                // The year-month is added to the posted row here, not taken from the form, so
                // every entry is stamped with the configured opening period.
                String ym = AccInitYearMonth.getYearMonth(this);
                ServiceSign svr = FinanceServices.SvrAcCrInit.appendAcCusInit.callLocal(this,
                        form.current().setValue("ym_", ym));
                if (svr.isFail()) {
                    // On failure the message is stored and the browser returns to this form, where
                    // the else branch below shows it once.
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmAcCrInit.append");
                }
                // fdCusCode.getString() supplies the customer shown in the success text, which the
                // list page then displays.
                buff.setValue("msg", String.format("【%s】期初录入成功！", fdCusCode.getString()));
                return new RedirectPage(this, "FrmAcCrInit");
            } else {
                if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * 生效
     */
    public IPage takeEffect() {
        // There is no input: the service call takes only the handle, and either outcome redirects
        // to the list with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            ServiceSign svr = FinanceServices.SvrAcCrInit.takeEffect.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "期初金额生效成功！" : svr.message());
            return new RedirectPage(this, "FrmAcCrInit");
        }
    }

    /**
     * 根据客户删除
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            // The code comes from the cusCode parameter built into the list's delete links. A
            // missing or empty value stops here without calling the service.
            String cusCode = this.getRequest().getParameter("cusCode");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, "FrmAcCrInit");
            }
            ServiceSign svr = FinanceServices.SvrAcCrInit.delete.callLocal(this, DataRow.of("cus_code_", cusCode));
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, "FrmAcCrInit");
        }
    }

    /**
     * 删除所有期初信息
     */
    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), FrmAcCrInit.class.getSimpleName())) {
            // Calls the same delete service as delete but passes no customer row.
            ServiceSign svr = FinanceServices.SvrAcCrInit.delete.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, "FrmAcCrInit");
        }
    }

    @Override
    public IPage importExcel() throws Exception {
        // The import page is registered under this form's id with function importExcel. Its four
        // columns map spreadsheet headings to the field names importExecute will receive in
        // current.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");

        page.addColumn("cus_code_", "客户代码");
        page.addColumn("cus_name_", "客户名称");
        page.addColumn("amount_", "期初金额");
        page.addColumn("remark_", "备注");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            ServiceSign svr = FinanceServices.SvrAcCrInit.appendAcCusInit.callLocal(handle, current);
            if (svr.isFail())
                throw new WorkingException(svr.dataOut().message());

            return ImportResult.succeed(svr.dataOut().getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
