/*
 * Serves the accounts-payable summary report and its drill-down pages as one web form. execute
 * queries balances for a year-month range, grouped by supplier or by supplier category, and
 * renders them as phone blocks or a desktop grid with totals, print and export entries. Each
 * amount links onward to a monthly breakdown (showDetailByYear), a period ledger (showDetail),
 * reconciliation detail (showTBDetail) or purchase-bill pages, and each of these calls its own
 * FinanceServices method. The pages pass state through per-user MemoryBuffer entries named after
 * the method: the TFrmCheckAP buffer carries Currency_, ObjType_, YMFrom/YMTo and msg, and the
 * showTBDetail and showDetail buffers carry supplier and date range for the print actions. Print
 * and export methods rebuild the query from JSON stored under an export key or from those buffers,
 * and the save methods read a JSON data parameter and answer with a ResultMessage.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.OptionColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITd;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.ap.reports.TranCheckAPCPDetailReport;
import site.obvoro.finance.ap.reports.TranCheckAPReport;
import site.obvoro.finance.ap.reports.TranCheckAPReportDetail;
import site.obvoro.finance.ap.reports.TranCheckAPTBDetailReport;

/**
 * Prototype scope makes the container create a fresh instance on every bean lookup. Apart from the
 * injected currencyRate, the pages keep their state between requests in MemoryBuffer entries and
 * not in fields.
 */
@Webform(module = "FrmAPManage", name = "应付账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-15")
public class TFrmCheckAP extends CustomForm {
    /**
     * Default ObjType_ for the summary query, used only when the user's TFrmCheckAP buffer holds
     * no ObjType_. A request parameter ObjType_ still overrides whichever value is chosen here.
     */
    public static final String ObjSupType = "1002";

    /**
     * Injected helper whose loadToMap fills the currency options and returns the default Currency_
     * for the search form.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the summary page in a fixed order: search defaults, then saved config and request
     * values, then the TAppTranAP.getAPInfo call with TB_ = AP, then rows, totals and links. When
     * the service fails, the page returns with only the message, so no grid, totals or export
     * links are added. YMFrom and YMTo are captured by every link lambda, so each drill-down link
     * carries the range that was actually queried, not a later edit of the form.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应付账款汇总表");

        // This buffer is also opened by showDetailByYear, showDetail, showTBDetail,
        // printCPDetailPDF and createAndFinalAP. They read Currency_ or tb from it, and
        // showTBDetail and createAndFinalAP write YMFrom, YMTo or msg back into it, so key names
        // here must stay in step with those methods.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAP")) {
            jspPage.addScriptFile("js/TFrmCheckAP.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // These inline calls run after the page loads and rely on functions supplied by the
            // script files added just above.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 查询条件默认值
            Map<String, String> currencyMap = new LinkedHashMap<>();
            // Defaults go into this row before loadConfig and readAll run, so saved settings and
            // submitted values replace them. Reversing the order would make the defaults win on
            // every request.
            DataRow current = new DataRow();
            // Both ends start at the current year-month, so a first visit queries a single month
            // and the end-balance links go straight to showDetail.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());
            // loadToMap fills currencyMap with the available currencies and returns the value used
            // as the default Currency_. The map becomes the options of the 币别 field only when the
            // currency-rate menu check below passes; otherwise the default is still sent to the
            // service.
            current.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
            // Both filters start switched on. Their labels say they hide suppliers with no trade
            // in the period and suppliers whose ending balance is zero; the service applies them.
            current.setValue("IsNoTrade_", true);
            current.setValue("IsEndAmount_", true);
            // Reusing the buffered ObjType_ keeps the user inside the category they last drilled
            // into when they come back to the summary without parameters.
            if (!Utils.isEmpty(buff.getString("ObjType_"))) {
                current.setValue("ObjType_", buff.getString("ObjType_"));
            } else {
                current.setValue("ObjType_", ObjSupType);
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmCheckAP");
            search.dataRow(current);
            search.buffer(buff);

            // The display mode decides how optional search blocks behave: hidden by default on
            // phones, selectable on desktop. The template id differs by the _pc suffix so each
            // device gets its own saved form layout.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog()))
                    .display(display);

            // Both year-month fields are required and must match six digits in yyyyMM form, for
            // example four year digits followed by a two-digit month.
            search.addBlock(style.getString("起始年月", "YMFrom").dialog(DialogConfig.showYMDialog())
                            .patten("\\d{4}\\d{2}").required(true).placeholder("yyyyMM")).fixed(search);

            search.addBlock(style.getString("截止年月", "YMTo").dialog(DialogConfig.showYMDialog())
                            .patten("\\d{4}\\d{2}").required(true).placeholder("yyyyMM")).fixed(search);

            // 供应商状态
            LinkedHashMap<String, String> disableMap = new LinkedHashMap<>();
            // Only key "0" becomes a filter, further down where Disable_ = false is added. "1"
            // sends no Disable_ value, so the service sees no supplier-status restriction.
            disableMap.put("0", "未停用");
            disableMap.put("1", "所有供应商");
            search.addBlock(style.getString("供应商状态", "disable").toMap(disableMap))
                    .display(display);

            // The currency selector is shown only when CusMenus.isOrderMenu reports the
            // FrmCurrencyRate menu. Without it, Currency_ still carries the default from
            // loadToMap.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                FormStringField currencyField = style.getString("币别", "Currency_");
                currencyField.toMap(currencyMap);
                search.addBlock(currencyField).display(display);
            }

            // The empty key means no ordering request ("查询所有"). The other keys name the balance
            // column to sort by in descending order, as their labels say.
            FormStringField sortField = style.getString("排序选择", "Sort");
            sortField.toMap("", "查询所有");
            sortField.toMap("InitAmount", "按期初余额倒序");
            sortField.toMap("AddAmount", "按本期进货倒序");
            sortField.toMap("EndAmount", "按期末余额倒序");
            search.addBlock(sortField).display(display);

            search.addBlock(style.getBoolean("本期无交易额不显示", "IsNoTrade_"))
                    .display(display);
            search.addBlock(style.getBoolean("期末余额为0不显示", "IsEndAmount_"))
                    .display(display);

            // A request ObjType_, such as the one in a category row's link, replaces the form
            // value and is saved to the buffer. Later plain visits then stay in that category
            // until another ObjType_ arrives.
            String objtype = this.getRequest().getParameter("ObjType_");
            if (!Utils.isEmpty(objtype)) {
                search.dataRow().setValue("ObjType_", objtype);
                buff.setValue("ObjType_", objtype);
            }
            // loadConfig applies the saved form configuration first, then readAll copies request
            // values when the "submit" parameter equals "search", so user input wins over both
            // defaults and config.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");

            /* 查询逻辑开始 */
            DataRow headIn = new DataRow();
            // headIn is a copy, so the service-specific keys added below do not leak into the
            // search form's row or its buffer.
            headIn.copyValues(search.dataRow());

            // 转换参数名称
            String YMFrom = headIn.getString("YMFrom");
            String YMTo = headIn.getString("YMTo");
            String objType = headIn.getString("ObjType_");
            // Only the "0" choice sends Disable_ = false. Any other choice, including an empty
            // one, leaves Disable_ unset in headIn.
            if ("0".equals(headIn.getString("disable"))) {
                headIn.setValue("Disable_", false);
            }

            // The service reads the range under YMFrom_/YMTo_. The form's own YMFrom/YMTo keys
            // stay in headIn alongside them.
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);

            // 缓存分月查询的参数
            try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), "TFrmCheckAP.showDetailByYear")) {
                buffDetail.setValue("YMFrom", YMFrom);
                buffDetail.setValue("YMTo", YMTo);
            }

            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            UrlMenu urlParent = new UrlMenu(null);
            // ObjType_ codes nest in four-character steps, so a code longer than four characters
            // has a parent obtained by cutting its last four. For example "11112222" returns to
            // "1111". A code of four characters or fewer never gets a name, so the null check
            // below skips the link.
            if (!Utils.isEmpty(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmCheckAP?ObjType_=%s", objType.substring(0, objType.length() - 4)));
            }

            if (urlParent.getName() != null) {
                levels.addComponent(urlParent);
            }

            // TB_ = AP asks the shared ledger service for payable-side figures.
            headIn.setValue("TB_", TBType.AP.name());
            ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The no-argument DecimalFormat uses the default locale's number pattern. Under a
            // typical #,##0.### pattern, 1234.5 prints as "1,234.5" and 0 prints as "0".
            DecimalFormat dl = new DecimalFormat();
            if (this.getClient().isPhone()) {
                UIForm form3 = new UIForm(jspPage.getContent());
                form3.setId("form2");

                // On phones each result record becomes a chunk of blocks. The lambdas read dataOut
                // directly, so they see the record the chunk is currently rendering.
                VuiChunk chunk = new VuiChunk(form3);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                // 供应商信息、明细
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(style1.getIt());
                block11.slot1(style1.getRowString2("供应商","ShortName_").hideTitle(true));
                block11.slot2(style2.getCustomString("", "opera", () -> {
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCheckAP.showTBDetail");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("_blank");
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "明细");
                    }
                    return "明细";
                }));

                // 年初余额、期初余额、期末余额
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                // The year-start and opening balances are display-only. Only the end balance in
                // slot2 links onward.
                block21.slot0(style2.getCustomRowString("年初余额","JanuaryAmount_",()->{
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block21.slot1(style2.getCustomRowString("期初余额","InitAmount_",()->{
                    Double amount = dataOut.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // For a supplier row, the end balance links to showDetailByYear with the supplier
                // code and the year-start balance formatted with "#.##". Category rows show the
                // number without a link.
                block21.slot2(style2.getCustomRowString("期末余额", "EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCheckAP.showDetailByYear");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("januaryAmount", Utils.formatFloat("#.##", dataOut.getDouble("JanuaryAmount_")));
                        // When start and end month are equal, the link is redirected to showDetail
                        // for that single month. The supCode and januaryAmount parameters added
                        // earlier stay on the URL.
                        if (YMFrom.compareTo(YMTo) == 0) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("ym", YMFrom);
                        }
                        if (!this.getClient().isPhone()) {
                            url.setTarget("_blank");
                        }
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

                // 本期增加、本期减少、本期支付
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style2.getCustomRowString("本期增加", "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showABDetail");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showABDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block3.slot1(style2.getCustomRowString("本期减少", "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showBGDetail");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showBGDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block3.slot2(style2.getCustomRowString("本期支付", "ActualAmount_", () -> {
                    Double amount = dataOut.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showAPDetail");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showAPDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

                // 本期调整、进项税、本期应付
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style2.getCustomRowString("本期调整", "AdjAmount_", () -> {
                    Double amount = dataOut.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showPADetail");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showPADetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block4.slot1(style2.getCustomRowString("进项税", "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // The payable link also passes the row's Currency_, so the bill detail is filtered
                // to the currency shown in the summary.
                block4.slot2(style2.getCustomRowString("本期应付", "BillAmount_", () -> {
                    Double amount = dataOut.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showCPDetail");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("currency", dataOut.getString("Currency_"));
                        url.setTarget("FrmTranCPBill.showCPDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

                // 所属分类、本期增加、本期减少
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getString2("所属分类", "ObjName_"));
                block5.slot1(style2.getCustomRowString("本期增加", "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showAmountIncurred");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCPBill.showAmountIncurred");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block5.slot2(style2.getCustomRowString("本期减少", "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showAmountIncurred");
                        url.putParam("supCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "1");
                        url.setTarget("FrmTranCPBill.showAmountIncurred");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
            } else {
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itField = new ItField(grid);

                StringField fd2 = new StringField(grid, "所属分类", "ObjName_", 8);
                StringField fdSupCode = new StringField(grid, "供应商简称", "ShortName_", 6);
                new StringField(grid, "供应商代码", "Code_", 0);
                fdSupCode.setShortName("");
                // The name cell links by row kind. Supplier rows open SupInfo, while category rows
                // reload this page with ObjType_ set to the row's Code_. That drill-down is the
                // value the request-parameter branch above picks up and saves.
                fdSupCode.createText((record, html) -> {
                    if (!record.getBoolean("IsType_")) {
                        html.print(String.format("<a href='SupInfo?code=%s'>%s</a>", record.getString("Code_"),
                                record.getString("ShortName_")));
                    } else {
                        html.print(String.format("<a href='TFrmCheckAP?ObjType_=%s'>%s</a>", record.getString("Code_"),
                                record.getString("ShortName_")));
                    }
                });
                // Year-start and opening balances are rendered through the shared format and are
                // never linked.
                DoubleField fdJanuaryAmount = new DoubleField(grid, "年初余额", "JanuaryAmount_", 4);
                fdJanuaryAmount.createText((record, html) -> {
                    Double amount = record.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField fdInitAmount = new DoubleField(grid, "期初余额", "InitAmount_", 4);
                fdInitAmount.createText((record, html) -> {
                    Double amount = record.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                // Purchases and returns open the AB and BG bill detail pages for supplier rows
                // only, keeping the queried range in the URL.
                DoubleField fdAddAmount = new DoubleField(grid, "本期进货", "AddAmount_", 4);
                fdAddAmount.createText((record, html) -> {
                    Double amount = record.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showABDetail");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showABDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField fdBackAmount = new DoubleField(grid, "本期退回", "BackAmount_", 4);
                fdBackAmount.createText((record, html) -> {
                    Double amount = record.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showBGDetail");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showBGDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // These two columns link to showAmountIncurred with objType "0" for increases and
                // "1" for decreases. The same split is used by the phone blocks.
                DoubleField fdAddCrCpAmount = new DoubleField(grid, "本期增加", "AddCrCpAmount_", 4);
                fdAddCrCpAmount.createText((record,html)->{
                    Double amount = record.getDouble("AddCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showAmountIncurred");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCPBill.showAmountIncurred");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField fdBackCrCpAmount = new DoubleField(grid, "本期减少", "BackCrCpAmount_", 4);
                fdBackCrCpAmount.createText((record, html) -> {
                    Double amount = record.getDouble("BackCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showAmountIncurred");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "1");
                        url.setTarget("FrmTranCPBill.showAmountIncurred");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField fdAdjAmount = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                fdAdjAmount.createText((record,html)->{
                    Double amount = record.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showPADetail");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showPADetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // Payments open FrmTranCPBill.showAPDetail and adjustments open showPADetail, each
                // in a window named after the site.
                DoubleField fdActualAmount = new DoubleField(grid, "本期支付", "ActualAmount_", 4);
                fdActualAmount.createText((record, html) -> {
                    Double amount = record.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showAPDetail");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("FrmTranCPBill.showAPDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField fdTaxAmount = new DoubleField(grid, "进项税", "TaxAmount_", 4);
                fdTaxAmount.createText((record, html) -> {
                    Double amount = record.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                // The payable column passes the row's Currency_ as well as the supplier and range.
                DoubleField fdBillAmount = new DoubleField(grid, "本期应付", "BillAmount_", 4);
                fdBillAmount.createText((record, html) -> {
                    Double amount = record.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCPBill.showCPDetail");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("currency", record.getString("Currency_"));
                        url.setTarget("FrmTranCPBill.showCPDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // Same rule as the phone block: supplier rows link to showDetailByYear, or to
                // showDetail when the range is a single month. On desktop the link targets a new
                // window.
                DoubleField fdEndAmount = new DoubleField(grid, "期末余额", "EndAmount_", 4);
                fdEndAmount.createText((record, html) -> {
                    Double amount = record.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCheckAP.showDetailByYear");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("januaryAmount",
                                Utils.formatFloat("#.##", record.getDouble("JanuaryAmount_")));
                        if (YMFrom.compareTo(YMTo) == 0) {
                            url.setSite("TFrmCheckAP.showDetail");
                            url.putParam("ym", YMFrom);
                        }

                        if (!this.getClient().isPhone()) {
                            url.setTarget("_blank");
                        }

                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                // The 明细 operation sets a site only for supplier rows. For category rows the URL
                // is left without a site.
                OperaField fdopera = new OperaField(grid);
                fdopera.setField("opera1").setValue("明细").setShortName("").createUrl((record, url) -> {
                    if (!record.getBoolean("IsType_")) {
                        url.setSite("TFrmCheckAP.showTBDetail");
                        url.putParam("supCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("_blank");
                    }
                });

                // 付款：有插件时由插件生成链接，否则跳转新增付款单
                Optional<TFrmCheck_executeImpl> createUrl = PluginsFactory.getPluginsOne(this, TFrmCheck_executeImpl.class);
                OperaField operas = new OperaField(grid);
                operas.setField("opera2").setValue("付款").createUrl((record, url) -> {
                    if (createUrl.isPresent()) {
                        createUrl.get().create_final_ap(record, url, YMFrom, YMTo);
                    } else {
                        // Without a plugin, only supplier rows get a 付款 link, which opens
                        // TFrmPaidAP.append for that supplier in a new window.
                        if (!record.getBoolean("IsType_")) {
                            url.setTarget("_blank");
                            url.setSite("TFrmPaidAP.append").putParam("code", record.getString("Code_"));
                        }
                    }
                });

                // These fields are handed to GridColumnsManager with the layout stored under
                // "TFrmCheckAP". That layout is edited through setExecuteCustomGrid, whose owner
                // page uses the same name. The last argument tells the manager whether the grid
                // has any rows.
                ArrayList<AbstractField> list = new ArrayList<>();
                list.add(fd2);
                list.add(fdAddCrCpAmount);
                list.add(fdBackCrCpAmount);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmCheckAP", list, grid.dataSet().size() > 0);

                // Each output line is shown only when the record's Remark_ is non-empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            //section.1
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("用于查询各供应商的采购对账信息。");

            if (dataOut != null) {
                UISheetLine section1 = new UISheetLine(toolbar);
                section1.setCaption("数据合计");
                // SumRecord adds up the listed fields over every record in dataOut. The toolbar
                // shows the totals of the rows returned, not of the visible grid page.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "EndAmount_", "TaxAmount_", "BillAmount_").run();
                new StrongItem(section1).setName("期初合计").setValue(sum.getDouble("InitAmount_"));
                new StrongItem(section1).setName("进货合计").setValue(sum.getDouble("AddAmount_"));
                new StrongItem(section1).setName("退回合计").setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section1).setName("付款合计").setValue(sum.getDouble("ActualAmount_"));
                new StrongItem(section1).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));
                new StrongItem(section1).setName("进项税合计").setValue(sum.getDouble("TaxAmount_"));
                new StrongItem(section1).setName("应付合计").setValue(sum.getDouble("BillAmount_"));
                new StrongItem(section1).setName("期末合计").setValue(sum.getDouble("EndAmount_"));
            }

            //section.2
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Fixed toolbar links: a comparison of the payables ledger against the general ledger,
            // and a recalculation of this summary that opens in a new window.
            UrlRecord asUrl1 = section2.addUrl();
            asUrl1.setName("应付账与总账对比");
            asUrl1.setSite("TWebAccDiffAP");

            UrlRecord asUrl = section2.addUrl();
            asUrl.setTarget("_blank");
            asUrl.setName("回算应付账款汇总表");
            asUrl.setSite("TWebSysDataCheck.calAP");

            // Grid customisation is offered only on desktop, because the phone layout has no grid
            // columns to configure.
            if (!this.getClient().isPhone()) {
                section2.addUrl().setName("表格自定义").setSite("TFrmCheckAP.setExecuteCustomGrid");
            }

            Plugins.attachMenu(this, section2, "execute");

            // ExportFile wraps the service id and export key. The print link hands them to
            // sendPrint as "service" and "key".
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            if (dataOut != null) {
                //section.3
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印报表");

                // sendPrint stores these four parameters in the FrmSendPrint buffer and redirects
                // there. It renames "key" to exportKey and "class" to className on the way.
                UrlRecord pdfUrl = section3.addUrl();
                pdfUrl.setName("打印应付对账总单");
                pdfUrl.setSite("TFrmCheckAP.sendPrint");
                pdfUrl.putParam("service", export.getService());
                pdfUrl.putParam("key", export.getKey());
                pdfUrl.putParam("class", "TExportCheckAP");
                pdfUrl.putParam("printClassName", "TRptCheckAP");

                //section.4
                UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
                // The Excel link sends the summary service id and export key to exportExcel, which
                // queues the job through ExportExcelQueue.
                UrlRecord excelUrl = section4.addUrl();
                excelUrl.setName("导出到XLS档");
                excelUrl.setSite("TFrmCheckAP.exportExcel");
                excelUrl.putParam("service", svr.id());
                excelUrl.putParam("exportKey", svr.getExportKey());

                // The detailed export names a different service, batchExportAPDetailed, but reuses
                // this query's export key, so the detail rows follow the same filters as the
                // summary.
                UrlRecord excelDetailUrl = section4.addUrl();
                excelDetailUrl.setName("导出明细到XLS档");
                excelDetailUrl.setSite("TFrmCheckAP.batchExportAPDetailed");
                excelDetailUrl.putParam("service", FinanceServices.TAppSupBook.batchExportAPDetailed.id());
                excelDetailUrl.putParam("exportKey", svr.getExportKey());

                Plugins.attachExport(this, section4, svr, "execute");
            }
        }
        return jspPage;
    }

    /**
     * Supplier purchase analysis. The search form always renders, but the service is called only
     * when the request carries a non-empty submit or pageno. Links that come back here therefore
     * add pageno=1 to re-run the query.
     */
    public IPage supAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader ndHeader = jspPage.getHeader();
        ndHeader.addLeftMenu("TFrmCheckAP", "应付账款汇总表");
        ndHeader.setPageTitle("供应商进货分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("根据进货单、退回单发货单位汇总统计各收款供应商进货及退回情况");


        // This buffer's TBDate_From and TBDate_To are read by supDetail, so the detail page uses
        // the same date range as the analysis.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.supAnalysis")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAP.supAnalysis");
            // The date range defaults to the first day of the current month through today, in
            // yyyy-MM-dd form.
            DateField fdDateFrom = new DateField(search, "起始时间", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止时间", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdSupCode = new CodeNameField(search, "发货单位", "RecCode_");
            fdSupCode.setPlaceholder("请点击获取发货单位");
            fdSupCode.setDialog(DialogConfig.showSupDialog());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            /* 查询逻辑开始 */
            search.readAll();

            /*进入页面查询*/
            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            // A first visit without submit or pageno shows only the form and any pending message.
            // Either parameter being non-empty is enough to run the query.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                ServiceSign svr = FinanceServices.TAppTranAP.supAnalysis.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                /* 查询逻辑结束 */
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style2.getCustomString("", "SupCode_",() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("SupCode_"));
                        url.setTarget("_blank");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SupName_"));
                    }));
                    block1.slot2(style1.getOpera(()->{
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCheckAP.supDetail");
                        url.putParam("supCode", dataOut.getString("SupCode_"));
                        // recCode is taken from the input row the service actually received, so
                        // the detail link keeps the shipper filter used for this result.
                        url.putParam("recCode", svr.dataIn().head().getString("RecCode_"));
                        return url.getUrl();
                    }));

                    // 进货、退货、汇总
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(style2.getCustomRowString("本期进货", "AddAmount_", ()->{
                        return String.valueOf(dataOut.getDouble("AddAmount_"));
                    }));
                    block2.slot1(style2.getCustomRowString("本期退回", "BackAmount_", ()->{
                        return String.valueOf(dataOut.getDouble("BackAmount_")); }));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(style2.getCustomRowString("本期汇总", "TotalAmount_", ()->{
                        return String.valueOf(dataOut.getDouble("TotalAmount_")); }));

                } else {
                    // 数据表格
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField itField = new ItField(grid);

                    SupField supField = new SupField(grid, "收款供应商", "SupCode_", "SupName_");
                    supField.setShortName("");
                    new DoubleField(grid, "本期进货", "AddAmount_", 4);
                    new DoubleField(grid, "本期退回", "BackAmount_", 4);
                    new DoubleField(grid, "本期汇总", "TotalAmount_", 4);

                    // The 内容 link opens supDetail for the row's paying supplier plus the current
                    // shipper filter.
                    OperaField fdOpera = new OperaField(grid);
                    fdOpera.setValue("内容");
                    fdOpera.setShortName("").createUrl((record, url) -> {
                        url.setSite("TFrmCheckAP.supDetail");
                        url.putParam("supCode", record.getString("SupCode_"));
                        url.putParam("recCode", svr.dataIn().head().getString("RecCode_"));
                    });
                }

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("AddAmount_", "BackAmount_", "TotalAmount_").run();
                new StrongItem(section2).setName("进货合计").setValue(sum.getDouble("AddAmount_"));
                new StrongItem(section2).setName("退回合计").setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section2).setName("汇总合计").setValue(sum.getDouble("TotalAmount_"));

                // The message is shown and then cleared so it appears once. When this inner block
                // clears it, the outer check further down finds it empty. The outer check only
                // matters when no query ran.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // Both exports pass this query's service id and export key. The detail export
                // reads the saved query input back from that key in exportSupAnalysisDetail.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                section3.addUrl().setSite("TFrmCheckAP.exportSupAnalysis").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                section3.addUrl().setSite("TFrmCheckAP.exportSupAnalysisDetail").setName("导出明细到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /*供应商进货分析导出*/
    public IPage exportSupAnalysis() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmCheckAP.supAnalysis?pageno=1", "TFrmCheckAP.supAnalysis",
                        "TFrmCheckAP.exportSupAnalysis");
    }

    /*供应商进货分析明细导出*/
    public IPage exportSupAnalysisDetail() throws WorkingException {
        //1、取出查询传过来的数据
        String exportKey = getRequest().getParameter("exportKey");
        if (Utils.isEmpty(exportKey)) {
            throw new WorkingException(String.format("错误的调用：%s", "exportKey is null"));
        }
        DataSet dataIn = new DataSet();
        // The ExportKey buffer holds the query input as JSON under "data"; it is parsed into
        // dataIn and becomes the input of detailExportExcel.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn = dataIn.setJson(buff.getString("data"));
        }

        return new ExportExcelQueue(this, FinanceServices.TAppTranAP.detailExportExcel)
                .setDataIn(dataIn)
                .export("TFrmCheckAP.supAnalysis?pageno=1", "TFrmCheckAP.supAnalysis",
                        "TFrmCheckAP.exportSupAnalysisDetail");
    }

    /*供应商进货、退回明细*/
    public IPage supDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader ndHeader = jspPage.getHeader();
        ndHeader.addLeftMenu("TFrmCheckAP", "应付账款汇总表");
        ndHeader.addLeftMenu("TFrmCheckAP.supAnalysis?pageno=1", "供应商进货分析");
        ndHeader.setPageTitle("明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("供应商进货、退回明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP.supDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmCheckAP.supAnalysis")) {

                //接收查询传来的供应商代码
                String supCode = jspPage.getValue(buff, "supCode");
                String recCode = jspPage.getValue(buff, "recCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                section.addLine("收款供应商：" + sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
                section.addLine("发货单位：" + sl.getOrDefault(SupInfoEntity::getShortName_, recCode));

                // The date range is read from the analysis buffer, not from this request, so the
                // lines match the period that produced the clicked total.
                ServiceSign svr = FinanceServices.TAppTranAP.supDetail.callLocal(this,
                        DataRow.of("SupCode_", supCode, "RecCode_", recCode,
                                "TBDate_From", buffSearch.getString("TBDate_From"),
                                "TBDate_To", buffSearch.getString("TBDate_To")));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));

                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(style2.getCustomRowString("单据编号", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }));
                    block2.slot1(style1.getRowString2("单据日期", "TBDate_"));

                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(style1.getRowString2("单位", "Unit_"));
                    block3.slot1(style1.getRowString2("数量", "Num_"));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style1.getRowString2("单价", "OriUP_"));
                    block4.slot1(style1.getRowString2("金额", "OriAmount_"));

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    // A record counts as a free item when SpareNum_ is non-zero, so 是 is shown; 0
                    // gives 否.
                    block5.slot0(style2.getCustomRowString("赠品", "IsFree_", ()->{
                        return dataOut.getDouble("SpareNum_") == 0 ? "否" : "是";
                    }));
                } else {
                    // 数据表格
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    ItField itField = new ItField(grid);

                    //单据编号
                    new TBLinkField(grid, "单据编号", "TBNo_", "It_");
                    //日期
                    new DateField(grid, "单据日期", "TBDate_");
                    //品名
                    DescSpecField descSpecField2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    descSpecField2.setShortName("");
                    //单位
                    new StringField(grid, "单位", "Unit_", 3);
                    //数量
                    new DoubleField(grid, "数量", "Num_");
                    //单价
                    new DoubleField(grid, "单价", "OriUP_");
                    //进货金额
                    new DoubleField(grid, "金额", "OriAmount_");
                    //赠品
                    StringField spareNum = new StringField(grid, "赠品", "IsFree_", 3);
                    spareNum.createText((record, html) -> {
                        html.println(record.getDouble("SpareNum_") == 0 ? "否" : "是");
                    });

                    // The grid's second line holds a blank placeholder cell and the remark. The
                    // before-output hook shows that line only when Remark_ is non-empty.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "_blank");
                    new StringField(line1, "备注", "Remark_", 2);

                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

                //扩展行信息
                UISheetLine section1 = new UISheetLine(toolbar);
                section1.setCaption("数据合计");
                // Totals of quantity and amount over every returned record.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_").run();
                new StrongItem(section1).setName("数量合计").setValue(sum.getDouble("Num_"));
                new StrongItem(section1).setName("金额合计").setValue(sum.getDouble("OriAmount_"));

                /*导出excel*/
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setSite("TFrmCheckAP.exportSupDetail").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Queues the supDetail export, with supDetail as the page whose query is exported.
     */
    public IPage exportSupDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP.supDetail", "TFrmCheckAP.exportSupDetail");
    }

    /**
     * Monthly breakdown for one supplier. The service returns one record per month, and a totals
     * record labelled 合计 is added here. Amount links on the totals record open showDetail for the
     * whole range, and the monthly records link to their own month. At the end the showDetail
     * buffer is cleared.
     */
    public IPage showDetailByYear() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader ndHeader = jspPage.getHeader();
        ndHeader.addLeftMenu("TFrmCheckAP?pageno=1", "应付账款汇总表");
        ndHeader.setPageTitle("应付账款汇总表月明细");

        // 取币别
        String currency;
        // The currency chosen on the summary page is read from its buffer, so the breakdown uses
        // the same currency as the row that was clicked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP")) {
            currency = jspPage.getValue(buff, "Currency_");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetailByYear")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("cleanZero();");
            });

            // januaryAmount arrives as text from the summary link and is only displayed and passed
            // on. An empty value is sent onward as "0".
            String januaryAmount = jspPage.getValue(buff, "januaryAmount");
            // 获取选中的供应商代码
            String supCode = jspPage.getValue(buff, "supCode");
            // The supplier's short name comes from the batch cache and is shown read-only. It is
            // also saved to the buffer under "name".
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAP.showDetailByYear");

            /*时间区间*/
            StringField fdYMFrom = new StringField(search, "起始年月", "YMFrom");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            // Each end defaults to the current year-month before readAll; submitted or buffered
            // values then take over.
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());

            StringField fdYMTo = new StringField(search, "截止年月", "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());

            StringField fdSupCode = new StringField(search, "供应商简称", "name");
            fdSupCode.setReadonly(true);
            search.current().setValue(fdSupCode.getField(), supName);
            buff.setValue(fdSupCode.getField(), supName);

            StringField fdJanuaryAmount = new StringField(search, "年初余额", "januaryAmount");
            fdJanuaryAmount.setReadonly(true);
            fdJanuaryAmount.setValue(jspPage.getValue(buff, "januaryAmount"));

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            /* 查询逻辑开始 */
            search.readAll();

            // The service reads the supplier as ObjCode_ and the range as YMFrom_/YMTo_, with TB_
            // = AP and the summary's currency.
            DataRow head = new DataRow();
            head.setValue("ObjCode_", supCode);
            head.setValue("YMFrom_", fdYMFrom.getString());
            head.setValue("YMTo_", fdYMTo.getString());
            head.setValue("TB_", TBType.AP.name());
            head.setValue("Currency_", currency);
            ServiceSign svr = FinanceServices.TAppTranAR.getAPDetailByYear.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            SumRecord sum = new SumRecord(dataOut);
            // run(true) totals the six listed fields; EndAmount_ and BillAmount_ are not among
            // them. YM_ is then set to 合计 on the record current after the run, and later lambdas
            // use that label to tell the totals record apart. first() rewinds so rendering starts
            // at the first month.
            sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "TaxAmount_").run(true);
            dataOut.setValue("YM_","合计");
            dataOut.first();
            /* 查询逻辑结束 */

            if(this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                // 年月、明细
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getString2("年月", "YM_").hideTitle(true));
                // Month records get a 明细 link to showDetail for that month. The totals record gets
                // an empty slot.
                block1.slot2(style2.getCustomString("", "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    if (!"合计".equals(dataOut.getString("YM_"))) {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("supCode", supCode);
                        url.putParam("ym", dataOut.getString("YM_"));
                        return String.format("<a href='%s'>明细</a>", url.getUrl());
                    }
                    return "";
                }));

                // 期初余额、本期进货、本期退货
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowNumber("期初余额", "InitAmount_"));
                // On the totals record the amount opens showDetail over the whole range: dateFrom
                // is the first day of the start month and dateTo the last day of the end month. A
                // month record shows the plain number.
                block2.slot1(style2.getCustomRowString("本期进货", "AddAmount_",()->{
                    UrlRecord url = new UrlRecord();
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("supCode", supCode);
                        url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("AddAmount_"));
                    } else {
                        return String.valueOf(dataOut.getDouble("AddAmount_"));
                    }
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getCustomRowString("本期退回", "BackAmount_",()->{
                    UrlRecord url = new UrlRecord();
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("supCode", supCode);
                        url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("BackAmount_"));
                    } else {
                        return String.valueOf(dataOut.getDouble("BackAmount_"));
                    }
                }));
                block3.slot1(style2.getCustomRowString("本期付款", "ActualAmount_", ()->{
                    UrlRecord url = new UrlRecord();
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("supCode", supCode);
                        url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("ActualAmount_"));
                    } else {
                        return String.valueOf(dataOut.getDouble("ActualAmount_"));
                    } }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style2.getCustomRowString("进项税", "TaxAmount_",()->{ return String.valueOf(dataOut.getDouble("TaxAmount_")); }));
                // The payable rule is reversed: month records link to showCPDetail with their
                // month and currency, and the totals record is plain text.
                block4.slot1(style2.getCustomRowString("本期应付", "BillAmount_",()->{
                    UrlRecord url = new UrlRecord();
                    if (!"合计".equals(dataOut.getString("YM_"))) {
                        url.setSite("FrmTranCPBill.showCPDetail");
                        url.putParam("supCode", supCode);
                        url.putParam("ym", dataOut.getString("YM_"));
                        url.putParam("currency", dataOut.getString("Currency_"));
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("BillAmount_"));
                    } else {
                        return String.valueOf(dataOut.getDouble("BillAmount_"));
                    }
                }));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style2.getCustomRowString("本期调整", "AdjAmount_",()->{
                    UrlRecord url = new UrlRecord();
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("supCode", supCode);
                        url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("AdjAmount_"));
                    } else {
                        return String.valueOf(dataOut.getDouble("AdjAmount_"));
                    }
                }));
                block5.slot1(style2.getCustomRowString("期末余额", "EndAmount_",()->{ return String.valueOf(dataOut.getDouble("EndAmount_")); }));

            } else {

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itField = new ItField(grid);

                StringField fdYM = new StringField(grid, "年月", "YM_", 6);
                fdYM.setAlign("center");
                DoubleField fdInitAmount = new DoubleField(grid, "期初余额", "InitAmount_", 4);

                DoubleField fdAddAmount = new DoubleField(grid, "本期进货", "AddAmount_", 4);
                // Only the totals record gets a URL. The three columns below reuse this same
                // builder, so their links follow the same rule.
                fdAddAmount.createUrl((record, url) -> {
                    if ("合计".equals(record.getString("YM_"))) {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("supCode", supCode);
                        url.putParam("januaryAmount", "".equals(januaryAmount) ? "0" : januaryAmount);
                    }
                });

                DoubleField fdBackAmount = new DoubleField(grid, "本期退回", "BackAmount_", 4);
                fdBackAmount.createUrl(fdAddAmount.getBuildUrl());
                DoubleField fdActualAmount = new DoubleField(grid, "本期付款", "ActualAmount_", 4);
                fdActualAmount.createUrl(fdAddAmount.getBuildUrl());
                DoubleField fdAdjAmount = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                fdAdjAmount.createUrl(fdAddAmount.getBuildUrl());
                new DoubleField(grid, "进项税", "TaxAmount_", 4);
                DoubleField fdBillAmount = new DoubleField(grid, "本期应付", "BillAmount_", 4);
                // Month records link the payable to showCPDetail for that month and currency; the
                // totals record stays unlinked.
                fdBillAmount.createUrl((record, url) -> {
                    if (!"合计".equals(record.getString("YM_"))) {
                        url.setSite("FrmTranCPBill.showCPDetail");
                        url.putParam("supCode", supCode);
                        url.putParam("ym", record.getString("YM_"));
                        url.putParam("currency", record.getString("Currency_"));
                    }
                });
                new DoubleField(grid, "期末余额", "EndAmount_", 4);
                OperaField fdOpera = new OperaField(grid);
                fdOpera.setShortName("");
                fdOpera.setValue("明细");
                // setValue changes the label shared by the whole column. The totals branch blanks
                // it, so every month branch must restore 明细 or later rows would keep the blank
                // label.
                fdOpera.createUrl((record, url) -> {
                    if ("合计".equals(record.getString("YM_"))) {
                        fdOpera.setValue("");
                    } else {
                        url.setSite("TFrmCheckAP.showDetail");
                        url.putParam("supCode", supCode);
                        url.putParam("ym", record.getString("YM_"));
                        fdOpera.setValue("明细");
                    }
                });
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于查询供应商的应付账款汇总表分月信息。");

            // These toolbar figures come from the same SumRecord that fed the totals record.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("进货合计").setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName("退回合计").setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName("支付合计").setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));
            new StrongItem(section2).setName("进行税合计").setValue(sum.getDouble("TaxAmount_"));
        }

        // The showDetail buffer is emptied after the page is built. showDetail and printDetailPDF
        // read ym, supCode and the date range from that buffer, so values left from an earlier
        // visit would otherwise mix with the parameters of the next link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail")) {
            buff.clear();
        }
        return jspPage;
    }

    /**
     * Marks the ticked reconciliation lines as reconciled or not. The result is always reported
     * through the showTBDetail buffer's msg, followed by a redirect back to that page, which shows
     * the message once.
     */
    public IPage updateBill() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showTBDetail")) {
            // Each checkbox value is "TBNo`It", as written by showTBDetail's select column. The
            // opera parameter is "1" or "0", set by the 已对账 and 未对账 footer buttons.
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String isBill = this.getRequest().getParameter("opera");
            // Having nothing ticked is reported as a message rather than an error, and no service
            // call is made.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要对账的明细");
                return new RedirectPage(this, "TFrmCheckAP.showTBDetail");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("IsBill_", isBill);
            for (String item : items) {
                // Splitting on the backtick separates the two parts; for example "X100`3" gives
                // TBNo_ "X100" and It_ "3".
                String[] arr = item.split("`");
                if (arr == null || arr.length == 0) {
                    continue;
                }
                String tbNo = arr[0];
                // The opening-balance line is not a real document, so it is left out of the
                // update.
                if ("期初余额".equals(tbNo)) {
                    continue;
                }
                String it = arr[1];
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("It_", it);
            }

            // updateIsBill receives the IsBill_ flag in the head and one record per selected line.
            // On failure, the message shown is taken from the service's output data.
            ServiceSign svr = FinanceServices.TAppCusBook.updateIsBill.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "修改对账成功");
            }
        }

        return new RedirectPage(this, "TFrmCheckAP.showTBDetail");
    }

    /**
     * Reconciliation detail for one supplier over a date range. It offers ticking lines as
     * reconciled, editing remarks, and for certain corporation numbers editing prices. The
     * supplier, ymFrom, ymTo and the date and status filters stay in this page's buffer;
     * printCPDetailPDF reads them back from that buffer.
     */
    public IPage showTBDetail() throws ParseException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader ndHeader = jspPage.getHeader();
        ndHeader.addLeftMenu("TFrmCheckAP?pageno=1", "应付账款汇总表");
        ndHeader.setPageTitle("对账明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询供应商对账明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmCheckAP")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");
                jspPage.addScriptFile("js/finance/TFrmCheckARAP_showTBDetail.js");
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    // page_main receives 1 for the one corporation number tested here and 2 for
                    // all others, so the script can switch behaviour per corporation.
                    html.println("page_main(%s);", "224023".equals(this.getCorpNo()) ? 1 : 2);
                });

                section.addLine("查询供应商对账明细");

                UIFooter footer = jspPage.getFooter();
                // 保存 posts edited remarks to saveRemarkB. 已对账 and 未对账 submit form2 to updateBill
                // with opera "1" or "0", carrying every ticked checkBoxName value.
                footer.addButton("保存", "javascript:updateData('TFrmCheckAP.saveRemarkB')");
                footer.addButton("已对账", "javascript:submitForm('form2', '1', 'TFrmCheckAP.updateBill');");
                footer.addButton("未对账", "javascript:submitForm('form2', '0', 'TFrmCheckAP.updateBill')");
                footer.setCheckAllTargetId("checkBoxName");
                footer.getOperation().getCheckAll().setOnclick("allClick(this)");

                /*查询*/
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmCheckAP.showTBDetail");

                // The currency comes from the summary's buffer, and supCode, ymFrom and ymTo come
                // from this page's buffer as filled by the link that opened it.
                String currency = jspPage.getValue(buffSearch, "Currency_");
                String supCode = jspPage.getValue(buff, "supCode");
                String ymFrom = jspPage.getValue(buff, "ymFrom");
                String ymTo = jspPage.getValue(buff, "ymTo");
                // A missing month defaults to the current one. It is written both here and into
                // the summary buffer as YMFrom/YMTo, so returning to the summary shows the same
                // range.
                if ("".equals(ymFrom)) {
                    ymFrom = new Datetime().getYearMonth();
                    buff.setValue("ymFrom", ymFrom);
                    buffSearch.setValue("YMFrom", ymFrom);
                }
                if ("".equals(ymTo)) {
                    ymTo = new Datetime().getYearMonth();
                    buff.setValue("ymTo", ymTo);
                    buffSearch.setValue("YMTo", ymTo);
                }

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                StringField fdsupName = new StringField(search, "供应商简称", "SupName_");
                fdsupName.setReadonly(true);
                search.current().setValue(fdsupName.getField(), supName);
                buff.setValue(fdsupName.getField(), supName);

                DateField fdDateFrom = new DateField(search, "起始日期", "dateFrom");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The default date range runs from the first day of ymFrom's month to the last day
                // of ymTo's month. readAll may then replace it with submitted dates.
                search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());

                DateField fdDateTo = new DateField(search, "截止日期", "dateTo");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());

                // The empty key means no reconciliation filter; "0" and "1" select unreconciled or
                // reconciled lines.
                OptionField ibIsBill = new OptionField(search, "是否对账", "IsBill_");
                ibIsBill.put("", "所有状态");
                ibIsBill.put("0", "未对账");
                ibIsBill.put("1", "已对账");
                search.current().setValue(ibIsBill.getField(), "");

                new ButtonField(search.getButtons(), "查询", "submit", "search");

                search.readAll();
                String dateFrom = fdDateFrom.getString();
                String dateTo = fdDateTo.getString();
                String isBill = ibIsBill.getString();
                // When no start date is present after readAll, both ends fall back to the current
                // month, replacing any end date as well.
                if ("".equals(dateFrom)) {
                    dateFrom = new Datetime().toMonthBof().getDate();
                    dateTo = new Datetime().toMonthEof().getDate();
                }
                /*查询*/
                DataRow head = new DataRow();
                head.setValue("SupCode_", supCode);
                head.setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo);
                head.setValue("IsBill_", isBill);
                head.setValue("Currency_", currency);

                // GetAPDetailedHistory is also called by printTBDetailPDF and printCPDetailPDF,
                // which add their own flags to the same kind of input.
                ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // When the result has records, one more record with zero OriAmount_ and ARAmount_
                // is appended after them.
                if (!dataOut.eof()) {
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("ARAmount_", 0);
                }

                // The content sits in a form with id form2, the form the footer buttons submit.
                // This is how the checkboxes reach updateBill.
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
                // Amounts are shown with two decimals and grouping; for example 1234.5 gives
                // "1,234.50". The renderers below print an empty cell when the value is 0.
                DecimalFormat dl = new DecimalFormat("#,##0.00");
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(aform);
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                    // 选择、摘要
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    // The phone checkbox carries the same "TBNo`It" value as the grid's select
                    // column, so updateBill parses both alike.
                    block1.slot0(style2.getCustomCheckIt(() -> {
                        return String.format("<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>",
                                dataOut.getString("TBNo_"), dataOut.getString("It_"));
                    }));
                    block1.slot1(style1.getRowString2("摘要", "Subject_"));

                    // 单据编号、单据日期
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    // The document link is followed by "-" and the line number when TBNo_ is
                    // non-empty. For example, TBNo_ "X100" with It_ "3" ends in "-3".
                    block2.slot0(style2.getCustomRowString("单据编号", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_") +
                                (Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : "-" + dataOut.getString("It_"));
                    }));
                    block2.slot1(style1.getRowString2("单据日期", "TBDate_"));

                    VuiBlock3201 block5 = new VuiBlock3201(chunk);
                    block5.slot0(style2.getCustomRowString("借方金额", "OriAmount_", ()->{
                        Double amount = dataOut.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0 ? "" : amountFormat;
                    }));
                    block5.slot1(style2.getCustomRowString("贷方金额", "DaiAmount_", ()->{
                        Double amount = dataOut.getDouble("DaiAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0 ? "" : amountFormat;
                    }));
                    block5.slot2(style2.getCustomRowString("期末余额", "EndAmount_", ()->{
                        Double amount = dataOut.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        return amount == 0 ? "" : amountFormat;
                    }));

                } else {
                    // 数据表格
                    DataGrid grid = jspPage.createGrid(aform, dataOut);
                    // Each row's checkbox value joins TBNo_ and It_ with a backtick. That is the
                    // format updateBill splits.
                    AbstractField fdSelect = new StringField(grid, "选择", "select", 3).setAlign("center").setShortName("");
                    fdSelect.createText((record, html) -> {
                        String input = "<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>";
                        html.print(input, record.getString("TBNo_"), record.getString("It_"));
                    });
                    ItField itField = new ItField(grid);
                    new DateField(grid, "单据日期", "TBDate_");
                    new TBLinkField(grid, "单据编号", "TBNo_");
                    StringField fd1 = new StringField(grid, "单序", "It_", 3);
                    StringField fdManageNo = new StringField(grid, "管理编号", "ManageNo_", 6);
                    DescSpecField fdPartCode = null;
                    // For the one corporation number tested here, two description columns are
                    // shown: the internal one from PartCode_ and an external one from
                    // EnDesc_/EnSpec_. In both branches fdPartCode is assigned, so the column list
                    // below never holds null.
                    if ("224023".equals(this.getCorpNo())) {
                        // 内部品名规格
                        fdPartCode = new DescSpecField(grid, "内部品名规格", "PartCode_");
                        // 外部品名规格
                        DescSpecField enDescSpec = new DescSpecField(grid, "品名规格", "enDescSpec", "PartCode_");
                        enDescSpec.setDescField("EnDesc_");
                        enDescSpec.setSpecField("EnSpec_");
                    } else {
                        fdPartCode = new DescSpecField(grid, "品名规格", "PartCode_");
                        fdPartCode.setShortName("");
                    }
                    new StringField(grid, "摘要", "Subject_", 12);
                    StringField fdUnit = new StringField(grid, "单位", "Unit_", 4);
                    DoubleField fdNum = new DoubleField(grid, "数量", "Num_");
                    DoubleField fdOriUp = new DoubleField(grid, "单价", "OriUP_");
                    // A zero unit price prints as an empty cell; others use the two-decimal
                    // pattern.
                    fdOriUp.createText((record, html) -> {
                        Double amount = record.getDouble("OriUP_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });

                    TUserUPControl showInUP = new ReportOptions(this).getShowInUP();

                    // For this corporation number, the unit price becomes editable through
                    // onGridEdit, but only when the user's price setting is upReadWrite. A 保存单价
                    // footer button also posts the edits to saveOriUP.
                    if ("214021".equals(this.getCorpNo())) {
                        // 订单管理编号
                        StringField fdOdmanageNo = new StringField(grid, "订单管理编号", "ODManageNo_", 4);
                        // 单价可修改
                        fdOriUp.getEditor().setOnUpdate("onGridEdit()");
                        fdOriUp.setReadonly(showInUP != TUserUPControl.upReadWrite);
                        // 保存单价
                        footer.addButton("保存单价", "javascript:updateData('TFrmCheckAP.saveOriUP')");
                    }
                    DoubleField fdOriAmount = new DoubleField(grid, "本期应付", "OriAmount_", 5);
                    fdOriAmount.createText((record, html) -> {
                        Double amount = record.getDouble("OriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField fdDaiAmount = new DoubleField(grid, "本期实付", "DaiAmount_", 5);
                    fdDaiAmount.createText((record, html) -> {
                        Double amount = record.getDouble("DaiAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    if ("214009".equals(this.getCorpNo())) {
                        // 元/平方
                        new DoubleField(grid, "元/平方", "AreaOriUP");
                    }
                    StringField fdUnit1BP = new StringField(grid, "包装单位", "Unit1_", 3);
                    fdUnit1BP.setAlign("center");
                    DoubleField fdRate1BP = new DoubleField(grid, "包装量", "Rate1_", 4);
                    DoubleField fdNum1BP = new DoubleField(grid, "件数", "Num1_", 4);
                    DoubleField fdBoxUp = new DoubleField(grid, "包装单价", "BoxOriUP_", 4);
                    // The package price follows the same corporation and permission rule as the
                    // unit price.
                    if ("214021".equals(this.getCorpNo())) {
                        fdBoxUp.getEditor().setOnUpdate("onGridEdit()");
                        fdBoxUp.setReadonly(showInUP != TUserUPControl.upReadWrite);
                    }

                    DoubleField fdBoxAmount = new DoubleField(grid, "包装金额", "BoxOriAmount_", 4);
                    fdBoxAmount.createText((record, html) -> {
                        Double amount = record.getDouble("BoxOriAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField fdEndAmount = new DoubleField(grid, "期末余额", "EndAmount_", 5);
                    fdEndAmount.createText((record, html) -> {
                        Double amount = record.getDouble("EndAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField fdIVAmount = new DoubleField(grid, "已开票", "IVAmount_", 5);
                    fdIVAmount.createText((record, html) -> {
                        Double amount = record.getDouble("IVAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField fdNoIVAmount = new DoubleField(grid, "累计未票", "NoIVAmount_", 5);
                    fdNoIVAmount.createText((record, html) -> {
                        Double amount = record.getDouble("NoIVAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    DoubleField fdHTaxAmount = new DoubleField(grid, "历史未票", "HistoryIVAmount_", 5);
                    fdHTaxAmount.createText((record, html) -> {
                        Double amount = record.getDouble("HistoryIVAmount_");
                        String amountFormat = dl.format(new BigDecimal(amount));
                        html.print(amount == 0 ? "" : amountFormat);
                    });
                    StringField fdIVStatus = new StringField(grid, "开票状态", "IVStatus_", 4);
                    BooleanField fdIsBill = new BooleanField(grid, "是否对账", "IsBill_", 3);
                    fdIsBill.setBooleanText("已对账", "未对账");
                    StringField fdVouNo = new StringField(grid, "凭证编号", "ToAccNo_", 4);
                    // The voucher number links to the accounting book with "-1" appended; for
                    // example "V10" opens tbNo "V10-1".
                    fdVouNo.createUrl((record, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", String.format("%s-1", record.getString("ToAccNo_")));
                        url.setTarget("TFrmAccBook.modify");
                    });
                    StringField fdPayeeName = new StringField(grid, "队长", "payee_name_", 4);
                    StringField fdDriverName = new StringField(grid, "个人", "driver_name_", 4);
                    // When multi-unit pricing is off, width 0 hides the package amount and the
                    // three invoice columns while keeping their data.
                    if (!multiQuote) {
                        fdBoxAmount.setWidth(0);
                        fdNoIVAmount.setWidth(0);
                        fdIVAmount.setWidth(0);
                        fdHTaxAmount.setWidth(0);
                    }
                    StringField fdPurNo = new StringField(grid, "采购单号", "PurNo_", 6);
                    StringField fdPurIt = new StringField(grid, "采序", "PurIt_", 6);
                    // Every corporation except the one tested gets a 备注 link and an editable
                    // remark line under each row. The remark is read-only when
                    // ServerConfig.isFplOriginal() returns true.
                    if (!"224023".equals(this.getCorpNo())) {
                        // 备注
                        OperaField fdOpera = new OperaField(grid);
                        fdOpera.setValue("备注").setName("查看").setShortName("");
                        fdOpera.createText((record, html) -> {
                            // The link toggles the element id "tr<recNo>_1", the second line of
                            // that record.
                            String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>", record.dataSet().recNo());
                            html.print(url);
                        });
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank"); //占位
                        new StringField(line1, "备注", "Remark_", 2).setReadonly(ServerConfig.isFplOriginal());
                        // The remark cell spans every master column except the one taken by the
                        // placeholder.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }

                    // These fields are handed to GridColumnsManager with the layout key
                    // TFrmCheckAP.showTBDetail. printCPDetailPDF loads the same key to pick its
                    // print columns.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(fd1);
                    items.add(fdManageNo);
                    items.add(fdPartCode);
                    items.add(fdUnit);
                    items.add(fdNum);
                    items.add(fdOriUp);
                    items.add(fdUnit1BP);
                    items.add(fdRate1BP);
                    items.add(fdNum1BP);
                    items.add(fdBoxUp);
                    items.add(fdBoxAmount);
                    items.add(fdIVAmount);
                    items.add(fdNoIVAmount);
                    items.add(fdHTaxAmount);
                    items.add(fdIVStatus);
                    items.add(fdIsBill);
                    items.add(fdVouNo);
                    items.add(fdPayeeName);
                    items.add(fdDriverName);
                    items.add(fdPurNo);
                    items.add(fdPurIt);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmCheckAP.showTBDetail", items, grid.dataSet().size() > 0);

                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

                // Totals cover every record in dataOut, including the zero-amount record appended
                // above.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_");
                sum.run();

                UISheetLine section1 = new UISheetLine(toolbar);
                section1.setCaption("数据合计");
                new StrongItem(section1).setName("总数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section1).setName("借方金额").setValue(sum.getDouble("OriAmount_"));
                new StrongItem(section1).setName("贷方金额").setValue(sum.getDouble("DaiAmount_"));
                new StrongItem(section1).setName("开票金额").setValue(sum.getDouble("IVAmount_"));

                // Both export entries go to exportTBDetail. Only the second adds exportAll=true,
                // and exportTBDetail forwards that flag to the export input.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到XLS(不含付款)").setSite("TFrmCheckAP.exportTBDetail");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                UrlRecord url1 = section2.addUrl();
                url1.setName("导出到XLS(全部)").setSite("TFrmCheckAP.exportTBDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                url1.putParam("exportAll", "true");

                // Both print entries use printTBDetailPDF and differ only in showManageNo, which
                // decides whether the report includes the management-number column.
                UISheetUrl section3 = new UISheetUrl(toolbar);
                UrlRecord url2 = section3.addUrl();
                url2.setName("打印明细").setSite("TFrmCheckAP.printTBDetailPDF");
                url2.putParam("supCode", supCode);
                url2.putParam("showManageNo", "true");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
                url2.setTarget("_blank");

                UrlRecord url3 = section3.addUrl();
                url3.setName("打印明细(无管理编号)").setSite("TFrmCheckAP.printTBDetailPDF");
                url3.putParam("supCode", supCode);
                url3.putParam("showManageNo", "false");
                url3.putParam("service", svr.id());
                url3.putParam("exportKey", svr.getExportKey());
                url3.setTarget("_blank");

                section3.addUrl().setName("表格自定义").setSite("TFrmCheckAP.setTBDetailCustomGrid");

                // printCPDetailPDF takes no parameters; it reads the supplier, dates and filters
                // back from this page's buffer.
                UrlRecord url4 = section3.addUrl();
                url4.setName("打印对账函").setSite("TFrmCheckAP.printCPDetailPDF");
                url4.setTarget("_blank");
                // info is "supplierShortName_startDate_endDate", with the dashes removed from the
                // dates. uploadFile keeps it, upload prefixes stored file names with it, and
                // uploadFile's filter parses its date parts to choose which files to list.
                String fileNo = String.format("CPDetailPDF_%s", supCode);
                String info = String.format("%s_%s_%s", supName, dateFrom.replace("-", ""), dateTo.replace("-", ""));
                section3.addUrl().setSite("TFrmCheckAP.uploadFile").setName("夹带附档")
                        .putParam("tbNo", fileNo)
                        .putParam("status", "0")
                        .putParam("info", info)
                        .setTarget("_blank");

                // A message left by updateBill or another redirect is shown once and then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Queues the reconciliation export. exportAll comes straight from the request, so the first
     * export link sends none, and the print flag is always set.
     */
    public IPage exportTBDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("exportAll", getRequest().getParameter("exportAll"))
                .headIn("isExportPrintTBDetail", true)
                .export("TFrmCheckAP.showTBDetail", "TFrmCheckAP.exportTBDetail");
    }

    /**
     * Column customisation for the reconciliation grid, saved under the owner page
     * TFrmCheckAP.showTBDetail.
     */
    public IPage setTBDetailCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPManage", "应付管理");
        page.addMenuPath("TFrmCheckAP?pageno=1", "应付账款汇总表");
        page.addMenuPath("TFrmCheckAP.showTBDetail", "对账明细");
        page.setOwnerPage("TFrmCheckAP.showTBDetail");
        page.setAction("TFrmCheckAP.setTBDetailCustomGrid");
        // For the one corporation number tested here, each column row gets two checkboxes marking
        // the field for export and for printing. printCPDetailPDF later keeps only the fields
        // flagged for printing.
        if ("224023".equals(this.getCorpNo())) {
            // 增加导出、打印勾选列
            List<String> thList = List.of("导出", "打印");
            page.setCusCol(new CustomGridPage.CustomerColumn(thList, (tr, column) -> {
                UITd export = new UITd(tr);
                UIInput exportInput = new UIInput(export);
                exportInput.setInputType("checkbox");
                // Each checkbox value is the field name, and the role attribute tells the two
                // kinds apart. The checked state comes from the column's saved export or print
                // flag.
                exportInput.setValue(column.getField());
                exportInput.setCssProperty("role", "exportField");
                exportInput.setChecked(column.isExportField());

                UITd print = new UITd(tr);
                UIInput printInput = new UIInput(print);
                printInput.setInputType("checkbox");
                printInput.setValue(column.getField());
                printInput.setCssProperty("role", "printField");
                printInput.setChecked(column.isPrintField());
            }));
        }
        page.call();
        return page;
    }

    /**
     * Ledger of documents for one supplier over one month or a date range. The service's last
     * record holds the totals; it is read and removed before rendering. Editable document and
     * payment remarks are saved through saveTBDetailRemark.
     */
    public IPage showDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader ndHeader = jspPage.getHeader();
        ndHeader.addLeftMenu("TFrmCheckAP?pageno=1", "应付账款汇总表");
        ndHeader.setPageTitle("应付对账单（经营历程）");

        //保存按钮
        UIFooter footer = jspPage.getFooter();
        // 保存 posts the edited 单据备注 and 付款备注 values to saveTBDetailRemark.
        footer.addButton("保存", "javascript:updateData('TFrmCheckAP.saveTBDetailRemark')");

        String currency;
        // 取币别
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCheckAP")) {
            currency = jspPage.getValue(buff, "Currency_");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            /*查询*/
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAP.showDetail");

            // ym and supCode come from the summary, breakdown or reconciliation links. A missing
            // ym defaults to the current month.
            String ym = jspPage.getValue(buff, "ym");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(ym)) {
                ym = new Datetime().getYearMonth();
            }

            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);

            // The header gets a link back to the monthly breakdown with the same supplier and
            // year-start balance.
            UrlRecord menuUrl = new UrlRecord();
            menuUrl.setSite("TFrmCheckAP.showDetailByYear");
            menuUrl.putParam("supCode", supCode);
            menuUrl.putParam("januaryAmount", jspPage.getValue(buff, "januaryAmount"));
            ndHeader.addLeftMenu(menuUrl.getUrl(), "应付账款汇总表月明细");

            DateField fdDateFrom = new DateField(search, "起始日期", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range is the whole month ym: first to last day.
            search.current().setValue(fdDateFrom.getField(), new Datetime(ym).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ym).toMonthEof().getDate());

            //供应商简称
            StringField fdSupName = new StringField(search, "供应商简称", "SupName_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            buff.setValue(fdSupName.getField(), supName);

            // For this one corporation number, the search offers an invoiced or not-invoiced
            // filter stored in Remark_. Other corporations send an empty Remark_.
            if ("184023".equals(this.getCorpNo())) {
                OptionField optionField2 = new OptionField(search, "开票否", "Remark_");
                optionField2.put("", "请选择");
                optionField2.put("true", "已开票");
                optionField2.put("false", "未开票");
            }
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // A missing start date after readAll resets both ends to the current month.
            String dateFrom = fdDateFrom.getString();
            String dateTo = fdDateTo.getString();
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
            }
            /*查询*/
            DataRow head = new DataRow();
            head.setValue("SupCode_", supCode);
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("AdjAmountTag", true);
            head.setValue("Remark_", search.current().getString("Remark_"));
            head.setValue("Currency_", currency);

            ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 获取合计
            dataOut.last();
            double amount1 = dataOut.getDouble("Amount1");
            double amount4 = dataOut.getDouble("Amount4");
            double amount2 = dataOut.getDouble("Amount2");
            double amount3 = dataOut.getDouble("Amount3");
            double amount5 = dataOut.getDouble("Amount5");
            double amount6 = dataOut.getDouble("Amount6");

            // The totals record is deleted so it is not rendered as a document, and first()
            // rewinds for rendering. The six totals saved above feed the toolbar instead.
            dataOut.delete();
            dataOut.first();

            // 查询逻辑结束
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getString2("日期", "TBDate_").hideTitle(true));
                block1.slot2(style1.getString2("单据类型", "TBName").hideTitle(true));
                block1.ratio(0, 1, 2);

                // 单据编号
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The document number links to the edit page for its type. Purchase-type documents
                // open TFrmTran<TB>.modify, AA opens TFrmTranAB.modify, and payment-type documents
                // open TFrmPaid<TB>.modify. Other types and the "(期初数据)" opening line get no site.
                block2.slot0(style1.getString2("单据编号", "TBNo_").hideTitle(true).url(()->{
                    String TB = dataOut.getString("TB_");
                    String tbNo = dataOut.getString("TBNo_");
                    UrlRecord url = new UrlRecord();
                    if (!"(期初数据)".equals(tbNo)) {
                        String url11 = null;
                        switch (TBType.of(TB)) {
                            case AG:
                            case BG:
                            case AB:
                            case BE:
                            case BC:
                            case AD:
                            case AI:
                                url11 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
                                break;
                            case AA:
                                url11 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
                                break;
                            case AR:
                            case RA:
                            case FY:
                            case AP:
                            case PA:
                            case PB:
                            case RB:
                                url11 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
                                break;
                            default:
                                break;
                        }
                        url.setSite(url11);
                    }
                    return url.getUrl();
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getCustomRowString("进货额", "Amount1",()->{ return String.valueOf(dataOut.getDouble("Amount1")); }));
                block3.slot1(style2.getCustomRowString("退回额", "Amount4",()->{ return String.valueOf(dataOut.getDouble("Amount4")); }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style2.getCustomRowString("付款额", "Amount2",()->{ return String.valueOf(dataOut.getDouble("Amount2")); }));
                block4.slot1(style2.getCustomRowString("调整额", "Amount5",()->{ return String.valueOf(dataOut.getDouble("Amount5")); }));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style2.getCustomRowString("应付账款", "Amount3",()->{ return String.valueOf(dataOut.getDouble("Amount3")); }));
                block5.slot1(style2.getCustomRowString("进项税", "Amount6",()->{ return String.valueOf(dataOut.getDouble("Amount6")); }));

            } else {
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itField = new ItField(grid);
                DateField fdTBDate = new DateField(grid, "日期", "TBDate_");
                fdTBDate.setShortName("");

                StringField td5 = new StringField(grid, "单据编号", "TBNo_", 6);
                td5.setShortName("");
                // On desktop the edit URL is not opened directly. It is wrapped in
                // showBillDetailed(recNo, url), which receives the record number as well. The
                // opening-balance line gets no URL.
                td5.createUrl((record, url) -> {

                    String TB = record.getString("TB_");
                    String tbNo = record.getString("TBNo_");
                    // 不需要联动路径
                    if ("(期初数据)".equals(tbNo)) {
                    } else {

                        String url11 = null;
                        switch (TBType.of(TB)) {
                            case AG:
                            case BG:
                            case AB:
                            case BE:
                            case BC:
                            case AD:
                            case AI:
                                url11 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
                                break;
                            case AA:
                                url11 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
                                break;
                            case AR:
                            case RA:
                            case FY:
                            case AP:
                            case PA:
                            case PB:
                            case RB:
                                url11 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
                                break;
                            default:
                                break;
                        }
                        url.setSite(String.format("javascript:showBillDetailed('%s','%s',1)",
                                record.dataSet().recNo(), url11));
                    }
                });

                StringField fdTBName = new StringField(grid, "单据类型", "TBName", 6);
                fdTBName.setShortName("");
                DoubleField fdAmount1 = new DoubleField(grid, "进货额", "Amount1", 4);
                DoubleField fdAmount4 = new DoubleField(grid, "退回额", "Amount4", 4);
                DoubleField fdAmount2 = new DoubleField(grid, "付款额", "Amount2", 4);
                DoubleField fdAmount5 = new DoubleField(grid, "调整额", "Amount5", 4);
                DoubleField fdAmount6 = new DoubleField(grid, "进项税", "Amount6", 4);
                DoubleField fdAmount3 = new DoubleField(grid, "应付账款", "Amount3", 4);

                // The second line holds editable document and payment remarks. The 保存 footer
                // button sends them to saveTBDetailRemark.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "单据备注", "Remark_", 2).setReadonly(false);
                new StringField(line1, "付款备注", "PayRemark_", 2).setReadonly(false);

                // 展开 toggles displaySwitch for the record number to show the expander, which holds
                // the update and creation users. The opening-balance line gets no toggle.
                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");
                expender.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    // 不需要查看
                    if ("(期初数据)".equals(tbNo)) {
                        html.print("");
                    } else {
                        String url = String.format("<a href=\"javascript:displaySwitch('%d')\">展开</a>",
                                grid.dataSet().recNo());
                        html.print(url);
                    }
                });

                //更新人员、制单人员
                UserField fdUpdateUser = new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateUserName");
                UserField fdAppUser = new UserField(grid.getExpender(), "制单人员", "AppUser_", "AppUserName");

                OperaField fdOpera2 = new OperaField(grid);
                fdOpera2.setValue("备注").setName("查看").setShortName("");
                fdOpera2.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    if ("(期初数据)".equals(tbNo)) {
                        html.print("");
                    } else {
                        String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>",
                                record.dataSet().recNo());
                        html.print(url);
                    }
                });

                // The remark line is shown when either remark is non-empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")) || !"".equals(line.dataSet().getString("PayRemark_")));
                });

                // The two remark cells span 5 and 6 columns of the master line.
                line1.getCell(0).setColSpan(5);
                line1.getCell(1).setColSpan(6);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("用于查询供应商某段时间范围内的采购单据明细，点击单据编号可查询单据详细信息。");

            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            // The toolbar totals come from the deleted totals record, not from summing the
            // remaining lines.
            new StrongItem(section1).setName("进货额").setValue(amount1);
            new StrongItem(section1).setName("退回额").setValue(amount4);
            new StrongItem(section1).setName("付款额").setValue(amount2);
            new StrongItem(section1).setName("调整额").setValue(amount5);
            new StrongItem(section1).setName("应付账款").setValue(amount3);
            new StrongItem(section1).setName("进项税").setValue(amount6);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // +付款单 opens appendAP for this supplier.
            UrlRecord url1 = section2.addUrl();
            url1.setName("+付款单");
            url1.setSite("TFrmCheckAP.appendAP");
            url1.putParam("supCode", supCode);

            // The print link passes supCode. printDetailPDF reads it, together with the date
            // range, through the showDetail buffer.
            UrlRecord url2 = section2.addUrl();
            url2.setName("打印应付对账详单");
            url2.setSite("TFrmCheckAP.printDetailPDF");
            url2.putParam("supCode", supCode);
            url2.setTarget("_blank");

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);

            // Without a plugin, a single Excel export to exportCheckAP is offered. With one, the
            // plugin adds its own export and print entries and the built-in export is omitted.
            Optional<TFrmCheckAP_showDetailImpl> plugin = PluginsFactory.getPluginsOne(this, TFrmCheckAP_showDetailImpl.class);
            if (plugin.isEmpty()) {
                UrlRecord url4 = section3.addUrl();
                url4.setName("导出到XLS");
                url4.setSite("TFrmCheckAP.exportCheckAP");
                url4.putParam("service", svr.id());
                url4.putParam("exportKey", svr.getExportKey());
            } else {
                TFrmCheckAP_showDetailImpl showDetailImpl = plugin.get();
                showDetailImpl.showDetail_addExport(section3, svr);
                showDetailImpl.showDetail_addPrint(section2, svr);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an export with showDetail as the page whose query is exported.
     */
    public IPage exportExcelDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP.showDetail", "TFrmCheckAP.exportExcelDetail");
    }

    /**
     * Queues the showDetail Excel export linked from the ledger page.
     */
    public IPage exportCheckAP() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAP", "TFrmCheckAP.exportCheckAP");
    }

    // 保存更新备注b
    public void saveRemarkB() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        ResultMessage rm = new ResultMessage();
        String msg = "";
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            // 期初余额不需要保存
            if ("期初余额".equals(tbNo)) {
                continue;
            }
            // The two-character slice from position 1 is the document-type prefix, the same slice
            // exportDetail compares with TBType names.
            String tb = Utils.copy(tbNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String it = dataSet.getString("It_");
            msg = msg + tbNo + "-" + it + "、";
            ServiceSign svr = FinanceServices.TAppCusBook.updateRemarkB.callLocal(this,
                    DataRow.of("Remark_", remark, "TBNo_", tbNo, "TB_", tb, "It_", it));
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + "备注保存成功！");
            } else {
                rm.setMessage(msg + "备注保存失败：" + svr.message());
            }
        }
        this.getResponse().getWriter().print(rm);
    }

    // 导出进货、退货单据明细的 PDF
    public void exportDetail() throws IOException, DocumentException, ServiceExecuteException, WorkingException {
        String exportKey = this.getRequest().getParameter("exportKey");

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(),
                exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }

        String supCode = dataIn.head().getString("SupCode_");
        ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail.callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        DataSet dataOut = svr.dataOut();

        // 获取合计
        dataOut.last();
        double amount1 = dataOut.getDouble("Amount1");
        double amount4 = dataOut.getDouble("Amount4");
        double amount2 = dataOut.getDouble("Amount2");
        double amount3 = dataOut.getDouble("Amount3");

        DataSet dataSet = new DataSet();
        for (DataRow ds : dataOut) {
            String tbNo = ds.getString("TBNo_");
            // 期初不需查询
            if ("(期初数据)".equals(tbNo)) {
                continue;
            }
            // Only documents whose type prefix is AB or BG are expanded into lines; payments and
            // other types are skipped.
            if (TBType.AB.name().equals(Utils.copy(tbNo, 1, 2))
                    || TBType.BG.name().equals(Utils.copy(tbNo, 1, 2))) {
                LocalService svr2 = new LocalService(this, FinanceServices.TAppSupBook.getDetail.id());
                if (!svr2.exec("TBNo_", tbNo)) {
                    throw new WorkingException(svr2.message());
                }
                if (!svr2.dataOut().eof()) {
                    dataSet.appendDataSet(svr2.dataOut());
                }
            }
        }
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        ReportOptions app = new ReportOptions(this);
        TranCheckAPReportDetail export = new TranCheckAPReportDetail(getResponse());
        dataSet.head().setValue("PrintName", UserList.getName(this.getUserCode()));
        dataSet.head().setValue("SupCode_", supCode);
        dataSet.head().setValue("SupName", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
        dataSet.head().setValue("CorpName_", app.getCorpName());
        // Header totals are rounded to two decimal places with Utils.roundTo before they reach the
        // report.
        dataSet.head().setValue("Amount1", Utils.roundTo(amount1, -2));
        dataSet.head().setValue("Amount4", Utils.roundTo(amount4, -2));
        dataSet.head().setValue("Amount2", Utils.roundTo(amount2, -2));
        dataSet.head().setValue("Amount3", Utils.roundTo(amount3, -2));

        export.export(dataSet);
    }

    // 追加付款单
    public IPage appendAP() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmPaidAP.append")) {
            String supCode = this.getRequest().getParameter("supCode");
            if (supCode == null || "".equals(supCode)) {
                buff1.setValue("msg", "调用错误，供应商代码不允许为空！");
                return new RedirectPage(this, "TFrmCheckAP.showDetail");
            }
            buff2.setValue("supCode", supCode);
            return new RedirectPage(this, "TFrmPaidAP.append").put("code", supCode);
        }
    }

    /**
     * Queues the summary export with isExport set in the export input.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("isExport", true)
                .export("TFrmCheckAP", "TFrmCheckAP.exportExcel");
    }

    /**
     * Queues the detailed export from the summary toolbar, whose link names the
     * batchExportAPDetailed service and the summary's export key.
     */
    public IPage batchExportAPDetailed() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmCheckAP", "TFrmCheckAP.batchExportAPDetailed");
    }

    /**
     * Queues an export from the summary page under this method's own name.
     */
    public IPage exportAllDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmCheckAP", "TFrmCheckAP.exportAllDetail_214021");
    }

    /**
     * Prints the ledger PDF for the supplier and range held in the showDetail buffer. A missing
     * start date falls back to the current month and is written back to the buffer. The report
     * gets a list holding one dataset, whose head carries supplier, period, corporation and
     * printing user followed by the service rows, plus the raw service output.
     */
    public void printDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        ReportOptions app = new ReportOptions(this);
        List<DataSet> list = new ArrayList<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showDetail")) {
            String supCode = jspPage.getValue(buff, "supCode");

            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateFrom", dateFrom);
                buff.setValue("dateTo", dateTo);
            }
            DataSet dataOut = new DataSet();

            ServiceSign svr = FinanceServices.TAppSupBook.get_SupTrade_Detail.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBDate_From", dateFrom, "TBDate_To", dateTo));
            if(svr.isFail()){
                ExportPdf export = new ExportPdf(this,getResponse());
                export.export(svr.message());
                return;
            }
            dataOut.head().setValue("SupCode_", supCode);
            dataOut.head().setValue("ShortName_", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
            dataOut.head().setValue("Date_From", dateFrom);
            dataOut.head().setValue("Date_To", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataOut.appendDataSet(svr.dataOut());
            list.add(dataOut);

            TranCheckAPReport report= new TranCheckAPReport(getResponse());
            report.setList(list);
            report.export(svr.dataOut());
        }
    }

    /**
     * Prints the reconciliation detail from the query saved under exportKey, with
     * isExportPrintTBDetail added to it. The date range comes from the saved input's head, and the
     * supplier code comes from the request.
     */
    public void printTBDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        String exportKey = this.getRequest().getParameter("exportKey");
        String supCode = this.getRequest().getParameter("supCode");
        DataSet dataIn = new DataSet();
        String dateFrom = "";
        String dateTo = "";
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(),
                exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            dateFrom = dataIn.head().getString("TBDate_From");
            dateTo = dataIn.head().getString("TBDate_To");
        }
        dataIn.head().setValue("isExportPrintTBDetail", true);
        ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // Payment documents (AP, PA, PB) are deleted while iterating, so the printed detail lists
        // only purchase-side lines.
        while (dataOut.fetch()) {
            // 导出pdf时过滤掉付款类单据
            if (TBType.AP.name().equals(dataOut.getString("TB_"))
                    || TBType.PA.name().equals(dataOut.getString("TB_"))
                    || TBType.PB.name().equals(dataOut.getString("TB_"))) {
                dataOut.delete();
            }
        }
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        ReportOptions app = new ReportOptions(this);
        TranCheckAPTBDetailReport export = new TranCheckAPTBDetailReport(getResponse());
        // Only the exact text "true" turns the management-number column on.
        export.setShowManageNo("true".equals(this.getRequest().getParameter("showManageNo")));
        dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
        dataOut.head().setValue("SupCode_", supCode);
        dataOut.head().setValue("SupName", sl.getOrDefault(SupInfoEntity::getShortName_, supCode));
        dataOut.head().setValue("CorpName_", app.getCorpName());
        dataOut.head().setValue("Date_From", dateFrom);
        dataOut.head().setValue("Date_To", dateTo);

        export.export(dataOut);
    }

    /**
     * Hands the print job to FrmSendPrint through its buffer: the command, the print class name, a
     * JSON object with service, exportKey and className, and lastUrl pointing back to the summary.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmCheckAP");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 保存单据备注及付款备注
    public void saveTBDetailRemark() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        ResultMessage rm = new ResultMessage();
        String msg = "";
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            String remark = dataSet.getString("Remark_");
            String payRemark = dataSet.getString("PayRemark_");
            String tb = Utils.copy(tbNo, 1, 2);
            msg = msg + tbNo + "、";
            ServiceSign svr = FinanceServices.TAppTranAP.Update_PayRemark.callLocal(this,
                    DataRow.of("Remark_", remark, "PayRemark_", payRemark, "TBNo_", tbNo, "TB_", tb));

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + "备注保存成功！");
            } else {
                rm.setMessage(msg + "备注保存失败：" + svr.message());
            }
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Saves edited unit prices in one service call. An empty posted dataset is answered as success
     * without calling the service, and a failure turns the result false with the service message.
     */
    public void saveOriUP() throws IOException {
        ResultMessage rm = new ResultMessage();
        rm.setResult(true);
        rm.setMessage("修改成功！");
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        if (dataSet.eof()) {
            getResponse().getWriter().print(rm);
            return;
        }
        ServiceSign svr = FinanceServices.TAppCusBook.saveOriUP.callLocal(this, dataSet);
        if (svr.isFail()) {
            rm.setResult(false);
            rm.setMessage(String.format("保存失败！%s", svr.message()));
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Shows the attachment page for the reconciliation range. info is taken from the request when
     * present and saved; otherwise the saved value is reused. The callback then hides stored files
     * whose dates do not overlap the current range.
     */
    public IPage uploadFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.uploadFile")) {
            String info = this.getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
            build.addMenuPath("TFrmCheckAP.showTBDetail", "对账明细");
            build.setFormId("TFrmCheckAP");
            String info1 = info;
            build.dataCallBack(dataSet -> {
                while (dataSet.fetch()) {
                    // A stored name "shortName_start_end_file" splits so that parts 1 and 2 are
                    // the file's range. A file is kept when either end of info's range falls
                    // inside it, or when info's range encloses it. For example, with info's range
                    // 10..20, a file dated 15..30 is kept, while a file dated 25..30 is deleted
                    // from the listing. Names with two or fewer parts are always kept.
                    String[] fileName = dataSet.current().getString("fileName_").split("_");
                    if (fileName.length > 2) {
                        int min = Integer.parseInt(fileName[1]);
                        int max = Integer.parseInt(fileName[2]);
                        // 判断时间是否包含任意一个时间
                        boolean minIn = Integer.parseInt(info1.split("_")[1]) >= min
                                && Integer.parseInt(info1.split("_")[1]) <= max;
                        boolean maxIn = Integer.parseInt(info1.split("_")[2]) >= min
                                && Integer.parseInt(info1.split("_")[2]) <= max;
                        // 判断时间区间是否包含这段时间
                        boolean contain = Integer.parseInt(info1.split("_")[1]) <= min
                                && Integer.parseInt(info1.split("_")[2]) >= max;
                        if (!minIn && !maxIn && !contain) {
                            dataSet.delete();
                        }
                    }
                }
            });
            return build.execute();
        }
    }

    /**
     * Stores uploaded files with info prepended, using the same buffer rule for info as
     * uploadFile. For example, info "S_10_20" and file "a.pdf" give "S_10_20_a.pdf", which
     * uploadFile's filter splits back into its date range.
     */
    public IPage upload() throws FileUploadException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.uploadFile")) {
            String info = this.getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
            build.setFormId("TFrmCheckAP");
            String info1 = info;
            build.cusFileName(name -> String.format("%s_%s", info1, name));
            return build.upload();
        }
    }

    /**
     * Deletes an attachment through FrmUploadFile under the same form id as the upload pages.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmCheckAP");
        return build.deleteFile();
    }

    /**
     * Prints the reconciliation statement from buffered state alone: supplier and dates from the
     * showTBDetail buffer, and currency and tb from the summary buffer. A missing date range is
     * rebuilt from ymFrom and ymTo. The report uses the supplier's full name, where the other
     * pages show the short name.
     */
    public void printCPDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmCheckAP")) {
                // 币别
                String currency = jspPage.getValue(buffSearch, "Currency_");

                String supCode = jspPage.getValue(buff, "supCode");
                String dateFrom = jspPage.getValue(buff, "dateFrom");
                String dateTo = jspPage.getValue(buff, "dateTo");
                String tb = jspPage.getValue(buffSearch, "tb");
                String isBill = jspPage.getValue(buff, "IsBill_");
                // Without stored dates, the range becomes the first day of ymFrom's month through
                // the last day of ymTo's month.
                if (Utils.isEmpty(dateFrom)) {
                    dateFrom = new Datetime(jspPage.getValue(buff, "ymFrom")).toMonthBof().getDate();
                    dateTo = new Datetime(jspPage.getValue(buff, "ymTo")).toMonthEof().getDate();
                }

                /*查询*/
                DataRow head = new DataRow();
                head.setValue("SupCode_", supCode).setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo).setValue("TB_", tb);
                head.setValue("Currency_", currency).setValue("IsBill_", isBill);
                // printCPDetail marks this GetAPDetailedHistory call as the statement print; the
                // other callers do not set it.
                head.setValue("printCPDetail", true);

                ServiceSign svr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    new ExportPdf(this, getResponse()).export(svr.message());
                    return;
                }
                DataSet dataOut = svr.dataOut();

                //获取供应商名称
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                ReportOptions app = new ReportOptions(this);
                TranCheckAPCPDetailReport export = new TranCheckAPCPDetailReport(getResponse());
                dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
                dataOut.head().setValue("SupCode_", supCode);
                dataOut.head().setValue("SupName", sl.getOrDefault(SupInfoEntity::getName_, supCode));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                dataOut.head().setValue("Date_From", dateFrom);
                dataOut.head().setValue("Date_To", dateTo);
                // For this one corporation number, the template's columns are replaced by the
                // fields flagged for printing in the saved TFrmCheckAP.showTBDetail layout.
                // IsBill_ becomes an option column showing 已对账 or 未对账.
                if ("224023".equals(this.getCorpNo())) {
                    dataOut.head().setValue("IsCustomer", "true");
                    // 数据表格
                    GridColumnsManager gcm = new GridColumnsManager(this);
                    gcm.loadFromMongo("TFrmCheckAP.showTBDetail", null, false);
                    // 构造pdf数据
                    List<Column> columns = export.getTemplate().getColumns();
                    columns.clear();
                    // The fields in this list are printed from an "excel"-prefixed field, so
                    // OriAmount_ is read from excelOriAmount_; all other fields keep their own
                    // code.
                    List<String> list = List.of("OriUP_", "OriAmount_","DaiAmount_", "EndAmount_", "IVAmount_", "NoIVAmount_", "BoxOriUP_", "BoxOriAmount_", "HistoryIVAmount_");
                    gcm.getDefines().stream().filter(item -> item.isPrintField())
                            .forEach(item -> {
                                if ("IsBill_".equals(item.getField())) {
                                    OptionColumn column = new OptionColumn();
                                    column.setCode(item.getField());
                                    column.setName(item.getTitle());
                                    column.setWidth(item.getWidth());
                                    column.getItems().put("true", "已对账");
                                    column.getItems().put("false", "未对账");
                                    columns.add(column);
                                } else {
                                    StringColumn column = new StringColumn();
                                    column.setCode(item.getField());
                                    // 替换code
                                    if (list.contains(item.getField())) {
                                        column.setCode("excel" + item.getField());
                                    }
                                    column.setName(item.getTitle());
                                    column.setWidth(item.getWidth());
                                    columns.add(column);
                                }
                            });
                    // The rebuilt column list is installed as a new ArrayList on the template
                    // before export runs.
                    export.getTemplate().setColumns(new ArrayList<>(columns));
                }
                export.export(svr.dataOut());
            }
        }
    }

    /**
     * Creates and finalises a payment for the supplier and range given by the code, from and to
     * parameters. Each missing parameter raises a WorkingException. Any exception, including a
     * failed service call, becomes the msg in the summary buffer, and the method returns to the
     * summary in every case.
     */
    public IPage createAndFinalAP() {
        // 调用逻辑
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCheckAP")) {
            try {
                String code = this.getRequest().getParameter("code");
                String ymFrom = this.getRequest().getParameter("from");
                String ymTo = this.getRequest().getParameter("to");
                if (Utils.isEmpty(code)) {
                    throw new WorkingException("供应商代码不允许为空！");
                }
                if (Utils.isEmpty(ymFrom)) {
                    throw new WorkingException("起始年月不允许为空！");
                }
                if (Utils.isEmpty(ymTo)) {
                    throw new WorkingException("截止年月不允许为空！");
                }
                // isOkElseThrow turns a failed call into an exception, so the success message
                // below is written only when the service succeeds.
                FinanceServices.TAppTranAP.createAndFinalAP.callLocal(this,
                        DataRow.of("SupCode_", code, "TBDate_From", ymFrom, "TBDate_To", ymTo)).isOkElseThrow();
                buff.setValue("msg", "付款成功！");
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmCheckAP");
        }
    }

    /**
     * Column customisation for the summary grid, saved under owner page TFrmCheckAP. execute loads
     * the same name in GridColumnsManager.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPManage", "应付管理");
        page.addMenuPath("TFrmCheckAP", "应付账款汇总表");
        page.setOwnerPage("TFrmCheckAP");
        page.setAction("TFrmCheckAP.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Dispatches to whichever public method funcCode names through the base class's default
     * handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * 汇总表付款链接插件
     */
    public interface TFrmCheck_executeImpl extends PluginsImpl {
        /**
         * Called once per summary grid row while building the 付款 link, with the row, the link to
         * fill and the queried range. When an implementation exists it replaces the built-in link
         * rule for every row.
         */
        void create_final_ap(DataRow item, UIUrl btn, String ymFrom, String ymTo);
    }

    /**
     * Plugin that, when present, replaces showDetail's built-in Excel export with its own export
     * and print entries; both methods receive the ledger's ServiceSign.
     */
    public interface TFrmCheckAP_showDetailImpl extends PluginsImpl {
        /**
         * 应付对账单（经营历程，导出xls）
         *
         * @param sheet 导出 Excel 页面配置对象，用于添加或修改导出任务的配置信息。
         */
        void showDetail_addExport(UISheetExportUrl sheet, ServiceSign svr);

        /**
         * 应付对账单（经营历程，打印pdf）
         */
        void showDetail_addPrint(UISheetUrl asUrl, ServiceSign svr);
    }

}
