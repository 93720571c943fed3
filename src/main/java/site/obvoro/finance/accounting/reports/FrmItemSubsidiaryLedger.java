/*
 * Renders the project account subsidiary ledger: voucher-level debit, credit and balance rows for
 * a project, a year-month range and an account range, fetched from the SvrItemSubsidiaryLedger
 * search service. When opened with a Code_ parameter, it fills its search row from another form's
 * per-user buffer. That buffer is named by buffKey and defaults to FrmItemGeneralIedger. It then
 * narrows the range to that one account, which may be given in "account-project" form. Its own
 * search values are stored in a separate buffer keyed "FrmItemSubsidiaryLedger". Phone clients get
 * stacked blocks, and other clients get a grid. Both layouts link voucher numbers to
 * TFrmAccBook.modify.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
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
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "项目科目明细帐", group = MenuGroupEnum.管理报表)
@Submenu(order = 11, parent = "FrmItemBookAll", subname = "明细帐")
@Description("项目科目明细帐 是通过项目来对明细核算资料的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-06")
public class FrmItemSubsidiaryLedger extends CustomForm {

    /**
     * Builds the page in a fixed order: prefill the search row, add the form blocks, read the
     * request, call the service, add the export link, then render the results. readAll must come
     * after the blocks are added and the defaults are set so that submitted values take effect.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("项目科目明细帐");
        String buffKey = getRequest().getParameter("buffKey");
        // buffKey names the calling report's buffer. The general ledger's link sends none, so the
        // default reads that form's stored search. Callers such as FrmItemBookAll or FrmAccBookAll
        // can pass their own key.
        buffKey = Utils.isEmpty(buffKey) ? "FrmItemGeneralIedger" : buffKey;
        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmItemSubsidiaryLedger")) {
            // The caller's buffer is only read here, to copy its project and period into this
            // form's buffer.
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmItemSubsidiaryLedger").dataRow(new DataRow()).buffer(buff).strict(false);
                String code = getRequest().getParameter("Code_");
                String name = getRequest().getParameter("Name_");

                String name1 = getRequest().getParameter("Name1_");
                // Prefilling happens only on a drill-down with Code_. A plain visit keeps the
                // fresh empty DataRow and gets current-month defaults below.
                if (!Utils.isEmpty(code)) {
                    DataRow dataBuff = buff.getRecord();
                    DataRow dataBuff1 = buff1.getRecord();
                    dataBuff.copyValues(dataBuff1, "ItemCode_", "ItemName_");
                    dataBuff.setValue("StartYM_", dataBuff1.getString("YM_"));
                    dataBuff.setValue("EndYM_", dataBuff1.getString("YM_"));
                    // These two callers store a range under StartYM_/EndYM_ instead of a single
                    // YM_, so their range replaces the single-month copy made just above.
                    if ("FrmItemBookAll".equals(buffKey) || "FrmAccBookAll".equals(buffKey)) {
                        dataBuff.setValue("StartYM_", dataBuff1.getString("StartYM_"));
                        dataBuff.setValue("EndYM_", dataBuff1.getString("EndYM_"));
                    }
                    dataBuff.setValue("StartCode_", code);
                    dataBuff.setValue("EndCode_", code);
                    dataBuff.setValue("accountName", code + " " + name);
                    dataBuff.setValue("endAccountName", code + " " + name);
                    // 传入的科目代码为“科目-项目”形式时，拆分出科目与项目
                    if (!Utils.isEmpty(name1)) {
                        String[] iCode = code.split("-");
                        String[] iName = name1.split("`");
                        if (iCode.length > 1 && iName.length > 1) {
                            dataBuff.setValue("ItemCode_", iCode[1]);
                            dataBuff.setValue("ItemName_", iName[1]);
                            dataBuff.setValue("StartCode_", iCode[0]);
                            dataBuff.setValue("EndCode_", iCode[0]);
                            dataBuff.setValue("accountName", iCode[0] + " " + iName[0]);
                            dataBuff.setValue("endAccountName", iCode[0] + " " + iName[0]);
                        }
                    }
                    // The search now edits the buffer's own record, so the prefilled values are
                    // the ones shown and saved.
                    search.dataRow(dataBuff);
                }

                // Phone defaults to hidden optional fields with the base template; other clients
                // use selectable display and the "_pc" template. The account range and posting
                // checkbox below use this value.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                var formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("项目名称", "ItemCode_", DialogConfig.accountingItemDialog(), "true")
                        .field("ItemCode_,ItemName_")));
                // The year-month range is always shown and required, whatever the display mode
                // chosen above.
                search.addBlock(formStyle.getDatetime("起始年月", "StartYM_")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .required(true)).display(ViewDisplay.强制显示.ordinal());
                search.addBlock(formStyle.getDatetime("结束年月", "EndYM_")
                        .setKind(DatetimeKindEnum.YearMonth)
                        .required(true)).display(ViewDisplay.强制显示.ordinal());
                // Without a drill-down code, both ends of the range default to the current
                // year-month, giving a one-month query until the user changes it.
                if (Utils.isEmpty(code)) {
                    search.dataRow().setValue("StartYM_", new FastDate().getYearMonth());
                    search.dataRow().setValue("EndYM_", new FastDate().getYearMonth());
                }
                search.addBlock(formStyle.getCodeName("起始科目", "StartCode_", "showAccountWindowDialog")
                        .field("StartCode_,accountName")).display(display);
                search.addBlock(formStyle.getCodeName("结束科目", "EndCode_", "showAccountWindowDialog")
                        .field("EndCode_,endAccountName")).display(display);

                search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);
                // Loads the saved form config before readAll fills the row from request parameters
                // on "submit".
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 查询按钮
                ServiceSign svr = FinanceServices.SvrItemSubsidiaryLedger.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setSite("FrmItemSubsidiaryLedger.export").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // The phone layout binds blocks to the data set and renders one group of rows per
                // record: index with direction, account code and name, date with voucher link, the
                // three amounts, then the summary.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut).strict(false);
                    var blockStyle = chunk.defaultStyle();

                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(blockStyle.getRowString2("方向", "DrCr_"));

                    var block11 = new VuiBlock2101(chunk);
                    block11.slot0(blockStyle.getRowString2("科目编码", "Code_"));
                    block11.slot1(blockStyle.getRowString2("科目名称", "CodeName_"));

                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(blockStyle.getRowString2("日期", "TBDate_"));
                    // The URL is built when each record renders, so dataOut.getString reads the
                    // record current at that moment rather than the first row.
                    block2.slot1(blockStyle.getRowString2("凭证单号", "TBNo_").url(() -> {
                        var url = new UrlRecord();
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                        return url.getUrl();
                    }));
                    var block3 = new VuiBlock3101(chunk);
                    block3.slot0(blockStyle.getRowNumber("借方", "DrAmount_"));
                    block3.slot1(blockStyle.getRowNumber("贷方", "CrAmount_"));
                    block3.slot2(blockStyle.getRowNumber("余额", "Amount_"));
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("摘要", "Desc_"));
                } else {
                    // The desktop grid shows the same fields as the phone blocks, with column
                    // widths given by the last constructor argument.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new StringField(grid, "日期", "TBDate_", 4);
                    new StringField(grid, "科目编码", "Code_", 4);
                    new StringField(grid, "科目名称", "CodeName_", 8);
                    StringField s2 = new StringField(grid, "凭证单号", "TBNo_", 4);
                    s2.setAlign("center");
                    // The voucher link appends "-1" to TBNo_. For example, TBNo_ "AB001" opens
                    // TFrmAccBook.modify with tbNo "AB001-1".
                    s2.createUrl(((record, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", record.getString("TBNo_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    }));
                    new StringField(grid, "摘要", "Desc_", 8);
                    new DoubleField(grid, "借方", "DrAmount_", 4);
                    new DoubleField(grid, "贷方", "CrAmount_", 4);
                    new StringField(grid, "方向", "DrCr_", 2);
                    new DoubleField(grid, "余额", "Amount_", 4);
                }
            }
        }
        return jspPage;
    }

    /**
     * Handles the export link added after a successful search by queueing an Excel export under
     * this form's name and export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmItemSubsidiaryLedger", "FrmItemSubsidiaryLedger.export");
    }

    /**
     * Function ids such as "export" go to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
