/*
 * Builds the project account balance report: a search form for a project, a year-month range, an
 * account code range and whether unposted vouchers count, the SvrItemBookAll search on those
 * values, and either stacked blocks on phones or a grid elsewhere. Each result row shows opening,
 * period, year-to-date and closing debit and credit amounts, and its account code links to the
 * project subsidiary ledger with the row's code and name and the posting flag. Search values
 * persist in a per-user buffer named after this form, and that name is also passed to the ledger
 * link as buffKey.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.ssr.form.VuiForm;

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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module="TAcc" ,name="项目科目余额表", group=MenuGroupEnum.管理报表)
@Description("项目科目余额查询")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-06")
public class FrmItemBookAll extends CustomForm {
    
    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("项目科目余额表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("项目科目余额表");
        
        // Keyed by user code and form name; closing it at the end of the block also covers the
        // early return when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmItemBookAll")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Default input row: both bounds start at the current year-month, so an untouched
            // search covers a single month.
            DataRow dataIn = new DataRow();
            dataIn.setValue("StartYM_", new FastDate().getYearMonth());
            dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            search.action("FrmItemBookAll").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the account range and posting-flag fields start hidden under one template;
            // other clients use 选择显示 and a separate _pc template, while both year-month fields are
            // always forced visible.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            // The project picker fills ItemCode_ and ItemName_ together and is wrapped with a
            // custom search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("项目名称", "ItemCode_", new String[]{DialogConfig.accountingItemDialog(), "true"}).field("ItemCode_,ItemName_")));
            search.addBlock(formStyle.getDatetime("起始年月", "StartYM_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getDatetime("结束年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName("起始科目", "StartCode_", new String[]{"showAccountWindowDialog"}).field("StartCode_,accountName")).display(display);
            search.addBlock(formStyle.getCodeName("结束科目", "EndCode_", new String[]{"showAccountWindowDialog"}).field("EndCode_,endAccountName")).display(display);
            search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);
            // loadConfig comes before readAll; afterwards search.dataRow() holds the values that
            // the service and both link builders read.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The recalculation link is added before the service call, so it stays on the toolbar
            // even when the search fails.
            UISheetUrl calcSection = new UISheetUrl(toolbar);
            UrlRecord calcUrl = calcSection.addUrl();
            calcUrl.setName("项目科目余额回算");
            calcUrl.setSite("TWebSysDataCheck.calItemAcc");
            calcUrl.setTarget("TWebSysDataCheck.calItemAcc");
            
            ServiceSign svr = FinanceServices.SvrItemBookAll.search.callLocal(this,
                    search.dataRow());
            // On failure only the message is shown; no export link or result view is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setSite("FrmItemBookAll.export").setName("导出到Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            
            // Phones get stacked blocks over the same dataset instead of a grid, with the same
            // fields and number format as the grid columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockSyle = chunk.defaultStyle();
                var nameBlock = new VuiBlock2101(chunk);
                nameBlock.slot0(blockSyle.getIt());
                nameBlock.slot1(blockSyle.getRowString2("科目名称", "Name_"));
                var codeBlock = new VuiBlock1101(chunk);
                // This URL reads Code_ and Name_ from dataOut's current row rather than from a
                // record argument, and IsPosting from the search row at the moment the URL is
                // built.
                codeBlock.slot0(blockSyle.getRowString2("科目代码", "Code_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmItemSubsidiaryLedger");
                    url.putParam("Code_", dataOut.getString("Code_"));
                    url.putParam("Name_", dataOut.getString("Name_"));
                    url.putParam("IsPosting", search.dataRow().getString("IsPosting"));
                    url.putParam("buffKey", "FrmItemBookAll");
                    url.setTarget("FrmObjSubsidiaryLedger");
                    return url.getUrl();
                }));
                var initBlock = new VuiBlock2101(chunk);
                // #,##0.## groups thousands and keeps at most two decimals, e.g. 1234.5 shows as
                // 1,234.5 and 1000 as 1,000.
                initBlock.slot0(blockSyle.getRowNumber("期初借方余额", "InitDrAmount_").formatStyle("#,##0.##"));
                initBlock.slot1(blockSyle.getRowNumber("期初贷方余额", "InitCrAmount_").formatStyle("#,##0.##"));
                var periodBlock = new VuiBlock2101(chunk);
                periodBlock.slot0(blockSyle.getRowNumber("本期借方余额", "DrAmount_").formatStyle("#,##0.##"));
                periodBlock.slot1(blockSyle.getRowNumber("本期贷方余额", "CrAmount_").formatStyle("#,##0.##"));
                var yearBlock = new VuiBlock2101(chunk);
                yearBlock.slot0(blockSyle.getRowNumber("本年借方余额", "DrAmount2_").formatStyle("#,##0.##"));
                yearBlock.slot1(blockSyle.getRowNumber("本年贷方余额", "CrAmount2_").formatStyle("#,##0.##"));
                var endBlock = new VuiBlock2101(chunk);
                endBlock.slot0(blockSyle.getRowNumber("期末借方余额", "EndDrAmount_").formatStyle("#,##0.##"));
                endBlock.slot1(blockSyle.getRowNumber("期末贷方余额", "EndCrAmount_").formatStyle("#,##0.##"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 自增序号
                new ItField(grid);
                // 科目代码、科目名称
                StringField accCode = new StringField(grid, "科目代码", "Code_", 4);
                // Each code links to the project subsidiary ledger; buffKey names this form's
                // buffer and IsPosting carries the posting choice from the search row.
                accCode.createUrl((record, url) -> {
                    url.setSite("FrmItemSubsidiaryLedger");
                    url.putParam("Code_", record.getString("Code_"));
                    url.putParam("Name_", record.getString("Name_"));
                    url.putParam("IsPosting", search.dataRow().getString("IsPosting"));
                    url.putParam("buffKey", "FrmItemBookAll");
                    url.setTarget("FrmObjSubsidiaryLedger");
                });
                new StringField(grid, "科目名称", "Name_", 8);
                // 期初余额
                new DoubleField(grid, "期初借方余额", "InitDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "期初贷方余额", "InitCrAmount_", 6).setFormat("#,##0.##");
                // 本期发生额
                new DoubleField(grid, "本期借方余额", "DrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "本期贷方余额", "CrAmount_", 6).setFormat("#,##0.##");
                // 本年累计发生额
                new DoubleField(grid, "本年借方余额", "DrAmount2_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "本年贷方余额", "CrAmount2_", 6).setFormat("#,##0.##");
                // 期末余额
                new DoubleField(grid, "期末借方余额", "EndDrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "期末贷方余额", "EndCrAmount_", 6).setFormat("#,##0.##");
            }
        }
        return jspPage;
    }
    
    public IPage export() throws WorkingException {
        // Queues the Excel export under this form's name and export route; the toolbar link
        // supplies the service id and export key as parameters.
        return new ExportExcelQueue(this).export("FrmItemBookAll",
                "FrmItemBookAll.export");
    }
    
    @Override
    public String _call(String funcId) throws Exception {
        // Function ids go to the CustomForm default dispatcher, which is how the export entry
        // point is reached by name.
        return super.callDefault(funcId);
    }
    
}
