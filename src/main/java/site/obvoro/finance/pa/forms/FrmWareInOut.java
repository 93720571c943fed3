/*
 * Builds the page that queries asset receipts, issues, scraps and returns over a date range. A
 * search form is seeded with the first day of the current month through today and bound to a
 * per-user memory buffer. It is read from the request, and its whole row is copied into the head
 * of a local search service call. If the call fails, the page comes back carrying only the
 * message. Otherwise the rows fill a grid with a remark sub-line, their quantities and amounts are
 * summed per document type into a toolbar line, and an Excel export link is added. export() queues
 * the Excel job, and _call uses default dispatch.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "pa", name = "资产进出查询", group = MenuGroupEnum.管理报表)
@Description("查询资产资料进库、领用、报废、还库明细")
@Permission("ware.tran.inout")
@Component
@Scope("prototype")
public class FrmWareInOut extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("资产进出查询");

        UIToolbar bar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(bar);
        help.addLine("查询资产资料进库、领用、报废、还库明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmWareInOut.class.getSimpleName())) {
            // Adds a client script call, clearNearHidden(), to the page output.
            page.addScriptCode((html) -> html.println("clearNearHidden();"));

            DataRow headIn = new DataRow();
            // Default range runs from the first day of the current month through today. Both
            // bounds are required and use the yyyy-MM-dd pattern.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());

            var form = new VuiForm(page.getContent());
            form.action(FrmWareInOut.class.getSimpleName());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            // Phones use the default-hidden display and the mobile template for the department and
            // custodian filters. Other clients switch to selectable display and the "_pc"
            // template.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = form.defaultStyle();

            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .fixed(form);
            form.addBlock(style.getCodeName("部门", "DeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(display);
            form.addBlock(style.getCodeName("保管人", "UserCode_", DialogConfig.showWorker()))
                    .display(display);
            // An empty value means all types. AJ (returns) is a literal code here, while the other
            // options come from TBType names.
            form.addBlock(style.getString("单据类别", "TB_")
                    .toMap("", "所有类别")
                    .toMap(TBType.AF.name(), TBType.AF.name() + ".进库单")
                    .toMap(TBType.BD.name(), TBType.BD.name() + ".领用单")
                    .toMap("AJ", "AJ.还库单")
                    .toMap(TBType.BF.name(), TBType.BF.name() + ".处置单"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            var svr = new LocalService(this, FinanceServices.SvrWareInOut.search.id());
            // Every field of the form row, including the search text, date range, department,
            // custodian and type, is copied into the request head.
            svr.dataIn().head().copyValues(form.dataRow());
            // On failure the page returns early with just the message, so no grid, totals or
            // export link are built.
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }

            DataSet dataIn = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataIn);
            var field = new ItField(grid);

            // The document number field is built from TBNo_ together with the It_ column.
            TBLinkField tbNo = new TBLinkField(grid, "单号", "TBNo_", "It_");
            DateField tbDate = new DateField(grid, "日期", "TBDate_");
            StringField wareName = new StringField(grid, "资产名称", "WareName_", 4);
            wareName.setShortName("").setReadonly(true);
            StringField wareSpec = new StringField(grid, "型号", "WareSpec_", 4);
            wareSpec.setReadonly(true);
            StringField unit = new StringField(grid, "单位", "Unit_", 3);
            unit.setAlign("center");
            StringField userName = new StringField(grid, "保管人", "UserName_", 4);
            StringField dept = new StringField(grid, "部门", "DeptName_", 5);
            StringField type = new StringField(grid, "类型", "TypeName_", 3);
            type.setAlign("center");
            DoubleField num = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField amount = new DoubleField(grid, "金额", "OriAmount_", 3);

            // The grid's second line holds an empty cell followed by the remark. The remark cell
            // spans the master line's field count minus one. For example, with 10 master fields it
            // spans 9, so the blank cell and the remark together fill the row width.
            AbstractGridLine line1 = grid.getLine(1);
            StringField blank = new StringField(line1, "", "blank");
            StringField remark = new StringField(line1, "备注", "Remark_", 12);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones get stacked lines: the row marker with the name and spec, then pairs laid out
            // as small tables. The remark-hiding hook below applies only to other clients.
            if (getClient().isPhone()) {
                grid.addLine().addItem(field, wareName, wareSpec);
                grid.addLine().addItem(tbNo, tbDate).setTable(true);
                grid.addLine().addItem(unit, dept).setTable(true);
                grid.addLine().addItem(type, userName).setTable(true);
                grid.addLine().addItem(num, amount).setTable(true);
            } else {
                // 备注为空时不显示备注行
                grid.setBeforeOutput((line) -> {
                    String remarkvalue = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remarkvalue));
                });
            }

            // Running totals for each document type, filled from the full result set in one pass.
            double inNum = 0, inAmount = 0,
                   outNum = 0, outAmount = 0,
                   ScrapNum = 0, ScrapAmount = 0,
                   retNum = 0, retAmount = 0;

            // Rewinds the dataset before fetching, so the loop covers every row from the first.
            dataIn.first();
            while (dataIn.fetch()) {
                // Each row lands in exactly one bucket. AF counts as received, BD as issued and BF
                // as scrapped, and any other type, including AJ, counts as returned. For example,
                // rows AF 2/100, BD 1/50 and AJ 1/30 give received 2/100, issued 1/50 and returned
                // 1/30.
                if (TBType.AF.name().equals(dataIn.getString("TB_"))) {
                    inNum += dataIn.getDouble("Num_");
                    inAmount += dataIn.getDouble("OriAmount_");
                    continue;
                }
                if (TBType.BD.name().equals(dataIn.getString("TB_"))) {
                    outNum += dataIn.getDouble("Num_");
                    outAmount += dataIn.getDouble("OriAmount_");
                    continue;
                }
                if (TBType.BF.name().equals(dataIn.getString("TB_"))) {
                    ScrapNum += dataIn.getDouble("Num_");
                    ScrapAmount += dataIn.getDouble("OriAmount_");
                    continue;
                }
                retNum += dataIn.getDouble("Num_");
                retAmount += dataIn.getDouble("OriAmount_");
            }

            UISheetLine sumLine = new UISheetLine(bar);
            sumLine.setCaption("数据合计");
            new StrongItem(sumLine).setName("进库数量").setValue(inNum);
            new StrongItem(sumLine).setName("进库金额").setValue(inAmount);
            // The issued totals come from the BD rows counted above.
            new StrongItem(sumLine).setName("出库数量").setValue(outNum);
            new StrongItem(sumLine).setName("出库金额").setValue(outAmount);
            new StrongItem(sumLine).setName("报废数量").setValue(ScrapNum);
            new StrongItem(sumLine).setName("报废金额").setValue(ScrapAmount);
            new StrongItem(sumLine).setName("还库数量").setValue(retNum);
            new StrongItem(sumLine).setName("还库金额").setValue(retAmount);

            // 导出excel
            UISheetExportUrl exportUrl = new UISheetExportUrl(bar);
            // The export link uses the service name and this call's export key, so the export
            // matches the query just run.
            exportUrl.addUrl()
                    .setSite(FrmWareInOut.class.getSimpleName() + ".export")
                    .setName("导出到Excel")
                    .putParam("service", svr.service())
                    .putParam("exportKey", svr.getExportKey());
        }
        // Reached after the buffer has been closed by the try-with-resources block.
        return page;
    }

    /**
     * Queues the Excel export under this form's name, with the ".export" action as its entry
     * point.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export(FrmWareInOut.class.getSimpleName(),
                FrmWareInOut.class.getSimpleName() + ".export");
    }

    /**
     * Every action, including "export", goes through the base class default dispatch.
     */
    @Override
    public String _call(String action) throws Exception {
        return super.callDefault(action);
    }

}
