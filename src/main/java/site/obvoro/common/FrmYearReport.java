package site.obvoro.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;

/**
 * A yearly report of one kind of document: per partner, the amount of each month of the year
 * (num1_ .. num12_) and of the whole year (total_num_), as the search service returns them. The
 * subclass names the document type, the partner columns, the service and what it adds.
 */
public abstract class FrmYearReport extends CustomForm {

    /** The document type the report counts (passed to the service as TB_). */
    protected abstract TBType getTB();

    /** What the month figures are ("金额"), used in the column captions. */
    protected abstract String dataSuffix();

    /** Adds the report's own search fields (display: the {@link ViewDisplay} ordinal to give them). */
    protected abstract void initSearchForm(VuiForm search, DataRow headIn, SsrFormStyleDefault style, int display);

    /** Adds the partner columns to the grid; the returned ones lead the report's column list. */
    protected abstract List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut);

    protected abstract void initHelp(UISheetHelp section);

    protected abstract void footerButton(UIFooter footer);

    /** The service that returns the report's rows for the search values. */
    protected abstract ServiceSign searchSign();

    /** Adds to the page after the grid is built; colList holds the report's columns in order. */
    protected abstract void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn,
            DataSet dataOut) throws DataValidateException;

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UISheetHelp help = new UISheetHelp(page.getToolBar());
        help.addLine(String.format("按年统计每月的%s%s", getTB().title(), dataSuffix()));
        initHelp(help);
        footerButton(page.getFooter());

        VuiForm search = new VuiForm(page.getContent());
        search.strict(false);
        DataRow headIn = search.dataRow();
        // The year defaults to the first four characters of the current year-month. A submitted
        // Year_ replaces it in readAll below.
        headIn.setValue("Year_", new Datetime().getYearMonth().substring(0, 4));
        SsrFormStyleDefault style = search.defaultStyle();
        search.addBlock(style.getString("统计年度", "Year_"));
        // The subclass's search fields all receive the ordinal of ViewDisplay.选择显示.
        initSearchForm(search, headIn, style, ViewDisplay.选择显示.ordinal());
        // This runs after the defaults are set, so request values override them.
        search.readAll(getRequest(), "submit");
        // TB_ is set after readAll, so a request cannot change the document type passed to the
        // service.
        headIn.setValue("TB_", getTB().name());

        // On failure the page shows only the service message, with no grid and no totals.
        ServiceSign svr = searchSign().callLocal(this, headIn);
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);
        // The list is copied so the month columns can be appended even if the subclass returns a
        // fixed list.
        List<AbstractField> colList = new ArrayList<>(tbCusField(grid, dataOut));
        // Insertion order is kept, so the summary shows months 1 to 12 and then the total.
        Map<String, Double> sums = new LinkedHashMap<>();
        for (int i = 1; i <= 12; i++) {
            // For example, with i = 3 and suffix 金额, the caption is "3月金额" and the field is num3_.
            colList.add(new DoubleField(grid, i + "月" + dataSuffix(), "num" + i + "_", 4));
            sums.put(i + "月" + dataSuffix(), sum(dataOut, "num" + i + "_"));
        }
        colList.add(new DoubleField(grid, "总" + dataSuffix(), "total_num_", 4));
        sums.put("总" + dataSuffix(), sum(dataOut, "total_num_"));
        // colList now holds the partner columns, then twelve month columns, then the total. The
        // sums are already computed.
        afterAttach(page, grid, colList, headIn, dataOut);

        UISheetLine section = new UISheetLine(page.getToolBar());
        section.setCaption(dataSuffix() + "汇总");
        // Each entry becomes one StrongItem in the summary line, in map order.
        sums.forEach((name, value) -> new StrongItem(section).setName(name).setValue(value));
        return page;
    }

    /**
     * This rewinds the data set and leaves its cursor past the last row. An empty set sums to 0.
     */
    private static double sum(DataSet dataSet, String field) {
        double result = 0;
        dataSet.first();
        while (dataSet.fetch())
            result += dataSet.getDouble(field);
        return result;
    }
}
