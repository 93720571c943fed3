/*
 * Builds the balance sheet report page. It reads a year-month from a search form backed by a
 * per-user memory buffer and passes it to the Search_BalanceSheet finance service. The returned
 * rows are drawn as stacked blocks on phones and as a grid otherwise. Each row pairs an asset side
 * (Type1_, InitAmount1_, EndAmount1_, AccCode1_) with a liability side made of the same fields
 * ending in 2, and the account codes choose the drill-down links. A toolbar adds help and an Excel
 * export link that carries the service id and export key; export() serves that link.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives a new instance on each lookup, so per-request state held by the form is
 * not shared; opening it requires the acc.data.report2 permission.
 */
@Webform(module = "TAcc", name = "资产负债表2008版", group = MenuGroupEnum.日常操作)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name="王小明", date="2023-10-19")
public class TSchBalanceSheet extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产负债表");
        // The buffer is keyed by the user code and this form's name, and try-with-resources closes
        // it on every exit path, including the early return when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchBalanceSheet")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action("TSchBalanceSheet")
                    .dataRow(new DataRow())
                    .strict(false);

            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    searchStyle.getDate("查询年月", "YM")));

            // The current year-month is written before the request is read, so it is only the
            // default that readAll can replace with a submitted value.
            search.dataRow().setValue("YM", new FastDate().getYearMonth());
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The service takes the month as YM_ and returns rows plus a head that carries the
            // toAccWarn_ flag.
            ServiceSign svr = FinanceServices.TAppAccBook.Search_BalanceSheet.callLocal(this,
                    DataRow.of("YM_", search.dataRow().getString("YM")));
            // On failure only the service message is shown; no result blocks, toolbar or export
            // link are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            boolean toAccWarn = dataOut.head().getBoolean("toAccWarn_");
            // When the head flag is set, a red notice linking to TWebTossAcc is placed above the
            // results; on phones a grey background is appended to the same inline style.
            if (toAccWarn) {
                String style = "color: red; text-align: center;display: block;line-height: 1.5;";
                if (getClient().isPhone()) {
                    style += "background-color: #ececec;";
                }
                new UISpan(jspPage.getContent()).setText("警告：存在<a href=TWebTossAcc>未抛转至总账的单据</a>，查询出来的数据可能会存在差异！")
                        .setCssStyle(style);
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                // 第一块
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The lambda reads dataOut's current row rather than a row argument, so it yields
                // the right link only when it is evaluated as each row is rendered.
                block1.slot1(blockStyle.getRowString2("资产名称", "Type1_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // An empty mapping leaves the UrlRecord without a site. For example, an
                    // AccCode1_ equal to the ACC_1300 root gets TSchAccBook1300, while the
                    // ACC_1100 root gets no link.
                    if (!"".equals(getUrl1(dataOut.getString("AccCode1_")))) {
                        url.setSite(getUrl1(dataOut.getString("AccCode1_")));
                    }
                    return url.getUrl();
                }));

                // 第二块
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber("资产期初", "InitAmount1_"));
                block2.slot1(blockStyle.getRowNumber("资产期末", "EndAmount1_"));

                // 第三块
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // Liability names go through getUrl2, where only the ACC_2100 root produces a link
                // (TFrmCheckAP).
                block3.slot0(blockStyle.getRowString2("负债名称", "Type2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(getUrl2(dataOut.getString("AccCode2_")))) {
                        url.setSite(getUrl2(dataOut.getString("AccCode2_")));
                    }
                    return url.getUrl();
                }));

                // 第四块
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("负债期初", "InitAmount2_"));
                // The ending liability is rendered as a string row so it can carry a link to
                // TSchAccBookAll, filtered by rootCode, whenever AccCode2_ is non-empty. In this
                // layout the ending asset amount has no link.
                block4.slot1(blockStyle.getRowString2("负债期末", "EndAmount2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    if (!"".equals(dataOut.getString("AccCode2_"))) {
                        url.setSite("TSchAccBookAll");
                        url.putParam("rootCode", dataOut.getString("AccCode2_"));
                    }
                    return url.getUrl();
                }));
            }
            else {
                // The numbers 8 and 6 passed to the column builders set the column widths, so the
                // name columns are wider than the amount columns.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");

                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle
                        .getString("资产名称", "Type1_", 8)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            if (!"".equals(getUrl1(dataOut.getString("AccCode1_")))) {
                                url.setSite(getUrl1(dataOut.getString("AccCode1_")));
                            }
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle.getNumber("资产期初", "InitAmount1_", 6));
                // The ending amounts use getString instead of getNumber so they can carry a link;
                // the link goes to TSchAccBookAll with the row's account code as rootCode.
                grid.addBlock(gridStyle
                        .getString("资产期末", "EndAmount1_", 6)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            if (!"".equals(dataOut.getString("AccCode1_"))) {
                                url.setSite("TSchAccBookAll");
                                url.putParam("rootCode", dataOut.getString("AccCode1_"));
                            }
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle
                        .getString("负债名称", "Type2_", 8)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            if (!"".equals(getUrl2(dataOut.getString("AccCode2_")))) {
                                url.setSite(getUrl2(dataOut.getString("AccCode2_")));
                            }
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle.getNumber("负债期初", "InitAmount2_", 6));
                grid.addBlock(gridStyle
                        .getString("负债期末", "EndAmount2_", 6)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            if (!"".equals(dataOut.getString("AccCode2_"))) {
                                url.setSite("TSchAccBookAll");
                                url.putParam("rootCode", dataOut.getString("AccCode2_"));
                            }
                            return url.getUrl();
                        }));

                // Saved column configuration is loaded only after all blocks exist, so it applies
                // to the full set of columns.
                grid.loadConfig(this);
            }

            // 页面底部的工具条
            UIToolbar toolbar = jspPage.getToolBar(this);

            // 帮助按纽
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("资产负债表");

            // 导出到Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export URL reuses the id and export key of the query that was just run, so the
            // export matches the month shown on the page.
            UrlRecord url = exportSection.addUrl();
            url.setSite("TSchBalanceSheet.export").setName("导出到Excel");
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // 输出最终提示內容
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serves the export URL built in execute() by passing the export name to ExportExcelQueue.
     */
    @SuppressWarnings("unused")
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchBalanceSheet", "TSchBalanceSheet.export");
    }

    /**
     * Maps asset root account codes to page links. The ACC_1300 root maps to TSchAccBook1300,
     * ACC_1200 to TFrmStockTotal_1 with selectType=3, and ACC_1400 to TFrmCheckAR. The ACC_1100
     * root and any other code return an empty string, which callers treat as "no link".
     */
    private String getUrl1(String accCode1) {
        String url;
        if (AccBaseFactory.get(this).ACC_1300_ROOT().equals(accCode1)) {
            url = "TSchAccBook1300";
        } else if (AccBaseFactory.get(this).ACC_1100_ROOT().equals(accCode1)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_1200_ROOT().equals(accCode1)) {
            url = "TFrmStockTotal_1?selectType=3";
        } else if (AccBaseFactory.get(this).ACC_1400_ROOT().equals(accCode1)) {
            url = "TFrmCheckAR";
        } else {
            url = "";
        }
        return url;
    }

    /**
     * Only the ACC_2100 root maps to a page (TFrmCheckAP); the other listed roots and every
     * unlisted code return an empty string, so those rows get no link.
     */
    private String getUrl2(String accCode2) {
        String url;
        if (AccBaseFactory.get(this).ACC_2100_ROOT().equals(accCode2)) {
            url = "TFrmCheckAP";
        } else if (AccBaseFactory.get(this).ACC_3100_ROOT().equals(accCode2)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_4100_ROOT().equals(accCode2)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_5100_ROOT().equals(accCode2)) {
            url = "";
        } else if (AccBaseFactory.get(this).ACC_5200_ROOT().equals(accCode2)) {
            url = "";
        } else {
            url = "";
        }
        return url;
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
