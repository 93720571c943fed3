/*
 * Builds an income statement over a range of year-months, optionally narrowed to one account code.
 * The search form collects the account and the start and end year-month. It also copies the range
 * into the TWebAccDocuments buffer, so the document page reached from the accumulated-amount links
 * can read it. The head sent to TAppAccType2.Search carries either a single month or a range. When
 * rows are shown, the service's last row holds the totals: it is read into three amounts for the
 * toolbar and removed before the remaining rows go to a phone chunk or a desktop VuiGrid, where
 * each account links back here with accCode and on to TWebAccDocuments.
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
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "本年利润表2008版", group = MenuGroupEnum.管理报表)
@Description("反映企业在一定会计期间经营成果")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "李明远", date = "2023-10-19")
public class TSchIncomeStatement extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("本年利润表");

        // Two buffers are nested: one holds this form's search values and one holds the document
        // page's period. Both are closed before the page is returned.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchIncomeStatement")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDocuments")) {
                jspPage.addScriptCode(html -> html.print("trPosition();"));
                VuiForm search = new VuiForm(jspPage.getContent());
                SsrFormStyleDefault searchStyle = search.buffer(buff1)
                        .action("TSchIncomeStatement")
                        .dataRow(new DataRow())
                        .strict(false)
                        .defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getString("科目代码", "AccCode_")));

                // An accCode parameter, sent by the account links, overrides the buffered account
                // before the form is read, so the page opens filtered to that account.
                if (getRequest().getParameter("accCode") != null) {
                    search.buffer().setValue("AccCode_", getRequest().getParameter("accCode"));
                }
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                // The pattern demands six digits in yyyyMM form. The plain string comparison of
                // the two bounds below relies on that.
                search.addBlock(searchStyle.getDate("起始年月", "YMFrom_").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
                // Both bounds default to the current year-month, so an untouched form asks for one
                // month.
                search.dataRow().setValue("YMFrom_", new FastDate().getYearMonth());
                search.addBlock(searchStyle.getDate("截止年月", "YMTo_").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM").required(true));
                search.dataRow().setValue("YMTo_", new FastDate().getYearMonth());
                search.loadConfig(this);

                search.readAll(getRequest(), "submit", "search");
                String YMFrom = search.dataRow().getString("YMFrom_");
                String YMTo = search.dataRow().getString("YMTo_");
                String accCode = search.dataRow().getString("AccCode_");

                // The range is copied into the TWebAccDocuments buffer, so the document page
                // opened from an accumulated amount sees the same period.
                buff2.setValue("beginYM", YMFrom);
                buff2.setValue("endYM", YMTo);

                // Because both bounds are yyyyMM strings, compareTo is zero only for the same
                // month. For example, 202401 to 202401 sends YM_ 202401, while 202401 to 202403
                // sends YM_From and YM_To.
                DataRow headIn = new DataRow();
                headIn.setValue("AccCode_", accCode);
                // 起止年月相同时按单月查询，否则按区间查询
                if (YMFrom.compareTo(YMTo) == 0) {
                    headIn.setValue("YM_", YMFrom);
                } else {
                    headIn.setValue("YM_From", YMFrom);
                    headIn.setValue("YM_To", YMTo);
                }

                // The service is called on every request, even before a submit, because its id and
                // export key feed the export link below.
                ServiceSign svr = FinanceServices.TAppAccType2.Search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // 整理内容
                double amount1 = 0, amount2 = 0, amount3 = 0;
                DataSet dataOut = new DataSet();
                // Rows are shown only when the search was submitted or an account was opened through
                // the accCode parameter. Otherwise dataOut stays an empty set and the three totals stay 0.
                if (!Utils.isEmpty(getRequest().getParameter("submit")) || getRequest().getParameter("accCode") != null) {
                    dataOut = svr.dataOut();
                    if (dataOut.eof()) {
                        // The message is set only after a submit or account link that returns no rows.
                        // An empty set otherwise just renders an empty grid.
                        return jspPage.setMessage("找不到符合条件的数据，请重新查询！");
                    }

                    // The last row carries the totals rather than an account. For example, with
                    // five rows returned, the fifth fills the three amounts and only four are
                    // rendered.
                    dataOut.last();
                    amount1 = dataOut.getDouble("DrAmount_");
                    amount2 = dataOut.getDouble("CrAmount_");
                    amount3 = dataOut.getDouble("EndAmount_");

                    // delete drops the totals row so it is not drawn as an account. first then
                    // puts the cursor back on the first remaining row before rendering.
                    dataOut.delete();
                    dataOut.first();
                }
                // When no rows were loaded, this flag is read from the fresh empty set, not from
                // the service result.
                if (dataOut.head().getBoolean("toAccWarn_")) {
                    String style = "color: red; text-align: center;display: block;line-height: 1.5;";
                    // The phone view gets a grey background on the warning.
                    if (getClient().isPhone()) {
                        style += "background-color: #ececec;";
                    }
                    new UISpan(jspPage.getContent())
                            .setText("警告：存在<a href=TWebTossAcc>未抛转至总账的单据</a>，查询出来的数据可能会存在差异！")
                            .setCssStyle(style);
                }

                // 展现检索到的资料
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    // ds is an effectively final alias. dataOut is reassigned above, so the
                    // lambdas cannot capture it directly; they read ds's current record.
                    DataSet ds = dataOut;
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock310101 block11 = new VuiBlock310101(chunk);
                    block11.slot0(style1.getIt());
                    block11.slot1(style1.getRowString2("会计科目", "Name_"));
                    // The detail link reopens this page with accCode. That parameter alone makes
                    // the rows load without a submit.
                    block11.slot2(style2.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setName("科目明细");
                        url.setSite("TSchIncomeStatement");
                        url.putParam("accCode", ds.getString("AccCode_"));
                        return String.format("<a href='%s'>科目明细</a>", url.getUrl());
                    }));

                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(style1.getRowNumber("借方发生额", "DrAmount_"));
                    block21.slot1(style1.getRowNumber("贷方发生额", "CrAmount_"));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    // The accumulated amount links to TWebAccDocuments for the account, and the
                    // period comes from the buffer written above.
                    block3.slot0(style1.getRowString2("累计金额", "EndAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TWebAccDocuments");
                        url.putParam("accCode", ds.getString("AccCode_"));
                        return url.getUrl();
                    }));

                } else {
                    // The desktop layout renders the same rows in a VuiGrid with its own template
                    // id.
                    VuiGrid grid = new VuiGrid(jspPage.getContent());
                    grid.dataSet(dataOut);
                    grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                    DataSet ds = dataOut;
                    SsrGridStyleDefault style1 = grid.defaultStyle();
                    SsrGridStyleCommon style2 = new SsrGridStyleCommon();

                    grid.addBlock(style1.getIt());
                    grid.addBlock(style1.getString("会计科目", "Name_", 6));

                    grid.addBlock(style1.getDouble("借方发生额", "DrAmount_"));
                    grid.addBlock(style1.getDouble("贷方发生额", "CrAmount_"));
                    // This column uses the same TWebAccDocuments link as the phone view's
                    // accumulated amount.
                    grid.addBlock(style1.getDouble("累计金额", "EndAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TWebAccDocuments");
                        url.putParam("accCode", ds.getString("AccCode_"));
                        return url.getUrl();
                    }));

                    grid.addBlock(style2.getCustomString("操作", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchIncomeStatement");
                        url.putParam("accCode", ds.getString("AccCode_"));
                        return String.format("<a href='%s'>科目明细</a>", url.getUrl());
                    }, 0));

                    // The grid configuration is loaded after all blocks have been added.
                    grid.loadConfig(this);
                }
                
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("本年利润查询。");
                
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setSite("TSchIncomeStatement.export").setName("导出到Excel");
                // The export link passes the id and export key of the call made above.
                url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                
                // The totals line shows the amounts taken from the removed last row. All three are
                // 0 when no rows were loaded.
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                new StrongItem(section3).setName("借方合计").setValue(amount1);
                new StrongItem(section3).setName("贷方合计").setValue(amount2);
                new StrongItem(section3).setName("累计合计").setValue(amount3);

                // A message left in the buffer is shown once and then blanked.
                String msg = jspPage.getValue(buff1, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff1.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export under this form's name and its export function name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchIncomeStatement", "TSchIncomeStatement.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
