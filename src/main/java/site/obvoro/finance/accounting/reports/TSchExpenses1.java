/*
 * Builds an account comparison page for a year-month and an optional account code taken from a
 * per-user search form. The analysis service is queried three times: for the selected month, the
 * month before it and the same month a year earlier. getAccAmount merges the three results into
 * one DataSet keyed by Code_, with the amounts in Now_, LastM_ and LastYM_. The column sums appear
 * in the toolbar. Rows with children link back to this page to drill into that code, and
 * current-month amounts open TWebAccDocuments.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "科目余额比较2008版", group = MenuGroupEnum.管理报表)
@Description("用于查询每个科目的本月、上月、同期发生额")
@Permission("acc.data.report")
@Component
@Scope("prototype")
@LastModified(name="王小明", date="2023-10-20")
public class TSchExpenses1 extends CustomForm {

    @SuppressWarnings("unused")
    public IPage execute() throws ParseException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("科目余额比较");

        // The second buffer is keyed by TWebAccDocuments' form name, so the values written here
        // are meant for that page. Both buffers are closed when the page is built or when an
        // exception escapes.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchExpenses1");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDocuments")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff1)
                    .action("TSchExpenses1")
                    .dataRow(new DataRow())
                    .strict(false);

            // 浏览页查询
            SsrFormStyleDefault style = search.defaultStyle();
            // Leaving the code empty makes getAccAmount ask for Level_ 0 instead of a RootCode_.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("会计科目", "code")
                            .placeholder("为空=所有一级科目")));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getDate("查看年月", "YM").setKind(DatetimeKindEnum.YearMonth));

            search.dataRow().setValue("YM", new FastDate().getYearMonth());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            String YM = search.dataRow().getString("YM");
            String code = search.dataRow().getString("code");

            // 利用buff2传递数据
            buff2.setValue("beginYM", YM);
            buff2.setValue("endYM", YM);
            buff2.setValue("YM", YM);

            // 上个月
            String lastM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();

            // 上一年同期
            String lastYM = new Datetime(YM).inc(Datetime.DateType.Month, -12).getYearMonth();

            DataSet dsView = new DataSet();

            // 根据所选年月取得本期数
            boolean toAccWarn = getAccAmount(dsView, YM, code, "Now_", true);

            // 根据所选年月取得前一期数
            getAccAmount(dsView, lastM, code, "LastM_", false);

            // 根据所选年月取得同期数
            getAccAmount(dsView, lastYM, code, "LastYM_", false);

            // 当存在未抛转至总账的单据时，出现提示信息
            if (toAccWarn) {
                jspPage.add("AccMsg","警告：存在<a href=TWebTossAcc>未抛转至总账的单据</a>，查询出来的数据可能会存在差异！");
            }
            
            // Rows are sorted by code, and the loop sums each amount column over all rows for the
            // totals section.
            dsView.setSort(new String[]{"Code_"});
            dsView.first();
            double t1 = 0, t2 = 0, t3 = 0;
            while (dsView.fetch()) {
                t1 += dsView.getDouble("Now_");
                t2 += dsView.getDouble("LastM_");
                t3 += dsView.getDouble("LastYM_");
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dsView);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("资产名称", "Name_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // Only accounts with children get a link; it reloads this form with the
                    // account code, which the next query sends as RootCode_.
                    if (dsView.getInt("Children_") > 0) {
                        url.setSite("TSchExpenses1");
                        url.putParam("code", dsView.getString("Code_"));
                    }
                    return url.getUrl();
                }));

                // 第二块
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // Each current-month amount links to TWebAccDocuments with the account code; that
                // page gets the month from buff2.
                block2.slot0(blockStyle.getRowString2("本月发生额", "Now_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebAccDocuments");
                    url.putParam("accCode", dsView.getString("Code_"));
                    return url.getUrl();
                }));

                // 第三块
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowNumber("上月发生额", "LastM_"));

                // 第四块
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowNumber("同期发生额", "LastYM_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsView);

                new ItField(grid);

                AbstractField col1 = new StringField(grid, "科目名称", "Name_", 8).setShortName("资产名称");
                col1.createUrl((record, url) -> {
                    if (record.getInt("Children_") > 0) {
                        url.setSite("TSchExpenses1");
                        url.putParam("code", record.getString("Code_"));
                    }
                });

                // The pattern adds thousands separators and up to two decimals, so 12345.6 is
                // shown as 12,345.6.
                AbstractField col2 = new DoubleField(grid, "本月发生额", "Now_", 6).setFormat("#,##0.##");

                col2.createUrl((record, url) -> {
                    url.setSite("TWebAccDocuments");
                    url.putParam("accCode", record.getString("Code_"));
                });

                new DoubleField(grid, "上月发生额", "LastM_", 6).setFormat("#,##0.##");

                new DoubleField(grid, "同期发生额", "LastYM_", 6).setFormat("#,##0.##");
            }

            // 页面底部的工具条
            UIToolbar toolbar = jspPage.getToolBar(this);

            // 帮助按纽
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("科目余额比较");

            // Shows the three column totals computed earlier, so they cover all rows and do not
            // depend on the layout.
            UISheetLine lineSection = new UISheetLine(toolbar);
            lineSection.setCaption("数据合计");

            UIComponent line1 = new UIComponent(lineSection);
            new StrongItem(line1).setName("本月发生额").setValue(t1);
            UIComponent line2 = new UIComponent(lineSection);
            new StrongItem(line2).setName("上月发生额").setValue(t2);
            UIComponent line3 = new UIComponent(lineSection);
            new StrongItem(line3).setName("同期发生额").setValue(t3);

            // 设置无任何数据时的提示
            if (dsView.size() == 0) {
                jspPage.setMessage("找不到符合条件的数据，请重新查询！");
            }

        }
        return jspPage;
    }

    // 取得YM年月的财务数据
    private boolean getAccAmount(DataSet dataSet, String accYM, String accCode, String amountField, Boolean append) throws WorkingException {
        // 通过接口获取科目发生额
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.search_Expenses1_analyse.id());
        DataRow dataIn = svr.dataIn().head();
        dataIn.setValue("YM_", accYM);
        if (!"".equals(accCode)) {
            dataIn.setValue("RootCode_", accCode);
        } else {
            dataIn.setValue("Level_", 0);
        }

        // A failed call throws with the service message, which propagates out of execute and
        // abandons the whole page.
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }

        DataSet dataOut = svr.dataOut();
        // 获取科目发生额，并赋值到数据集中
        while (dataOut.fetch()) {
            double amount = Utils.roundTo(dataOut.getDouble("Amount_"), -2);

            // With append false, locate moves the cursor onto the row that has the same code, so
            // edit() updates that row. For example, a code returned for both the current and last
            // month ends up as one row with Now_ and LastM_ set. A code returned only for last
            // year gets a new row with only LastYM_ set.
            if (append || !dataSet.locate("Code_", dataOut.getString("Code_"))) {

                dataSet.append();
                dataSet.setValue("Code_", dataOut.getString("Code_"));
                dataSet.setValue("Name_", dataOut.getString("Name_"));
                dataSet.setValue("Children_", dataOut.getInt("Children_"));
                dataSet.setValue(amountField, amount);
                dataSet.post();

            } else {

                dataSet.edit();
                dataSet.setValue(amountField, amount);
                dataSet.post();
            }
        }

        return dataOut.head().getBoolean("toAccWarn_");
    }

    /**
     * Dispatches function ids through the base class's default handling.
     */
    @SuppressWarnings("unused")
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
