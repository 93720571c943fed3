/*
 * Shows account balances for one year-month, optionally limited to the accounts under a root code.
 * The month is also copied into the TWebAccDocuments user buffer, and the query goes to
 * TAppAccType2.GetAccAmount. If the service output's head flag toAccWarn_ is set, a red warning
 * linking to TWebTossAcc is added. When rows come back, the last row is read as the totals for the
 * toolbar and then deleted, so only the remaining rows appear as phone blocks or a desktop grid.
 * Account names with children link back to this page with that account as root, and export
 * rebuilds the form id with the same rootCode.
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
import cn.cerc.ui.core.UIComponent;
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
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "科目余额查询", group = MenuGroupEnum.管理报表)
@Description("各科目结余情况")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "陈刚", date = "2023-10-19")
public class TSchAccBookAll extends CustomForm {

    /**
     * Two per-user buffers stay open throughout: searchBuff backs the form and holds a one-shot
     * message, while docBuff passes the chosen month to TWebAccDocuments, which the ending-balance
     * links open.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("科目余额查询");

        // 查询条件
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchAccBookAll")) {
            try (MemoryBuffer docBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDocuments")) {
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(searchBuff).action("TSchAccBookAll").dataRow(new DataRow()).strict(false);
                SsrFormStyleDefault searchStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        searchStyle.getDate("查询年月", "YM").setKind(DatetimeKindEnum.YearMonth)));
                search.templateId(this.getClass().getSimpleName() + "_execute_search");

                search.addBlock(searchStyle.getString("会计科目", "rootCode").placeholder("为空=所有一级科目"));

                // 设置默认查询条件
                search.dataRow().setValue("YM", new FastDate().getYearMonth());
                search.loadConfig(this);
                // Request values are read when either the "submit" or the "search" key is present.
                search.readAll(getRequest(), "submit", "search");

                String YM = search.dataRow().getString("YM");
                String rootCode = search.dataRow().getString("rootCode");
                // The same month is written as the begin, end and current month, so
                // TWebAccDocuments, opened from the ending-balance link, covers just that one
                // month.
                docBuff.setValue("beginYM", YM);
                docBuff.setValue("endYM", YM);
                docBuff.setValue("YM", YM);

                DataRow dataIn = new DataRow();
                dataIn.setValue("YM_", YM);
                // Only one of the two filters is sent. A typed root code such as "1001" goes as
                // RootCode_, while an empty field sends Level_ 0 instead, matching the
                // placeholder's empty-means-all-first-level-accounts hint.
                if (!"".equals(rootCode)) {
                    dataIn.setValue("RootCode_", rootCode);
                } else {
                    dataIn.setValue("Level_", 0);
                }
                ServiceSign svr = FinanceServices.TAppAccType2.GetAccAmount.callLocal(this, dataIn);
                if (svr.isFail()) {
                    // Returns before the toolbar is built, so a failed query shows only the
                    // message, with no links, totals or export.
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The warning flag comes from the dataset head, not from any row, so it shows even
                // when no accounts are returned.
                boolean toAccWarn = dataOut.head().getBoolean("toAccWarn_");
                if (toAccWarn) {
                    String style = "color: red; text-align: center;display: block;line-height: 1.5;";
                    if (getClient().isPhone()) {
                        // Phones add a grey background to the same red centred style.
                        style += "background-color: #ececec;";
                    }
                    new UISpan(jspPage.getContent())
                            .setText("警告：存在<a href=TWebTossAcc>未抛转至总账的单据</a>，查询出来的数据可能会存在差异！")
                            .setCssStyle(style);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp helpSection = new UISheetHelp(toolbar);
                helpSection.addLine("科目余额查询");

                // 导航连接
                UISheetUrl linkSection = new UISheetUrl(toolbar);
                linkSection.addUrl().setName("生成会计凭证").setSite("TWebTossAcc");
                linkSection.addUrl().setName("科目余额回算").setSite("TWebSysDataCheck.calAcc");

                UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
                // The export link carries rootCode along with the service id and key, so export()
                // can rebuild the form id for the same subtree.
                exportSection.addUrl().setName("导出到Excel").setSite("TSchAccBookAll.export")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey())
                        .putParam("rootCode", rootCode);

                // The last row is treated as the totals row. Its five sums feed the toolbar, and
                // then it is deleted so it is not listed as an account. An empty result skips this
                // entirely.
                if (!dataOut.eof()) {
                    dataOut.last();
                    // 数据统计
                    UISheetLine totalSection = new UISheetLine(toolbar);
                    totalSection.setCaption("数据合计");
                    UIComponent line1 = new UIComponent(totalSection);
                    new StrongItem(line1).setName("期初余额合计").setValue(dataOut.getDouble("InitAmount_"));
                    UIComponent line2 = new UIComponent(totalSection);
                    new StrongItem(line2).setName("借方发生额合计").setValue(dataOut.getDouble("DrAmount_"));
                    UIComponent line3 = new UIComponent(totalSection);
                    new StrongItem(line3).setName("贷方发生额合计").setValue(dataOut.getDouble("CrAmount_"));
                    UIComponent line4 = new UIComponent(totalSection);
                    new StrongItem(line4).setName("损益结转合计").setValue(dataOut.getDouble("ProfitAmount_"));
                    UIComponent line5 = new UIComponent(totalSection);
                    new StrongItem(line5).setName("期末余额合计").setValue(dataOut.getDouble("EndAmount_"));
                    dataOut.delete();
                }

                // Moves the cursor back to the first row after the totals lookup and delete, so
                // rendering starts at the first account.
                dataOut.first();
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                    VuiBlock310101 accBlock = new VuiBlock310101(chunk);
                    accBlock.slot0(blockStyle.getIt());
                    accBlock.slot1(blockStyle.getString2("科目名称", "AccName").url(() -> {
                        UrlRecord url = new UrlRecord();
                        // Only accounts whose Children_ is above zero get a drill-down link that
                        // reloads this page rooted at that account; leaf accounts get a UrlRecord
                        // with no site set.
                        if (dataOut.getInt("Children_") > 0) {
                            url.setSite("TSchAccBookAll");
                            url.putParam("rootCode", dataOut.getString("AccCode_"));
                        }
                        return url.getUrl();
                    }).hideTitle(true));
                    // The comparison link is returned as ready-made anchor HTML pointing to
                    // TSchExpenses1 with the account code.
                    accBlock.slot2(chunkStyle.getCustomString("", "opera1", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchExpenses1");
                        url.putParam("code", dataOut.getString("AccCode_"));
                        return String.format("<a href='%s'>同期比较</a>", url.getUrl());
                    }));

                    VuiBlock2101 amountBlock = new VuiBlock2101(chunk);
                    amountBlock.slot0(blockStyle.getRowNumber("期初余额", "InitAmount_"));
                    amountBlock.slot1(blockStyle.getRowNumber("借方发生额", "DrAmount_"));

                    VuiBlock2101 profitBlock = new VuiBlock2101(chunk);
                    profitBlock.slot0(blockStyle.getRowNumber("贷方发生额", "CrAmount_"));
                    profitBlock.slot1(blockStyle.getRowNumber("损益结转", "ProfitAmount_"));

                    VuiBlock1101 endBlock = new VuiBlock1101(chunk);
                    // The ending balance links to TWebAccDocuments for this account; the month it
                    // uses was written to docBuff above.
                    endBlock.slot0(blockStyle.getRowString2("期末余额", "EndAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TWebAccDocuments");
                        url.putParam("accCode", dataOut.getString("AccCode_"));
                        return url.getUrl();
                    }));
                } else {
                    // Desktop grid: like the phone blocks, its URL lambdas read dataOut's current
                    // row.
                    VuiGrid grid = new VuiGrid(jspPage.getContent());
                    grid.dataSet(dataOut);
                    grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                    SsrGridStyleDefault gridStyle = grid.defaultStyle();
                    SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();
                    grid.addBlock(gridStyle.getIt());
                    grid.addBlock(gridStyle.getString("科目名称", "AccName", 8).url(() -> {
                        UrlRecord url = new UrlRecord();
                        if (dataOut.getInt("Children_") > 0) {
                            url.setSite("TSchAccBookAll");
                            url.putParam("rootCode", dataOut.getString("AccCode_"));
                        }
                        return url.getUrl();
                    }));
                    grid.addBlock(gridStyle.getDouble("期初余额", "InitAmount_"));
                    grid.addBlock(gridStyle.getDouble("借方发生额", "DrAmount_"));
                    grid.addBlock(gridStyle.getDouble("贷方发生额", "CrAmount_"));
                    grid.addBlock(gridStyle.getDouble("损益结转", "ProfitAmount_"));
                    grid.addBlock(gridStyle.getDouble("期末余额", "EndAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TWebAccDocuments");
                        url.putParam("accCode", dataOut.getString("AccCode_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(commonGridStyle.getCustomString("查看", "opera1", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TSchExpenses1");
                        url.putParam("code", dataOut.getString("AccCode_"));
                        return String.format("<a href='%s'>同期比较</a>", url.getUrl());
                    }, 6));
                    // Column configuration is loaded only after all blocks are added, so it
                    // applies to the full set of columns.
                    grid.loadConfig(this);
                }

                // 显示最后返回信息
                String msg = jspPage.getValue(searchBuff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    searchBuff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 导出
    public IPage export() throws WorkingException {
        // Builds the form id from rootCode: "1001" gives "TSchAccBookAll?rootCode=1001", while a
        // null or empty value keeps the plain id.
        String formId = "TSchAccBookAll";
        String rootCode = getRequest().getParameter("rootCode");
        if (!Utils.isEmpty(rootCode)) {
            formId += "?rootCode=" + rootCode;
        }
        return new ExportExcelQueue(this).export(formId, "TSchAccBookAll", "TSchAccBookAll.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids go through the default dispatcher, which routes to execute and export.
        return super.callDefault(funcId);
    }

}
