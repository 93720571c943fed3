/*
 * Builds a bank deposit balance report with a monthly summary page and a per-bank transaction
 * detail page. execute sends the search row to the getBankAmount service and shows one row per
 * bank, either as mobile blocks or as a desktop grid, with links into detail. detail gets an
 * opening amount from getBankAmount and transactions from getBankDetail, adds an opening row, and
 * sorts the rows by date. It then turns each signed TOriAmount_ into income and expense columns,
 * replaces it with a running balance, and appends a total row. printDetailPDF repeats that
 * calculation for a PDF, rebuilding getBankDetail's input from JSON held under the export key that
 * the detail page passes. execute and detail share a per-user MemoryBuffer keyed on the user code
 * and the form name, and both show and clear any pending "msg" value from it.
 */
package site.obvoro.finance.bank.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.finance.bank.export.TranAccBook1300Report;

/**
 * Registered as a management-report web form and gated by the acc.data.report permission;
 * prototype scope gives each bean lookup a fresh instance, so request-bound state is not shared
 * between users.
 */
@Webform(module = "FrmCashManage", name = "银行存款余额", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-13")
public class TSchAccBook1300 extends CustomForm {
    /**
     * Used only when the FrmCurrencyRate menu is ordered, to fill the currency selector and its
     * default value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the summary page: reads the year-month search, calls getBankAmount with the whole
     * search row, and renders the per-bank result for phone or desktop, then adds toolbar links. A
     * failed service call returns the page with only the error message, without result or toolbar.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("银行存款余额");
        // The buffer key (user code plus form name) is the same one detail() opens, so values such
        // as "msg" written by one page are seen by the other.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TSchAccBook1300"})) {
            // Opening the summary page blanks dateFm and dateTo in the shared buffer each time.
            buff.setValue("dateFm", "");
            buff.setValue("dateTo", "");
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                // Seeds YM_ with the current year-month so the first load shows this month before
                // anything is submitted.
                DataRow dataIn = new DataRow();
                // 当期年月
                dataIn.setValue("YM_", new Datetime().getYearMonth());
                search.buffer(buff).dataRow(dataIn).strict(false);
                search.action("TSchAccBook1300");
                // The phone template id is set first, and on non-phone clients the second call
                // replaces it with the _pc variant.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!this.isPhone()) {
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // The year-month field is wrapped in the custom search button, accepts six digits
                // only (yyyyMM), and opens the year-month picker dialog.
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString("起始年月", "YM_")
                                .patten("\\d{6}").placeholder("yyyyMM").dialog(new String[]{DialogConfig.showYMDialog()})));
                // 外币
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    // loadToMap fills this ordered map with the currency options, and its return
                    // value becomes the default Currency_, so the selector shows that entry first.
                    Map<String, String> fdCurrency = new LinkedHashMap<>();
                    search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, fdCurrency));
                    search.addBlock(formStyle.getString("币别", "Currency_").toMap(fdCurrency));
                }
                // Defaults are set before readAll, so values submitted with "submit" override the
                // seeded YM_ and Currency_.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }
            // 服务调用
            ServiceSign svr = FinanceServices.TAppAccType2.getBankAmount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // One two-decimal pattern is shared by every amount column on this page.
            String formatStyle = "0.00";
            // The result layout checks getClient().isPhone(), while the template choice above
            // checks this.isPhone().
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle.getRowString2("银行名称", "BankCode_").hideTitle(true));
                    // The supplier reads dataOut's current row, so it yields each bank's own link
                    // as the chunk walks the rows. The total row ("合计：") and "代收账户" get plain text
                    // with no link.
                    block.slot2(blockStyle2.getCustomString("", "opera_", () -> {
                        if ("合计：".equals(dataOut.getString("BankCode_")) || "代收账户".equals(dataOut.getString("BankCode_"))) {
                            return "查看原始";
                        }
                        UrlRecord link = new UrlRecord();
                        link.setSite("TSchAccBook1300.detail");
                        link.putParam("bankCode", dataOut.getString("BankCode_"));
                        // YM is taken from the search row after readAll, so the detail page opens
                        // on the month the user actually searched.
                        link.putParam("YM", search.dataRow().getString("YM_"));
                        return String.format("<a href=\"%s\" >查看原始</a>", link.getUrl());
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(blockStyle.getNumber("期初金额", "InitAmount_").formatStyle(formatStyle));
                    block.slot1(blockStyle.getNumber("本期收入", "InAmount_").formatStyle(formatStyle));
                    block.slot2(blockStyle.getNumber("本期支出", "OutAmount_").formatStyle(formatStyle));
                }
                // The same menu check that shows the currency selector adds the rows for exchange
                // rates, local-currency amounts and exchange differences.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(blockStyle.getNumber("期末结余", "EndAmount_").formatStyle(formatStyle));
                        block.slot1(blockStyle.getNumber("期初汇率", "InitExRate_").formatStyle(formatStyle));
                        block.slot2(blockStyle.getNumber("本币期初", "LocalInitAmount_").formatStyle(formatStyle));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(blockStyle.getNumber("本币调整", "LocalAdjustAmount_").formatStyle(formatStyle));
                        block.slot1(blockStyle.getNumber("本币期末", "LocalEndAmount_").formatStyle(formatStyle));
                        block.slot2(blockStyle.getNumber("期末汇率", "EndExRate_").formatStyle(formatStyle));
                    }
                    {
                        VuiBlock2201 block = new VuiBlock2201(chunk);
                        block.slot0(blockStyle.getNumber("期末币值", "EndCurrencyValue_").formatStyle(formatStyle));
                        block.slot1(blockStyle.getNumber("汇差金额", "ExchangeAmount_").formatStyle(formatStyle));
                        block.ratio(1, 2);
                    }

                } else {
                    // Without foreign currency, only the closing balance is added, and no format
                    // style is applied to it.
                    VuiBlock1201 block = new VuiBlock1201(chunk);
                    block.slot0(blockStyle.getNumber("期末结余", "EndAmount_"));
                }
            } else {
                // The desktop grid uses fixed columns; the last argument of each getString and
                // getNumber call is its width.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.setId("grid");
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("统计年月", "YM_", 4));
                grid.addBlock(gridStyle.getString("银行名称", "BankCode_", 4));
                grid.addBlock(gridStyle.getNumber("期初金额", "InitAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("本期收入", "InAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("本期支出", "OutAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                grid.addBlock(gridStyle.getNumber("期末结余", "EndAmount_", 4).formatStyle(formatStyle).align(AlginEnum.right));
                // Same rule as the phone block: total and "代收账户" rows show plain text, and every
                // other bank links to detail with its BankCode_ and the searched YM_.
                grid.addBlock(gridStyle2.getCustomString("操作", "opera_", () -> {
                    if ("合计：".equals(dataOut.getString("BankCode_")) || "代收账户".equals(dataOut.getString("BankCode_")))
                        return "查看原始";
                    UrlRecord link = new UrlRecord();
                    link.setSite("TSchAccBook1300.detail");
                    link.putParam("bankCode", dataOut.getString("BankCode_"));
                    link.putParam("YM", search.dataRow().getString("YM_"));
                    return String.format("<a href=\"%s\" >查看原始</a>", link.getUrl());
                }, 2));
                grid.loadConfig(this);
            }

            // 页面控制器
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("银行存款余额");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("银行账与总账比较").setSite("TWebAccDiffBank");
            section1.addUrl().setName("银行余额回算").setSite("TWebSysDataCheck.calBank");

            //外币客户可见并操作
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // The exchange-adjustment link follows the same FrmCurrencyRate menu check as the
                // currency columns.
                section1.addUrl().setName("汇差金额调整").setSite("FrmBankExchangeAdjust");
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出文件");
            url.setSite("TSchAccBook1300.export");
            // The service id and export key of this getBankAmount call go with the export request,
            // so the export can refer back to this query.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A pending message in the shared buffer is shown once and then cleared, so it does
            // not reappear on the next load.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of this form, naming TSchAccBook1300.export as the function that
     * handles it.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchAccBook1300", "TSchAccBook1300.export");
    }

    /**
     * Builds the transaction list for one bank over a date range. The range defaults to the month
     * passed in YM, and rows carry a running balance that starts from that month's opening amount.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchAccBook1300", "银行存款余额");
        header.setPageTitle("原始交易明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TSchAccBook1300"})) {
            // YM and bankCode arrive as the parameters that the summary page's link puts on the
            // URL, read through jspPage.getValue with the shared buffer.
            String YM = jspPage.getValue(buff, "YM");
            // When no month is given, the page falls back to the current year-month.
            if (Utils.isEmpty(YM)) { //初始为当前年月
                YM = new Datetime().getYearMonth();
            }
            String bankCode = jspPage.getValue(buff, "bankCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The default range is the first through the last day of YM. It is written to both the
            // form row and the buffer so that the form shows it.
            dataIn.setValue("TBDate_From", new Datetime(YM).toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new Datetime(YM).toMonthEof().getDate());
            dataIn.setValue("BankName", bankCode);
            buff.setValue("TBDate_From", new Datetime(YM).toMonthBof().getDate());
            buff.setValue("TBDate_To", new Datetime(YM).toMonthEof().getDate());
            buff.setValue("BankName", bankCode);
            search.buffer(buff).dataRow(dataIn).strict(false);
            search.action("TSchAccBook1300.detail");

            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            if (!this.isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_detail_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("交易起止", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")));
            // The bank name is read-only and always shown, because the bank is fixed by the link
            // rather than by the search.
            search.addBlock(formStyle.getString("银行名称", "BankName")
                    .readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.loadConfig(this);
            // readAll can replace the date range with user input, so every later step uses the
            // dates from the search row, not YM.
            search.readAll(getRequest(), "submit");
            // The opening amount is looked up by dateFm's year-month. A range starting on
            // 2023-10-15 therefore opens with October's opening amount.
            FastDate dateFm = new FastDate(search.dataRow().getString("TBDate_From"));
            FastDate dateTo = new FastDate(search.dataRow().getString("TBDate_To"));
            String TBDateFrom = dateFm.getDate();
            String TBDate_To = dateTo.getDate();
            //获取期初金额
            ServiceSign svrAmount = FinanceServices.TAppAccType2.getBankAmount.callLocal(this,
                    DataRow.of("YM_", dateFm.getYearMonth(), "BankCode_", bankCode));
            if (svrAmount.isFail()) {
                jspPage.setMessage(svrAmount.message());
                return jspPage;
            }

            // An empty balance result counts as an opening amount of 0; otherwise the amount comes
            // from the first returned row.
            double initAmount = svrAmount.dataOut().eof() ? 0 : svrAmount.dataOut().getDouble("InitAmount_");
            //服务调用获取数据
            ServiceSign svrDetail = FinanceServices.TAppAccType2.getBankDetail.callLocal(this,
                    DataRow.of("BankCode_", bankCode, "TBDateTo", TBDate_To, "TBDateFm", TBDateFrom));
            if (svrDetail.isFail()) {
                jspPage.setMessage(svrDetail.message());
                return jspPage;
            }

            DataSet dataOut = svrDetail.dataOut();
            //新增期初金额
            dataOut.append();
            dataOut.setValue("TBDate_", dateFm.getDate());
            dataOut.setValue("TBNo_", "（期初数据）");
            dataOut.setValue("InAmount_", 0);
            dataOut.setValue("OutAmount_", 0);
            dataOut.setValue("TOriAmount_", initAmount);
            // Sorting by date and then by TBNo_ descending puts the opening row before the
            // transactions on the start date.
            dataOut.setSort(new String[]{"TBDate_", "TBNo_ DESC"});
            dataOut.first();

            //合计期间的进项和出项
            double inAmount = 0.0;
            double outAmount = 0.0;
            double toriAmount = 0.0;
            // Worked case: opening 1000, then rows with TOriAmount_ 200 and -50. The first becomes
            // In 200 / Out 0 / balance 1200, the second In 0 / Out 50 / balance 1150, and the
            // totals are 200 in and 50 out.
            while (dataOut.fetch()) {
                // The opening row resets the running balance instead of adding to it, because its
                // TOriAmount_ is already a balance, not a movement.
                if ("（期初数据）".equals(dataOut.getString("TBNo_"))) {
                    toriAmount = initAmount;
                    continue;
                }
                // Rounds the signed amount by formatting it with 0.## and parsing it back, so
                // 12.3456 becomes 12.35. Text that cannot be parsed gives 0.
                double oriAmount = Utils.strToDoubleDef(Utils.formatFloat("0.##", dataOut.getDouble("TOriAmount_")), 0);
                // Positive amounts are income. Zero and negative amounts take the else branch, and
                // the expense is recorded as the negated value.
                if (oriAmount > 0) {
                    dataOut.setValue("InAmount_", oriAmount);
                    dataOut.setValue("OutAmount_", 0);
                } else {
                    dataOut.setValue("InAmount_", 0);
                    dataOut.setValue("OutAmount_", -oriAmount);
                }
                inAmount += dataOut.getDouble("InAmount_");
                outAmount += dataOut.getDouble("OutAmount_");
                toriAmount += dataOut.getDouble("InAmount_") - dataOut.getDouble("OutAmount_");
                // After this step TOriAmount_ holds the running balance rather than the row's
                // signed amount.
                dataOut.setValue("TOriAmount_", toriAmount);
            }
            //新增最后的合计行
            dataOut.append();
            dataOut.setValue("TBDate_", dateTo.getDate());
            dataOut.setValue("TBNo_", "合计：");
            dataOut.setValue("InAmount_", inAmount);
            dataOut.setValue("OutAmount_", outAmount);
            String formatSytle = "0.00";
            // 展示内容
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    // The document type is the two-character slice Utils.copy takes from TBNo_.
                    // Only slices made of ASCII letters get a link, so the opening and total rows,
                    // which begin with other characters, stay plain text.
                    block.slot1(blockStyle2.getCustomRowString("单据编号", "TBNo_", () -> {
                        String tbNo = dataOut.getString("TBNo_");
                        String tb = Utils.copy(tbNo, 1, 2);
                        String detailUrl = TBType.of(tb).detailUrl();
                        if (tb.matches("[a-zA-Z]+")) {
                            UrlRecord link = new UrlRecord();
                            // For AC documents the link passes the number with "-1" appended;
                            // every other letter type passes TBNo_ unchanged.
                            if (tb.equals(TBType.AC.name())) {
                                link.setSite(detailUrl);
                                link.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                            } else {
                                link.setSite(detailUrl);
                                link.putParam("tbNo", dataOut.getString("TBNo_"));
                            }
                            return String.format("<a href=\"%s\">%s</a>", link.getUrl(), tbNo);
                        } else {
                            return tbNo;
                        }
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    // A non-empty object name is shown with its code in parentheses; otherwise the
                    // empty name is returned as is.
                    block.slot0(blockStyle2.getCustomRowString("对象简称", "ObjName_", () -> {
                        if (!"".equals(dataOut.getString("ObjName_")))
                            return String.format("%s(%s)", dataOut.getString("ObjName_"), dataOut.getString("ObjCode_"));
                        else {
                            return dataOut.getString("ObjName_");
                        }
                    }));
                }

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("交易日期", "TBDate_"));
                    block.slot1(blockStyle.getRowString2("单据类型", "TB_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowNumber("进项", "InAmount_").formatStyle(formatSytle));
                    block.slot1(blockStyle.getRowNumber("出项", "OutAmount_").formatStyle(formatSytle));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowNumber("结余", "TOriAmount_").formatStyle(formatSytle));
                    block.slot1(blockStyle.getRowString2("银行名称", "BankCode_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                // 创建附属表单组件
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.getPages().setPageSize(10000);
                grid.setId("grid");
                // 显示列
                new ItField(grid);
                AbstractField col1 = new StringField(grid, "对象简称", "ObjName_", 6);
                // Prints nothing for rows without an object name, including the added opening and
                // total rows.
                col1.createText((record, html) -> {
                    if (!"".equals(record.getString("ObjName_")))
                        html.print("%s(%s)", record.getString("ObjName_"), record.getString("ObjCode_"));
                });
                new DateField(grid, "交易日期", "TBDate_");
                StringField col3 = new StringField(grid, "单据编号", "TBNo_", 6);
                // Same rule as the phone view. When the slice is not all letters, the link is left
                // unset and the cell shows plain text.
                col3.createUrl((record, link) -> {
                    String tbNo = record.getString("TBNo_");
                    String tb = Utils.copy(tbNo, 1, 2);
                    String detailUrl = TBType.of(tb).detailUrl();
                    if (tb.matches("[a-zA-Z]+")) {
                        if (tb.equals(TBType.AC.name())) {
                            link.setSite(detailUrl);
                            link.putParam("tbNo", record.getString("TBNo_") + "-1");
                        } else {
                            link.setSite(detailUrl);
                            link.putParam("tbNo", record.getString("TBNo_"));
                        }
                    }
                });
                new StringField(grid, "单据类型", "TB_", 4);
                new DoubleField(grid, "进项", "InAmount_", 4).setFormat(formatSytle);
                new DoubleField(grid, "出项", "OutAmount_", 4).setFormat(formatSytle);
                new DoubleField(grid, "结余", "TOriAmount_", 4).setFormat(formatSytle);
                new StringField(grid, "银行名称", "BankCode_", 6);
                new StringField(grid, "备注", "Remark_", 10);
                jspPage.add("grid", grid);
            }
            // 页面控制器
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("原始交易数据");
            // ym, bankCode and endDate are read back by detailExport and passed to the export
            // queue as header values.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出文件");
            url.setSite("TSchAccBook1300.detailExport");
            url.putParam("service", svrDetail.id());
            url.putParam("exportKey", svrDetail.getExportKey());
            url.putParam("ym", dateFm.getYearMonth());
            url.putParam("bankCode", bankCode);
            url.putParam("endDate", dateTo.getDate());

            // 打印按钮
            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("打印明细").setSite("TSchAccBook1300.printDetailPDF");
            url2.putParam("service", svrDetail.id());
            url2.putParam("exportKey", svrDetail.getExportKey());
            url2.putParam("bankCode", bankCode);
            url2.putParam("beginYm", dateFm.getYearMonth());
            url2.putParam("endYm", dateTo.getDate());
            url2.setTarget("_blank");

            // Same one-time message handling as the summary page.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Reads the parameters from the detail page's export link and queues an Excel export that runs
     * through the detail function.
     */
    public IPage detailExport() throws WorkingException, ParseException {
        String ym = getRequest().getParameter("ym");
        String bankCode = getRequest().getParameter("bankCode");
        String endDate = getRequest().getParameter("endDate");

        return new ExportExcelQueue(this).headIn("ym", ym).headIn("bankCode", bankCode)
                .headIn("endDate", endDate).export("TSchAccBook1300.detail", "TSchAccBook1300.detail");
    }

    /**
     * 导出PDF格式 打印
     */
    public void printDetailPDF() throws DocumentException, IOException, ParseException, ServiceExecuteException {
        // These parameters come from the print link built in detail().
        String bankCode = getRequest().getParameter("bankCode");
        String exportKey = getRequest().getParameter("exportKey");
        String beginym = getRequest().getParameter("beginYm");
        String endYm = getRequest().getParameter("endYm");
        //从缓存中获取导出的数据
        DataSet dataIn = new DataSet();
        // The buffer is keyed by user code and export key. Its "data" JSON becomes the input row
        // set for rerunning getBankDetail, and dataIn is cleared before the JSON is loaded.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey,
                new String[]{this.getUserCode(), exportKey})) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }

        //重新执行导出服务
        ServiceSign svr = FinanceServices.TAppAccType2.getBankDetail.callLocal(this, dataIn);
        // Failures are written into the PDF response through ExportPdf, and the method returns
        // without building a report.
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }

        //获取银行期初金额
        ServiceSign svr1 = FinanceServices.TAppAccType2.getBankAmount.callLocal(this,
                DataRow.of("YM_", beginym, "BankCode_", bankCode));
        if (svr1.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr1.message());
            return;
        }

        // As on the detail page, an empty balance result gives an opening amount of 0.
        double initAmount = svr1.dataOut().eof() ? 0 : svr1.dataOut().getDouble("InitAmount_");
        DataSet dataOut = svr.dataOut();
        //新增期初金额
        dataOut.append();
        // The opening row is dated on the first day of beginym's month, even if the detail range
        // started later in that month.
        dataOut.setValue("TBDate_", new Datetime(beginym).toMonthBof().getDate());
        dataOut.setValue("TBNo_", "（期初数据）");
        dataOut.setValue("InAmount_", 0);
        dataOut.setValue("OutAmount_", 0);
        dataOut.setValue("TOriAmount_", initAmount);
        // This sorts TBNo_ descending, as the detail page does, so on the first day the opening
        // row comes ahead of that day's transactions.
        dataOut.setSort(new String[]{"TBDate_", "TBNo_ DESC"});
        dataOut.first();

        //合计期间的进项和出项
        double inAmount = 0.0;
        double outAmount = 0.0;
        double toriAmount = 0.0;
        // Same running-balance walk as detail(), with two differences: each signed amount is used
        // without the 0.## rounding, and each balance is stored rounded.
        while (dataOut.fetch()) {
            if ("（期初数据）".equals(dataOut.getString("TBNo_"))) {
                toriAmount = initAmount;
                continue;
            }
            // The combined "name(code)" text goes to a separate ObjName field, so ObjName_ keeps
            // the plain name.
            if (!"".equals(dataOut.getString("ObjName_")))
                dataOut.setValue("ObjName", String.format("%s(%s)", dataOut.getString("ObjName_"), dataOut.getString("ObjCode_")));
            double oriAmount = dataOut.getDouble("TOriAmount_");
            if (oriAmount > 0) {
                dataOut.setValue("InAmount_", oriAmount);
                dataOut.setValue("OutAmount_", 0);
            } else {
                dataOut.setValue("InAmount_", 0);
                dataOut.setValue("OutAmount_", -oriAmount);
            }
            inAmount += dataOut.getDouble("InAmount_");
            outAmount += dataOut.getDouble("OutAmount_");
            toriAmount += dataOut.getDouble("InAmount_") - dataOut.getDouble("OutAmount_");
            // Only the stored value is rounded to two decimals. toriAmount keeps full precision,
            // so rounding does not build up from row to row.
            dataOut.setValue("TOriAmount_", Utils.roundTo(toriAmount, -2));
        }
        //新增最后的合计行
        dataOut.append();
        // endYm holds a full date taken from the print link, so the total row shows that date as
        // TBDate_.
        dataOut.setValue("TBDate_", endYm);
        dataOut.setValue("TBNo_", "合计：");
        dataOut.setValue("InAmount_", inAmount);
        dataOut.setValue("OutAmount_", outAmount);
        // Header values for the report title block: the bank, the period, the company name from
        // ReportOptions and the printing user's name from UserList.
        ReportOptions app = new ReportOptions(this);
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("BankCode_", bankCode);
        dataSet.head().setValue("Date_From", new Datetime(beginym).getDate());
        dataSet.head().setValue("Date_To", endYm);
        dataSet.head().setValue("CorpName_", app.getCorpName());
        dataSet.head().setValue("PrintUser_", UserList.getName(getUserCode()));
        // The computed rows, including the opening and total rows, are copied under the header and
        // written to the response as the PDF report.
        dataSet.appendDataSet(dataOut);
        TranAccBook1300Report report = new TranAccBook1300Report(getResponse());
        report.export(dataSet);
    }

    /**
     * Function dispatch is handed to the base form's default handling for the given function id.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
