package site.obvoro.finance.cp.forms;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * 应付对账单
 *
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        header.setPageTitle("应付对账单");

        UIFooter footer = pages.getFooter();
        footer.addButton("增加单据", "FrmTranCPBill.appendStep1");
        footer.addButton("导入对账单", "FrmTranCPBill.importExcel");

        UIToolbar toolbar = pages.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("应付对账单维护");

        UISheetUrl urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setSite("FrmTranCPBill.showCPDetail").setName("应付对账明细");
        urlSection.addUrl().setSite("FrmAPSourceToCP").setName("应付对账作业");
        urlSection.addUrl().setSite("FrmTranCPBill.importExcel").setName("导入应付对账单");
        urlSection.addUrl().setSite("FrmCpBillType").setName("应付类型维护");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill")) {
            pages.addCssFile("css/FrmMyWorkFlow.css");

            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // "-2" is the default status filter value passed to the search; the date range
            // defaults to today for both ends.
            dataRow.setValue("Status_", "-2");

            VuiForm form = new VuiForm(pages.getContent());
            form.action("FrmTranCPBill");
            form.buffer(buff);
            form.dataRow(dataRow);
            // Non-strict mode lets the form keep fields that are not declared as blocks, such as
            // values restored from the buffer.
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(FrmTranCPBill.class.getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(FrmTranCPBill.class.getSimpleName() + "_execute_search_pc");
            }
            form.addBlock(style.getString("对账批号", "TBNo_").autofocus(true)).display(display);
            form.addBlock(style.getDateRange("日期选择", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            form.addBlock(style.getCodeName("供应商简称", "SupCode_", new String[]{DialogConfig.showSupDialog()})).display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap));
            form.loadConfig(this);

            // Request values are only read when the "submit" parameter is present; otherwise
            // buffered or default values stay in the row.
            form.readAll(getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrTranCPBill.search.callLocal(this, form.dataRow());
            // A failed search stops before the grid and totals are built, leaving only the message
            // on the page.
            if (svr.isFail()) {
                pages.setMessage(svr.dataOut().message());
                return pages;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = pages.createGrid(pages.getContent(), dataOut);

            new ItField(grid);

            TBNoFieldNew tbNoCol = new TBNoFieldNew(grid, "对账批号", "TBNo_", "Status_");
            tbNoCol.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranCPBill.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, "对账日期", "TBDate_");
            new SupField(grid, "供应商简称", "SupCode_", "SupName_");
            new DoubleField(grid, "本期应付", "Amount_");
            new DoubleField(grid, "冲账金额", "BillAmount_");
            new StringField(grid, "币别", "Currency_", 4);
            new DateField(grid, "预估付款日", "DueDate_");
            RadioField createTypeCol = new RadioField(grid, "生成方式", "CreateType_", 4);
            createTypeCol.add(FinanceTools.CreateType.values()).setAlign("center");
            new StringField(grid, "备注", "Remark_", 8);
            // Line 1 is the second grid line, under each record, holding the sign-off progress.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);
            if (getClient().isPhone()) {
                // The status and creation-type text handlers are only needed when there are
                // records to render; an empty result shows the no-data block instead.
                if (!svr.dataOut().eof()) {
                    svr.dataOut().fields().get("Status_").onGetText((data) -> {
                        return SsrTemplateUtils.getTBNoFieldStatusNew(data.source());
                    });
                    svr.dataOut().fields().get("CreateType_").onGetText((data) -> {
                        return data.getEnum(FinanceTools.CreateType.class).name();
                    });
                } else {
                    new UINoData(pages.getContent());
                }
                grid.setBlock(new SsrBlock(this.getClass(), "excute_grid"));
            } else {
                // 签核进度行仅在有内容时显示
                grid.setBeforeOutput((row) -> {
                    // Only the line that carries CheckRecord is hidden when empty; the master line
                    // is left untouched by this check.
                    if (row.getFields().toString().contains("CheckRecord"))
                        row.setVisible(Utils.isNotEmpty(row.dataSet().getString("CheckRecord")));
                });
                // The extra line has a single data cell after the blank label cell, so spanning it
                // across every master-line field makes the sign-off progress use the full row
                // width.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            double amount = dataOut.records().stream().mapToDouble(ds -> {
                return ds.getDouble("Amount_");
            }).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> {
                return ds.getDouble("BillAmount_");
            }).sum();
            new StrongItem(sumSection).setName("本期应付").setValue(amount);
            new StrongItem(sumSection).setName("冲账金额").setValue(billAmount);
            // The outstanding amount is the total payable minus the total offset, rounded to two
            // decimals, so 1200.456 - 200.1 shows as 1000.36. The two totals above are summed over
            // every returned record without rounding.
            new StrongItem(sumSection).setName("待冲金额").setValue(Utils.roundTo(amount - billAmount, -2));

            // A message left in the buffer by appendHead is shown once and then cleared, so it
            // does not reappear on the next refresh.
            String msg = pages.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pages.setMessage(msg);
                buff.setValue("msg","");
            }

        }
        return pages;
    }

    /**
     * Stores the return target in the supplier picker's own buffer so that the chosen supplier
     * code is posted to appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranCPBill.appendHead");
            buff.setValue("proirPage", "FrmTranCPBill");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Receives the supplier code from the picker as "code". Failures are reported through the list
     * page's buffer because the redirect drops the current request.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill")) {
            String supCode = getRequest().getParameter("code");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "FrmTranCPBill");
            }
            DataRow dataRow = new DataRow();
            dataRow.setValue("SupCode_", supCode);
            ServiceSign svr = FinanceServices.SvrTranCPBill.append.callLocal(this, dataRow);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill");
            }

            // The service returns the new bill number in its head row, and the modify page opens
            // that bill directly.
            String tbNo = svr.dataOut().head().getString("TBNo_");

            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
        }
    }

}
