/*
 * Web form for entering opening bank balances. execute lists the balances returned by the search
 * service, adding a grid or a phone layout, a delete link per row and a total of amount_. append,
 * takeEffect, delete and deleteAll call the matching SvrAcBankInit services, and importExecute
 * reuses the append service for rows from an Excel import. All actions open the same per-user
 * MemoryBuffer keyed "FrmAcBankInit". The redirecting actions store a "msg" there, and execute
 * shows it once and then clears it.
 */
package site.obvoro.finance.bank.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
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

@Webform(module = "FrmCashManage", name = "资金期初录入", group = MenuGroupEnum.基本设置)
@Description("资金期初录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-13")
public class FrmAcBankInit extends CustomForm implements IimportExcel {

    @Override
    public IPage execute() {
        // Builds the list page: the search form fills the current row, the service searches with
        // it, and the results, footer buttons and total follow.
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle("资金期初录入");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            var helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("对存货的成本金额进行调整");
        }

        // The buffer is keyed by user code and form name, so each user shares one buffer across
        // all actions of this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {

            // The opening year-month comes from the corp setting and is shown read-only, so the
            // user cannot change it here.
            String ym = AccInitYearMonth.getYearMonth(this);
            DataRow current = new DataRow();
            current.setValue("ym_", ym);
            {
                var search = new VuiForm(jspPage.getContent());
                search.buffer(buff);
                search.dataRow(current);
                search.action(FrmAcBankInit.class.getSimpleName());
                search.templateId(FrmAcBankInit.class.getSimpleName() + "execute_search");
                var style = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(//
                        style.getString("银行名称", "bank_name_") //
                                .dialog(DialogConfig.showsaBankNameDialog()) //
                                .readonly(true)));
                search.addBlock(style.getString("开账年月", "ym_").readonly(true));
                search.loadConfig(this);
                // readAll copies submitted search values from the request into current, which is
                // then passed to the search service.
                search.strict(false);
                search.readAll(getRequest(), "submit");
            }

            var svr = FinanceServices.SvrAcBankInit.search.callLocal(this, current);
            // On failure the page returns early with only the message, with no list, footer, links
            // or total.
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
                {
                    var block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle.getString2("", "bank_name_"));
                    // The lambda reads bank_name_ from dataOut's current record as each row is
                    // rendered, so every delete link carries its own row's bank name.
                    block.slot2(chunkStyle.getCustomString("", "", () -> {
                        var url = new UrlRecord();
                        url.setSite("FrmAcBankInit.delete");
                        url.putParam("bank_name_", dataOut.getString("bank_name_"));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                    }));
                }
                {
                    var block = new VuiBlock2201(chunk);
                    block.slot0(blockStyle.getNumber("期初余额", "amount_"));
                    // The boolean final_ is shown as 已生效 when true and 未生效 when false.
                    block.slot1(chunkStyle.getCustomString("生效状态", "final_", () -> dataOut.getBoolean("final_") ? "已生效" : "未生效"));
                }
                {
                    VuiBlock1201 block = new VuiBlock1201(chunk);
                    block.slot0(blockStyle.getRowString2("备注", "remark_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("银行名称", "bank_name_", 4));
                grid.addBlock(gridStyle.getDouble("期初余额", "amount_").align(AlginEnum.right));
                grid.addBlock(gridCommonStyle.getCustomString("生效状态", "final_", () -> dataOut.getBoolean("final_") ? "已生效" : "未生效", 4));
                grid.addBlock(gridStyle.getString("备注", "remark_", 4));
                // This is the same delete link as the phone layout, pointing at delete with
                // bank_name_ as a request parameter.
                grid.addBlock(gridCommonStyle.getCustomString("操作", "", () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmAcBankInit.delete");
                    url.putParam("bank_name_", dataOut.getString("bank_name_"));
                    return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                }, 2)).display(0);
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("期初录入", "FrmAcBankInit.append");
                footer.addButton("生效", "FrmAcBankInit.takeEffect");
            }

            {
                UISheetUrl urlSection = new UISheetUrl(toolbar);
                urlSection.addUrl().setName("批量删除").setSite("FrmAcBankInit.deleteAll");
                urlSection.addUrl().setName("资金期初导入").setSite("FrmAcBankInit.importExcel");
            }

            // The total sums amount_ over all returned rows, for example 1000 and -200 give 800.
            var sr = new SumRecord(dataOut);
            sr.addField("amount_");
            sr.run();
            // 底部合计
            var lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");
            new StrongItem(lineSection).setName("期初金额").setValue(sr.getDouble("amount_"));

            // 提示消息
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage append() {
        // The form posts back to this same action, so one method both shows the blank form and
        // handles the submission.
        UICustomPage jspPage = new UICustomPage(this);

        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle("期初数据录入");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("期初余额请依照实际运营状态填写，该项将影响您的财务数据真实性！");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcBankInit.append");

            StringField fdBank = new StringField(form, "银行名称", "bank_name_");
            fdBank.setDialog("showsaBankNameDialog");
            fdBank.setReadonly(true);
            StringField fdAmount = new StringField(form, "期初金额", "amount_");
            new StringField(form, "备注", "remark_");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // An empty readAll result means nothing was submitted yet, so the blank form is
            // returned without validation.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }

            // Checks run in order: bank name present, then amount numeric, then amount not zero.
            // Negative amounts pass all three, since only zero is rejected.
            if (Utils.isEmpty(fdBank.getString())) {
                jspPage.setMessage("银行名称不允许为空！");
                return jspPage;
            }

            if (Utils.isNotNumeric(fdAmount.getString())) {
                jspPage.setMessage("金额必须是数字！");
                return jspPage;
            }

            if (fdAmount.getDouble() == 0) {
                jspPage.setMessage("期初金额不允许为零！");
                return jspPage;
            }

            // On success the page stays on this form with a confirmation rather than redirecting
            // to the list.
            var svr = FinanceServices.SvrAcBankInit.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            jspPage.setMessage("期初数据录入成功");
        }
        return jspPage;
    }

    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // Passes no data row, and the result message goes into the buffer for execute to show
            // after the redirect.
            var svr = FinanceServices.SvrAcBankInit.takeEffect.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "期初金额生效成功！" : svr.message());
            return new RedirectPage(this, FrmAcBankInit.class.getSimpleName());
        }
    }

    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // The bank name arrives as a query parameter from the delete links built in execute.
            String bankName = getRequest().getParameter("bank_name_");

            // A missing name skips the service call and only records an error message for the list
            // page.
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", "银行名称不允许为空！");
                return new RedirectPage(this, FrmAcBankInit.class.getSimpleName());
            }

            var tmp = DataRow.of("bank_name_", bankName);
            var svr = FinanceServices.SvrAcBankInit.delete.callLocal(this, tmp);
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, FrmAcBankInit.class.getSimpleName());
        }

    }

    public IPage deleteAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcBankInit")) {
            // Calls the same delete service as delete but with no data row, so no bank name is
            // passed.
            var svr = FinanceServices.SvrAcBankInit.delete.callLocal(this);
            buff.setValue("msg", svr.isOk() ? "删除成功！" : svr.message());
            return new RedirectPage(this, FrmAcBankInit.class.getSimpleName());
        }
    }

    public IPage importExcel() throws Exception {
        // The three import columns use the same field codes as the append form, so imported rows
        // match what the append service receives from that form.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("bank_name_", "银行名称");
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
            var svr = FinanceServices.SvrAcBankInit.append.callLocal(handle, current);
            // A service failure is raised as WorkingException and caught below, so each bad row
            // becomes a failed ImportResult instead of an exception.
            if (svr.isFail())
                throw new WorkingException(svr.dataOut().message());
            // On success the result carries the UID_ returned by the append service.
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
