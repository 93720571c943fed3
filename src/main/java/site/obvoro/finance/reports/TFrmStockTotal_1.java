/*
 * Builds a stock-value report that groups totals by category, by brand or by warehouse, and lets
 * the user drill down from a category to its middle classes and then to series, or from a brand to
 * its categories. execute builds a search form whose selectType value picks one of the three
 * top-level views. Each view and each drill-down page follows the same steps: call a stock
 * service, read the count and amount from the row whose Code_ is "合计", build a pie chart from a
 * copy of the rows on non-phone clients, reformat the numeric columns as display strings, then
 * render either a phone block layout or a desktop grid. Drill-down links pass the clicked row's
 * Code_ as a URL parameter. The detail pages read those parameters through per-user MemoryBuffer
 * keys: class1_detail and class2_detail share one key, and brand_detail uses another.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.finance.entity.ChartData;

/**
 * The page is registered under module TAcc in the management report menu group, and the Permission
 * annotation limits access to holders of the "stock.report.balance" permission code.
 */
@Webform(module = "TAcc", name = "分类库存统计", group = MenuGroupEnum.管理报表)
@Permission("stock.report.balance")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-29")
public class TFrmStockTotal_1 extends CustomForm {
    /**
     * Used only in the JsonProcessingException handlers of the chart blocks, so a chart
     * serialization failure is logged rather than failing the page.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmStockTotal_1.class);

    /**
     * Builds the page shell and the grouping selector, then hands the same page object to
     * stockTotal_1, stockTotal_2 or stockTotal_3, which fill its toolbar and content and return
     * it.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The chart script emitted later calls ChartStockPie on the element with id "chart", which
        // is not defined in this class. These script and style includes are the page's only script
        // sources, and every view and detail page adds the same three.
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("分类库存统计");

        // buffer
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmStockTotal_1.class.getSimpleName())) {
            // searchForm
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // The default row sets selectType to "1", the brand view. The form is tied to a
                // buffer keyed by user code and class simple name, and readAll below fills the row
                // from the request, so either source can replace this default.
                DataRow dataIn = new DataRow();
                dataIn.setValue("selectType", "1");
                // The form posts back to this page's default entry, so a new choice re-runs
                // execute rather than calling a view method directly.
                search.action("TFrmStockTotal_1").buffer(buff).dataRow(dataIn).strict(false);
                // The template id gets a "_pc" suffix for non-phone clients, so phone and desktop
                // resolve different form templates.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!this.isPhone()) {
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The option codes "0", "1" and "2" are the values the switch below dispatches on.
                // A new option needs both a toMap entry here and a case in the switch.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("选择条件", "selectType")
                                .toMap("0", "按大类统计")
                                .toMap("1", "按品牌统计")
                                .toMap("2", "按仓别统计")
                ));
                // readAll must run before selectType is read below, otherwise a submitted choice
                // would not affect which view is built.
                search.loadConfig(this);
                search.readAll(super.getRequest(), "submit");
            }

            // Case 0 selects the category view and case 1 the brand view. Every other integer,
            // including 2, falls to the warehouse view through the default branch.
            int selectType = search.dataRow().getInt("selectType");
            switch (selectType) {
                case 0:
                    return stockTotal_1(jspPage);
                case 1:
                    return stockTotal_2(jspPage);
                default:
                    return stockTotal_3(jspPage);
            }
        }
    }

    /**
     * Turns report rows into pie slices and legend names, and deletes the "合计" total row from ds
     * along the way. For that reason callers pass a copy and not the DataSet they later render.
     * Leading rows become named slices, and the rows after the last named slice are summed into a
     * single "其他" slice.
     */
    public static void setChartData(DataSet ds, List<ChartData> pieData, List<String> legendData) {
        // locate positions ds on the total row, so delete removes exactly that row. Without this
        // step the total would appear as a slice as large as all the others combined.
        if (ds.locate("Code_", "合计")) {
            ds.delete();
        }
        int recNo = 0;
        ds.first();
        while (ds.fetch()) {
            // A negative Amount_ ends the named slices. That row and every row after it fall into
            // the remainder sum below, where they reduce "其他".
            if (ds.getDouble("Amount_") < 0.00) {
                break;
            }
            // The check runs before the row is added, so the record at position 10 never becomes a
            // named slice. It and every later row go into the remainder.
            if (ds.recNo() == 10) {
                break;
            }
            ChartData cd = new ChartData();
            cd.setName(ds.getString("Code_"));
            // The slice value is the Amount_ field read as a string. The rows are still
            // unformatted here, so the chart receives raw numbers without thousands separators.
            cd.setValue(ds.getString("Amount_"));
            pieData.add(cd);
            legendData.add(ds.getString("Code_"));
            // Records the position of the last row added. The value stays 0 when the first row is
            // negative or ds is empty, and in that case the sum below starts from the beginning.
            recNo = ds.recNo();
        }
        // Moves back to the last named slice so that the next fetch loop continues with the rows
        // after it.
        ds.setRecNo(recNo);
        double amount = 0.00;
        while (ds.fetch()) {
            amount += ds.getDouble("Amount_");
        }
        // The "其他" slice is added only for a positive remainder. Example: remainder amounts 40 and
        // -50 sum to -10, so no slice is added; amounts 40 and 15 add a slice of 55.0.
        if (amount > 0.00) {
            ChartData cd = new ChartData();
            cd.setName("其他");
            cd.setValue(String.valueOf(amount));
            pieData.add(cd);
            legendData.add("其他");
        }
    }

    /**
     * Category view. It queries Search_StockTotal_1 with an empty row, so there is no category
     * filter, and each grid row links to class1_detail for its Code_.
     */
    public IPage stockTotal_1(UICustomPage jspPage) {
        // subForm toolBar
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("分类库存统计，商品类别");
        }
        // searchData
        ServiceSign svr = StockServices.TAppPartStock.Search_StockTotal_1.callLocal(this, new DataRow());
        // On failure only the message is set and building continues with whatever dataOut holds.
        // The detail pages return early at this point instead.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
        }
        // dataSum 数据合计
        DataSet dataOut = svr.dataOut();
        double tCount = 0, tAmount = 0;
        // Both summary figures stay 0 when the service returns no "合计" row. locate moves dataOut's
        // current record to that row, which is why the two getDouble calls read the totals.
        if (svr.dataOut().locate("Code_", "合计")) {
            tCount = dataOut.getDouble("Count_");
            tAmount = dataOut.getDouble("Amount_");
        }
        // section
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption("数据合计");
        new StrongItem(section).setName("笔数").setValue(tCount);
        new StrongItem(section).setName("金额").setValue(tAmount);
        // chart
        if (!this.getClient().isPhone()) {
            DataSet ds = new DataSet();
            ds.appendDataSet(svr.dataOut());
            List<ChartData> pieData = new ArrayList<>();
            List<String> legendData = new ArrayList<>();
            {
                UISpan chart = new UISpan(jspPage.getContent());
                chart.setId("chart");
                // The chart is drawn into this empty span, and the emitted script finds it by the
                // id "chart".
                chart.setText("");
                setChartData(ds, pieData, legendData);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Both lists are serialized before the script lambda is registered, so a
                    // serialization failure is caught here. In that case no script is added and
                    // the span stays empty.
                    String pieJson = mapper.writeValueAsString(pieData);
                    String legendJson = mapper.writeValueAsString(legendData);
                    jspPage.addScriptCode(html -> {
                        // The setTimeout wrapper with a zero delay defers chart creation until the
                        // current script run has finished. This applies to every chart block in
                        // the class.
                        html.println("setTimeout(function(){");
                        html.println("var data = %s;", pieJson);
                        html.println("var legendData = %s;", legendJson);
                        html.println("var cp = new ChartStockPie('chart', legendData, data);");
                        html.println("cp.title_text = '商品库存金额统计-按商品类别';");
                        html.println("cp.series_name = '依商品大类分析';");
                        html.println("cp.init();");
                        html.println("}, 0);");
                    });
                } catch (JsonProcessingException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // dataGrid
        while (dataOut.fetch()) {
            dataOut.setValue("Stock_", Utils.formatFloat(",#####.##", dataOut.getDouble("Stock_")));
            dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
            dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
        }

        // Phone clients get stacked blocks per row and desktop clients get a column grid. Both
        // bind the same reformatted dataOut.
        if (super.getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.strict(false);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();
            VuiBlock3101 block1 = new VuiBlock3101(chunk);
            block1.slot0(style.getIt());
            block1.slot1(style.getString2("大类", "Code_").hideTitle(true));
            // The link supplier reads Code_ from dataOut's current record at the time it is
            // called, so each rendered row links to class1_detail with its own category as the
            // class1 parameter.
            block1.slot2(style.getOpera(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmStockTotal_1.class1_detail");
                url.putParam("class1", dataOut.getString("Code_"));
                return url.getUrl();
            }));
            VuiBlock3201 block2 = new VuiBlock3201(chunk);
            block2.slot0(style.getString2("总笔数", "Num_"));
            block2.slot1(style.getString2("有库存笔数", "Count_"));
            block2.slot2(style.getString2("库存总数", "Stock_"));
            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            block3.slot0(style.getRowString2("金额", "Amount_"));
            block3.slot1(style.getRowString2("金额占比", "AmountPercent_"));
        } else {
            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.dataSet(dataOut);
            // The template id is distinct per view (_stockTotal_1_grid, _stockTotal_2_grid,
            // _stockTotal_3_grid), so each grid has its own layout key.
            grid.templateId(this.getClass().getSimpleName() + "_stockTotal_1_grid");
            {
                SsrGridStyleDefault style = grid.defaultStyle();
                grid.addBlock(style.getIt());
                grid.addBlock(style.getString("大类", "Code_", 4));
                grid.addBlock(style.getString("总笔数", "Num_", 4, "right"));
                grid.addBlock(style.getString("有库存笔数", "Count_", 5, "right"));
                grid.addBlock(style.getString("库存总数", "Stock_", 7, "right"));
                grid.addBlock(style.getString("金额", "Amount_", 7, "right"));
                grid.addBlock(style.getString("金额占比", "AmountPercent_", 5, "right"));
                // Desktop counterpart of the phone link above. It builds the same class1_detail
                // URL from the current row's Code_.
                grid.addBlock(style.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmStockTotal_1.class1_detail");
                    url.putParam("class1", dataOut.getString("Code_"));
                    return url.getUrl();
                });
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * Middle-class breakdown for one category, reached from the category view's links. class1 is
     * read through a buffer keyed by user code and "TFrmStockTotal_1.detail", the same key
     * class2_detail uses.
     */
    public IPage class1_detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");
        // header
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("中类明细");
        // toolbar
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("分类库存统计，中类明细");
        // 数据验证
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmStockTotal_1.class.getSimpleName() + ".detail")) {
            String class1 = jspPage.getValue(buff, "class1");
            // A missing or empty class1 returns the page with only the message set, before any
            // service call or chart.
            if (class1 == null || "".equals(class1)) {
                jspPage.setMessage("商品大类不允许为空！");
                return jspPage;
            } else {
                // The help lines are rendered as HTML, as the anchor markup in stockTotal_3's help
                // shows, so the category value is escaped before being embedded.
                help.addLine(String.format("当前大类：%s", StringEscapeUtils.escapeHtml4(class1)));
            }
            // searchData
            ServiceSign svr = StockServices.TAppPartStock.Search_StockTotal_1.callLocal(this,
                    DataRow.of("Class1_", class1));
            // Unlike the top-level views, a failed query returns right away with just the message.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // dataSum 数据合计
            DataSet dataOut = svr.dataOut();
            double tCount = 0, tAmount = 0;
            if (svr.dataOut().locate("Code_", "合计")) {
                tCount = dataOut.getDouble("Count_");
                tAmount = dataOut.getDouble("Amount_");
            }
            // section
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption("数据合计");
            new StrongItem(section).setName("笔数").setValue(tCount);
            new StrongItem(section).setName("金额").setValue(tAmount);
            // chart
            if (!this.getClient().isPhone()) {
                DataSet ds = new DataSet();
                ds.appendDataSet(svr.dataOut());
                List<ChartData> pieData = new ArrayList<>();
                List<String> legendData = new ArrayList<>();
                {
                    UISpan chart = new UISpan(jspPage.getContent());
                    chart.setId("chart");
                    chart.setText("");
                    setChartData(ds, pieData, legendData);
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String pieJson = mapper.writeValueAsString(pieData);
                        String legendJson = mapper.writeValueAsString(legendData);
                        jspPage.addScriptCode(html -> {
                            html.println("setTimeout(function(){");
                            html.println("var data = %s;", pieJson);
                            html.println("var legendData = %s;", legendJson);
                            html.println("var cp = new ChartStockPie('chart', legendData, data);");
                            html.println("cp.title_text = '商品库存金额统计-按商品大类/中类';");
                            html.println("cp.series_name = '依商品品牌下大类分析';");
                            html.println("cp.init();");
                            html.println("}, 0);");
                        });
                    } catch (JsonProcessingException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

            // dataGrid
            while (dataOut.fetch()) {
                dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
                dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
            }

            if (super.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("商品中类", "Code_"));
                // The link carries both the current class1 and the row's Code_ as class2, because
                // class2_detail rejects the request when either value is empty.
                block1.slot2(style.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmStockTotal_1.class2_detail");
                    url.putParam("class1", class1);
                    url.putParam("class2", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                VuiBlock3101 block2 = new VuiBlock3101(chunk);
                block2.slot0(style.getRowString2("总笔数", "Num_"));
                block2.slot1(style.getRowString2("有库存笔数", "Count_"));
                block2.slot2(style.getRowString2("库存总数", "Stock_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString2("金额", "Amount_"));
                block3.slot1(style.getRowString2("金额占比", "AmountPercent_"));
            } else {
                // This grid is built with field objects on a DataGrid instead of VuiGrid blocks,
                // and it sets no template id or saved config.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    // It_ is the rank column. Setting an empty short name leaves the column
                    // without a short label.
                    StringField it = new StringField(grid, "排名", "It_", 2);
                    it.setShortName("");
                    it.setAlign("center");
                    StringField col1 = new StringField(grid, "商品中类", "Code_", 4);
                    col1.setAlign("center");
                    DoubleField col5 = new DoubleField(grid, "总笔数", "Num_");
                    col5.setAlign("right");
                    DoubleField col2 = new DoubleField(grid, "有库存笔数", "Count_", 4);
                    col2.setAlign("right");
                    DoubleField col6 = new DoubleField(grid, "库存总数", "Stock_");
                    col6.setAlign("right");
                    StringField col3 = new StringField(grid, "金额", "Amount_", 7);
                    col3.setAlign("right");
                    StringField col4 = new StringField(grid, "金额占比", "AmountPercent_", 4);
                    col4.setAlign("right");
                    // createUrl builds the link from the row passed in as ds, adding the fixed
                    // class1 and that row's Code_ as class2.
                    new OperaField(grid).setValue("内容").createUrl((ds, url) ->
                            url.setSite("TFrmStockTotal_1.class2_detail").putParam("class1", class1)
                                    .putParam("class2", ds.getString("Code_")));
                }
            }
        }
        return jspPage;
    }

    /**
     * Series breakdown for one category and middle class, reached from class1_detail. It reads
     * class1 and class2 through the same buffer key as class1_detail.
     */
    public IPage class2_detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");
        // header
        UIHeader header = jspPage.getHeader();
        // The back link passes no class1 parameter, because class1_detail reads class1 through the
        // same buffer key used here.
        header.addLeftMenu("TFrmStockTotal_1.class1_detail", "中类明细");
        header.setPageTitle("系列明细");
        // toolbar
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("分类库存统计，系列明细");
        // 数据验证
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmStockTotal_1.class.getSimpleName() + ".detail")) {
            String class1 = jspPage.getValue(buff, "class1");
            // Both filter values must be present before querying. Each empty case returns the page
            // with only a message set.
            if (class1 == null || "".equals(class1)) {
                jspPage.setMessage("商品大类不允许为空！");
                return jspPage;
            }
            String class2 = jspPage.getValue(buff, "class2");
            if (Utils.isEmpty(class2)) {
                return jspPage.setMessage("商品中类不允许为空！");
            }
            help.addLine(String.format("当前大类：%s", StringEscapeUtils.escapeHtml4(class1)));
            help.addLine(String.format("当前中类：%s", StringEscapeUtils.escapeHtml4(class2)));
            // searchData
            ServiceSign svr = StockServices.TAppPartStock.Search_StockTotal_1.callLocal(this,
                    DataRow.of("Class1_", class1, "Class2_", class2));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // dataSum 数据合计
            DataSet dataOut = svr.dataOut();
            double tCount = 0, tAmount = 0;
            if (svr.dataOut().locate("Code_", "合计")) {
                tCount = dataOut.getDouble("Count_");
                tAmount = dataOut.getDouble("Amount_");
            }
            // section
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption("数据合计");
            new StrongItem(section).setName("笔数").setValue(tCount);
            new StrongItem(section).setName("金额").setValue(tAmount);
            // chart
            if (!this.getClient().isPhone()) {
                DataSet ds = new DataSet();
                ds.appendDataSet(svr.dataOut());
                List<ChartData> pieData = new ArrayList<>();
                List<String> legendData = new ArrayList<>();
                {
                    UISpan chart = new UISpan(jspPage.getContent());
                    chart.setId("chart");
                    chart.setText("");
                    setChartData(ds, pieData, legendData);
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String pieJson = mapper.writeValueAsString(pieData);
                        String legendJson = mapper.writeValueAsString(legendData);
                        jspPage.addScriptCode(html -> {
                            html.println("setTimeout(function(){");
                            html.println("var data = %s;", pieJson);
                            html.println("var legendData = %s;", legendJson);
                            html.println("var cp = new ChartStockPie('chart', legendData, data);");
                            html.println("cp.title_text = '商品库存金额统计-按商品中类/系列';");
                            html.println("cp.series_name = '依商品品牌下大类分析';");
                            html.println("cp.init();");
                            html.println("}, 0);");
                        });
                    } catch (JsonProcessingException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

            // dataGrid
            while (dataOut.fetch()) {
                dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
                dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
            }

            // This is the last level of the drill-down, so neither the phone blocks nor the
            // desktop grid get a link column.
            if (super.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("商品系列", "Code_"));
                VuiBlock3101 block2 = new VuiBlock3101(chunk);
                block2.slot0(style.getRowString2("总笔数", "Num_"));
                block2.slot1(style.getRowString2("有库存笔数", "Count_"));
                block2.slot2(style.getRowString2("库存总数", "Stock_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString2("金额", "Amount_"));
                block3.slot1(style.getRowString2("金额占比", "AmountPercent_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    StringField it = new StringField(grid, "排名", "It_", 2);
                    it.setShortName("");
                    it.setAlign("center");
                    StringField col1 = new StringField(grid, "商品系列", "Code_", 4);
                    col1.setAlign("center");
                    DoubleField col5 = new DoubleField(grid, "总笔数", "Num_");
                    col5.setAlign("right");
                    DoubleField col2 = new DoubleField(grid, "有库存笔数", "Count_", 4);
                    col2.setAlign("right");
                    DoubleField col6 = new DoubleField(grid, "库存总数", "Stock_");
                    col6.setAlign("right");
                    StringField col3 = new StringField(grid, "金额", "Amount_", 7);
                    col3.setAlign("right");
                    StringField col4 = new StringField(grid, "金额占比", "AmountPercent_", 4);
                    col4.setAlign("right");
                }
            }
        }
        return jspPage;
    }

    /**
     * Brand view. It runs Search_StockTotal_2 through LocalService with no input values, and each
     * row links to brand_detail with its Code_ as the brand parameter.
     */
    public IPage stockTotal_2(UICustomPage jspPage) {
        // subForm toolBar
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("分类库存统计，品牌统计");
        }
        // searchData
        LocalService svr = new LocalService(this,
                StockServices.TAppPartStock.Search_StockTotal_2.id());
        // A failed exec only sets the message, and the summary, chart and grid are still built
        // from dataOut.
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
        }
        // dataSum 数据合计
        DataSet dataOut = svr.dataOut();
        double tCount = 0, tAmount = 0;
        if (svr.dataOut().locate("Code_", "合计")) {
            tCount = dataOut.getDouble("Count_");
            tAmount = dataOut.getDouble("Amount_");
        }
        // section
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption("数据合计");
        new StrongItem(section).setName("笔数").setValue(tCount);
        new StrongItem(section).setName("金额").setValue(tAmount);
        // chart
        if (!this.getClient().isPhone()) {
            DataSet ds = new DataSet();
            ds.appendDataSet(svr.dataOut());
            List<ChartData> pieData = new ArrayList<>();
            List<String> legendData = new ArrayList<>();
            {
                UISpan chart = new UISpan(jspPage.getContent());
                chart.setId("chart");
                chart.setText("");
                setChartData(ds, pieData, legendData);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String pieJson = mapper.writeValueAsString(pieData);
                    String legendJson = mapper.writeValueAsString(legendData);
                    jspPage.addScriptCode(html -> {
                        html.println("setTimeout(function(){");
                        html.println("var data = %s;", pieJson);
                        html.println("var legendData = %s;", legendJson);
                        html.println("var cp = new ChartStockPie('chart', legendData, data);");
                        html.println("cp.title_text = '商品库存金额统计-按商品品牌';");
                        html.println("cp.series_name = '依商品品牌分析';");
                        html.println("cp.init();");
                        html.println("}, 0);");
                    });
                } catch (JsonProcessingException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        // dataGrid
        while (dataOut.fetch()) {
            dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
            dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
        }

        if (this.getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.strict(false);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();
            VuiBlock310101 block1 = new VuiBlock310101(chunk);
            block1.slot0(style.getIt());
            // The brand name is shown without its caption next to the rank and the detail link in
            // the first block row.
            block1.slot1(style.getString2("商品品牌", "Code_").hideTitle(true));
            block1.slot2(style.getOpera(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmStockTotal_1.brand_detail");
                url.putParam("brand", dataOut.getString("Code_"));
                return url.getUrl();
            }));
            VuiBlock2101 block2 = new VuiBlock2101(chunk);
            block2.slot0(style.getRowString2("笔数", "Count_"));
            block2.slot1(style.getRowString2("金额", "Amount_"));
            VuiBlock1101 block3 = new VuiBlock1101(chunk);
            block3.slot0(style.getRowString2("金额占比", "AmountPercent_"));
        } else {
            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.dataSet(dataOut);
            grid.templateId(this.getClass().getSimpleName() + "_stockTotal_2_grid");
            {
                SsrGridStyleDefault style = grid.defaultStyle();
                grid.addBlock(style.getIt());
                grid.addBlock(style.getString("大类", "Code_", 4));
                grid.addBlock(style.getString("商品品牌", "Code_", 4));
                grid.addBlock(style.getString("笔数", "Count_", 4, "right"));
                grid.addBlock(style.getString("金额", "Amount_", 7, "right"));
                grid.addBlock(style.getString("金额占比", "AmountPercent_", 5, "right"));
                grid.addBlock(style.getOpera(2)).onCallback("url", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmStockTotal_1.brand_detail");
                    url.putParam("brand", dataOut.getString("Code_"));
                    return url.getUrl();
                });
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * Category breakdown for one brand, reached from the brand view's links. brand is read through
     * a buffer keyed by user code and "TFrmStockTotal_2.detail", which is separate from the class
     * detail pages' key.
     */
    public IPage brand_detail() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/echarts/echarts-all.js");
        jspPage.addScriptFile("js/arap/TFrmStockTotal_1.js");
        jspPage.addCssFile("css/TFrmStockTotal_1.css");
        // header
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("大类明细");
        // toolbar
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("分类库存统计，大类明细");
        // 数据验证
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmStockTotal_2.detail")) {
            String brand = jspPage.getValue(buff, "brand");
            // An empty or missing brand stops here with a message, before any service call.
            if (brand == null || "".equals(brand)) {
                jspPage.setMessage("品牌不允许为空！");
                return jspPage;
            } else {
                help.addLine(String.format("当前品牌：%s", StringEscapeUtils.escapeHtml4(brand)));
            }

            // searchData
            LocalService svr = new LocalService(this,
                    StockServices.TAppPartStock.Search_StockTotal_2_detail.id());
            // The brand filter must be written to the input head before exec, otherwise the
            // service runs without it.
            svr.dataIn().head().setValue("Brand_", brand);
            // A failed query returns right away with only the message set.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // dataSum 数据合计
            DataSet dataOut = svr.dataOut();
            double tCount = 0, tAmount = 0;
            if (svr.dataOut().locate("Code_", "合计")) {
                tCount = dataOut.getDouble("Count_");
                tAmount = dataOut.getDouble("Amount_");
            }
            // section
            UISheetLine section = new UISheetLine(toolBar);
            section.setCaption("数据合计");
            new StrongItem(section).setName("笔数").setValue(tCount);
            new StrongItem(section).setName("金额").setValue(tAmount);
            // chart
            if (!this.getClient().isPhone()) {
                DataSet ds = new DataSet();
                ds.appendDataSet(svr.dataOut());
                List<ChartData> pieData = new ArrayList<>();
                List<String> legendData = new ArrayList<>();
                {
                    UISpan chart = new UISpan(jspPage.getContent());
                    chart.setId("chart");
                    chart.setText("");
                    setChartData(ds, pieData, legendData);
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String pieJson = mapper.writeValueAsString(pieData);
                        String legendJson = mapper.writeValueAsString(legendData);
                        jspPage.addScriptCode(html -> {
                            html.println("setTimeout(function(){");
                            html.println("var data = %s;", pieJson);
                            html.println("var legendData = %s;", legendJson);
                            html.println("var cp = new ChartStockPie('chart', legendData, data);");
                            html.println("cp.title_text = '商品库存金额统计-按商品品牌/大类';");
                            html.println("cp.series_name = '依商品品牌下大类分析';");
                            html.println("cp.init();");
                            html.println("}, 0);");
                        });
                    } catch (JsonProcessingException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // dataGrid
            while (dataOut.fetch()) {
                dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
                dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
            }

            if (super.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                // Phone layout with a rank block followed by two pairs of fields. There is no
                // link, so this is the end of the brand drill-down.
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(style.getIt());
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style.getRowString2("商品大类", "Code_"));
                block2.slot1(style.getRowString2("笔数", "Count_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowString2("金额", "Amount_"));
                block3.slot1(style.getRowString2("金额占比", "AmountPercent_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    StringField it = new StringField(grid, "排名", "It_", 2);
                    it.setShortName("");
                    it.setAlign("center");
                    StringField col1 = new StringField(grid, "商品大类", "Code_", 4);
                    col1.setAlign("center");
                    DoubleField col2 = new DoubleField(grid, "笔数", "Count_", 4);
                    col2.setAlign("right");
                    StringField col3 = new StringField(grid, "金额", "Amount_", 7);
                    col3.setAlign("right");
                    StringField col4 = new StringField(grid, "金额占比", "AmountPercent_", 4);
                    col4.setAlign("right");
                }
            }
        }
        return jspPage;
    }

    /**
     * Warehouse view. It runs Search_StockTotal_3 with no input values and has no drill-down
     * links.
     */
    public IPage stockTotal_3(UICustomPage jspPage) {
        // subForm toolBar
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("分类库存统计，仓别统计");
            // This help line embeds raw anchor markup linking to the TWebSysDataCheck.calStock
            // page, which shows that help lines are output as HTML.
            help.addLine("若数据不对，请执行<a href='TWebSysDataCheck.calStock'>库存数量回算</a>");
        }
        // searchData
        LocalService svr = new LocalService(this,
                StockServices.TAppPartStock.Search_StockTotal_3.id());
        // As in the brand view, a failure only sets the message and rendering continues.
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
        }
        // dataSum 数据合计
        DataSet dataOut = svr.dataOut();
        double tCount = 0, tAmount = 0;
        if (svr.dataOut().locate("Code_", "合计")) {
            tCount = dataOut.getDouble("Count_");
            tAmount = dataOut.getDouble("Amount_");
        }
        // section
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption("数据合计");
        new StrongItem(section).setName("笔数").setValue(tCount);
        new StrongItem(section).setName("金额").setValue(tAmount);
        // chart
        if (!this.getClient().isPhone()) {
            DataSet ds = new DataSet();
            ds.appendDataSet(svr.dataOut());
            List<ChartData> pieData = new ArrayList<>();
            List<String> legendData = new ArrayList<>();
            {
                UISpan chart = new UISpan(jspPage.getContent());
                chart.setId("chart");
                chart.setText("");
                setChartData(ds, pieData, legendData);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String pieJson = mapper.writeValueAsString(pieData);
                    String legendJson = mapper.writeValueAsString(legendData);
                    jspPage.addScriptCode(html -> {
                        html.println("setTimeout(function(){");
                        html.println("var data = %s;", pieJson);
                        html.println("var legendData = %s;", legendJson);
                        html.println("var cp = new ChartStockPie('chart', legendData, data);");
                        html.println("cp.title_text = '商品库存金额统计-按存放仓别';");
                        html.println("cp.series_name = '依存放仓别分析';");
                        html.println("cp.init();");
                        html.println("}, 0);");
                    });
                } catch (JsonProcessingException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        // dataGrid
        while (dataOut.fetch()) {
            dataOut.setValue("Amount_", Utils.formatFloat(",###.##", dataOut.getDouble("Amount_")));
            dataOut.setValue("AmountPercent_", String.format("%s%%", Utils.formatFloat(",###.##", dataOut.getDouble("AmountPercent_"))));
        }

        if (this.getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.strict(false);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();
            VuiBlock2101 block1 = new VuiBlock2101(chunk);
            block1.slot0(style.getIt());
            // The warehouse name is shown without its caption beside the rank. The next block
            // shows amount, count and share.
            block1.slot1(style.getString2("存放仓别", "Code_").hideTitle(true));
            VuiBlock3201 block2 = new VuiBlock3201(chunk);
            block2.slot0(style.getString2("金额", "Amount_"));
            block2.slot1(style.getString2("笔数", "Count_"));
            block2.slot2(style.getString2("金额占比", "AmountPercent_"));
        } else {
            VuiGrid grid = new VuiGrid(jspPage.getContent());
            grid.dataSet(dataOut);
            grid.templateId(this.getClass().getSimpleName() + "_stockTotal_3_grid");
            {
                SsrGridStyleDefault style = grid.defaultStyle();
                grid.addBlock(style.getIt());
                grid.addBlock(style.getString("存放仓别", "Code_", 4));
                grid.addBlock(style.getString("笔数", "Count_", 4, "right"));
                grid.addBlock(style.getString("金额", "Amount_", 7, "right"));
                grid.addBlock(style.getString("金额占比", "AmountPercent_", 5, "right"));
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * Passes the requested function id to the base class's default handling. The links built in
     * this class use function ids class1_detail, class2_detail and brand_detail, each matching a
     * public method here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
