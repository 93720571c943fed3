/*
 * Invoice report with two pages. The default page takes a year-month range and calls the
 * searchCheck service, which returns one total row per invoice type. Each row except 差值 links to
 * showDetail with tb (VP or VR) and the range. showDetail turns the range into a date range, lists
 * the matching invoices of that type with a subtotal of amount and tax, and lets the user narrow
 * the list further. Each page keeps its search values in a per-user memory buffer named after the
 * page.
 */
package site.obvoro.finance.cash.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "发票金额汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "陈立", date = "2023-10-07")
public class FrmCheckInvoice extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("发票金额汇总");

        var target = "FrmCheckInvoice";
        // The buffer is keyed by user code and page id, so the last search is kept between
        // requests. Try-with-resources closes the buffer before the page is returned.
        try (var form = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            // 条件
            var search = new VuiForm(jspPage.getContent());
            search.action(target).buffer(form).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var formStyle = search.defaultStyle();

            // The start month carries the search button. Both months must be six digits in yyyyMM
            // form, for example 202403.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDatetime("起始年月", "YMFrom")
                    .setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true)));
            search.addBlock(formStyle.getDatetime("截止年月", "YMTo").setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true)).display(0);

            // 设置默认值
            search.dataRow().setValue("YMFrom", new FastDate().getYearMonth());   // 起始年月,默认本月
            search.dataRow().setValue("YMTo", new FastDate().getYearMonth());     // 截止年月,默认本月
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // These strings are read after readAll, so the links below carry the range that was
            // actually searched.
            var YMFrom = search.dataRow().getString("YMFrom");
            var YMTo = search.dataRow().getString("YMTo");

            // 查询数据
            DataSet dataOut = FinanceServices.SvrInvoiceInfo.searchCheck.callLocal(this, search.dataRow())
                    .getDataOutElseThrow();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "发票类型", "TB_", 5).setAlign("center");
            var col4 = new DoubleField(grid, "发票金额", "Amount_", 10);
            var col5 = new DoubleField(grid, "税金", "Tax_", 10);
            var opera = new OperaField(grid);

            opera.setValue("明细").setShortName("")
                    .createUrl((DataRow row, UIUrl url) -> {
                        // The 差值 row has no link. For other rows, 进项 maps to VP and any other
                        // label maps to VR, which is the tb value showDetail expects.
                        if (!"差值".equals(row.getString("TB_"))) {
                            url.setSite("FrmCheckInvoice.showDetail");
                            url.putParam("tb", "进项".equals(row.getString("TB_")) ? "VP" : "VR");
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.setTarget("_blank");
                        }
                    });

            // On phones a server-side template replaces the normal grid layout and gets the month
            // range for its links.
            if (getClient().isPhone()) {
                var template = new SsrBlock(this.getClass(), "excute_grid");
                // The calculated fields tb, Amount and Tax are registered only when the service
                // returned rows. Their text is derived from TB_, Amount_ and Tax_ using the same
                // VP/VR mapping as the desktop link.
                if (!dataOut.eof()) {
                    // 手机端模板使用的字段映射
                    dataOut.fields().add("tb").onGetText(data -> "进项".equals(data.source().getString("TB_")) ? "VP" : "VR");
                    dataOut.fields().add("Amount").onGetText(data -> String.valueOf(data.source().getDouble("Amount_")));
                    dataOut.fields().add("Tax").onGetText(data -> String.valueOf(data.source().getDouble("Tax_")));
                }
                template.toMap(Map.of("ymFrom", YMFrom, "ymTo", YMTo));
                grid.setBlock(template);
            }

        }
        return jspPage;
    }

    /**
     * Detail page opened from the summary links. It reads tb, ymFrom and ymTo through the page and
     * its own buffer, so a reload keeps the values passed in the link.
     */
    public IPage showDetail() throws ServiceExecuteException {

        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("发票明细");

        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine("查询时间范围内的发票明细");

        var t = "FrmCheckInvoice.showDetail";
        try (var form = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), t)) {

            // 接前一个表传过来的参数
            var tb = jspPage.getValue(form, "tb");
            var ymFrom = jspPage.getValue(form, "ymFrom");
            var ymTo = jspPage.getValue(form, "ymTo");

            // 通过前端js改变ObjName_的属性，实现动态修改input控件的属性
            jspPage.addScriptCode((html) -> {
                String func = "$(\"input[name='ObjName_']\").attr(\"readonly\", false);";
                html.println("$(document).ready(function(){%s});", func);
            });

            // Any tb other than VP is treated as sales. This choice sets the party label, the code
            // field, the lookup dialog and the info page used by the links.
            var isVP = "VP".equals(tb);

            // 条件
            var search = new VuiForm(jspPage.getContent());
            search.action(t).buffer(form).dataRow(new DataRow()).strict(false);
            // 设置默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_showDetail_search");
            // 除了手机端都根据条件判断
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_showDetail_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("发票类型", "TB_").readonly(true));
            // The label is written to both the row and the buffer so the readonly type field shows
            // 进项 or 销项 whatever the buffer held before.
            search.dataRow().setValue("TB_", isVP ? "进项" : "销项");
            search.buffer().setValue("TB_", isVP ? "进项" : "销项");
            search.addBlock(formStyle.getCodeName(isVP ? "销售方" : "购买方", isVP ? "SaleCode_" : "BuyCode_", isVP ? DialogConfig.showSupDialog() : DialogConfig.showCusDialog())).display(display);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The month range becomes whole days. For example, ymFrom 202401 and ymTo 202403
            // default to 2024-01-01 through 2024-03-31, and readAll below may replace them.
            search.dataRow().setValue("TBDate_From", new Datetime(ymFrom).toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime(ymTo).toMonthEof().getDate());
            search.addBlock(formStyle.getString("发票编号", "InvoiceNo_")).display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 查询数据
            var headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("Status_", 1);      //默认状态
            headIn.setValue("TB_", tb);         //默认发票类型

            DataSet dataOut = FinanceServices.SvrInvoiceInfo.search.callLocal(this, headIn)
                    .getDataOutElseThrow();

            // Moves the cursor back to the first record before the grid reads the data set.
            dataOut.first();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Up to 500 invoices are shown per page.
            grid.getPages().setPageSize(500);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "发票批号", "TBNo_");
            col1.setShortName("").createUrl((DataRow dataRow4, UIUrl url) -> {
                url.setSite("FrmInvoiceInfo.modify").putParam("tbNo", dataRow4.getString("TBNo_")).setTarget("_blank");
            });

            var col3 = new StringField(grid, "发票编号", "InvoiceNo_", 6);

            var col2 = new DateField(grid, "发票日期", "TBDate_");

            var col5 = new StringField(grid, isVP ? "销售方" : "购买方", "ObjName_", 4);
            // The name links to the supplier or customer page only when ObjCode_ has a value,
            // although the new-tab target is set either way.
            col5.createUrl((DataRow dataRow4, UIUrl url) -> {
                if (dataRow4.hasValue("ObjCode_")) {
                    url.setSite(isVP ? "SupInfo" : "CusInfo").putParam("code", dataRow4.getString("ObjCode_"));
                }
                url.setTarget("_blank");
            });
            col5.setAlign("center");

            var col7 = new DoubleField(grid, "发票金额", "Amount_");
            var col8 = new DoubleField(grid, "税金", "Tax_");

            var col16 = new StringField(grid, "管理编号", "ManageNo_", 4);

            // A second grid line for each record, with an empty first cell and then the remark.
            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            var col9 = new StringField(line1, "备注", "Remark_", 4);

            if (getClient().isPhone()) {
                // On phones the fields are regrouped into five stacked lines, with paired fields
                // shown as small tables.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col8, col16).setTable(true);
                grid.addLine().addItem(col9);
            } else {
                // On desktop the remark line is hidden when Remark_ is empty. The remark cell
                // spans every master column but one, so it lines up under the row above.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 加入底部数据合计
            var section3 = new UISheetLine(toolBar);
            section3.setCaption("数据合计");

            // Totals Amount_ and Tax_ over every record returned, not just the current grid page,
            // for the toolbar summary.
            var sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();

            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("Amount_"));
            new StrongItem(section3).setName("总税金").setValue(sum.getDouble("Tax_"));
        }
        return jspPage;

    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
