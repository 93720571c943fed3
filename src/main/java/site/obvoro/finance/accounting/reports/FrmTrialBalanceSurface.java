/*
 * Renders a trial balance report page: the search form reads a year-month, defaulting to the
 * current one, and an include-unposted-vouchers flag, then sends that row to the
 * SvrTrialBalanceSurface search service. If the call fails, the page shows only the service
 * message. If it succeeds, the service id and export key are placed in the export and print
 * toolbar links. The returned rows are then laid out as card blocks on phones or as a grid
 * elsewhere, and each account code links to FrmGeneralIedger for the searched month. export and
 * sendPrint are reached through those toolbar links.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 试算平衡表是定期地加计分类账各账户的借贷方发生及余额的合计数，用以检查
 * 借贷方是否平衡
 */

@Webform(module = "TAcc", name = "试算平衡表", group = MenuGroupEnum.管理报表)
@Description("试算平衡表是定期地加计分类账各账户的借贷方发生及余额的合计数，用以检查借贷方是否平衡")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-22")
public class FrmTrialBalanceSurface extends CustomForm {

    /**
     * The search buffer is opened for the whole method and bound to the form, so everything that
     * reads the search row, including the URL lambdas, runs while it is open.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("试算平衡表");

        // 查询条件
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTrialBalanceSurface")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Seeds the current year-month as the default query month; values read from the
            // request later can replace it.
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("FrmTrialBalanceSurface").buffer(searchBuff).dataRow(dataIn).strict(false);
            // Phones get the plain template and the unposted flag hidden by default; other clients
            // switch to the _pc template and make that flag selectable.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The month field is year-month only and required, and it is wrapped by the custom
            // search button so it sits beside the submit control.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDatetime("查询年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true)));
            search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);
            search.loadConfig(this);
            // Fills the form row from the request under the "submit" key; the service call below
            // takes this row as its input.
            search.readAll(getRequest(), "submit");

            // 服务
            ServiceSign svr = FinanceServices.SvrTrialBalanceSurface.search.callLocal(this, search.dataRow());
            // Returning here skips the export and print links and all result rendering, so a
            // failed query shows just the message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 导出到Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export action does not re-run the query; it is handed this call's service id and
            // export key.
            exportSection.addUrl().setSite("FrmTrialBalanceSurface.export").setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 发送打印
            UISheetUrl printSection = new UISheetUrl(toolbar);
            printSection.setCaption("打印报表");
            // The print link carries the same export key, but under the parameter name "key",
            // which is the name sendPrint reads.
            UrlRecord printUrl = printSection.addUrl();
            printUrl.setName("打印试算平衡表");
            printUrl.setSite("FrmTrialBalanceSurface.sendPrint");
            printUrl.putParam("service", svr.id());
            printUrl.putParam("key", svr.getExportKey());

            // Phone layout: each result record is rendered as a stack of blocks bound to dataOut.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock1101 itBlock = new VuiBlock1101(chunk);
                itBlock.slot0(blockStyle.getIt());

                VuiBlock2101 codeBlock = new VuiBlock2101(chunk);
                // This lambda reads dataOut's current record rather than a passed row, so it
                // relies on the chunk moving dataOut's cursor as it renders each record. It opens
                // FrmGeneralIedger in its own target with the month, code and name.
                codeBlock.slot0(blockStyle.getRowString2("科目代码", "Code_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", search.dataRow().getString("YM_"));
                    url.putParam("Code_", dataOut.getString("Code_"));
                    url.putParam("Name_", dataOut.getString("Name_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));
                codeBlock.slot1(blockStyle.getRowString2("科目名称", "Name_"));

                VuiBlock1101 initBlock = new VuiBlock1101(chunk);
                // Each amount is turned into text with String.valueOf on a double, so 1500 is
                // shown as "1500.0".
                initBlock.slot0(chunkStyle.getCustomRowString("前期余额", "InitAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("InitAmount_"));
                }));

                VuiBlock2101 drBlock = new VuiBlock2101(chunk);
                drBlock.slot0(chunkStyle.getCustomRowString("借方小计", "DrAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("DrAmount_"));
                }));
                // The counts are also read as doubles, so a count of 3 appears as "3.0".
                drBlock.slot1(chunkStyle.getCustomRowString("笔数", "DrNumber_", () -> {
                    return String.valueOf(dataOut.getDouble("DrNumber_"));
                }));

                VuiBlock2101 crBlock = new VuiBlock2101(chunk);
                crBlock.slot0(chunkStyle.getCustomRowString("贷方小计", "CrAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("CrAmount_"));
                }));
                crBlock.slot1(chunkStyle.getCustomRowString("笔数", "CrNumber_", () -> {
                    return String.valueOf(dataOut.getDouble("CrNumber_"));
                }));

                VuiBlock1101 totalBlock = new VuiBlock1101(chunk);
                totalBlock.slot0(chunkStyle.getCustomRowString("总余额", "EndAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("EndAmount_"));
                }));

            } else {
                // Desktop layout: unlike the phone lambdas, the code link here is built from the
                // record the grid passes in, not from dataOut's cursor.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField codeField = new StringField(grid, "科目代码", "Code_", 3);
                codeField.createUrl((record, url) -> {
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", search.dataRow().getString("YM_"));
                    url.putParam("Code_", record.getString("Code_"));
                    url.putParam("Name_", record.getString("Name_"));
                    url.setTarget("FrmGeneralIedger");
                });
                new StringField(grid, "科目名称", "Name_", 5);
                new DoubleField(grid, "前期余额", "InitAmount_", 4);
                new DoubleField(grid, "借方小计", "DrAmount_", 4);
                new DoubleField(grid, "笔数", "DrNumber_", 2);
                new DoubleField(grid, "贷方小计", "CrAmount_", 4);
                new DoubleField(grid, "笔数", "CrNumber_", 2);
                new DoubleField(grid, "总余额", "EndAmount_", 4);
            }

        }
        return jspPage;
    }

    // 导出
    public IPage export() throws WorkingException {
        // Queues an Excel export under this form's id, using the export action name that the
        // toolbar link points to.
        return new ExportExcelQueue(this).export("FrmTrialBalanceSurface", "FrmTrialBalanceSurface.export");
    }

    // 发送打印
    public IPage sendPrint() {
        // Writes the print class name, the page to return to, and the service id and key from the
        // print link into the user's FrmSendPrint buffer. The buffer is closed before the
        // redirect, so all values must be set inside this block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptTrialBalanceSurface");
            buff.setValue("lastUrl", "FrmTrialBalanceSurface");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes function ids through the default dispatcher, which is how execute, export and
        // sendPrint are reached.
        return super.callDefault(funcId);
    }
}
