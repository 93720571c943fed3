/*
 * Builds the account balance report page. A search form is bound to a per-user memory buffer.
 * Until a submit or page number arrives, the page shows only that form. Once one arrives, the
 * form's row goes to the finance search service, and the results render as cards on phones or as a
 * grid otherwise, with every account code linked to a ledger page. The export and print toolbar
 * links carry the service id and export key from that search, which export and sendPrint later
 * hand on.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope gives a fresh instance on each lookup, so the search state built in
 * execute is never shared between requests; the Permission code gates access to every entry point
 * of the form.
 */
@Description("各科目结余情况")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-12-06")
@Webform(module = "TAcc", name = "科目余额表", group = MenuGroupEnum.管理报表)
public class FrmAccBookAll extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("科目余额表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("科目余额表");

        // The buffer is keyed by user code and the name FrmAccBookAll, the same name later passed
        // as buffKey to the item and object ledger links; try-with-resources closes it before
        // execute returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmAccBookAll")) {
            // This single row is bound to the form, read from the request and then sent unchanged
            // to the search service, so its field names must match what the service expects.
            DataRow current = new DataRow();
            // Both ends of the month range start at the current year-month.
            current.setValue("StartYM_", new FastDate().getYearMonth());
            current.setValue("EndYM_", new FastDate().getYearMonth());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmAccBookAll.class.getSimpleName());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // Optional filters start hidden on phones but are user-selectable on PC; the template
            // id also differs by device, so each layout keeps its own configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmAccBookAll.class.getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmAccBookAll.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The start month is wrapped in the custom search button block, so the search trigger
            // sits beside the first required field.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style // 查询区
                            .getString("起始年月", "StartYM_")
                            .dialog(DialogConfig.showYMDialog())
                            .required(true)));
            // End month and level are forced visible on every device, unlike the optional filters
            // that follow the device-dependent display value.
            search.addBlock(style.getString("结束年月", "EndYM_")
                    .dialog(DialogConfig.showYMDialog())
                    .required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("起始科目", "StartCode_", "showAccountWindowDialog"))
                    .display(display);
            search.addBlock(style.getCodeName("结束科目", "EndCode_", "showAccountWindowDialog"))
                    .display(display);

            // Four fixed level options; whichever value is chosen reaches the service through the
            // level field of the bound row.
            FormStringField levelMap = style.getString("科目级别", "level");
            levelMap.toMap("4", "1");
            levelMap.toMap("8", "2");
            levelMap.toMap("12", "3");
            levelMap.toMap("16", "4");
            search.addBlock(levelMap)
                    .display(ViewDisplay.强制显示.ordinal());

            search.addBlock(style.getBoolean("包含未过账凭证", "IsPosting"))
                    .display(display);
            search.addBlock(style.getBoolean("辅助核算", "IsObj"))
                    .display(display);
            search.addBlock(style.getBoolean("余额为0不显示", "IsAmount"))
                    .display(display);
            search.addBlock(style.getBoolean("本期无发生额不显示", "IsMonth"))
                    .display(display);
            search.addBlock(style.getBoolean("本年无发生额不显示", "IsYear"))
                    .display(display);

            // Configuration is loaded before the request is read, and readAll uses "submit" as the
            // name of the parameter that marks a submission.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            /* 科目余额回算 */
            UISheetUrl calcSection = new UISheetUrl(toolbar);
            UrlRecord calcUrl = calcSection.addUrl();
            calcUrl.setName("科目余额回算");
            calcUrl.setSite("TWebSysDataCheck.calAcc");
            calcUrl.setTarget("TWebSysDataCheck.calItemAcc");

            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            // A page number alone also triggers the search, so paging through an earlier result
            // re-runs the query with the buffered criteria.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageno)) {
                return jspPage;
            }

            // On failure only the service message is shown; no export or print links are added,
            // because both need the id and export key of a successful call.
            ServiceSign svr = FinanceServices.SvrAccBookAll.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The service id and export key let the export entry rebuild the same result set
            // without resending the criteria.
            exportSection.addUrl()
                    .setSite("FrmAccBookAll.export")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            UISheetUrl printSection = new UISheetUrl(toolbar);
            printSection.setCaption("打印报表");
            UrlRecord printUrl = printSection.addUrl();
            printUrl.setName("打印科目余额表");
            printUrl.setSite("FrmAccBookAll.sendPrint");
            // Here the export key travels as "key"; sendPrint stores it back under "exportKey" for
            // the print form.
            printUrl.putParam("service", svr.id());
            printUrl.putParam("key", svr.getExportKey());

            // Phones get a card per row; every other client falls through to the grid branch
            // below.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getIt());
                // 科目
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // This cell supplier reads from dataOut's current record, so it relies on the
                // chunk positioning the dataset on each row before rendering it.
                block2.slot0(chunkCommonStyle.getCustomRowString("科目代码", "Code_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setText(dataOut.getString("Code_"));

                    // Routing depends on the code: "1405-P001" has a second segment starting with
                    // P and opens the item ledger; "1122-C001" opens the object ledger; "1001" has
                    // no hyphen and opens the plain ledger with the month range.
                    String[] code = dataOut.getString("Code_").split("-");
                    if (code.length > 1) {
                        if (code[1].startsWith("P")) {
                            url.setSite("FrmItemSubsidiaryLedger");
                            url.putParam("Code_", dataOut.getString("Code_"));
                            url.putParam("Name_", dataOut.getString("Name_"));
                            url.putParam("Name1_", dataOut.getString("Name1_"));
                            // Suffixed ledgers receive buffKey and the second name instead of
                            // StartYM_ and EndYM_.
                            url.putParam("buffKey", "FrmAccBookAll");
                            url.putParam("IsPosting", current.getString("IsPosting"));
                            url.setTarget("FrmItemSubsidiaryLedger");
                        } else {
                            url.setSite("FrmObjSubsidiaryLedger");
                            url.putParam("Code_", dataOut.getString("Code_"));
                            url.putParam("Name_", dataOut.getString("Name_"));
                            url.putParam("Name1_", dataOut.getString("Name1_"));
                            url.putParam("buffKey", "FrmAccBookAll");
                            url.putParam("IsPosting", current.getString("IsPosting"));
                            url.setTarget("FrmObjSubsidiaryLedger");
                        }
                    } else {
                        url.setSite("FrmSubsidiaryLedger");
                        url.putParam("StartYM_", current.getString("StartYM_"));
                        url.putParam("EndYM_", current.getString("EndYM_"));
                        url.putParam("Code_", dataOut.getString("Code_"));
                        url.putParam("Name_", dataOut.getString("Name_"));
                        url.putParam("IsPosting", current.getString("IsPosting"));
                        url.setTarget("FrmSubsidiaryLedger");
                    }
                    // The built link is returned as a string and becomes the cell content.
                    return url.toString();
                }));
                block2.slot1(chunkStyle.getRowString2("科目名称", "Name_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                // The pattern groups thousands and keeps at most two decimals, e.g. 1234.5 shows
                // as "1,234.5" and 1000 as "1,000".
                block3.slot0(chunkStyle.getNumber("期初借方余额", "InitDrAmount_").formatStyle("#,##0.##"));
                block3.slot1(chunkStyle.getNumber("期初贷方余额", "InitCrAmount_").formatStyle("#,##0.##"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle.getNumber("本期借方余额", "DrAmount_").formatStyle("#,##0.##"));
                block4.slot1(chunkStyle.getNumber("本期贷方余额", "CrAmount_").formatStyle("#,##0.##"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getNumber("本年累计借方余额", "DrAmount2_").formatStyle("#,##0.##"));
                block5.slot1(chunkStyle.getNumber("本年累计贷方余额", "CrAmount2_").formatStyle("#,##0.##"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(chunkStyle.getNumber("期末借方余额", "EndDrAmount_").formatStyle("#,##0.##"));
                block6.slot1(chunkStyle.getNumber("期末贷方余额", "EndCrAmount_").formatStyle("#,##0.##"));
            } else {
                // 詳細資料
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The number is the column width; the name column at 8 is twice as wide as each
                // amount column.
                StringField accCode = new StringField(grid, "科目代码", "Code_", 4); // 列-编号
                // Same routing rule as the phone cards, but it reads the row passed to the
                // callback, so it does not depend on the dataset cursor.
                accCode.createUrl((row, url) -> {
                    String[] code = row.getString("Code_").split("-");
                    if (code.length > 1) {
                        if (code[1].startsWith("P")) {
                            url.setSite("FrmItemSubsidiaryLedger");
                            url.putParam("Code_", row.getString("Code_"));
                            url.putParam("Name_", row.getString("Name_"));
                            url.putParam("Name1_", row.getString("Name1_"));
                            url.putParam("buffKey", "FrmAccBookAll");
                            url.putParam("IsPosting", current.getString("IsPosting"));
                            url.setTarget("FrmItemSubsidiaryLedger");
                        } else {
                            url.setSite("FrmObjSubsidiaryLedger");
                            url.putParam("Code_", row.getString("Code_"));
                            url.putParam("Name_", row.getString("Name_"));
                            url.putParam("Name1_", row.getString("Name1_"));
                            url.putParam("buffKey", "FrmAccBookAll");
                            url.putParam("IsPosting", current.getString("IsPosting"));
                            url.setTarget("FrmObjSubsidiaryLedger");
                        }
                    } else {
                        url.setSite("FrmSubsidiaryLedger");
                        url.putParam("StartYM_", current.getString("StartYM_"));
                        url.putParam("EndYM_", current.getString("EndYM_"));
                        url.putParam("Code_", row.getString("Code_"));
                        url.putParam("Name_", row.getString("Name_"));
                        url.putParam("IsPosting", current.getString("IsPosting"));
                        url.setTarget("FrmSubsidiaryLedger");
                    }
                });
                new StringField(grid, "科目名称", "Name_", 8); // 列-名稱
                new DoubleField(grid, "期初借方余额", "InitDrAmount_", 4).setFormat("#,##0.##"); // 列-期初借方余额
                new DoubleField(grid, "期初贷方余额", "InitCrAmount_", 4).setFormat("#,##0.##"); // 列-期初贷方余额
                new DoubleField(grid, "本期借方余额", "DrAmount_", 4).setFormat("#,##0.##");// 本期借方发生
                new DoubleField(grid, "本期贷方余额", "CrAmount_", 4).setFormat("#,##0.##");// 本期贷方发生
                new DoubleField(grid, "本年累计借方余额", "DrAmount2_", 4).setFormat("#,##0.##");// 本年累计借方发生
                new DoubleField(grid, "本年累计贷方余额", "CrAmount2_", 4).setFormat("#,##0.##");// 本年累计贷方发生
                new DoubleField(grid, "期末借方余额", "EndDrAmount_", 4).setFormat("#,##0.##");// 期末余额-借
                new DoubleField(grid, "期末贷方余额", "EndCrAmount_", 4).setFormat("#,##0.##");// 期末余额-贷
            }
        }
        // Reached after the buffer is closed on both the phone and grid paths.
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Hands the export to the queue under this form's name and export entry, which the toolbar
        // link targets with the service id and export key.
        return new ExportExcelQueue(this).export("FrmAccBookAll", "FrmAccBookAll.export");
    }

    public IPage sendPrint() {
        // This uses a separate buffer named FrmSendPrint, shared with the print form; the values
        // are written before the buffer closes and the redirect happens.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            // The print report class name and the return address tell the print form what to
            // render and where to come back to.
            buff.setValue("printClassName", "TRptAccBookAll");
            buff.setValue("lastUrl", "FrmAccBookAll");
            // The service id and key come straight from the print link's parameters, so this call
            // only works when reached through that link.
            buff.setValue("service", this.getRequest().getParameter("service"));
            buff.setValue("exportKey", this.getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
