/*
 * Serves the payable opening-balance screen: it lists one opening amount per supplier for the
 * account-opening year-month and offers actions to add, delete one or all, make effective, and
 * import rows from Excel. Every action calls the matching operation on the SvrAcCpInit finance
 * service. The actions share a per-user MemoryBuffer keyed "FrmAcCpInit" that carries a "msg"
 * entry across redirects. Each write action stores its result text there and redirects, and the
 * page it redirects to shows that text once and then clears it.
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes the Spring container hand out a new instance on each lookup, so
 * per-request state on the form is not shared between requests.
 */
@Webform(module = "FrmAPManage", name = "应付期初录入", group = MenuGroupEnum.基本设置)
@Description("应付期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "王明",name="陈林", date = "2024-02-26")
public class FrmAcCpInit extends CustomForm implements IimportExcel {

    /**
     * Builds the list page: it reads the filter, calls the search service, renders the rows as
     * phone chunks or a desktop grid, and adds the total plus any pending message left by another
     * action.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应付期初录入");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("应付期初录入");

        // Opened with the same buffer type, user code and key as the other actions, so a "msg"
        // they stored before redirecting here is visible to this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // The opening year-month always comes from the company setting rather than the
            // request, and it is placed in the filter row so the search service receives it.
            String ym = AccInitYearMonth.getYearMonth(this);
            DataRow current = new DataRow();
            current.setValue("ym_", ym);
            // 顶部筛选区
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.dataRow(current);
                search.action(FrmAcCpInit.class.getSimpleName());
                search.templateId(FrmAcCpInit.class.getSimpleName() + "execute_search");
                SsrFormStyleDefault style = search.defaultStyle();
                // The year-month field is read-only because it is fixed by the setting; it sits in
                // the same block as the search button.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("开账年月", "ym_").readonly(true)));
                search.addBlock(style.getCodeName("供应商名称", "sup_code_", new String[]{DialogConfig.showSupDialog()}).readonly(true)).display(0);
                search.loadConfig(this);
                search.strict(false);
                // Copies request values into the current row when the "submit" field is present,
                // so a chosen supplier code joins ym_ as a search condition.
                search.readAll(getRequest(), "submit");
            }
            // 业务信息
            ServiceSign svr = FinanceServices.SvrAcCpInit.search.callLocal(this, current);
            // On a failed search the page returns early with only the service message, so no list,
            // footer or total is built and any buffered "msg" stays in the buffer for a later
            // visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(blockStyle.getRowString2("供应商代码", "sup_code_"));
                    // The lambda reads sup_code_ from dataOut when the cell is rendered rather
                    // than when it is declared, so each delete link is meant to carry the supplier
                    // of the record being drawn.
                    block1.slot2(chunkStyle.getCustomString("", "", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(FrmAcCpInit.class.getSimpleName() + ".delete");
                        url.putParam("supCode", dataOut.getString("sup_code_"));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                    }));
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(blockStyle.getRowString2("供应商名称", "sup_name_"));
                    block2.slot1(blockStyle.getNumber("期初余额", "amount_"));
                    VuiBlock2201 block21 = new VuiBlock2201(chunk);
                    // final_ is a boolean flag shown as 已生效 when true and 未生效 when false.
                    block21.slot0(chunkStyle.getCustomString("生效状态", "final_", () -> dataOut.getBoolean("final_") ? "已生效" : "未生效"));
                    block21.slot1(blockStyle.getString2("备注", "remark_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("供应商代码", "sup_code_", 4));
                grid.addBlock(gridStyle.getString("供应商名称", "sup_name_", 4));
                grid.addBlock(gridStyle.getDouble("期初余额", "amount_").align(AlginEnum.right));
                grid.addBlock(gridCommonStyle.getCustomString("生效状态", "final_", () -> dataOut.getBoolean("final_") ? "已生效" : "未生效", 4));
                grid.addBlock(gridStyle.getString("备注", "remark_", 4));
                grid.addBlock(gridCommonStyle.getCustomString("操作", "", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(FrmAcCpInit.class.getSimpleName() + ".delete");
                    url.putParam("supCode", dataOut.getString("sup_code_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                }, 2)).display(0);
                grid.loadConfig(this);
            }
            // 底部菜单栏
            UIFooter footer = jspPage.getFooter();
            // These buttons and the toolbar links below route to the other action methods of this
            // form by appending the method name to the simple class name.
            footer.addButton("期初录入", FrmAcCpInit.class.getSimpleName() + ".append");
            footer.addButton("生效", FrmAcCpInit.class.getSimpleName() + ".takeEffect");
            // 自定义工具栏
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("批量删除").setSite(FrmAcCpInit.class.getSimpleName() + ".deleteAll");
            urlSection.addUrl().setName("期初导入").setSite(FrmAcCpInit.class.getSimpleName() + ".importExcel");
            // 自定义数据合计栏
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("amount_").run();
            UISheetLine lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");
            new StrongItem(lineSection).setName("期初金额").setValue(sr.getDouble("amount_"));
            // The message is shown once and then overwritten with an empty string, so reloading
            // the list does not show it again.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * One URL serves both the empty entry form and its submission; the result of reading the form
     * decides which of the two is handled.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("期初数据录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助说明区
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("期初余额请依照实际运营状态填写，该项将影响您的应付数据真实性！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction(FrmAcCpInit.class.getSimpleName() + ".append");
            // The supplier is picked through the supplier dialog, which fills both code and name;
            // typing into the field is blocked by read-only.
            CodeNameField fdSupCode = new CodeNameField(form, "供应商名称", "sup_code_");
            fdSupCode.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog());
            fdSupCode.setShowStar(true).setPlaceholder("请选择供应商");
            fdSupCode.setRequired(true).setReadonly(true);
            StringField fdAmount = new StringField(form, "期初金额", "amount_");
            fdAmount.setPlaceholder("期初金额不允许为零");
            new StringField(form, "备注", "remark_");
            form.readAll();
            // 底部功能栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            // 表单提交后保存
            if (!Utils.isEmpty(form.readAll())) {
                String ym = AccInitYearMonth.getYearMonth(this);
                // The opening year-month is added to the submitted row before the call, so the
                // saved balance belongs to the current opening period.
                ServiceSign svr = FinanceServices.SvrAcCpInit.appendAcSupInit.callLocal(this, form.current().setValue("ym_", ym));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    // On failure the message is buffered and the user is sent back to this entry
                    // form, whose non-submission branch then displays it.
                    return new RedirectPage(this, FrmAcCpInit.class.getSimpleName() + ".append");
                }
                // The success text quotes the supplier field value, and the redirect goes to the
                // list, where the message is shown.
                buff.setValue("msg", String.format("【%s】期初录入成功！", fdSupCode.getString()));
                return new RedirectPage(this, FrmAcCpInit.class.getSimpleName());
            } else {
                if (!jspPage.getValue(buff,"msg").trim().isEmpty()) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Calls the effect service with no arguments and always returns to the list, buffering either
     * a fixed success text or the service's message.
     */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            ServiceSign svr = FinanceServices.SvrAcCpInit.takeEffect.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "期初金额生效成功！" : svr.message());
            return new RedirectPage(this, FrmAcCpInit.class.getSimpleName());
        }
    }

    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // The supplier code comes from the link built in the list's delete cell; an empty or
            // missing value is rejected before any service call.
            String supCode = getRequest().getParameter("supCode");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, FrmAcCpInit.class.getSimpleName());
            }
            ServiceSign svr = FinanceServices.SvrAcCpInit.delete.callLocal(this, DataRow.of("sup_code_", supCode));
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, FrmAcCpInit.class.getSimpleName());
        }
    }

    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcCpInit")) {
            // Uses the same delete service as the single-row action but passes no supplier row,
            // and reports the result through the buffer the same way.
            ServiceSign svr = FinanceServices.SvrAcCpInit.delete.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, FrmAcCpInit.class.getSimpleName());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is delegated to the base class's default handling.
        return super.callDefault(funcId);
    }

    /**
     * Shows the generic import page for this menu; each added column maps a data field to the
     * header text expected in the spreadsheet, and "importExcel" is recorded as the function code.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("sup_code_", "供应商代码");
        page.addColumn("sup_name_", "供应商名称");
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
            ServiceSign svr = FinanceServices.SvrAcCpInit.appendAcSupInit.callLocal(handle, current);
            if (svr.isFail()) {
                // A failed call is turned into an exception so that the single catch below
                // produces the failure result with the service message.
                throw new WorkingException(svr.dataOut().message());
            }
            // The success result carries the UID_ returned by the service for the new record.
            return ImportResult.succeed(svr.dataOut().getInt("UID_"), "导入成功");
        } catch (Exception e) {
            // Any exception, including one thrown by the service call itself, becomes a failure
            // result for this row instead of propagating to the caller.
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
}
