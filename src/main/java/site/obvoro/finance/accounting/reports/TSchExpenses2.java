/*
 * Builds a yearly report that turns each account's monthly net amounts into one row per account
 * with twelve month columns. The search form supplies a year and an optional root account code.
 * These become the request head for the Search_Expenses2 service, and the service rows are folded
 * into a local DataSet keyed by AccCode_. That set feeds either a phone chunk or a desktop grid,
 * where accounts with children link back to this page one level down and non-zero months link to
 * TWebAccDocuments. The toolbar's export link carries the service's id and export key, and
 * export() hands the request to the Excel queue.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "财务年度汇总2008版", group = MenuGroupEnum.管理报表)
@Description("查询每个科目一年每一个月的发生额")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class TSchExpenses2 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("财务年度汇总");

        // The buffer keeps this user's search values for this form between requests. It is closed
        // when the try block ends, after the pending message has been read and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchExpenses2")) {
            String year;
            VuiForm search = new VuiForm(jspPage.getContent());
            SsrFormStyleDefault style = search.buffer(buff)
                    .action("TSchExpenses2")
                    .dataRow(new DataRow())
                    .strict(false)
                    .defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("会计科目", "rootCode").placeholder("为空=所有一级科目")));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getString("查询年份", "year"));
            // The current year is put in the row before the request is read, so a submitted year
            // can replace it.
            search.dataRow().setValue("year", new Datetime().format("yyyy"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            year = search.dataRow().getString("year");
            String rootCode = search.dataRow().getString("rootCode");

            DataRow head = new DataRow();
            head.setValue("Year_", year);
            // Only one filter goes into the head: Level_ 0 when no root code was entered,
            // otherwise RootCode_ alone. The two are never sent together.
            if ("".equals(rootCode))
                head.setValue("Level_", 0);
            else
                head.setValue("RootCode_", rootCode);
            ServiceSign svr = FinanceServices.TAppAccType2.Search_Expenses2.callLocal(this, head);
            // A failed call returns here with the service message, so no grid, toolbar or export
            // link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // ds ends up with one row per AccCode_ holding fields Amount1 to Amount12. A month
            // with no service row is never set on that row.
            DataSet ds = new DataSet();

            // 整理内容
            dataOut.first();
            // Each service row is one account in one month, and the loop pivots those rows into
            // the month columns of ds.
            while (dataOut.fetch()) {
                // The month is the two characters starting at the fifth, so a YM_ of 202403 gives
                // "03", which becomes 3 and selects Amount3.
                int i = Integer.parseInt(Utils.copy(dataOut.getString("YM_"), 5, 2));
                // The net is debit minus credit. For example, DrAmount_ 100 and CrAmount_ 30 give
                // 70, and the sign is flipped below when DrCr_ is true, storing -70.
                double amount = dataOut.getDouble("DrAmount_") - dataOut.getDouble("CrAmount_");

                // locate moves the cursor onto an existing row for the account. The first row for
                // an account appends and copies its code, name and Children_, and later rows edit
                // that same row. A second service row for the same account and month replaces the
                // earlier value.
                if (!ds.locate("AccCode_", dataOut.getString("AccCode_"))) {
                    ds.append();
                    ds.copyRecord(dataOut.current(), "AccCode_", "Name_", "Children_");
                } else {
                    ds.edit();
                }
                ds.setValue("Amount" + i, dataOut.getBoolean("DrCr_") ? -amount : amount);
                ds.post();
            }

            // 展现检索到的资料
            if (getClient().isPhone()) {
                // The phone layout draws one chunk per ds record.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(ds);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getIt());
                // The lambda reads the current ds record. It links only when Children_ is above
                // zero, reopening this page with rootCode set to that account so its children are
                // listed.
                block11.slot1(chunkCommonStyle.getCustomHideTitle("科目名称", "Name_", () -> {
                    if (ds.getInt("Children_") > 0) {
                        UIUrl url1 = new UIUrl(null);
                        url1.setSite("TSchExpenses2");
                        url1.setText(ds.getString("Name_"));
                        url1.putParam("rootCode", ds.getString("AccCode_"));
                        return url1.toString();
                    } else {
                        return ds.getString("Name_");
                    }
                }));
                // i takes 1, 3, … 11, so each two-slot block pairs month i with month i+1, and six
                // blocks cover all twelve months. The labels are zero-padded, so 1 gives "01" and
                // 11 stays "11".
                for (int i = 1; i <= 12; i += 2) {
                    String filed = "Amount" + i;
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkCommonStyle.getCustomRowString(i < 10 ? "0" + i : String.valueOf(i), filed, () -> {
                        // A month becomes a link only when its text is neither "0" nor empty.
                        // Otherwise the literal "0" is shown, so a month that was never set also
                        // displays 0.
                        if ((!"0".equals(ds.getString(filed)) && Utils.isNotEmpty(ds.getString(filed)))) {
                            UIUrl url1 = new UIUrl(null);
                            url1.setSite("TWebAccDocuments");
                            url1.setText(ds.getString(filed));
                            url1.putParam("accCode", ds.getString("AccCode_"));
                            return url1.toString();
                        } else {
                            return "0";
                        }
                    }));

                    String filed2 = "Amount" + (i + 1);
                    block2.slot1(chunkCommonStyle.getCustomRowString(i + 1 < 10 ? "0" + (i + 1) : String.valueOf(i + 1), filed2, () -> {
                        if ((!"0".equals(ds.getString(filed2)) && Utils.isNotEmpty(ds.getString(filed2)))) {
                            UIUrl url1 = new UIUrl(null);
                            url1.setSite("TWebAccDocuments");
                            url1.setText(ds.getString(filed2));
                            url1.putParam("accCode", ds.getString("AccCode_"));
                            return url1.toString();
                        } else {
                            return "0";
                        }
                    }));
                }

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // The total sums Amount1 to Amount12 of the current record and formats it as
                // "0.##". For example, 1200.5 and -200 give "1000.5".
                block3.slot0(chunkCommonStyle.getCustomRowString("合计", "total", () -> {
                    double total = 0;
                    for (int i = 1; i <= 12; i++) {
                        total += ds.getDouble("Amount" + i);
                    }
                    return String.valueOf(Utils.formatFloat("0.##", total));
                }));
            } else {
                // The desktop layout uses a DataGrid over the same pivoted set.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
                new ItField(grid);
                AbstractField col1 = new StringField(grid, "科目名称", "Name_", 8).setShortName("");
                // This applies the same drill-down rule as the phone view: only accounts with
                // children link back to this page.
                col1.createUrl((record3, url1) -> {
                    if (record3.getInt("Children_") > 0) {
                        url1.setSite("TSchExpenses2");
                        url1.putParam("rootCode", record3.getString("AccCode_"));
                    }
                });
                List<DoubleField> items = new ArrayList<>();
                for (int i = 1; i <= 12; i++) {
                    String filed = "Amount" + i;
                    DoubleField col3 = new DoubleField(grid, i < 10 ? "0" + i : String.valueOf(i), filed, 3);
                    col3.setFormat("0.##");
                    col3.createUrl((record3, url1) -> {
                        // The month link is added only when the numeric value is non-zero.
                        if (record3.getDouble(filed) != 0) {
                            url1.setSite("TWebAccDocuments");
                            url1.putParam("accCode", record3.getString("AccCode_"));
                        }
                    });
                    items.add(col3);
                }
                AbstractField col2 = new DoubleField(grid, "合计", "total", 3);
                // The total column's text is computed per record, because ds never sets a field
                // named total.
                col2.createText((record3, html) -> {
                    double total = 0;
                    for (int i = 1; i <= 12; i++) {
                        total += record3.getDouble("Amount" + i);
                    }
                    html.print(String.valueOf(Utils.formatFloat("0.##", total)));
                });

                jspPage.add("grid", grid);
            }
            
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("财务年度汇总");
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link passes the service id and export key, so the export reuses this
            // query's result.
            UrlRecord url = section2.addUrl();
            url.setSite("TSchExpenses2.export").setName("导出到Excel");
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            
            // A message left in the buffer is shown once and then blanked, so it does not reappear
            // on the next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name and its export function name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchExpenses2", "TSchExpenses2.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
