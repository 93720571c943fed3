/*
 * Builds a monthly stock movement report (opening stock, purchases, returns, sales, closing stock)
 * for one supplier, plus a detail page that lists the other-movement documents for one part.
 * execute reads the supplier code and month, calls the stock service's Search, and treats the last
 * returned row as the totals row. It shows those totals in the toolbar and lists the remaining
 * rows in a grid. Each grid row links to detail with its part code. detail reads the month and
 * part code through the same per-user buffer, which is keyed by user code and class name, calls
 * SearchOther for that month's date range, and lists the matching documents.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "进销存分析", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TSchInOutBalanceAnalysis extends CustomForm {

    /**
     * Main report page. The buffer stays open for the whole build and is closed by
     * try-with-resources on both the failure return and the normal return.
     */
    @Override
    public IPage execute() throws ParseException {
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进销存分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("进销存分析");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, //
                getUserCode(), TSchInOutBalanceAnalysis.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // The supplier code is read from the buffer or request only, never from the search
            // form, so the header link uses this value even if the form changes.
            String supCode = jspPage.getValue(buff, "supCode");

            // The supplier card link is built from supCode as read above, so it points at that
            // code even when it is empty.
            header.addLeftMenu(String.format("SupInfo?code=%s", supCode), "供应商资料卡");

            var search = jspPage.createSearch(buff);
            search.setAction("TSchInOutBalanceAnalysis");

            var fdYearMonth = new StringField(search, "起始年月", "YM_");
            fdYearMonth.setRequired(true);
            fdYearMonth.setPlaceholder("yyyyMM");
            fdYearMonth.setPattern("\\d{4}\\d{2}");
            fdYearMonth.setDialog(DialogConfig.showYMDialog());
            fdYearMonth.setAutofocus(true);
            // The current year-month is preset as the default before readAll runs; readAll is
            // called only after every search field and the button have been defined.
            search.current().setValue(fdYearMonth.getField(), new Datetime().getYearMonth());

            // Supplier entities are loaded so that getOrDefault can turn the code into its short
            // name. When no short name is found, the code itself is shown.
            var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            var fdSupCode = new CodeNameField(search, "选择供应商", "SupCode_");
            fdSupCode.setPlaceholder("请点击获取供应商");
            fdSupCode.setDialog(DialogConfig.showSupDialog());
            search.current().setValue(fdSupCode.getField(), supCode);
            // The code and name are written to both the current row and the search buffer, so the
            // selection is shown and also kept for the next request.
            search.getBuffer().setValue(fdSupCode.getField(), supCode);
            search.current().setValue(fdSupCode.getNameField(), supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            search.getBuffer().setValue(fdSupCode.getNameField(), supList.getOrDefault(SupInfoEntity::getShortName_, supCode));

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            String ym = fdYearMonth.getString();
            // For example, ym "202403" gives the first and last day of March 2024 as the range
            // sent to the service.
            String TBDate_From = new Datetime(ym).toMonthBof().toString();
            String TBDate_To = new Datetime(ym).toMonthEof().toString();

            // 查询数据
            var headIn = new DataRow();
            // Search fields are copied first and then overridden, so the explicit YearMonth_ and date
            // range values win over any same-named form values; SupCode_ takes the submitted form value.
            headIn.copyValues(search.current());
            headIn.setValue("YearMonth_", ym);
            headIn.setValue("TBDate_From", TBDate_From);
            headIn.setValue("TBDate_To", TBDate_To);
            headIn.setValue("SupCode_", search.current().getString(fdSupCode.getField()));

            // The failure check comes before any read of dataOut, so a failed call only shows its
            // message and no grid or totals.
            var svr = StockServices.TAppInOutBalanceAnalysis.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The last row of the service result is the totals row. Its six values must be read
            // before the delete below removes it.
            dataOut.last();
            double initStock = dataOut.getDouble("InitStock_"); // 期初库存
            double inNum = dataOut.getDouble("InNum_"); // 本期进货
            double inBackNum = dataOut.getDouble("InBackNum_"); // 本期退回
            double outNum = dataOut.getDouble("OutNum_"); // 本期销售
            double outBackNum = dataOut.getDouble("OutBackNum_"); // 本期退货
            double stock = dataOut.getDouble("Stock_"); // 期末库存

            // delete removes the current row, which is the last one after last(). The grid
            // therefore shows item rows only, without the totals row.
            dataOut.delete();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // Both the part column and the name/spec column are bound to CusPart_; the upstream
            // part number comes from PartCode_.
            var col1 = new StringField(grid, "商品料号 ", "CusPart_", 5);
            var col2 = new DescSpecField(grid, "品名规格", "CusPart_");
            col2.setShortName("");
            var col3 = new StringField(grid, "上游料号", "PartCode_", 5);
            var col4 = new DoubleField(grid, "期初库存", "InitStock_");
            var col5 = new DoubleField(grid, "本期进货", "InNum_");
            var col6 = new DoubleField(grid, "本期退回", "InBackNum_");
            var col7 = new DoubleField(grid, "本期销售", "OutNum_");
            var col8 = new DoubleField(grid, "本期退货", "OutBackNum_");
            var col9 = new DoubleField(grid, "其他进出", "OtherNum");
            var col10 = new DoubleField(grid, "期末库存", "Stock_");
            var opera = new OperaField(grid);
            opera.setWidth(4);
            opera.setValue("其他明细");
            opera.setShortName("");
            // The detail link passes the row's CusPart_ as partCode. detail then sends that value
            // to SearchOther as PartCode_.
            opera.createUrl((record, url) -> {
                url.setSite("TSchInOutBalanceAnalysis.detail");
                url.putParam("partCode", record.getString("CusPart_"));
            });

            UISheetLine section = new UISheetLine(toolbar);
            // These toolbar items show the totals taken from the removed last row, not sums
            // recomputed from the grid.
            new StrongItem(section).setName("期初").setValue(initStock);
            new StrongItem(section).setName("进货").setValue(inNum);
            new StrongItem(section).setName("退回").setValue(inBackNum);
            new StrongItem(section).setName("销售").setValue(outNum);
            new StrongItem(section).setName("退货").setValue(outBackNum);
            new StrongItem(section).setName("期末").setValue(stock);

            // On phones, each record is laid out as stacked lines with two columns per table line.
            // Otherwise the grid keeps the field order in which the columns were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

        }

        return jspPage;
    }

    /**
     * Detail page reached through the link built in execute. It opens the same buffer as execute,
     * so YM_ and partCode are read with the same getValue lookup as the search page.
     */
    public IPage detail() throws ParseException {
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进销存分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("进销存分析");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, //
                getUserCode(), TSchInOutBalanceAnalysis.class.getSimpleName())) {
            String YM = jspPage.getValue(buff, "YM_");
            String partCode = jspPage.getValue(buff, "partCode");

            // The date range is derived from YM exactly as in execute, so the detail covers the
            // same month as the report row it came from.
            String TBDate_From = new Datetime(YM).toMonthBof().toString();
            String TBDate_To = new Datetime(YM).toMonthEof().toString();

            // 查询数据
            var svr = StockServices.TAppInOutBalanceAnalysis.SearchOther.callLocal(this,
                    DataRow.of(
                            "TBDate_From", TBDate_From,
                            "TBDate_To", TBDate_To,
                            "PartCode_", partCode
                    ));


            // As in execute, a failed service call shows the message and returns the page with no
            // grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DateField(grid, "单据日期 ", "TBDate_");
            col1.setShortName("");
            var col2 = new TBLinkField(grid, "单据编号 ", "TBNo_");
            var col3 = new DoubleField(grid, "单序 ", "It_");
            // This column is not kept in a variable, so it is left out of the phone layout below
            // and appears only in the default layout.
            new DescSpecField(grid, "品名规格", "PartCode_");
            var col4 = new DoubleField(grid, "数量 ", "Num_");
            var col5 = new StringField(grid, "备注 ", "Remark_");

            // Phone layout: item number and date first, then document number with line number,
            // quantity, and remark.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Function calls are dispatched by the base class's callDefault with the given function id.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
