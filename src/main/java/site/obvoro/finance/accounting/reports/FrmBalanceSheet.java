/*
 * Shows a balance sheet for one year-month, chosen in a search form that defaults to the current
 * month and is saved in a per-user buffer. SvrBalanceSheet.search returns rows that pair an asset
 * line (fields ending in 1) with a liability or equity line (fields ending in 2). Amounts link to
 * FrmGeneralIedger by row number, using the queried month for current balances and the same month
 * a year earlier for opening balances. The toolbar links pass the service id and export key on to
 * export. sendPrint copies those two values into a separate "FrmSendPrint" buffer and then
 * redirects to that form.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "资产负债表", group = MenuGroupEnum.管理报表)
@Description("企业在一定日期（通常为各会计期末）的财务状况（即资产、负债和业主权益的状况）的主要会计报表")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-22")
public class FrmBalanceSheet extends CustomForm {

    /**
     * Builds the toolbar, search form, service call, export and print links, and then either phone
     * cards or a two-sided grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产负债表");
        // The literal "FrmBalanceSheet" matches the class name, so the filters are saved per user
        // for this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmBalanceSheet"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The default is the current year-month; readAll replaces it with the submitted value.
            dataIn.setValue("YM_", new FastDate().getYearMonth());

            search.action("FrmBalanceSheet")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The month field is a required year-month picker wrapped in the custom search button
            // block.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDatetime("查询年月", "YM_").setKind(DatetimeKindEnum.YearMonth).required(true)));

            // 获取配置参数
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Adds a toolbar link to the formula setup form, opened in a window or tab named
            // FrmAssetsFormula.
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmAssetsFormula");
            section1.addUrl().setSite(urlRecord.getUrl())
                    .setName("资产负债表维护")
                    .setTarget("FrmAssetsFormula");

            // search.dataRow() is dataIn after readAll has filled it, so YM_ holds the chosen
            // month.
            var sign = FinanceServices.SvrBalanceSheet.search.callLocal(this, search.dataRow());
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = sign.dataOut();
            DataRow head = dataOut.head();
            // A "msgs" value in the head is shown, but the report still renders, unlike a failed
            // call, which returns early.
            if (head.hasValue("msgs")) {
                jspPage.setMessage(head.getString("msgs"));
            }
            // Although named curYear, this holds the full year-month used for the current-balance
            // links.
            String curYear = search.dataRow().getString("YM_"); // 查询年月
            // Steps back exactly one year, so a March query gives the previous year's March for
            // the opening-balance links.
            String lastYM = new Datetime(curYear).inc(Datetime.DateType.Year, -1).getYearMonth(); // 上年同月YM

            // 导出数据
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key, which the export queue needs
            // to find this result again.
            section2
                    .addUrl().setSite("FrmBalanceSheet.export")
                    .setName("导出到Excel")
                    .putParam("service", sign.id())
                    .putParam("exportKey", sign.getExportKey());

            // 打印
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            // This link sends the key as "key", not "exportKey"; sendPrint reads that exact
            // parameter name.
            UrlRecord url3 = section3.addUrl();
            url3.setName("打印资产负债表");
            url3.setSite("FrmBalanceSheet.sendPrint");
            url3.putParam("service", sign.id());
            url3.putParam("key", sign.getExportKey());

            // Phone layout: each card shows the asset name and its two balances, then the
            // liability/equity name and its two balances.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // slot0
                block1.slot0(style1.getIt());
                // slot1
                block1.slot1(style1.getRowString2("资产", "AccName1_"));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // slot0
                block2.slot0(style1.getString2("本期余额", "EndAmount1_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", curYear);
                    url.putParam("RowNo_", dataOut.getString("RowNo1_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));
                // slot1
                block2.slot1(style1.getString2("年初余额", "LastEndAmount1_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", lastYM);
                    url.putParam("RowNo_", dataOut.getString("RowNo1_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));

                // The second half of each card shows the liability/equity side, with links that
                // use RowNo2_.
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // slot0
                block3.slot0(style1.getRowString2("负债及所有者权益", "AccName2_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                // slot0
                block4.slot0(style1.getString2("本期余额", "EndAmount2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", curYear);
                    url.putParam("RowNo_", dataOut.getString("RowNo2_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));
                // slot1
                block4.slot1(style1.getString2("年初余额", "LastEndAmount2_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmGeneralIedger");
                    url.putParam("YM_", lastYM);
                    url.putParam("RowNo_", dataOut.getString("RowNo2_"));
                    url.setTarget("FrmGeneralIedger");
                    return url.getUrl();
                }));
            } else {
                // Desktop layout: three asset columns followed by three liability/equity columns,
                // all in the same row.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                StringField col1 = new StringField(grid, "资产", "AccName1_", 8);
                // Indents the name with FinanceTools.copyBlankSpace of Level1_, so deeper account
                // levels show further in.
                col1.createText((record7, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record7.getInt("Level1_")) + record7.getString("AccName1_"));
                });
                StringField col2 = new StringField(grid, "本期余额", "EndAmount1_", 8);
                col2.setAlign("right");
                // The URL is filled in only when RowNo1_ has a value, so rows without a row number
                // get no ledger target.
                col2.createUrl((record7, url) -> {
                    if (record7.hasValue("RowNo1_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", curYear);
                        url.putParam("RowNo_", record7.getString("RowNo1_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
                StringField col3 = new StringField(grid, "年初余额", "LastEndAmount1_", 8);
                col3.setAlign("right");
                // Same link, but for the opening balance, using the year-earlier month.
                col3.createUrl((record7, url) -> {
                    if (record7.hasValue("RowNo1_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", lastYM);
                        url.putParam("RowNo_", record7.getString("RowNo1_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
                // Repeats the asset columns for the liability/equity side, reading Level2_ and
                // RowNo2_.
                StringField col12 = new StringField(grid, "负债及所有者权益", "AccName2_", 8);
                col12.createText((record7, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record7.getInt("Level2_")) + record7.getString("AccName2_"));
                });
                StringField col13 = new StringField(grid, "本期余额", "EndAmount2_", 8);
                col13.setAlign("right");
                col13.createUrl((record7, url) -> {
                    if (record7.hasValue("RowNo2_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", curYear);
                        url.putParam("RowNo_", record7.getString("RowNo2_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
                StringField col14 = new StringField(grid, "年初余额", "LastEndAmount2_", 8);
                col14.setAlign("right");
                col14.createUrl((record7, url) -> {
                    if (record7.hasValue("RowNo2_")) {
                        url.setSite("FrmGeneralIedger");
                        url.putParam("YM_", lastYM);
                        url.putParam("RowNo_", record7.getString("RowNo2_"));
                        url.setTarget("FrmGeneralIedger");
                    }
                });
            }
        }

        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue with this form's name and the export path. The service
     * and exportKey parameters come from the link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(FrmBalanceSheet.class.getSimpleName(), "FrmBalanceSheet.export");
    }

    /**
     * Writes the print class, a return page, the service id and the export key into the user's
     * "FrmSendPrint" buffer. The request's "key" parameter is stored as "exportKey". The buffer is
     * closed before the redirect page is built.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmSendPrint"})) {
            buff.setValue("printClassName", "TRptBalanceSheet");
            buff.setValue("lastUrl", "FrmBalanceSheet");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Sends function ids through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
