/*
 * Builds the accounts-receivable summary report and the drill-down, print, export, upload and
 * reconciliation pages behind it. execute reads a search form and queries the receivable summary.
 * The query runs locally, on one child corporation, or on every child corporation merged. It then
 * draws a phone card list or a desktop grid whose amount cells link to the other handlers. State
 * passes between requests through per-user MemoryBuffer entries keyed by handler name, such as
 * "TFrmCheckAR", "TFrmCheckAR.showDetail" and "TFrmCheckAR.showTBDetail". Those entries carry
 * search values, cached results, the shown customer and a one-shot "msg" text. Exports and PDF
 * prints rerun a service from the service id and export key written into their links. So the page
 * that wrote those values must run before the handler that reads them.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.Original;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import java.util.stream.Collectors;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.CustomGridPage;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.ui.fields.ButtonField;
import java.util.Iterator;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.core.SsrBlock;
import java.text.ParseException;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.core.constant.FinanceConstant;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import cn.cerc.mis.core.Application;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITd;
import java.io.IOException;
import org.apache.commons.fileupload.FileUploadException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.FrmUploadFile;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.page.ResultMessage;
import jxl.write.WriteException;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.excel.ExportExcelFile;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.print.ExportPdf;
import com.itextpdf.text.DocumentException;
import java.util.HashMap;
import net.sf.json.JSONObject;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.custom.MoneyConvertToChinese;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.finance.ar.reports.HeaderFooterAR;
import site.obvoro.finance.ar.reports.TranARArrearsVoucher;
import site.obvoro.finance.ar.reports.TranARTemplate;
import site.obvoro.finance.ar.reports.TranCheckARTBDetailReport;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.OptionColumn;
import cn.cerc.mis.excel.output.StringColumn;
import site.obvoro.finance.ar.reports.TranCheckARCRDetailReport;

import site.obvoro.common.admin.Original;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    /**
     * Option value for the "启用" choice of the 客户分类 field, used only when the "TFrmCheckAR" buffer
     * holds no non-blank ObjType_; the empty-string option next to it turns the filter off.
     */
    public static final String ObjCusType = "1001";

    /**
     * Injected per request (the bean is prototype-scoped); execute uses it to fill the currency
     * option map and to take the default currency for the search row.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Plugin contract for group setups with child corporations; every caller in this class
     * consults only the first registered implementation and ignores the rest.
     */
    public interface TFrmCheckAR_executeImpl extends PluginsImpl {
        /**
         * Keys become the ChildCorpNo_ option values and the child names shown in
         * showChildCorpDetail; callers skip the key equal to the current corporation and the key
         * "Total", which selects the merged view.
         */
        Map<String, String> getChildCorpNos(IHandle handle);

        /**
         * Returns rows with cus_code_ (local customer), net_cus_code_ (the child's code for it)
         * and net_corp_no_; callers pass a child number to get one child's mapping, or two empty
         * strings for all of them.
         */
        DataSet getChildCusCode(IHandle handle, String cusCode, String corpNo);
    }

    /**
     * Every registered implementation, not only the first, gets the finished desktop grid of
     * execute so it can add its own columns; phone rendering never calls it.
     */
    public interface TFrmCheckAR_executeGridImpl extends PluginsImpl {
        void operaField(DataGrid grid);
    }

    /**
     * Main report: builds the search form, runs the summary query for the chosen scope, renders
     * it, then adds totals, navigation, export and print links; any service failure returns the
     * page early with only the message set.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        // The page is filled step by step and returned even on early failures, so setMessage alone
        // is enough to report an error.
        UICustomPage jspPage = new UICustomPage(this);
        // Per-user buffer named after the form; the search form is bound to it, and
        // showDetailByYear, showTBDetail, showDetail and exportExcelDataOut read Currency_, tb,
        // YMFrom/YMTo or exportDataOut from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // These page-load calls rely on the script files added just above, so the two lists
            // must stay in step.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // Insertion-ordered so the currency options keep the order loadToMap adds them.
            Map<String, String> currencyMap = new LinkedHashMap<>();

            // 初始数据
            DataRow current = new DataRow();
            // Both ends default to the current year-month, so a first visit without input queries
            // a single month.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());
            // loadToMap fills currencyMap as a side effect and its return value becomes the
            // preselected currency.
            current.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
            // The three check-box filters start ticked: hide customers without trade, hide zero
            // closing balances, and leave out disabled customers.
            current.setValue("IsNoTrade_", true);
            current.setValue("IsEndAmount_", true);
            current.setValue("Disable_", true);

            // 可视化表单 - 搜索条件表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmCheckAR");
            search.dataRow(current);
            search.buffer(buff);
            // Both branches below replace this template id, so the one in effect is always the
            // phone or desktop variant.
            search.templateId(TFrmCheckAR.class.getSimpleName() + "_execute");
            search.strict(false);
            // Optional filters use this display mode: hidden by default on phones, shown on
            // request on desktop; fields added without it use the block default.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 客户查询
            SsrFormStyleDefault style = search.defaultStyle();
            // The plugin list is kept for later use: the child-corporation branches and the
            // desktop operation columns both depend on whether it is empty.
            List<TFrmCheckAR_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TFrmCheckAR_executeImpl.class);
            Map<String, String> childCorpNos = null;
            // Takes the child-corporation map from the first plugin only; the break ends the loop
            // after one pass, leaving the map null when no plugin exists.
            for (TFrmCheckAR_executeImpl plugin : pluginsList) {
                childCorpNos = plugin.getChildCorpNos(this);
                break;
            }
            // The account selector is added, and always shown, only when a plugin returned at
            // least one child corporation.
            if (childCorpNos != null && !childCorpNos.isEmpty()) {
                FormStringField fdChildCorps = style.getString("选择帐套", "ChildCorpNo_");
                fdChildCorps.toMap(childCorpNos);
                search.addBlock(fdChildCorps).display(ViewDisplay.强制显示.ordinal());
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // The pattern accepts six digits in yyyyMM form, for example 202404; the same rule
            // applies to the end month below.
            search.addBlock(style.getString("起始年月", "YMFrom").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getString("截止年月", "YMTo").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog())).display(display);
            {
                FormStringField fdObjType = style.getString("客户分类", "ObjType_");
                // The empty key shows the filter as disabled; whatever key is added next stands
                // for the enabled state.
                fdObjType.toMap("", "不启用");

                // A category code kept from an earlier drill-in wins over the default, so "启用"
                // re-selects that category; for example a buffered "10010002" becomes the enabled
                // option value.
                var temp = jspPage.getValue(buff, "ObjType_");
                var newType = temp != null && !"".equals(temp.trim()) ? temp : ObjCusType;
                fdObjType.toMap(newType, "启用");
                search.addBlock(fdObjType).display(display);
            }
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            // Option keys become TB_ for the service; "AR" is taken from the TBType enum name and
            // "AS" is written literally.
            FormStringField fdTB = style.getString("销售类别", "tb");
            fdTB.toMap(TBType.AR.name(), "批发");
            fdTB.toMap("AS", "零售");
            search.addBlock(fdTB).display(display);
            // The currency selector appears only when the corporation has ordered the
            // currency-rate menu; otherwise Currency_ keeps the default set above.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                FormStringField fdCurrency = style.getString("币别", "Currency_");
                fdCurrency.toMap(currencyMap);
                search.addBlock(fdCurrency);
            }
            // Keys name the amount column the service sorts descending by; the empty key asks for
            // no sort order.
            FormStringField fdSort = style.getString("排序选择", "Sort");
            fdSort.toMap("", "查询所有");
            fdSort.toMap("InitAmount", "按期初余额倒序");
            fdSort.toMap("AddAmount", "按本期发货倒序");
            fdSort.toMap("EndAmount", "按期末余额倒序");
            search.addBlock(fdSort).display(display);
            search.addBlock(style.getBoolean("本期无交易额不显示", "IsNoTrade_")).display(display);
            search.addBlock(style.getBoolean("期末余额为0不显示", "IsEndAmount_")).display(display);
            search.addBlock(style.getBoolean("不包括已停用客户", "Disable_")).display(display);
            // Stored configuration is loaded before readAll so that submitted request values, read
            // next, take precedence over it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // A separate copy keeps the service-only keys added below (YMFrom_, YMTo_, TB_, and
            // later CusCodes_) out of the form row the page renders from.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            String tb = headIn.getString("tb");
            String YMFrom = headIn.getString("YMFrom");
            String YMTo = headIn.getString("YMTo");
            String objType = headIn.getString("ObjType_");
            // The summary service reads the underscore-suffixed month keys, so the form's
            // YMFrom/YMTo are copied under those names.
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);
            // Whenever Disable_ carries a value in the copy, the service receives it as false; the
            // form row itself keeps what the user chose.
            if (headIn.hasValue("Disable_")) {
                headIn.setValue("Disable_", false);
            }
            // TB_ is sent only for a chosen sale type; an empty choice sends no TB_ at all.
            if (!Utils.isEmpty(tb)) {
                headIn.setValue("TB_", tb);
            }

            // showDetailByYear reads the month range and tb from this buffer, so it is refreshed
            // on every summary query; the block closes it right away.
            try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetailByYear")) {
                buffDetail.setValue("YMFrom", YMFrom);
                buffDetail.setValue("YMTo", YMTo);
                buffDetail.setValue("tb", tb);
            }

            // The levels box holds only the optional back link built below.
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            UrlMenu urlParent = new UrlMenu(null);
            // Category codes nest four characters per level, so going up one level drops the last
            // four: "10010002" links back to "1001". Codes of four or fewer characters get no
            // link.
            if (!Utils.isEmpty(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmCheckAR?ObjType_=%s", objType.substring(0, objType.length() - 4)));
            }
            // The placeholder menu made above has no name, so it is added only when the branch
            // above replaced it with a named one.
            if (urlParent.getName() != null) {
                levels.addComponent(urlParent);
            }

            // 获取应收数据集
            ServiceSign svr = null;
            // svr stays null on the child-corporation paths; that later switches the export to the
            // buffered-JSON link and hides the print links.
            DataSet dataOut;
            // Choosing the current corporation in the selector behaves like having no selection: a
            // local call with the same head.
            if (headIn.hasValue("ChildCorpNo_")) {
                String remoteCorpNo = headIn.getString("ChildCorpNo_");
                if (getCorpNo().equals(remoteCorpNo)) {
                    svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                } else {
                    // "Total" merges every child; any other key queries that one child remotely.
                    // Errors from either are caught and shown as "查询有误：" plus the message.
                    if ("Total".equals(remoteCorpNo)) {
                        try {
                            dataOut = searchTotalChild(pluginsList, childCorpNos, headIn);
                        } catch (Exception e) {
                            jspPage.setMessage("查询有误：" + e.getMessage());
                            return jspPage;
                        }
                    } else {
                        try {
                            dataOut = searchSingleChild(pluginsList, headIn, remoteCorpNo);
                        } catch (Exception e) {
                            jspPage.setMessage("查询有误：" + e.getMessage());
                            return jspPage;
                        }
                    }
                }
            } else {
                svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            // The default locale pattern groups thousands and keeps up to three decimals, so
            // 1234.5 prints as "1,234.5" in common locales.
            DecimalFormat dl = new DecimalFormat();

            // The full result is cached as JSON so exportExcelDataOut can export it later without
            // a service id; a later query overwrites it.
            buff.setValue("exportDataOut", dataOut.json());
            // 查询插件，处理DataGrid 字段
            List<TFrmCheckAR_executeGridImpl> executeGridPluginsList = PluginsFactory
                    .getPluginsList(this, TFrmCheckAR_executeGridImpl.class);
            // Phone rendering uses a card chunk whose slot suppliers read dataOut's current row;
            // the desktop branch uses a grid driven by each record.
            if (getClient().isPhone()) {

                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                VuiChunk chunk = new VuiChunk(form);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getRowString2("客户", "ShortName_").hideTitle(true));
                // The detail link appears only on customer rows (IsType_ false) viewed in the own
                // corporation. Corporation "214021" goes to checkTotal and every other corporation
                // goes to showTBDetail. The rest get plain text.
                block1.slot2(style2.getCustomString("", "opera", () -> {
                    if (!dataOut.getBoolean("IsType_") && (!headIn.hasValue("ChildCorpNo_") || getCorpNo().equals(headIn.getString("ChildCorpNo_")))) {
                        UrlRecord url = new UrlRecord();
                        if ("214021".equals(getCorpNo())) {
                            url.setSite("TFrmCheckAR.checkTotal");
                        } else {
                            url.setSite("TFrmCheckAR.showTBDetail");
                        }

                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.setTarget("_blank");

                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "明细");
                    }
                    return "明细";
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // Each amount is turned into a BigDecimal from the double and formatted with dl,
                // so 0 prints as "0" rather than being hidden.
                block2.slot0(style2.getCustomRowString("年初余额", "JanuaryAmount_", () -> {
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot1(style2.getCustomRowString("期初余额", "InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    return amountFormat;
                }));
                // Closing balance link: in the merged view it opens showChildCorpDetail; for a
                // single remote child it is plain text. Otherwise it opens showDetailByYear, or
                // showDetail with ym when the range is one month, for example 202404 to 202404.
                block2.slot2(style2.getCustomRowString("期末余额", "EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        if ("Total".equals(headIn.getString("ChildCorpNo_"))) {
                            url.setSite("TFrmCheckAR.showChildCorpDetail");
                            url.putParam("cusCode", dataOut.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        } else if (headIn.hasValue("ChildCorpNo_") && !getCorpNo().equals(headIn.getString("ChildCorpNo_"))) {
                            return amountFormat;
                        } else {
                            url.setSite("TFrmCheckAR.showDetailByYear");
                            url.putParam("cusCode", dataOut.getString("Code_"));
                            if (YMFrom.compareTo(YMTo) == 0) {
                                url.setSite("TFrmCheckAR.showDetail");
                                url.putParam("ym", YMFrom);
                            }

                            url.putParam("januaryAmount", dataOut.getString("JanuaryAmount_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                    } else {
                        return amountFormat;
                    }
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // Sales drill-down to FrmTranCRBill.showBCDetail; childCorpNo is forwarded only
                // when an account was selected, so local views send no such parameter.
                block3.slot0(style2.getCustomRowString("本期销售", "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // Same pattern as the sales cell, with the returns detail handler.
                block3.slot1(style2.getCustomRowString("本期退货", "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                // Same pattern, opening the receipts detail handler.
                block3.slot2(style2.getCustomRowString("本期收款", "ActualAmount_", () -> {
                    Double amount = dataOut.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showARDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                // Same pattern, opening the adjustments detail handler.
                block4.slot0(style2.getCustomRowString("本期调整", "AdjAmount_", () -> {
                    Double amount = dataOut.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showRADetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                block4.slot1(style2.getCustomRowString("销项税", "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    return amountFormat;
                }));
                // Receivable drill-down also forwards the row's Currency_, so the detail page
                // filters to the currency the amount was summed in.
                block4.slot2(style2.getCustomRowString("本期应收", "BillAmount_", () -> {
                    Double amount = dataOut.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("currency", dataOut.getString("Currency_"));

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                // Uninvoiced total is shown without a link on every row.
                block5.slot0(style2.getCustomRowString("总未开票金额", "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    return amountFormat;
                }));

                // objType "0" asks showAmountIncurred for increases; the decrease cell below sends
                // "1" to the same handler.
                block5.slot1(style2.getCustomRowString("本期增加", "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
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
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", dataOut.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "1");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    } else {
                        return amountFormat;
                    }
                }));

            } else {

                // 资料行
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // One page holds up to 1000 rows, so most summaries render without paging.
                grid.getPages().setPageSize(1000);
                new ItField(grid);
                StringField col1 = new StringField(grid, "客户简称", "ShortName_", 6);
                StringField colCode = new StringField(grid, "客户代码", "Code_", 4);

                {
                    // Customer rows link to the customer card; category rows (IsType_ true) reload
                    // this report filtered by that category code, which also drives the back link
                    // above. Both values are escaped because they land inside markup and a
                    // single-quoted attribute.
                    col1.setShortName("");
                    col1.createText((record, html) -> {
                        if (!record.getBoolean("IsType_")) {
                            html.print(String.format("<a href='CusInfo?code=%s'>%s</a>", escapeHtml(record.getString("Code_")),
                                    escapeHtml(record.getString("ShortName_"))));
                        } else {
                            html.print(String.format("<a href='TFrmCheckAR?ObjType_=%s'>%s</a>", escapeHtml(record.getString("Code_")),
                                    escapeHtml(record.getString("ShortName_"))));
                        }
                    });
                }

                StringField col9 = new StringField(grid, "客户全称", "Name_", 6);
                // Full-name column links exactly like the short-name column.
                col9.createText((record, html) -> {
                    if (!record.getBoolean("IsType_")) {
                        html.print(String.format("<a href='CusInfo?code=%s'>%s</a>", escapeHtml(record.getString("Code_")),
                                escapeHtml(record.getString("Name_"))));
                    } else {
                        html.print(String.format("<a href='TFrmCheckAR?ObjType_=%s'>%s</a>", escapeHtml(record.getString("Code_")),
                                escapeHtml(record.getString("Name_"))));
                    }
                });

                // Salesman and sale-type columns are left out when the configured application maps
                // to Original.FPL.
                if (Original.getOriginal(ServerConfig.getAppOriginal()) != Original.FPL) {
                    new UserField(grid, "责任业务", "SalesCode_", "SalesName");

                    {
                        StringField col3 = new StringField(grid, "销售类别", "TB_", 4);
                        col3.createText((record, html) -> {
                            // TB_ "AR" shows 批发, "AS" shows 零售, and any other value, empty
                            // included, shows 汇总.
                            if (TBType.AR.name().equals(record.getString("TB_"))) {
                                html.print("批发");
                            } else if ("AS".equals(record.getString("TB_"))) {
                                html.print("零售");
                            } else {
                                html.print("汇总");
                            }
                        });
                    }
                }

                // Year-opening balance printed with the same formatter, without a link.
                DoubleField col11 = new DoubleField(grid, "年初余额", "JanuaryAmount_", 4);
                col11.createText((record, html) -> {
                    Double amount = record.getDouble("JanuaryAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });

                DoubleField col2 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
                col2.createText((record, html) -> {

                    Double amount = record.getDouble("InitAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    html.print(amountFormat);
                });

                // Sales drill-down, same targets and parameters as the phone card.
                DoubleField col13 = new DoubleField(grid, "本期销售", "AddAmount_", 4);

                col13.createText((record, html) -> {

                    Double amount = record.getDouble("AddAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col7 = new DoubleField(grid, "本期退货", "BackAmount_", 4);
                col7.createText((record, html) -> {
                    Double amount = record.getDouble("BackAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                // This column reads AddCrCpAmount_, and the decrease column reads BackCrCpAmount_;
                // they send objType "0" and "1" to showAmountIncurred.
                DoubleField col22 = new DoubleField(grid, "本期增加", "AddCrCpAmount_", 4);
                col22.createText((record, html) -> {
                    Double amount = record.getDouble("AddCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "0");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col23 = new DoubleField(grid, "本期减少", "BackCrCpAmount_", 4);
                col23.createText((record, html) -> {
                    Double amount = record.getDouble("BackCrCpAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAmountIncurred");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("objType", "1");
                        url.setTarget("FrmTranCRBill.showAmountIncurred");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col4 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                col4.createText((record, html) -> {
                    Double amount = record.getDouble("AdjAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showRADetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col5 = new DoubleField(grid, "本期收款", "ActualAmount_", 4);
                col5.createText((record, html) -> {
                    Double amount = record.getDouble("ActualAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showARDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                DoubleField col21 = new DoubleField(grid, "销项税", "TaxAmount_", 4);
                col21.createText((record, html) -> {
                    Double amount = record.getDouble("TaxAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    html.print(amountFormat);
                });

                // Receivable drill-down adds url=TFrmCheckAR so the detail page can link back
                // here, besides the currency filter.
                DoubleField col10 = new DoubleField(grid, "本期应收", "BillAmount_", 4);
                col10.createText((record, html) -> {
                    Double amount = record.getDouble("BillAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", record.getString("Code_"));
                        url.putParam("ymFrom", YMFrom);
                        url.putParam("ymTo", YMTo);
                        url.putParam("currency", record.getString("Currency_"));
                        url.putParam("url", TFrmCheckAR.class.getSimpleName());

                        if (headIn.hasValue("ChildCorpNo_")) {
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                        }
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });

                // Uses the grid's default number rendering, with no custom text and no link.
                DoubleField col8 = new DoubleField(grid, "总未开票金额", "NotIVAmount_", 4);

                // Same three-way link choice as the phone card, plus the url back-reference and a
                // new browser tab for each link.
                DoubleField col6 = new DoubleField(grid, "期末余额", "EndAmount_", 4);
                col6.createText((record, html) -> {
                    Double amount = record.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        if ("Total".equals(headIn.getString("ChildCorpNo_"))) {
                            url.setSite("TFrmCheckAR.showChildCorpDetail");
                            url.putParam("cusCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            url.putParam("url", TFrmCheckAR.class.getSimpleName());
                            url.setTarget("_blank");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        } else if (headIn.hasValue("ChildCorpNo_") && !getCorpNo().equals(headIn.getString("ChildCorpNo_"))) {
                            html.print(amountFormat);
                        } else {
                            url.setSite("TFrmCheckAR.showDetailByYear");
                            url.putParam("cusCode", record.getString("Code_"));
                            if (YMFrom.compareTo(YMTo) == 0) {
                                url.setSite("TFrmCheckAR.showDetail");
                                url.putParam("ym", YMFrom);
                            }

                            url.putParam("januaryAmount", record.getString("JanuaryAmount_"));
                            url.putParam("url", TFrmCheckAR.class.getSimpleName());
                            url.setTarget("_blank");
                            html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                        }
                    } else {
                        html.print(amountFormat);
                    }
                });

                // The detail and receipt operation columns exist only when no child-corporation
                // plugin is registered. Their targets are chosen as on the phone card, and
                // childCorpNo is forwarded when an account was selected.
                if (pluginsList.isEmpty()) {
                    OperaField opera = new OperaField(grid);
                    opera.setField("detail");
                    opera.setValue("明细").setShortName("").createUrl((record, url) -> {
                        if (!record.getBoolean("IsType_")) {
                            if ("214021".equals(getCorpNo())) {
                                url.setSite("TFrmCheckAR.checkTotal");
                            } else {
                                url.setSite("TFrmCheckAR.showTBDetail");
                            }
                            url.putParam("cusCode", record.getString("Code_"));
                            url.putParam("ymFrom", YMFrom);
                            url.putParam("ymTo", YMTo);
                            if (headIn.hasValue("ChildCorpNo_")) {
                                url.putParam("childCorpNo", headIn.getString("ChildCorpNo_"));
                            }
                            url.setTarget("_blank");
                        }
                    });
                }

                // Opens the new-receipt form preset with the row's customer code in its own named
                // window.
                if (pluginsList.isEmpty()) {
                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(4);
                    opera2.createText((record, html) -> html.println(
                            new UISpan().setText("收款")
                                    .setUrl(UrlRecord.builder("TFrmPaidAR.append")
                                            .put("code", record.getString("Code_"))
                                            .target("TFrmPaidAR.append")
                                            .build().getUrl())
                                    .toString()));
                }

                // Plugins run after all standard columns so that any column they add lands at the
                // end of the master line.
                executeGridPluginsList.forEach((service) -> {
                    service.operaField(grid);
                });

                // A second grid line per record shows Remark_. The blank first cell aligns it, and
                // the remark cell spans every master field except one, so it covers the rest of
                // the row width.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "_blank");
                new StringField(line, "备注", "Remark_", 2);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden for rows with an empty Remark_, so most records show
                // one line.
                grid.setBeforeOutput((line2) -> {
                    line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                });
                // These columns are passed to GridColumnsManager as the customizable set under the
                // key "TFrmCheckAR.execute", the same key setExecuteCustomGrid edits.
                List<AbstractField> items = new ArrayList<>();
                items.add(colCode);

                items.add(col8);
                items.add(col9);

                items.add(col22);
                items.add(col23);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument tells the manager whether the result has any rows.
                gcm.loadFromMongo("TFrmCheckAR.execute", items, grid.dataSet().size() > 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Help text on the toolbar, shown whether or not rows were found.
            section1.addLine("应收账款汇总表，按主责业务或客户查询，请在搜索条件中输入*号再进行查询，需查询经营历程，请点击期末余额对应链接。");

            if (dataOut != null) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");

                // Totals come from summing each listed field over all rows; the receivable/prepaid
                // split columns come with the service rows, or are recomputed per merged customer
                // in searchTotalChild.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField(
                        "PrePaidInitAmount", "ReceInitAmount", "AddAmount_",
                        "BackAmount_", "AdjAmount_", "ActualAmount_",
                        "ReceAmount", "PrePaidAmount", "TaxAmount_")
                        .run();
                new StrongItem(section3).setName("期初预收合计").setValue(sum.getDouble("PrePaidInitAmount"));
                new StrongItem(section3).setName("期初应收合计").setValue(sum.getDouble("ReceInitAmount"));
                new StrongItem(section3).setName("销售合计").setValue(sum.getDouble("AddAmount_"));
                new StrongItem(section3).setName("退货合计").setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section3).setName("收款合计").setValue(sum.getDouble("ActualAmount_"));
                new StrongItem(section3).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));
                new StrongItem(section3).setName("销项税合计").setValue(sum.getDouble("TaxAmount_"));
                new StrongItem(section3).setName("期末预收合计").setValue(sum.getDouble("PrePaidAmount"));
                new StrongItem(section3).setName("期末应收合计").setValue(sum.getDouble("ReceAmount"));
            }

            // Navigation links to the ledger-versus-general-ledger comparison and to the report
            // recalculation tool.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("应收分类账与总账对比");
            url1.setSite("TWebAccDiffAR");
            UrlRecord url2 = section2.addUrl();
            url2.setTarget("_blank");
            url2.setName("回算应收账款汇总表");
            url2.setSite("TWebSysDataCheck.calAR");
            // Plugins may add their own menu entries to this section for the "execute" slot.
            Plugins.attachMenu(this, section2, "execute");

            // The table-customization link is offered only on desktop, since phones render cards
            // that the column manager does not drive.
            if (!getClient().isPhone()) {
                url2 = section2.addUrl();
                url2.setName("表格自定义");
                url2.setSite("TFrmCheckAR.setExecuteCustomGrid");
            }

            if (dataOut != null) {
                // With a local service call the export reruns that service by id and export key;
                // after a child-corporation query there is none, so the export falls back to the
                // JSON cached earlier in this request.
                if (svr != null) {
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    url1 = section3.addUrl();
                    url1.setName("导出到XLS档");
                    url1.setSite("TFrmCheckAR.exportExcel");
                    url1.putParam("service", svr.id());
                    url1.putParam("exportKey", svr.getExportKey());
                    UrlRecord url3 = section3.addUrl();
                    url3.setName("导出明细到XLS档");
                    url3.setSite("TFrmCheckAR.batchExportARDetailed");
                    url3.putParam("service", FinanceServices.TAppCusBook.batchExportARDetailed.id());
                    url3.putParam("exportKey", svr.getExportKey());
                } else {
                    UISheetUrl section3 = new UISheetUrl(toolbar);
                    section3.addUrl().setName("导出到XLS档").setSite("TFrmCheckAR.exportExcelDataOut");
                }

                // Both print links hand the service id and export key to sendPrint, which forwards
                // them to the print-queue page; the detail print also passes the month range.
                if (svr != null) {
                    UISheetUrl section4 = new UISheetUrl(toolbar);
                    section4.setCaption("打印报表");

                    UrlRecord url4 = section4.addUrl();
                    url4.setName("打印应收对账总单");
                    url4.setSite("TFrmCheckAR.sendPrint");
                    url4.putParam("service", svr.id());
                    url4.putParam("key", svr.getExportKey());
                    url4.putParam("class", "TExportCheckAR");
                    url4.putParam("printClassName", "TRptCheckAR");
                    url4.putParam("type", "All");

                    url4 = section4.addUrl();
                    url4.setName("打印所有对账单明细");
                    url4.setSite("TFrmCheckAR.sendPrint");
                    url4.putParam("service", svr.id());
                    url4.putParam("key", svr.getExportKey());
                    url4.putParam("YMFrom", YMFrom);
                    url4.putParam("YMTo", YMTo);
                    url4.putParam("class", "TExportCusTradeHistory");
                    url4.putParam("printClassName", "TRptCheckARDetail");
                }
            }

            // The message is one-shot: read it, show it, then clear it so a reload does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters for use in both text and single-quoted attributes,
     * for example "a<b'" becomes "a&lt;b&#39;". A null input becomes an empty string.
     */
    private static String escapeHtml(String text) {
        // The builder starts at the input length; each escape only lengthens the text, so one pass
        // over the characters is enough.
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Queries one child corporation and rewrites the result into local terms: customer codes
     * mapped back, names and salesman taken from local customer data. It mutates head (SalesCode_,
     * CusCode_, CusCodes_), and ServiceExecuteException from the remote call reaches execute,
     * which shows it.
     */
    private DataSet searchSingleChild(List<TFrmCheckAR_executeImpl> plugins, DataRow head, String netCorpNo)
            throws ServiceExecuteException {
        DataSet cusData = null;
        // Like execute, it takes the mapping from the first plugin only; the break stops after one
        // iteration.
        for (var plugin : plugins) {
            // 仅取第一个插件提供的子公司客户代码对照
            cusData = plugin.getChildCusCode(this, netCorpNo, "");
            break;
        }
        // 先备份SalesCode_，避免手动输入员工代码的情况
        var salesCode = head.getString("SalesCode_");
        // 查询所有客户汇总的时候，把职员代码置空
        if (!Utils.isEmpty(salesCode)) {
            // The local salesman code is not sent to the child; rows are filtered after their
            // codes are mapped back, comparing against the salesman kept in salesCode.
            head.setValue("SalesCode_", "");
        }

        {// 将选定的传递过来的客户代码转换成下级公司客户代码
            // A chosen customer is translated to the child's code. Without a mapping the local
            // code is sent unchanged, and both CusCodes_ and CusCode_ carry the result.
            if (head.hasValue("CusCode_")) {
                var netCusCode = cusData.records().stream()
                        .filter(item -> item.getString("cus_code_").equals(head.getString("CusCode_")))
                        .map(item -> item.getString("net_cus_code_")).findFirst()
                        .orElse(head.getString("CusCode_"));
                head.setValue("CusCodes_", netCusCode);
                head.setValue("CusCode_", netCusCode);
            } else {
                // With no customer chosen, the child is queried for every mapped code joined with
                // commas, for example "N01,N02".
                head.setValue("CusCodes_",
                        cusData.records().stream()
                                .map(item -> item.getString("net_cus_code_")).collect(Collectors.joining(",")));
            }
        }
        // 调取分公司的数据
        var dataOut = FinanceServices.TAppTranAR.getARInfo2
                .callRemote(new RemoteToken(this, netCorpNo), head).getDataOutElseThrow();
        // Batch cache over local customer records, used for name and salesman lookups after codes
        // are translated back.
        var findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 数据转换，处理客户代码将其转换为当前总公司的客户代码，并查询客户名称
        while (dataOut.fetch()) {
            // Translates a child code back to the local code and takes the short name and salesman
            // from the local record; if that record is missing, getOrDefault yields the code
            // itself. Example: child "N01" mapped to "C01" becomes a row for C01.
            if (cusData.locate("net_cus_code_", dataOut.getString("Code_"))) {
                dataOut.setValue("Code_", cusData.getString("cus_code_"));
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", UserList.getName(dataOut.getString("SalesCode_")));
            }
            // 如果当前行的业务员不等于传递进来的业务员，则将该行删除
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                // Rows whose code had no mapping keep the child's SalesCode_, so the salesman
                // filter compares against that value.
                dataOut.delete();
            }
        }
        return dataOut;
    }

    /**
     * Queries every child corporation for the same filters and merges the rows into one row per
     * local customer code. Amounts are added together, and the receivable/prepaid split is
     * recomputed for merged rows.
     */
    private DataSet searchTotalChild(List<TFrmCheckAR_executeImpl> plugins, Map<String, String> list, DataRow head)
            throws ServiceExecuteException {
        var allData = new DataSet();
        // The original local customer code is captured before the loop because head's CusCode_ is
        // overwritten with each child's code on every pass.
        var cusCode = head.getString("CusCode_");
        DataSet cusData = null;
        for (var plugin : plugins) {
            // 仅取第一个插件提供的子公司客户代码对照
            cusData = plugin.getChildCusCode(this, "", "");
            break;
        }
        // 先备份SalesCode_，避免手动输入员工代码的情况
        var salesCode = head.getString("SalesCode_");
        // 查询所有客户汇总的时候，把职员代码置空
        if (!Utils.isEmpty(salesCode)) {
            // As in searchSingleChild, the salesman filter is applied locally after merging
            // instead of being sent to the children.
            head.setValue("SalesCode_", "");
        }
        // 循环每一家分子公司的代码，取得分子公司的数据
        for (var netCorpNo : list.keySet()) {
            // The current corporation and the "Total" pseudo-key are not queried here, so only
            // actual child corporations contribute.
            if (netCorpNo.equals(this.getCorpNo()) || "Total".equals(netCorpNo)) {
                continue;
            }
            if (!Utils.isEmpty(cusCode)) {// 如果传递进来的客户不为空，查询该客户在所有分子公司的客户代码
                // The lookup matches on both local code and child corporation. A child where the
                // customer has no mapping is skipped entirely, not queried for all customers.
                if (!cusData.locate("cus_code_;net_corp_no_", cusCode, netCorpNo)) {
                    continue;
                } else {
                    var netCusCode = cusData.getString("net_cus_code_");
                    head.setValue("CusCodes_", netCusCode);
                    head.setValue("CusCode_", netCusCode);
                }
            } else {
                // Without a customer filter, each child gets only its own mapped codes,
                // de-duplicated, for example "N01,N02" for one child and "K07" for another.
                head.setValue("CusCodes_",
                        cusData.records().stream().filter(item -> item.getString("net_corp_no_").equals(netCorpNo))
                                .map(item -> item.getString("net_cus_code_")).distinct()
                                .collect(Collectors.joining(",")));
            }

            // 向分公司取得数据
            var data = FinanceServices.TAppTranAR.getARInfo2
                    .callRemote(new RemoteToken(this, netCorpNo), head).getDataOutElseThrow();

            // 数据转换，处理客户代码将其转换为当前总公司的客户代码
            while (data.fetch()) {
                // Codes are translated back per corporation, because the same child code may
                // belong to different local customers in different children.
                if (cusData.locate("net_cus_code_;net_corp_no_", data.getString("Code_"), netCorpNo)) {
                    data.setValue("Code_", cusData.getString("cus_code_"));
                }
            }

            // Rows from all children are collected first and merged in a second pass below.
            allData.appendDataSet(data);
        }
        var dataOut = new DataSet();
        var findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The first row for a code is copied and given local names and salesman; later rows for
        // the same code add their amounts to it. Example: InitAmount_ 30 from one child and 20
        // from another give 50, then ReceInitAmount 50 and PrePaidInitAmount 0.
        while (allData.fetch()) {
            if (!dataOut.locate("Code_", allData.getString("Code_"))) {
                dataOut.append();
                dataOut.copyRecord(allData.current());
                dataOut.setValue("ShortName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("Code_")));
                dataOut.setValue("Name_", findBatch.getOrDefault(CusInfoEntity::getName_, dataOut.getString("Code_")));
                dataOut.setValue("SalesCode_", findBatch.getOrDefault(CusInfoEntity::getSalesCode_, dataOut.getString("Code_")));
                dataOut.setValue("SalesName", UserList.getName(dataOut.getString("SalesCode_")));
            } else {
                dataOut.setValue("JanuaryAmount_",
                        dataOut.getDouble("JanuaryAmount_") + allData.getDouble("JanuaryAmount_"));
                dataOut.setValue("InitAmount_", dataOut.getDouble("InitAmount_") + allData.getDouble("InitAmount_"));
                dataOut.setValue("AddAmount_", dataOut.getDouble("AddAmount_") + allData.getDouble("AddAmount_"));
                dataOut.setValue("BackAmount_", dataOut.getDouble("BackAmount_") + allData.getDouble("BackAmount_"));
                dataOut.setValue("AdjAmount_", dataOut.getDouble("AdjAmount_") + allData.getDouble("AdjAmount_"));
                dataOut.setValue("ActualAmount_",
                        dataOut.getDouble("ActualAmount_") + allData.getDouble("ActualAmount_"));
                dataOut.setValue("TaxAmount_", dataOut.getDouble("TaxAmount_") + allData.getDouble("TaxAmount_"));
                dataOut.setValue("BillAmount_", dataOut.getDouble("BillAmount_") + allData.getDouble("BillAmount_"));
                dataOut.setValue("NotIVAmount_", dataOut.getDouble("NotIVAmount_") + allData.getDouble("NotIVAmount_"));
                dataOut.setValue("EndAmount_", dataOut.getDouble("EndAmount_") + allData.getDouble("EndAmount_"));
                // The receivable/prepaid split is only recomputed on merge, so a customer seen
                // once keeps whatever ReceAmount/PrePaidAmount the remote row carried. Example:
                // EndAmount_ 100 + -150 = -50 gives PrePaidAmount 50 and ReceAmount 0.
                if (dataOut.getDouble("EndAmount_") > 0) {
                    dataOut.setValue("ReceAmount", dataOut.getDouble("EndAmount_"));
                    dataOut.setValue("PrePaidAmount", 0);
                } else {
                    dataOut.setValue("PrePaidAmount", -dataOut.getDouble("EndAmount_"));
                    dataOut.setValue("ReceAmount", 0);
                }
                if (dataOut.getDouble("InitAmount_") > 0) {
                    dataOut.setValue("ReceInitAmount", dataOut.getDouble("InitAmount_"));
                    dataOut.setValue("PrePaidInitAmount", 0);
                } else {
                    dataOut.setValue("PrePaidInitAmount", -dataOut.getDouble("InitAmount_"));
                    dataOut.setValue("ReceInitAmount", 0);
                }
            }
            // 如果当前行的业务员不等于传递进来的业务员，则将该行删除
            if (!Utils.isEmpty(salesCode) && !salesCode.equals(dataOut.getString("SalesCode_"))) {
                // The salesman check runs on the merged row, whose SalesCode_ comes from local
                // customer data.
                dataOut.delete();
            }
        }
        return dataOut;
    }

    /**
     * 使用自定义表格的页面
     */
    public IPage setExecuteCustomGrid() {
        // The owner page key "TFrmCheckAR.execute" matches the key execute passes to
        // GridColumnsManager, so layouts saved here apply to the summary grid.
        var page = new CustomGridPage(this);
        page.addMenuPath("FrmARManage", "应收管理");
        page.addMenuPath("TFrmCheckAR", "应收账款汇总表");
        page.setOwnerPage("TFrmCheckAR.execute");
        page.setAction("TFrmCheckAR.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Shows one customer's balance in each child corporation: one remote query per child where the
     * customer has a mapping. It relabels the rows with the local code and the child's name, and
     * renders them with child-specific drill-down links.
     */
    public IPage showChildCorpDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("个体户客户汇总明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询客户在每个个体户的应收账款");

        // Own buffer for this view; cusCode, ymFrom and ymTo from the link in execute are read
        // through getValue with it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showChildCorpDetail");) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this,CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_,cusCode);
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // A missing month falls back to the current year-month on either end.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            // The search form posts to showDetailByYear, not back to this handler.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showDetailByYear");
            // The field names YMFrom_/YMTo_ are the keys the summary service reads, so the search
            // row itself can be sent as the query head.
            StringField fdYMFrom = new StringField(search, "起始年月", "YMFrom_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), ymFrom);
            StringField fdYMTo = new StringField(search, "截止年月", "YMTo_");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), ymTo);
            StringField fdCusCode = new StringField(search,"客户简称", "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            // The read-only name is also stored in the buffer so the form shows it on reload.
            buff.setValue(fdCusCode.getField(), cusName);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            List<TFrmCheckAR_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmCheckAR_executeImpl.class);
            Map<String, String> childCorpNos = null;
            DataSet cusData = null;
            // only the first registered plugin supplies the child corporations
            Iterator<TFrmCheckAR_executeImpl> iterator = pluginsList.iterator();
            // Both the child list and the customer mapping come from the first plugin; without any
            // plugin both stay null.
            if (iterator.hasNext()) {
                TFrmCheckAR_executeImpl plugin = iterator.next();
                childCorpNos = plugin.getChildCorpNos(this);
                cusData = plugin.getChildCusCode(this, "", "");
            }

            // headIn is the live search row: CusCodes_/CusCode_ are overwritten for each child
            // before its call, and the month fields stay as submitted.
            DataRow headIn = search.current();
            DataSet dataOut = new DataSet();
            // Children are visited in map order; the current corporation and "Total" are skipped,
            // as is any child the customer has no mapping for.
            for (String remoteCorp : childCorpNos.keySet()) {
                if (!remoteCorp.equals(getCorpNo()) && !"Total".equals(remoteCorp)) {
                    if(cusData.locate("cus_code_;net_corp_no_", cusCode, remoteCorp)){
                        String netCusCode = cusData.getString("net_cus_code_");
                        headIn.setValue("CusCodes_",netCusCode);
                        headIn.setValue("CusCode_",netCusCode);
                        DataSet data = FinanceServices.TAppTranAR.getARInfo2.callRemote(new RemoteToken(this, remoteCorp), headIn).getDataOutElseThrow();
                        // Every returned row is rewritten to the local customer code and tagged
                        // with the child's name and number, which the cells below forward as
                        // childCorpNo.
                        while(data.fetch()) {
                            data.setValue("Code_",cusCode);
                            data.setValue("ChildName", childCorpNos.get(remoteCorp));
                            data.setValue("ChildCorpNo_", remoteCorp);
                        }
                        dataOut.appendDataSet(data);
                    }
                }
            }

            // On phones an empty result gets an explicit no-data block; the desktop grid is left
            // to render empty.
            if(dataOut.eof() && isPhone()) {
                new UINoData(jspPage.getContent());
            }

            DecimalFormat df = new DecimalFormat();
            if (getClient().isPhone()) {
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("form2");

                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getRowString2("所属企业","ChildName").hideTitle(true));
                // 年初余额
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style2.getCustomRowString("年初余额","JanuaryAmount_", () -> {
                    Double amount = dataOut.getDouble("JanuaryAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot1(style2.getCustomRowString("期初余额","InitAmount_", () -> {
                    Double amount = dataOut.getDouble("InitAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block2.slot2(style2.getCustomRowString("期末余额","EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                // 本期增加
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // Drill-down links carry the local customer code and the row's own child number,
                // so each row opens that child's details.
                block3.slot0(style2.getCustomRowString("本期增加", "AddAmount_", () -> {
                    Double amount = dataOut.getDouble("AddAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                block3.slot1(style2.getCustomRowString("本期减少", "BackAmount_", () -> {
                    Double amount = dataOut.getDouble("BackAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                block3.slot2(style2.getCustomRowString("本期收款", "ActualAmount_", () -> {
                    Double amount = dataOut.getDouble("ActualAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showARDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style2.getCustomRowString("本期调整", "AdjAmount_", () -> {
                    Double amount = dataOut.getDouble("AdjAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showRADetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                block4.slot1(style2.getCustomRowString("销项税", "TaxAmount_", () -> {
                    Double amount = dataOut.getDouble("TaxAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
                block4.slot2(style2.getCustomRowString("本期应收", "BillAmount_", () -> {
                    Double amount = dataOut.getDouble("BillAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("currency", dataOut.getString("Currency_"));
                        url.putParam("childCorpNo", dataOut.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                    }
                    return amountFormat;
                }));
                // 总未开票金额
                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style2.getCustomRowString("总未开票金额", "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    return amountFormat;
                }));
            } else {
                // The desktop grid mirrors the phone cards; the closing balance column below has
                // no link.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "所属企业", "ChildName", 6);
                col1.setShortName("");
                DoubleField col11 = new DoubleField(grid, "年初余额", "JanuaryAmount_", 4);
                col11.createText((record, html) -> {
                    Double amount = record.getDouble("JanuaryAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField col2 = new DoubleField(grid, "期初余额", "InitAmount_", 4);
                col2.createText((record, html) -> {
                    Double amount = record.getDouble("InitAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField col13 = new DoubleField(grid, "本期增加", "AddAmount_", 4);
                col13.createText((record, html) -> {
                    Double amount = record.getDouble("AddAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showBCDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showBCDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col7 = new DoubleField(grid, "本期减少", "BackAmount_", 4);
                col7.createText((record, html) -> {
                    Double amount = record.getDouble("BackAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showAGDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showAGDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col4 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                col4.createText((record, html) -> {
                    Double amount = record.getDouble("AdjAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showRADetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showRADetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col5 = new DoubleField(grid, "本期收款", "ActualAmount_", 4);
                col5.createText((record, html) -> {
                    Double amount = record.getDouble("ActualAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showARDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showARDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                DoubleField col21 = new DoubleField(grid, "销项税", "TaxAmount_", 4);
                col21.createText((record, html) -> {
                    Double amount = record.getDouble("TaxAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    html.print(amountFormat);
                });
                DoubleField col10 = new DoubleField(grid, "本期应收", "BillAmount_", 4);
                col10.createText((record, html) -> {
                    Double amount = record.getDouble("BillAmount_");
                    String amountFormat = df.format(new BigDecimal(amount));
                    if (!record.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ymFrom", headIn.getString("YMFrom_"));
                        url.putParam("ymTo", headIn.getString("YMTo_"));
                        url.putParam("currency", record.getString("Currency_"));
                        url.putParam("childCorpNo", record.getString("ChildCorpNo_"));
                        url.setTarget("FrmTranCRBill.showCRDetail");
                        html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat));
                    } else {
                        html.print(amountFormat);
                    }
                });
                new DoubleField(grid, "期末余额", "EndAmount_", 4);
            }
            // 数据合计
            UISheetLine section3 = new UISheetLine(toolBar);
            // Totals cover all children; the split columns are whatever the child services
            // returned, since no recomputation happens in this view.
            section3.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("PrePaidInitAmount", "ReceInitAmount", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "ReceAmount", "PrePaidAmount", "TaxAmount_").run();
            new StrongItem(section3).setName("期初预收合计").setValue(sum.getDouble("PrePaidInitAmount"));

            new StrongItem(section3).setName("期初应收合计").setValue(sum.getDouble("ReceInitAmount"));

            new StrongItem(section3).setName("销售合计").setValue(sum.getDouble("AddAmount_"));

            new StrongItem(section3).setName("退货合计").setValue(sum.getDouble("BackAmount_"));

            new StrongItem(section3).setName("收款合计").setValue(sum.getDouble("ActualAmount_"));

            new StrongItem(section3).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));

            new StrongItem(section3).setName("销项税合计").setValue(sum.getDouble("TaxAmount_"));

            new StrongItem(section3).setName("期末预收合计").setValue(sum.getDouble("PrePaidAmount"));

            new StrongItem(section3).setName("期末应收合计").setValue(sum.getDouble("ReceAmount"));
        }
        return jspPage;
    }

    /**
     * Monthly breakdown for one customer over a month range, with a totals row. Month rows link to
     * showDetail for that month, and the totals row links to showDetail over the whole date span.
     */
    public IPage showDetailByYear() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("应收账款汇总表月明细");
        // The currency comes from the main report's buffer, so the breakdown uses the currency
        // chosen there.
        String currency = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            currency = jspPage.getValue(buff, "Currency_");
        }
        // This buffer is the one execute refreshes with YMFrom, YMTo and tb on every summary
        // query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetailByYear")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("cleanZero();");
            });
            // getValue yields an empty string when no code was passed.
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 查询窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showDetailByYear");
            // The current month is preset before readAll, which then takes the submitted or stored
            // values.
            StringField fdYMFrom = new StringField(search, "起始年月", "YMFrom");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());
            StringField fdYMTo = new StringField(search, "截止年月", "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());
            StringField fdCusCode = new StringField(search, "客户简称", "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            buff.setValue(fdCusCode.getField(), cusName);
            StringField fdJanuaryAmount = new StringField(search, "年初余额", "januaryAmount");
            fdJanuaryAmount.setReadonly(true);
            // The year-opening balance is display-only, carried over from the link that opened
            // this page.
            fdJanuaryAmount.setValue(jspPage.getValue(buff, "januaryAmount"));
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 查询条件
            search.readAll();
            // The service head uses ObjCode_ for the customer, the range as submitted, and tb as
            // stored by execute.
            DataRow head = new DataRow();
            head.setValue("ObjCode_", cusCode);
            head.setValue("YMFrom_", fdYMFrom.getString());
            head.setValue("YMTo_", fdYMTo.getString());
            head.setValue("TB_", buff.getString("tb"));
            head.setValue("Currency_", currency);
            ServiceSign svr = FinanceServices.TAppTranAR.getARDetailByYear.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // After the sum runs, the current record is labelled "合计"; every renderer below treats
            // a YM_ of "合计" as the totals row.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "TaxAmount_")
                    .run(true);
            dataOut.setValue("YM_", "合计");
            // Rewinds to the first record so rendering starts at the top.
            dataOut.first();
            if (getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 块1
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("年月", "YM_"));
                // The totals row gets no per-month detail link.
                block1.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return "";
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", dataOut.getString("YM_"));
                        return String.format("<a href=\"%s\">明细</a>", url.getUrl());
                    }
                }));

                // 合计行的明细链接
                UrlRecord url = new UrlRecord();
                // One link for the totals row spans the whole range, from the first day of the
                // start month to the last day of the end month, for example 202401 to 202403 gives
                // 2024-01-01 to 2024-03-31.
                url.setSite("TFrmCheckAR.showDetail");
                url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                url.putParam("cusCode", cusCode);

                // 块2
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomString("期初余额", "InitAmount_", () -> "" + dataOut.getDouble("InitAmount_", -2))); // 期初金额
                // The totals row shows its amount as a link over the whole range; month rows show
                // plain numbers.
                block2.slot1(chunkStyle2.getCustomString("本期销售", "AddAmount_", () -> {
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("AddAmount_"));
                    } else {
                        return "" + dataOut.getDouble("AddAmount_", -2); // 本期销售
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString("本期退货", "BackAmount_", () -> {
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("BackAmount_"));
                    } else {
                        return "" + dataOut.getDouble("BackAmount_", -2); // 本期退货
                    }
                }));

                // 块3
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("本期收款", "ActualAmount_", () -> { // ActualAmount_本期收款
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("ActualAmount_"));
                    } else {
                        return "" + dataOut.getDouble("ActualAmount_", -2);
                    }
                }));
                block3.slot1(chunkStyle2.getCustomString("销项税", "TaxAmount_", () -> "" + dataOut.getDouble("TaxAmount_", -2))); // 销项税
                // Reversed on purpose relative to the cells above: month rows link to that month's
                // receivable detail with the row currency, and the totals row stays plain.
                block3.slot2(chunkStyle2.getCustomString("本期应收", "BillAmount_", () -> { // 本期应收
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return "" + dataOut.getDouble("BillAmount_", -2);
                    } else {
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("FrmTranCRBill.showCRDetail");
                        url2.putParam("cusCode", cusCode);
                        url2.putParam("ym", dataOut.getString("YM_"));
                        url2.putParam("currency", dataOut.getString("Currency_"));
                        return String.format("<a href=\"%s\">%s</a>", url2.getUrl(), dataOut.getDouble("BillAmount_"));
                    }
                }));

                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getCustomString("本期调整", "AdjAmount_", () -> { // 本期调整
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("AdjAmount_"));
                    } else {
                        return "" + dataOut.getDouble("AdjAmount_", -2);
                    }
                }));
                block4.slot1(chunkStyle2.getCustomString("期末余额", "EndAmount_", () -> "" + dataOut.getDouble("EndAmount_", -2))); // 期末余额
                // The two slots of this last block are sized in a 1:2 ratio.
                block4.ratio(1, 2);

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "年月", "YM_", 6);
                col1.setAlign("center");
                new DoubleField(grid, "期初余额", "InitAmount_", 4);
                DoubleField col3 = new DoubleField(grid, "本期销售", "AddAmount_", 4);
                // The URL is filled only for the totals row; the next three columns reuse the same
                // builder through getBuildUrl, so they follow that rule too.
                col3.createUrl((record, url) -> {
                    if ("合计".equals(record.getString("YM_"))) {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("cusCode", cusCode);
                    }
                });
                DoubleField col7 = new DoubleField(grid, "本期退货", "BackAmount_", 4);
                col7.createUrl(col3.getBuildUrl());
                DoubleField col5 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                col5.createUrl(col3.getBuildUrl());
                DoubleField col4 = new DoubleField(grid, "本期收款", "ActualAmount_", 4); // 实际收款
                col4.createUrl(col3.getBuildUrl());
                new DoubleField(grid, "销项税", "TaxAmount_", 4); // 销项税
                DoubleField col9 = new DoubleField(grid, "本期应收", "BillAmount_", 4); // 本期应收
                // Only month rows get the receivable link, carrying ym and the row currency.
                col9.createUrl((record, url) -> {
                    if (!"合计".equals(record.getString("YM_"))) {
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", record.getString("YM_"));
                        url.putParam("currency", record.getString("Currency_"));
                    }
                });
                new DoubleField(grid, "期末余额", "EndAmount_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // The operation text is switched per record: empty for the totals row, "明细" with a
                // monthly showDetail link otherwise.
                opera.createUrl((record, url) -> {
                    if ("合计".equals(record.getString("YM_"))) {
                        opera.setValue("");
                    } else {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", record.getString("YM_"));
                        opera.setValue("明细");
                    }
                });
            }
            // 表格下方工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于查询客户的应收账款汇总表分月信息。");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The toolbar totals come from the same SumRecord that produced the totals row.
            new StrongItem(section2).setName("销售合计").setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName("退货合计").setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName("收款合计").setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));
            new StrongItem(section2).setName("销项税合计").setValue(sum.getDouble("TaxAmount_"));
        }
        // Clearing showDetail's buffer makes the next showDetail visit start only from what its
        // link passes, with no leftover date range.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail")) {
            buff.clear();
        }
        return jspPage;
    }

    /**
     * Line-level reconciliation page for one customer: bill lines with amounts, invoice and
     * reconciliation status, editable remarks, and export, print and attachment links. Corporation
     * "224023" gets its own columns and print layout.
     */
    public IPage showTBDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户对账明细");

        // 页尾 底部按钮
        UIFooter footer = jspPage.getFooter();
        // The footer buttons call page scripts. Save posts remarks to saveRemarkB; the two status
        // buttons post checked rows to changeBillStatus, the first passing '2' as the target
        // status.
        footer.addButton("保存", "javascript:updateData('TFrmCheckAR.saveRemarkB')");
        footer.addButton("已对账", "javascript:submitForm('form2', '2', 'TFrmCheckAR.changeBillStatus');");
        footer.addButton("未对账", "javascript:verifySumber0('TFrmCheckAR.changeBillStatus')");
        footer.setCheckAllTargetId("checkBoxName");
        footer.getOperation().getCheckAll().setOnclick("allClick(this)");

        // The month range from the link is expanded to dates first, for example ymFrom 202404
        // gives TBDate_From 2024-04-01, and stored before the main block opens the same buffer
        // again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showTBDetail")) {
            buff.setValue("TBDate_From", new FastDate(jspPage.getValue(buff, "ymFrom")).toMonthBof().toFastDate());
            buff.setValue("TBDate_To", new FastDate(jspPage.getValue(buff, "ymTo")).toMonthEof().toFastDate());
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/finance/TFrmCheckARAP_showTBDetail.js");
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("clearNearHidden();");
                    // The page script gets mode 1 for corporation "224023" and mode 2 for every
                    // other corporation.
                    html.println("page_main(%s);", "224023".equals(getCorpNo()) ? 1 : 2);
                });

                String currency = jspPage.getValue(buffSearch, "Currency_");
                var cusCode = jspPage.getValue(buff, "cusCode");
                var ymFrom = jspPage.getValue(buff, "ymFrom");
                var ymTo = jspPage.getValue(buff, "ymTo");
                var tb = jspPage.getValue(buffSearch, "tb");

                // Missing months default to the current one and are written back to both this
                // buffer and the main report's buffer, so returning to execute shows the same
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

                // 预设字段值
                DataRow dataRow = new DataRow();
                // The form row starts from the month range expanded to whole months, the customer,
                // the stored status tab, sale type and currency.
                dataRow.setValue("TBDate_From", new Datetime(ymFrom).toMonthBof());
                dataRow.setValue("TBDate_To", new Datetime(ymTo).toMonthEof().toFastDate());
                dataRow.setValue("CusCode_", cusCode);// 当前客户代码
                dataRow.setValue("BillStatus_", jspPage.getValue(buff, "BillStatus_"));
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataRow.setValue("CusName_", cusName);
                dataRow.setValue("TB_", tb);
                dataRow.setValue("Currency_", currency);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action(this.getClass().getSimpleName() + ".showTBDetail");
                search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search");
                if (!this.isPhone()) {
                    search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search_pc");
                }
                search.dataRow(dataRow);
                search.buffer(buff);

                // 插入对账状态页签
                SsrFormStyleDefault formStyleDefault = search.defaultStyle();
                // Status tabs use the enum ordinals as strings, with an empty key for all
                // statuses; selecting a tab sets BillStatus_ on the row.
                SsrBlock tabs = search.addBlock(new SsrFormStyleExtends().getTabs("BillStatus_"))
                        .toMap("", "全部")
                        .toMap("" + FinanceConstant.BillStatusEnum.未对账.ordinal(), FinanceConstant.BillStatusEnum.未对账.name())
                        .toMap("" + FinanceConstant.BillStatusEnum.对账中.ordinal(), FinanceConstant.BillStatusEnum.对账中.name())
                        .toMap("" + FinanceConstant.BillStatusEnum.已对账.ordinal(), FinanceConstant.BillStatusEnum.已对账.name());

                search.addBlock(formStyleDefault.getString("客户简称", "CusName_").readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());
                buff.setValue("CusName_", cusName);
                // On the 未对账 tab the date range is cleared and the date fields are not added, so
                // every unreconciled line is listed regardless of date, and the search button is
                // hidden.
                boolean billStatus = dataRow.hasValue("BillStatus_") && dataRow.getEnum("BillStatus_", FinanceConstant.BillStatusEnum.class) == FinanceConstant.BillStatusEnum.未对账;
                if (billStatus) {
                    dataRow.setValue("TBDate_From", "");
                    dataRow.setValue("TBDate_To", "");
                    tabs.option("_isShowSearchButton", "0");
                } else {
                    search.addBlock(formStyleDefault.getDate("起始时间", "TBDate_From").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                    search.addBlock(formStyleDefault.getDate("截止时间", "TBDate_To").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                }
                // Lenient mode is set before loadConfig and readAll, the same order execute uses.
                search.strict(false);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // 预先读取需要查看的开始与结束时间信息用作客户名称附档
                String dateFrom = dataRow.getString("TBDate_From");
                // The dates are taken after readAll, so the attachment info built below matches
                // the range the user queried.
                String dateTo = dataRow.getString("TBDate_To");

                // 获取数据
                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, dataRow);
                // A failed query returns at once, leaving the page without its toolbar totals and
                // links.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                if (!dataOut.eof()) {
                    // A non-empty result gets one extra trailing row with OriAmount_ and
                    // DaiAmount_ at zero; zero amounts render blank in the cells below.
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("DaiAmount_", 0);
                }
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                // Fixed two-decimal grouping: 1234.5 prints as "1,234.50"; the cells below print
                // an empty string for exactly 0.
                DecimalFormat dl = new DecimalFormat("#,##0.00");
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(aform);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle.getRowString2("摘要", "Subject_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        // The bill number links to the bill and, when present, is followed by "-"
                        // and the line number, for example "BC001-3".
                        block.slot0(chunkStyle2.getCustomString("单据编号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_") + (Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : ("-" + dataOut.getString("It_")))));
                        block.slot2(chunkStyle.getString2("单据日期", "TBDate_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle2.getCustomString("本期应收", "OriAmount_", () -> {
                            Double OriAmount_ = dataOut.getDouble("OriAmount_");
                            String value = dl.format(new BigDecimal(OriAmount_));
                            return OriAmount_ == 0.0 ? "" : value;
                        }));
                        block.slot1(chunkStyle2.getCustomString("本期收款", "DaiAmount_", () -> {
                            Double DaiAmount_ = dataOut.getDouble("DaiAmount_");
                            String value = dl.format(new BigDecimal(DaiAmount_));
                            return DaiAmount_ == 0.0 ? "" : value;
                        }));
                        block.slot2(chunkStyle2.getCustomString("期末余额", "EndAmount_", () -> {
                            Double EndAmount_ = dataOut.getDouble("EndAmount_");
                            String value = dl.format(new BigDecimal(EndAmount_));
                            return EndAmount_ == 0.0 ? "" : value;
                        }));
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(aform, dataOut);
                    // Each checkbox value is "TBNo_`It_"; changeBillStatus splits on the backtick
                    // to get bill number and line.
                    AbstractField fdSelect = new StringField(grid, "选择", "select", 3).setAlign("center").setShortName("");
                    fdSelect.createText((row, html) -> {
                        String input = "<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>";
                        html.print(input, row.getString("TBNo_"), row.getString("It_"));
                    });
                    new ItField(grid);
                    new DateField(grid, "单据日期", "TBDate_");
                    new TBLinkField(grid, "单据编号", "TBNo_");
                    new StringField(grid, "单序", "It_", 3);
                    var col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
                    DescSpecField col6 = null;
                    StringField col7 = null;
                    // Corporation "224023" gets an internal-name column linking to the part,
                    // internal spec and English description/spec; all others get the standard
                    // description/spec column.
                    if ("224023".equals(getCorpNo())) {
                        col7 = new StringField(grid, "内部品名", "DescCusModel", 12);
                        col7.createText((row, html) -> {
                            var desc = row.getString("Desc_");
                            var cusModel = row.getString("cusModel_");

                            var url5 = new UrlRecord();
                            url5.setSite("PartInfo");
                            url5.putParam("code", row.getString("PartCode_"));
                            url5.setTarget("_blank");
                            url5.setName(desc);

                            if (!"".equals(cusModel)) {
                                // The customer model is HTML-escaped before it is wrapped in
                                // styled markup; the part name is escaped when printed.
                                cusModel = String.format("<font style=\"color: #203346;\">%s</font>", HtmlUtils.htmlEscape(cusModel));
                            }
                            html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url5.getUrl(), url5.getTarget(), HtmlUtils.htmlEscape(url5.getName()), cusModel);
                        });

                        new StringField(grid, "内部规格", "Spec_", 7);

                        col6 = new DescSpecField(grid, "品名规格", "EnDescSpec_", "PartCode_");
                        col6.setDescField("EnDesc_");
                        col6.setSpecField("EnSpec_");
                    } else {
                        col6 = new DescSpecField(grid, "品名规格", "PartCode_");
                        col6.setShortName("");
                    }
                    new StringField(grid, "摘要", "Subject_", 12);
                    var col8 = new StringField(grid, "单位", "Unit_", 4);
                    var col9 = new DoubleField(grid, "数量", "Num_");
                    var col10 = new DoubleField(grid, "单价", "OriUP_");
                    var col11 = new DoubleField(grid, "本期应收", "OriAmount_", 5);
                    col11.createText((row, html) -> {
                        Double OriAmount_ = row.getDouble("OriAmount_");
                        String value = dl.format(new BigDecimal(OriAmount_));
                        html.print(OriAmount_ == 0.0 ? "" : value);
                    });
                    var col17 = new DoubleField(grid, "本期收款", "DaiAmount_", 5);
                    col17.createText((row, html) -> {
                        Double DaiAmount_ = row.getDouble("DaiAmount_");
                        String value = dl.format(new BigDecimal(DaiAmount_));
                        html.print(DaiAmount_ == 0.0 ? "" : value);
                    });

                    //包装信息部分
                    boolean multiQuote = EnableMultiUnitQuotePriceCC.isOn(this);
                    // The packaging columns are always created but set to zero width unless
                    // multi-unit pricing is on, so the column manager can still list them.
                    StringField col12 = new StringField(grid, "包装单位", "Unit1_", 3); // 物品的外部单位
                    col12.setAlign("center");
                    var col13 = new StringField(grid, "包装量", "Rate1_", 4);  // 外部单位包括的物品个数
                    var col14 = new StringField(grid, "件数", "Num1_", 4); // 物品的数量
                    var col15 = new StringField(grid, "包装单价", "BoxOriUP_", 4);   // 物品的外部单价
                    var col16 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 4).setFormat("#,##0.00"); // 物品的外部金额
                    if (!multiQuote) {
                        col12.setWidth(0);
                        col13.setWidth(0);
                        col14.setWidth(0);
                        col15.setWidth(0);
                        col16.setWidth(0);
                    }

                    var col18 = new DoubleField(grid, "期末余额", "EndAmount_", 5);
                    col18.createText((row, html) -> {
                        Double EndAmount_ = row.getDouble("EndAmount_");
                        String value = dl.format(new BigDecimal(EndAmount_));
                        html.print(EndAmount_ == 0.0 ? "" : value);
                    });
                    var col19 = new DoubleField(grid, "已开票", "IVAmount_", 5);
                    col19.createText((row, html) -> {
                        Double IVAmount_ = row.getDouble("IVAmount_");
                        String value = dl.format(new BigDecimal(IVAmount_));
                        html.print(IVAmount_ == 0.0 ? "" : value);
                    });
                    var col20 = new DoubleField(grid, "累计未票", "NoIVAmount_", 5);
                    col20.createText((row, html) -> {
                        Double NoIVAmount_ = row.getDouble("NoIVAmount_");
                        String value = dl.format(new BigDecimal(NoIVAmount_));
                        html.print(NoIVAmount_ == 0.0 ? "" : value);
                    });
                    var col21 = new DoubleField(grid, "历史未票", "HistoryIVAmount_", 5);
                    col21.createText((row, html) -> {
                        Double HistoryIVAmount_ = row.getDouble("HistoryIVAmount_");
                        String value = dl.format(new BigDecimal(HistoryIVAmount_));
                        html.print(HistoryIVAmount_ == 0.0 ? "" : value);
                    });
                    var col22 = new StringField(grid, "开票状态", "IVStatus_", 4);
                    var col23 = new RadioField(grid, "对账状态", "BillStatus_", 4);
                    col23.add(FinanceConstant.BillStatusEnum.values());

                    StringField col24 = new StringField(grid, "凭证编号", "ToAccNo_", 4);
                    // The voucher link appends "-1" to ToAccNo_ before opening the accounting
                    // book.
                    col24.createUrl((row, url5) -> {
                        url5.setSite("TFrmAccBook.modify");
                        url5.putParam("tbNo", String.format("%s-1", row.getString("ToAccNo_")));
                        url5.setTarget("TFrmAccBook.modify");
                    });
                    var col25 = new StringField(grid, "备注", "Remark_");
                    var col26 = new TBLinkField(grid, "订单编号", "OrdNo_");
                    // Outside corporation "224023", a remark toggle and a second line per record
                    // are added. The remark there is read-only when the server is configured as
                    // FPL and editable otherwise, and it is saved by saveRemarkB.
                    if (!"224023".equals(getCorpNo())) {
                        OperaField opera = new OperaField(grid);
                        opera.setValue("备注").setName("查看").setShortName("");
                        opera.createText((row, html) -> {
                            String url5 = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>", row.dataSet().recNo());
                            html.print(url5);
                        });
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, "备注", "Remark_", 2).setReadonly(ServerConfig.isFplOriginal());
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                    // These columns form the customizable set under "TFrmCheckAR.showTBDetail",
                    // the key printCRDetailPDF also reads for corporation "224023".
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col6);
                    items.add(col8);
                    items.add(col9);
                    items.add(col10);

                    items.add(col12);
                    items.add(col13);
                    items.add(col15);
                    items.add(col16);
                    items.add(col19);
                    items.add(col20);
                    items.add(col21);
                    items.add(col22);
                    items.add(col23);
                    items.add(col24);
                    items.add(col25);
                    items.add(col26);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmCheckAR.showTBDetail", items, grid.dataSet().size() > 0);

                    // Remark lines show only when Remark_ is non-empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                SumRecord sum = new SumRecord(dataOut);
                // NoCRAmount_ is summed for the unreconciled total even though no grid column
                // shows it.
                sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_", "NoCRAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("借方金额").setValue(sum.getDouble("OriAmount_"));
                new StrongItem(section2).setName("贷方金额").setValue(sum.getDouble("DaiAmount_"));
                new StrongItem(section2).setName("开票金额").setValue(sum.getDouble("IVAmount_"));

                new StrongItem(section2).setName("未对账金额").setValue(sum.getDouble("NoCRAmount_"));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                {
                    // Both export links hand the same service id and export key to exportTBDetail;
                    // only the second adds exportAll=true.
                    var url = section3.addUrl();
                    url.setName("导出到XLS(不含收款)").setSite("TFrmCheckAR.exportTBDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
                {
                    var url = section3.addUrl();
                    url.setName("导出到XLS(全部)").setSite("TFrmCheckAR.exportTBDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    url.putParam("exportAll", "true");
                }
                // Plugins may add their own export and print entries in the "showTBDetail" slot.
                Plugins.attachExport(this, section3, svr, "showTBDetail");

                UISheetUrl section4 = new UISheetUrl(toolbar);
                {
                    // Two PDF variants differ only in showManageNo; printTBDetailPDF sets Print_
                    // when it is not "true".
                    var url = section4.addUrl();
                    url.setName("打印明细").setSite("TFrmCheckAR.printTBDetailPDF");
                    url.putParam("cusCode", cusCode);
                    url.putParam("showManageNo", "true");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    url.setTarget("_blank");
                }
                {
                    var url = section4.addUrl();
                    url.setName("打印明细(无管理编号)").setSite("TFrmCheckAR.printTBDetailPDF");
                    url.putParam("cusCode", cusCode);
                    url.putParam("showManageNo", "false");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    url.setTarget("_blank");
                }
                Plugins.attachPrint(this, section4, svr, "showTBDetail");

                {
                    var url = section4.addUrl();
                    url.setName("表格自定义").setSite("TFrmCheckAR.setTBDetailCustomGrid");
                }

                {
                    var url = section4.addUrl();
                    url.setName("打印对账函").setSite("TFrmCheckAR.printCRDetailPDF");
                    url.setTarget("_blank");
                }
                {
                    // Attachments are grouped under "CRDetailPDF_" plus the customer code. The
                    // info text is name, start and end date without dashes, for example
                    // "ABC_20240401_20240430", and uploadFile and upload read it back by splitting
                    // on "_".
                    String fileNo = String.format("CRDetailPDF_%s", cusCode);
                    String info = String.format("%s_%s_%s", cusName, dateFrom
                            .replace("-", ""), dateTo.replace("-", ""));
                    section4.addUrl()
                            .setSite("TFrmCheckAR.uploadFile")
                            .setName("夹带附档")
                            .putParam("tbNo", fileNo)
                            .putParam("status", "0")
                            .putParam("info", info)
                            .setTarget("_blank");
                }

                // The message set by changeBillStatus or other redirects back here is shown once,
                // then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Lists the attachments for the reconciliation page. info comes from the request when given,
     * otherwise from this buffer, and a given value is stored for later calls.
     */
    public IPage uploadFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var build = Application.getBean(this, FrmUploadFile.class);
            build.addMenuPath("TFrmCheckAR.showTBDetail", "对账明细");
            build.setFormId("TFrmCheckAR");
            String fileInfo = info;
            // keep only files whose number range overlaps the requested range
            build.dataCallBack(dataSet -> {
                // Each name is split on "_"; fields 1 and 2 are read as yyyyMMdd numbers and the
                // file is dropped unless the ranges overlap. Example: requested 20240401–20240430
                // against a file 20240301–20240415 keeps it, against 20240101–20240131 drops it.
                // Names with fewer than three parts are kept.
                while (dataSet.fetch()) {
                    String[] fileName = dataSet.current().getString("fileName_").split("_");
                    if (fileName.length > 2) {
                        int min = Integer.parseInt(fileName[1]);
                        int max = Integer.parseInt(fileName[2]);
                        boolean minIn = Integer.parseInt(fileInfo.split("_")[1]) >= min && Integer.parseInt(fileInfo.split("_")[1]) <= max;
                        boolean maxIn = Integer.parseInt(fileInfo.split("_")[2]) >= min && Integer.parseInt(fileInfo.split("_")[2]) <= max;
                        boolean contain = Integer.parseInt(fileInfo.split("_")[1]) <= min && Integer.parseInt(fileInfo.split("_")[2]) >= max;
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
     * Stores an uploaded file under the form id, with the name prefixed by info and "_", for
     * example "ABC_20240401_20240430_scan.pdf", which is the layout uploadFile parses.
     */
    public IPage upload() throws FileUploadException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var build = Application.getBean(this, FrmUploadFile.class);
            build.setFormId("TFrmCheckAR");
            String fileInfo = info;
            build.cusFileName(name -> String.format("%s_%s", fileInfo, name));
            return build.upload();
        }

    }

    /**
     * Deletion is handed to the shared upload page under the same form id as upload and
     * uploadFile.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmCheckAR");
        return build.deleteFile();
    }



    public IPage exportTBDetail() throws WorkingException {
        // exportAll is "true" from the "(全部)" link and absent from the other, in which case the
        // queued export receives null.
        String exportAll = getRequest().getParameter("exportAll");
        return new ExportExcelQueue(this)
                .headIn("exportAll", exportAll)
                .headIn("isExportPrintTBDetail", true)
                .export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail");
    }

    public IPage exportTBDetail_214021() throws WorkingException {
        // Same source page as exportTBDetail, but a different export template and no extra head
        // values.
        return new ExportExcelQueue(this).export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail_214021");
    }

    /**
     * Column customization for the reconciliation grid, with two extra check-box columns per field
     * marking it as exported or printed; printCRDetailPDF reads the print flag for corporation
     * "224023".
     */
    public IPage setTBDetailCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmCheckAR.showTBDetail", "对账明细");
        page.setOwnerPage("TFrmCheckAR.showTBDetail");
        page.setAction("TFrmCheckAR.setTBDetailCustomGrid");

        List<String> thList = List.of("导出", "打印");
        page.setCusCol(new CustomGridPage.CustomerColumn(thList, (tr, column) -> {
            UITd export = new UITd(tr);
            var exportInput = new UIInput(export);
            exportInput.setInputType("checkbox");
            exportInput.setValue(column.getField());
            exportInput.setCssProperty("role", "exportField");
            exportInput.setChecked(column.isExportField());

            UITd print = new UITd(tr);
            var printInput = new UIInput(print);
            printInput.setInputType("checkbox");
            printInput.setValue(column.getField());
            printInput.setCssProperty("role", "printField");
            printInput.setChecked(column.isPrintField());
        }));
        page.call();
        return page;
    }

    /**
     * Business-history ledger for one customer over a date range: bill rows with opening data, a
     * totals row taken off the end, remark editing, and links to add a receipt, print and export.
     */
    public IPage showDetail() throws ParseException {
	UICustomPage jspPage = new UICustomPage(this);
	UIHeader header = jspPage.getHeader();
	header.setPageTitle("应收对账单（经营历程）");
	UIFooter footer = jspPage.getFooter();
	footer.addButton("保存", "javascript:updateData('TFrmCheckAR.saveTBDetailRemark')");

	// The page's own buffer holds cusCode, ym, url and the date fields; the main report buffer
	// supplies currency and tb and is updated when ym defaults.
	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmCheckAR.showDetail"});
		MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), TFrmCheckAR.class.getSimpleName()})) {
	    jspPage.addScriptFile("js/modifyDocument-7.js");
	    jspPage.addScriptFile("js/TFrmCheckAR.js");
	    jspPage.addScriptCode(html -> {
		html.println("trPosition();");
		html.println("clearNearHidden();");
	    });

	    // 输入查询条件
	    var search = jspPage.createSearch(buff);
	    search.setAction("TFrmCheckAR.showDetail");
	    String currency = jspPage.getValue(buffSearch, "Currency_");//系统提示币种

	    // 获取输入参数
	    String cusCode = jspPage.getValue(buff, "cusCode");
	    String ym = jspPage.getValue(buff, "ym");
	    String tb = jspPage.getValue(buffSearch, "tb");

	    // Without ym the current month is used and also written back as the main report's range.
	    if ("".equals(ym)) {
		ym = new Datetime().getYearMonth();  //获取年月
		buff.setValue("ym", ym);
		buffSearch.setValue("YMFrom", ym);
		buffSearch.setValue("YMTo", ym);
	    }
	    // execute passes url=TFrmCheckAR, giving a plain back link; without it the back link
	    // rebuilds the monthly breakdown for this customer.
	    String srcUrl = jspPage.getValue(buff, "url");

	    if (Utils.isEmpty(srcUrl)) {
		UrlRecord menuUrl = new UrlRecord();
		menuUrl.setSite("TFrmCheckAR.showDetailByYear");
		menuUrl.putParam("cusCode", cusCode);
		menuUrl.putParam("januaryAmount", jspPage.getValue(buff, "januaryAmount"));
		header.addLeftMenu(menuUrl.getUrl(), "应收账款汇总表月明细");
	    } else {
		header.addLeftMenu(srcUrl, "返回上级");
	    }

	    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
	    String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
	    StringField fdCusName = new StringField(search, "客户简称", "CusName_");
	    fdCusName.setReadonly(true);
	    search.current().setValue(fdCusName.getField(), cusName);
	    buff.setValue(fdCusName.getField(), cusName);

	    DateField fdDateFrom = new DateField(search, "起始日期", "dateFrom");
	    fdDateFrom.setPlaceholder("yyyy-MM-dd");
	    fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");//输入框内日期格式校验
	    fdDateFrom.setRequired(true);
	    // The date fields default to the first and last day of the ym month, for example 202404
	    // gives 2024-04-01 and 2024-04-30.
	    search.current().setValue(fdDateFrom.getField(), new Datetime(ym).toMonthBof().getDate());

	    DateField fdDateTo = new DateField(search, "截止日期", "dateTo");
	    fdDateTo.setPlaceholder("yyyy-MM-dd");
	    fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");//输入框内日期格式校验
	    fdDateTo.setRequired(true);
	    search.current().setValue(fdDateTo.getField(), new Datetime(ym).toMonthEof().getDate());

	    // The invoice filter exists only for corporation "184023"; elsewhere PayRemark_ is sent
	    // empty.
	    if ("184023".equals(getCorpNo())) {
		var optionField2 = new OptionField(search, "开票否", "PayRemark_");
		optionField2.put("", "请选择");
		optionField2.put("true", "已开票");
		optionField2.put("false", "未开票");
	    }
	    new ButtonField(search.getButtons(), "查询", "submit", "search");
	    search.readAll();

	    String dateFrom = fdDateFrom.getString();
	    String dateTo = fdDateTo.getString();
	    // If no start date came through, both ends fall back to the current month.
	    if ("".equals(dateFrom)) {
		dateFrom = new Datetime().toMonthBof().getDate();
		dateTo = new Datetime().toMonthEof().getDate();
	    }

	    // 获取期初数据
	    DataRow head = new DataRow();
	    head.setValue("CusCode_", cusCode);
	    head.setValue("TBDate_From", dateFrom);
	    head.setValue("TBDate_To", dateTo);
	    head.setValue("TB_", tb);
	    // 追加调整区分
	    head.setValue("AdjAmountTag", true);
	    // 追加开票否取值
	    head.setValue("PayRemark_", search.current().getString("PayRemark_"));
	    head.setValue("Currency_", currency);
	    // printDetailPDF and the batch prints send the same service a head of the same shape.
	    ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callLocal(this, head);
	    if (svr.isFail()) {
		jspPage.setMessage(svr.message());
		return jspPage;
	    }
	    DataSet dataOut = svr.dataOut();

	    // 取本界面所要显示的字段小计
	    dataOut.last();
	    // The service's last row holds the range totals: they are read here, and the row is
	    // deleted so it is neither rendered nor counted as a bill.
	    double amount1 = dataOut.getDouble("Amount1");

	    // 追加取退货额
	    double amount5 = dataOut.getDouble("Amount5");
	    double amount4 = dataOut.getDouble("Amount4");
	    double amount2 = dataOut.getDouble("Amount2");
	    double amount3 = dataOut.getDouble("Amount3");
	    double amount6 = dataOut.getDouble("Amount6");
	    dataOut.delete();  //删除最后一行

	    // Rewinds after the delete so rendering starts at the first bill.
	    dataOut.first();

	    if (getClient().isPhone()) {
		VuiChunk chunk = new VuiChunk(jspPage.getContent());
		chunk.dataSet(dataOut);
		var chunkStyle = chunk.defaultStyle();
		var chunkStyle2 = new SsrChunkStyleCommon();

		var block1 = new VuiBlock2101(chunk);
		block1.slot0(chunkStyle.getIt());
		block1.slot1(chunkStyle.getRowString2("单据日期", "TBDate_"));

		var block3 = new VuiBlock1101(chunk);
		block3.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () -> {
		    String TB = dataOut.getString("TB_");
		    String tbNo = dataOut.getString("TBNo_");
		    UrlRecord url = new UrlRecord();
		    // The opening-balance row, marked "(期初数据)", gets no link. Sales, return and similar
		    // bill types open TFrmTran{TB}.modify, and type AA opens TFrmTranAB.modify. Receipt
		    // and payment types open TFrmPaid{TB}.modify, and any other type leaves the site null.
		    if (!"(期初数据)".equals(tbNo)) {
			String url1 = null;
			switch (TBType.of(TB)) {
			    case BC:
			    case BE:
			    case AG:
			    case AI:
			    case BG:
			    case AB:
				url1 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
				break;
			    case AA:
				url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
				break;
			    case AR:
			    case AP:
			    case PA:
			    case PB:
			    case RA:
			    case RB:
			    case FY:
				url1 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
				break;
			}
			url.setSite(url1);
			return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getString("TBNo_"));
		    }
		    return dataOut.getString("TBNo_");
		}));

		var block2 = new VuiBlock3201(chunk);
		block2.slot0(chunkStyle.getString2("单据类型", "TBName"));
		block2.slot1(chunkStyle2.getCustomString("销售额", "Amount1", () -> "" + dataOut.getDouble("Amount1", -2)));
		block2.slot2(chunkStyle2.getCustomString("退货额", "Amount5", () -> "" + dataOut.getDouble("Amount5", -2)));

		var block4 = new VuiBlock3201(chunk);
		block4.slot0(chunkStyle2.getCustomString("调整额", "Amount4", () -> "" + dataOut.getDouble("Amount4", -2)));
		block4.slot1(chunkStyle2.getCustomString("收款额", "Amount2", () -> "" + dataOut.getDouble("Amount2", -2)));
		block4.slot2(chunkStyle2.getCustomString("应收账款", "Amount3", () -> "" + dataOut.getDouble("Amount3", -2)));

		var block5 = new VuiBlock3201(chunk);
		block5.slot0(chunkStyle.getString2("销项税", "Amount6"));
		block5.slot1(chunkStyle2.getCustomString("更新人员", "UpdateUserName", () -> {
		    UrlRecord url = new UrlRecord();
		    url.setSite("UserInfo");
		    url.putParam("code", dataOut.getString("UpdateUser_"));
		    url.putParam("bgu", "TFrmCheckAR");
		    url.putParam("bgn", "应收账款汇总表");
		    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("UpdateUserName"));
		}));
		block5.slot2(chunkStyle2.getCustomString("制单人员", "AppUserName", () -> {
		    UrlRecord url = new UrlRecord();
		    url.setSite("UserInfo");
		    url.putParam("code", dataOut.getString("AppUser_"));
		    url.putParam("bgu", "TFrmCheckAR");
		    url.putParam("bgn", "应收账款汇总表");
		    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("AppUserName"));
		}));
	    } else {
		// 显示查询结果到页面
		DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
		grid.getPages().setPageSize(1000);

		new ItField(grid);
		new DateField(grid, "单据日期", "TBDate_");
		StringField col2 = new StringField(grid, "单据编号", "TBNo_", 6);
		// Same type-to-page mapping as the phone card.
		col2.createUrl((record, url) -> {
		    String TB = record.getString("TB_");
		    String tbNo = record.getString("TBNo_");
		    if (!"(期初数据)".equals(tbNo)) {
			String url1 = null;
			switch (TBType.of(TB)) {
			    case BC:
			    case BE:
			    case AG:
			    case AI:
			    case BG:
			    case AB:
				url1 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
				break;
			    case AA:
				url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
				break;
			    case AR:
			    case AP:
			    case PA:
			    case PB:
			    case RA:
			    case RB:
			    case FY:
				url1 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
				break;
			}
			// This grid branch runs only on desktop, where the bill opens through the
			// showBillDetailed script with the record number.
			if (getClient().isPhone()) {
			    url.setSite(url1);
			} else {
			    url.setSite(String.format("javascript:showBillDetailed('%s','%s',2)", record.dataSet().recNo(), url1));
			}
		    }
		});
		new StringField(grid, "单据类型", "TBName", 6);
		new DoubleField(grid, "销售额", "Amount1", 4);
		//追加退货额
		new DoubleField(grid, "退货额", "Amount5", 4);
		new DoubleField(grid, "调整额", "Amount4", 4);
		new DoubleField(grid, "收款额", "Amount2", 4);

		new DoubleField(grid, "销项税", "Amount6", 4);
		new DoubleField(grid, "应收账款", "Amount3", 4);
		AbstractGridLine line1 = grid.getLine(1);
		// Both remark fields are editable here and are saved together by saveTBDetailRemark.
		new StringField(line1, "单据备注", "Remark_", 2).setReadonly(false);
		new StringField(line1, "收款备注", "PayRemark_", 2).setReadonly(false);

		// The expander holds the updating and creating user for each bill; the opening row has no
		// toggle.
		ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
		expender.setShortName("");
		expender.createText((record, html) -> {
		    String tbNo = record.getString("TBNo_");
		    if ("(期初数据)".equals(tbNo)) {
			html.print("");
		    } else {
			String url = String.format("<a href=\"javascript:displaySwitch('%d')\">展开</a>",
				grid.dataSet().recNo());
			html.print(url);
		    }
		});

		new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateUserName");
		new UserField(grid.getExpender(), "制单人员", "AppUser_", "AppUserName");
		//调整标签宽度
		OperaField opera2 = new OperaField(grid);
		opera2.setWidth(3);
		opera2.setField("opera2");
		opera2.setValue("备注");
		opera2.setName("查看");
		opera2.setShortName("");
		opera2.createText((record, html) -> {
		    String tbNo = record.getString("TBNo_");
		    if ("(期初数据)".equals(tbNo)) {
			html.print("");
		    } else {
			String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>",
				record.dataSet().recNo());
			html.print(url);
		    }
		});

		// The remark line shows when either remark is non-empty; the spans then give 5 and 6
		// columns to the two remarks.
		grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_")) || !"".equals(line.dataSet().getString("PayRemark_"))));
		line1.getCell(0).setColSpan(5);
		line1.getCell(1).setColSpan(6);
	    }

	    // 创建工具栏
	    UIToolbar toolbar = jspPage.getToolBar(this);

	    // Totals below come from the removed totals row, except the yearly figures, which are read
	    // from the result's head.
	    UISheetHelp section1 = new UISheetHelp(toolbar);
	    section1.addLine("用于查询客户某段时间范围内的销售单据明细，点击单据编号可查询单据详细信息。");

	    UISheetLine section2 = new UISheetLine(toolbar);
	    section2.setCaption("数据合计");
	    new StrongItem(section2).setName("销售额").setValue(amount1);
	    new StrongItem(section2).setName("退货额").setValue(amount5);
	    new StrongItem(section2).setName("调整额").setValue(amount4);
	    new StrongItem(section2).setName("收款额").setValue(amount2);
	    new StrongItem(section2).setName("应收账款").setValue(amount3);

	    // 追加本年销售总额和本年收款总额
	    new StrongItem(section2).setName("本年销售总额").setValue(dataOut.head().getDouble("AddAmount_"));
	    new StrongItem(section2).setName("本年收款总额").setValue(dataOut.head().getDouble("ActualAmount_"));
	    // 追加销项税
	    new StrongItem(section2).setName("销项税").setValue(amount6);

	    UISheetUrl section3 = new UISheetUrl(toolbar);
	    UrlRecord url1 = section3.addUrl();
	    url1.setName("+收款单");
	    // Opens appendAR, which checks the customer before redirecting to the receipt form.
	    url1.setSite("TFrmCheckAR.appendAR");
	    url1.putParam("cusCode", cusCode);
	    UISheetUrl section4 = new UISheetUrl(toolbar);
	    UrlRecord url3 = section4.addUrl();
	    url3.setName("打印应收对账详单");
	    url3.setSite("TFrmCheckAR.printDetailPDF");
	    url3.putParam("cusCode", cusCode);
	    url3.setTarget("_blank");
	    // 导出到XLS
	    UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
	    UrlRecord url4 = section5.addUrl();
	    url4.setName("导出到XLS").setSite("TFrmCheckAR.exportCheckAR");
	    url4.putParam("service", svr.id());
	    url4.putParam("exportKey", svr.getExportKey());
	    String msg = jspPage.getValue(buff, "msg");
	    if (!"".equals(msg)) {
		jspPage.setMessage(msg);
		buff.setValue("msg", "");
	    }
	}
	return jspPage;
    }

    // 应收对账单-新模板
    public IPage checkARNew() throws ServiceExecuteException {
        // Reconciliation list with month, last-month and year-to-date figures per customer, check
        // boxes for batch PDF printing, and an auto-print when items is passed.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应收对账单（新）");
        // 如果items不为空，代入函数， 打印应收对账单
        String items = getRequest().getParameter("items");
        // Any non-alphanumeric character in items is escaped before it goes into the script's
        // single-quoted string; mode 0 prints one customer and the footer button uses mode 1 with
        // the checked boxes.
        if (!Utils.isEmpty(items)) {
            jspPage.addScriptCode(html -> {
                html.print("printPDF('TFrmCheckAR.printPDF', '%s', 0);", escapeJsString(items)); // 0: 单个客户打印
            });
        }
        // 底部工具条
        UIFooter footer = jspPage.getFooter();
        // The select-all box targets the cusCodes check boxes built in the grid below.
        footer.setCheckAllTargetId("cusCodes");
        footer.addButton("批次打印应收明细", "javascript:printPDF('TFrmCheckAR.printPDF', null, 1);");
        // 顶部工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("应收对账单（新）");
        section.addLine("上月出货、上月入账、上月退货、上月减款栏位是指根据查询条件的起始日期，查询从年初一月份到起始日期上一个月的数据");
        section.addLine("本月出货、本月入账、本月退货、本月减款栏位是指根据查询条件的起始至截止日期，查询这个范围内的数据");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.checkARNew")) {
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.checkARNew");
            StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            DateField fdDateFrom = new DateField(search, "起始日期", "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());
            // 控制查看个人客户
            boolean showAllCus = ShowAllCus.isOn(this);
            // Without the show-all-customers option the salesman is fixed to the current user,
            // both code and name, and no picker dialog is attached.
            CodeNameField fdSalesCode = new CodeNameField(search, "责任业务", "SalesCode_");
            if (showAllCus) {
                fdSalesCode.setPlaceholder("请点击获取责任业务");
                fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            } else {
                search.getBuffer().setValue(fdSalesCode.getField(), getUserCode());
                search.getBuffer().setValue(fdSalesCode.getNameField(), UserList.getName(getUserCode()));
            }
            OptionField fdOutUPLevel = new OptionField(search, "取价设置", "OutUPLevel_");
            fdOutUPLevel.put("", "所有取价");
            fdOutUPLevel.put("0", "出厂价");
            fdOutUPLevel.put("1", "批发价");
            fdOutUPLevel.put("2", "零售价");
            fdOutUPLevel.put("3", "进货价");
            StringField fdCusType = new StringField(search, "客户类别", "CusType_");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // At most 500 records load by default; getInt(500) below falls back to the same number
            // when the field is empty.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The query runs only on a submit or a paging request, so the first visit shows just
            // the form.
            if (!(submit == null || "".equals(submit)) || !(pageno == null || "".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", fdSearchText.getString());
                // The service takes year-months, so only the month part of each date is sent.
                headIn.setValue("YMFrom", fdDateFrom.getDate().getYearMonth());
                headIn.setValue("YMTo", fdDateTo.getDate().getYearMonth());
                headIn.setValue("SalesCode_", fdSalesCode.getString());
                headIn.setValue("OutUPLevel_", fdOutUPLevel.getString());
                headIn.setValue("CusType_", fdCusType.getString());
                headIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));

                ServiceSign svr = FinanceServices.TAppCusYMCheck.getCusYMDetailed_new.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 表单栏位
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("ar_form");
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                grid.setId("grid");

                AbstractField select = new StringField(grid, "选择", "checkbox", 2);
                select.setAlign("center");
                select.setShortName("");
                // Each value is "Code_`DateFrom_`DateTo_", which printPDF splits on the backtick
                // to get the customer and date range.
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"cusCodes\" name=\"cusCodes\" value=\"%s`%s`%s\"/>",
                            record.getString("Code_"), fdDateFrom.getString(), fdDateTo.getString());
                });
                ItField it = new ItField(grid);
                AbstractField col1 = new CusField(grid, "客户简称", "Code_", "ShortName_");
                AbstractField col20 = new StringField(grid, "手机号码", "Mobile_", 5);
                DoubleField col2 = new DoubleField(grid, "上月欠款", "InitAmount_", 4);
                DoubleField col3 = new DoubleField(grid, "上月<br/>出货", "LastMonthOutAmount_", 5);
                DoubleField col4 = new DoubleField(grid, "本月<br/>出货", "Amount_", 4);
                DoubleField col5 = new DoubleField(grid, "当年<br/>出货", "YearOutAmount_", 4);
                DoubleField col6 = new DoubleField(grid, "上月<br/>入账", "LastMonthARAmount_", 5);
                DoubleField col7 = new DoubleField(grid, "本月<br/>入账", "ARAmount_", 4);
                DoubleField col8 = new DoubleField(grid, "当年<br/>入账", "YearARAmount_", 4);
                DoubleField col28 = new DoubleField(grid, "上月<br/>退货", "LastMonthAGAmount_", 4);
                DoubleField col29 = new DoubleField(grid, "本月<br/>退货", "AGAmount_", 4);
                DoubleField col30 = new DoubleField(grid, "当年<br/>退货", "YearAGAmount_", 4);
                DoubleField col9 = new DoubleField(grid, "上月<br/>减款", "LastMonthRABAmount_", 5);
                DoubleField col10 = new DoubleField(grid, "本月<br/>减款", "RABAmount_", 4);
                DoubleField col11 = new DoubleField(grid, "当年<br/>减款", "YearRABAmount_", 4);
                DoubleField col12 = new DoubleField(grid, "本月总欠款", "EndAmount_", 5);
                // The total-debt cell opens showDetail for that customer with the tb parameter
                // "AR".
                col12.createUrl((record, url) -> {
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", record.getString("Code_"));
                    url.putParam("tb", TBType.AR.name());
                    url.setTarget("_blank");
                });
                AbstractField col25 = new DateField(grid, "最后出<br/>货日期", "LastBCDate_");

                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");

                RadioField col13 = new RadioField(grid.getExpender(), "取价设置", "OutUPLevel_", 4);
                col13.setAlign("center");
                col13.add("出厂价", "批发价", "零售价", "进货价", "会员价");
                AbstractField col14 = new StringField(grid.getExpender(), "客户类别", "CusType_");
                AbstractField col15 = new UserField(grid.getExpender(), "主责业务", "SalesCode_", "SalesName_");
                AbstractField col16 = new StringField(grid.getExpender(), "币别", "Currency_");
                AbstractField col17 = new StringField(grid.getExpender(), "电话号码", "Tel1_");
                AbstractField col18 = new StringField(grid.getExpender(), "传真号码", "Fax_");
                AbstractField col19 = new StringField(grid.getExpender(), "联系人", "Contact_");
                AbstractField col21 = new StringField(grid.getExpender(), "电子邮箱", "Email_");
                AbstractField col22 = new StringField(grid.getExpender(), "联系地址", "Address_");
                AbstractField col23 = new StringField(grid.getExpender(), "备注信息", "Remark_");
                AbstractField col24 = new StringField(grid.getExpender(), "自定义客户代码", "ERPCode_");
                AbstractField col26 = new StringField(grid.getExpender(), "区域专卖设置", "SalesArea_");
                AbstractField col27 = new StringField(grid.getExpender(), "客户代码", "Code_");
                AbstractField col31 = new DateTimeField(grid.getExpender(), "建档时间", "AppDate_");
                // On phones the fields are regrouped into short table lines, with contact details
                // behind the expander.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1, col2, expender);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                    grid.addLine().addItem(col28, col29).setTable(true);
                    grid.addLine().addItem(col30).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col14, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col17, col27).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col19, col16).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col20, col18).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col24, col21).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col22).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col23).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col25, col26).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col31).setTable(true).setExpender(expender);
                }
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export reruns the same service by id and export key.
                section3.addUrl().setName("导出到XLS").setSite("TFrmCheckAR.exportCheckAR_new")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Saves reconciliation-line remarks sent as JSON rows from the page script, one service call
     * per row, and writes a single result message to the response.
     */
    public void saveRemarkB() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            // The opening-balance row is not a bill and is skipped.
            if ("期初余额".equals(tbNo)) {
                continue;
            }
            // The bill type is taken from the start of the bill number with Utils.copy and sent as
            // TB_ with the line number.
            String tb = Utils.copy(tbNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String it = dataSet.getString("It_");
            // Numbers accumulate across rows and each call replaces the message. So the final text
            // lists every row processed and reflects the last call's outcome, and the result flag
            // stays true once any row succeeded.
            msg.append(tbNo).append("-").append(it).append("、");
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

    /**
     * Same flow as saveRemarkB for the ledger page: every row is sent, opening rows included, with
     * both Remark_ and PayRemark_ and no line number.
     */
    public void saveTBDetailRemark() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            String tb = Utils.copy(tbNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String payRemark = dataSet.getString("PayRemark_");
            msg.append(tbNo).append("、");
            ServiceSign svr = FinanceServices.TAppTranA1H.Update_PayRemark.callLocal(this,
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

    // 以欠款客户新增收款单
    public IPage appendAR() {
        // Validation errors go into showDetail's buffer as "msg" and redirect there, where the
        // message is shown once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")
        ) {
            String cusCode = this.getRequest().getParameter("cusCode");
            if (cusCode == null || "".equals(cusCode)) {
                buff.setValue("msg", "调用错误，客户代码不允许为空！");
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            // 检查客户资料是否存在
            ServiceSign svr2 = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.size() != 1) {
                buff.setValue("msg", String.format("找不到客户【%s】的资料，请确认是否存在！", cusCode));
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            // On success the receipt form opens with the customer code as code.
            return new RedirectPage(this, "TFrmPaidAR.append").put("code", cusCode);
        }
    }

    /**
     * The summary export is queued with the service id and export key from the link under the
     * export template "TFrmCheckAR.exportExcel".
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportExcel");
    }
    /**
     * Same queue, with the detail export template.
     */
    public IPage batchExportARDetailed() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.batchExportARDetailed");
    }

    /**
     * Exports the result execute cached as JSON, which serves when no service id exists after a
     * child-corporation query.
     */
    public IPage exportExcelDataOut() throws WriteException, AccreditException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            String json = buff.getString("exportDataOut");
            DataSet dataOut = new DataSet().setJson(json);
            // An empty cache means no query has run or the cache has expired; the user is sent
            // back to the report with a message.
            if (dataOut.eof()) {
                buff.setValue("msg", "导出结果缓存已失效，请重新查询后再导出！");
                return new RedirectPage(this, "TFrmCheckAR");
            }
            ExportExcelFile export = new ExportExcelFile(this, "TFrmCheckAR.exportExcel");

            export.getTemplate().setDataSet(dataOut);

            String object = export.write();
            // The written file is opened through a link whose expiry is set five minutes from now.
            String ossUrl = ExportExcelFile.buildUrl(object, new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());
            return new RedirectPage(this, ossUrl);
        }
    }

    public IPage exportCheckAR() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR");
    }

    public IPage exportCheckAR_new() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR_new");
    }

    /**
     * Prints one PDF covering each checked customer's business history; writes to the response and
     * returns null.
     */
    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        ExportPdf export = new ExportPdf(this, this.getResponse());
        String[] cusCodes = getRequest().getParameterValues("cusCodes");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCheckAR.checkARNew"})) {
            // No checked customers: the message goes to checkARNew's buffer, and submit=true makes
            // that page rerun its query on return.
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", "请先勾需要打印的应收明细！");
                return new RedirectPage(this, "TFrmCheckAR.checkARNew?submit=true");
            }
        }
        List<DataSet> list = new ArrayList<>();
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions options = new ReportOptions(this);
        // Each checked value is "code`from`to", as built in checkARNew. Each runs one local
        // history query with TB_ "AR" and the adjustment flag, and adds one dataset whose head
        // holds the customer, dates, corporation and printing user.
        for (String cusCode : cusCodes) {
            DataSet dataSet = new DataSet();
            String[] arr = cusCode.split("`");
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("CusCode_", arr[0]);
            headIn.setValue("TBDate_From", arr[1]);
            headIn.setValue("TBDate_To", arr[2]);
            headIn.setValue("TB_", TBType.AR.name());
            headIn.setValue("AdjAmountTag", true);
            // A failed history call writes its message to the PDF response.
            if (!svr.exec()) {
                export.export(svr.message());
            }
            dataSet.head().setValue("CusCode_", arr[0]);
            dataSet.head().setValue("ShortName_",
                    cusList.getOrDefault(CusInfoEntity::getShortName_, arr[0]));
            dataSet.head().setValue("Date_From", arr[1]);
            dataSet.head().setValue("Date_To", arr[2]);
            dataSet.head().setValue("CorpName_", options.getCorpName());
            dataSet.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataSet.appendDataSet(svr.dataOut());
            list.add(dataSet);
        }

        // The template is cast to TranARTemplate, which takes the per-customer list and an AR
        // header/footer.
        export.setTemplateId("TFrmCheckAR.printPDF");
        TranARTemplate template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
        return null;
    }

    /**
     * Prints the business history for every customer in a summary result. The summary is rebuilt
     * by rerunning the service named in the link with the input stored under its export key.
     */
    public void batchPrintCusDetailPDF() throws DocumentException, IOException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        // Dates default to the current month and are replaced by the first day of ymFrom's month
        // and the last day of ymTo's month when given.
        String beginDate = new FastDate().toMonthBof().getDate();
        String type = getRequest().getParameter("type");
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }
        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }
        DataSet dataIn = new DataSet();
        // The export-key buffer holds the summary query's input as JSON under "data".
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        ExportPdf export = new ExportPdf(this, this.getResponse());

        List<DataSet> list = new ArrayList<>();
        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        // One history query per summary row, keyed by that row's Code_.
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");
            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                export.export(svr2.message());
            }

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            dataSet.head().setValue("ShortName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataSet.head().setValue("Date_From", beginDate);
            dataSet.head().setValue("Date_To", endDate);
            dataSet.head().setValue("CorpName_", app.getCorpName());
            // Unlike printPDF, each dataset also carries the report footer text from the report
            // options.
            dataSet.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            dataSet.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataSet.appendDataSet(svr2.dataOut());
            list.add(dataSet);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        TranARTemplate template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        // The type parameter from the link is passed to the template unchanged.
        template.setType(type);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    /**
     * Produces an arrears voucher per summary customer, with the amount owed taken from each
     * history's last row.
     */
    public void batchPrintCusArrearsVoucher()
            throws DocumentException, IOException, CusNotFindException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }
        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        List<DataSet> list = new ArrayList<>();
        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");
            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr2.message());
            }
            DataSet data = svr2.dataOut();
            // 查询最后一条合计数据
            data.last();
            // The history service ends with a totals row, as showDetail relies on, so Amount3
            // there is the receivable total for the range.
            double total = data.getDouble("Amount3");
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            dataSet.head().setValue("ShortName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataSet.head().setValue("Date_From", beginDate);
            dataSet.head().setValue("Date_To", endDate);
            // The corporation-name slot is filled with the customer's contact person, and the
            // mobile from the same record. A customer missing from local data raises
            // CusNotFindException.
            dataSet.head().setValue("CorpName_",
                    cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode))
                            .getContact_());
            dataSet.head().setValue("Mobile_",
                    cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode))
                            .getMobile_());
            dataSet.head().setValue("Total", total);
            // The total is also given in Chinese currency words for the voucher.
            dataSet.head().setValue("ChineseTotal", MoneyConvertToChinese.convert(total));
            dataSet.appendDataSet(data);
            list.add(dataSet);
        }
        TranARArrearsVoucher export = new TranARArrearsVoucher(this.getResponse());
        export.setList(list);
        // The export is given the whole list and also its first dataset.
        export.export(list.get(0));
    }

    /**
     * Prints the ledger currently shown on showDetail, using the customer and dates from that
     * page's buffer, as a "Detail" PDF.
     */
    public void printDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ExportPdf export = new ExportPdf(this, this.getResponse());
        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        List<DataSet> list = new ArrayList<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCheckAR.showDetail"})) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            // Without a stored start date both ends fall back to the current month and are written
            // back into showDetail's buffer.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateFrom", dateFrom);
                buff.setValue("dateTo", dateTo);
            }

            DataSet dataOut = new DataSet();
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
            }
            dataOut.head().setValue("CusCode_", cusCode);
            dataOut.head().setValue("ShortName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.head().setValue("Date_From", dateFrom);
            dataOut.head().setValue("Date_To", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            dataOut.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataOut.appendDataSet(svr.dataOut());
            list.add(dataOut);
        }
        export.setTemplateId("TFrmCheckAR.printPDF");
        TranARTemplate template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType("Detail");
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    /**
     * Prints the reconciliation lines from showTBDetail by rerunning its service from the export
     * key. It drops receipt rows, can merge amounts by management number, and streams the PDF
     * directly.
     */
    public void printTBDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String cusCode = getRequest().getParameter("cusCode");
        String showManageNo = getRequest().getParameter("showManageNo");
        // 定制打印开关
        String customization = getRequest().getParameter("customization");

        DataSet dataIn = new DataSet();
        String dateFrom;
        String dateTo;
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            // Print_ is set on the query input for every call except showManageNo "true".
            if (!"true".equals(showManageNo)) {
                dataIn.head().setValue("Print_", true);
            }
            dateFrom = dataIn.head().getString("TBDate_From");
            dateTo = dataIn.head().getString("TBDate_To");
        }
        dataIn.head().setValue("isExportPrintTBDetail", true);
        // customerPrint is true only for corporation "224023".
        dataIn.head().setValue("customerPrint", "224023".equals(this.getCorpNo()));
        // 查询客户对帐明细
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
            return;
        }

        // 定制：相同工单号的金额合并到首条记录，其余记录仍保留并清空金额
        DataSet dataOut = svr.dataOut();
        // The merge map exists only when customization is "true", and only that branch uses it.
        Map<String, DataRow> daMap = null;
        if ("true".equals(customization)) {
            daMap = new HashMap<>();
        }

        while (dataOut.fetch()) {
            // Rows of bill type "AR" are removed before printing, so the PDF lists only
            // non-receipt lines.
            if (TBType.AR.name().equals(dataOut.getString("TB_"))) {
                dataOut.delete();
                continue;
            }

            if ("true".equals(customization)) {
                DataRow dataRow = dataOut.current();
                String manageNo = dataRow.getString("ManageNo_");
                // 有的时候有些单身就是不写工单号的,故需要去掉(不一定要写工单号)
                if (daMap.containsKey(manageNo) && !Utils.isEmpty(manageNo)) {
                    // Later rows with the same non-empty ManageNo_ add OriUP_ and OriAmount_ to
                    // the first and are blanked with ShowNull set. Example: M1 10/100 then M1 5/50
                    // gives 15/150 on the first row and blanks on the second. Rows without a
                    // number replace each other in the map and are never merged.
                    DataRow dataRow2 = daMap.get(manageNo);
                    dataRow2.setValue("OriUP_", dataRow2.getDouble("OriUP_") + dataRow.getDouble("OriUP_"));
                    dataRow2.setValue("OriAmount_",
                            dataRow2.getDouble("OriAmount_") + dataRow.getDouble("OriAmount_"));
                    dataRow.setValue("OriUP_", "");
                    dataRow.setValue("OriAmount_", "");
                    dataRow.setValue("ShowNull", "true");
                } else {
                    daMap.put(manageNo, dataRow);
                }
            }
        }

        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        // 导出PDF
        TranCheckARTBDetailReport export = new TranCheckARTBDetailReport(this.getResponse());
        // The report's management-number column follows the same showManageNo flag.
        export.setShowManageNo("true".equals(showManageNo));
        dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
        dataOut.head().setValue("CusCode_", cusCode);
        dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        dataOut.head().setValue("CorpName_", app.getCorpName());
        dataOut.head().setValue("Date_From", dateFrom);
        dataOut.head().setValue("Date_To", dateTo);
        dataOut.head().setValue("CorpNo_", this.getCorpNo());
        export.export(dataOut);
    }

    /**
     * Stores a print request in the "FrmSendPrint" buffer and redirects there. The JSON params
     * repeat the service, export key, months and type, and add one entry keyed by printClassName
     * whose value is the type.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"})) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAR");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
            buff.setValue("ymFrom", getRequest().getParameter("YMFrom"));
            buff.setValue("ymTo", getRequest().getParameter("YMTo"));
            buff.setValue("tb", "");
            JSONObject params = new JSONObject();
            params.element("service", getRequest().getParameter("service"));
            params.element("exportKey", getRequest().getParameter("key"));
            params.element("YMFrom", getRequest().getParameter("YMFrom"));
            params.element("YMTo", getRequest().getParameter("YMTo"));
            params.element("type", getRequest().getParameter("type"));
            params.element(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.element("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 返点优惠券余额查询
    public IPage searchCusCoupon() {
        // Lists remaining rebate coupon balances; the search row goes to the coupon service as is,
        // and each balance links to couponDetail.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("返点剩余查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户返点优惠券剩余金额");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCheckAR.searchCusCoupon")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.searchCusCoupon");

            StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            CodeNameField fdCusCode = new CodeNameField(search, "客户简称", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog(), "true");

            CodeNameField fdSalesCode = new CodeNameField(search, "主责业务", "SalesCode_");
            fdSalesCode.setPlaceholder("请点击获取主责业务");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // A failed query returns with only the message, without a grid.
            ServiceSign svr = TradeServices.SvrCoupon.searchCusCoupon.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "ShortName_");
            col1.setShortName("");

            UserField col2 = new UserField(grid, "责任业务", "SalesCode_", "SalesName_");

            DoubleField col3 = new DoubleField(grid, "返点剩余", "CouponAmount_");
            col3.createUrl((ds, url) -> {
                url.setSite("TFrmCheckAR.couponDetail");
                url.putParam("cusCode", ds.getString("CusCode_"));
            });

            DoubleField col4 = new DoubleField(grid, "应收账款", "EndAmount_");

            // 手机模式下布局
            if (this.getClient().isPhone()) {
                // On phones the grid is regrouped into three lines; desktop keeps the column
                // order.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }

        return jspPage;
    }

    public IPage couponDetail() {
        // Usage history of rebate coupons for the customer in this page's buffer, with added, used
        // and remaining totals.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("明细");
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户返点优惠券使用明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCheckAR.class.getSimpleName() + ".couponDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            section1.addLine("当前客户：%s(%s)", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode);
            //执行服务获得数据
            ServiceSign svr = TradeServices.SvrCoupon.couponUseDetail.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 设置表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 添加表格字段
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "标题", "Subject_", 8);
            col3.setShortName("");
            var col4 = new DoubleField(grid, "增加金额", "AddAmount_");
            var col5 = new DoubleField(grid, "使用金额", "UseAmount_");
            var col6 = new StringField(grid, "备注", "Remark_", 10);
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "UseAmount_");
            sum.run();
            // 数据行
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("增加金额").setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName("使用金额").setValue(sum.getDouble("UseAmount_"));
            // Remaining is added minus used, for example 500 − 120 = 380.
            new StrongItem(section2).setName("余额").setValue(sum.getDouble("AddAmount_") - sum.getDouble("UseAmount_"));
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
        }
        return jspPage;
    }

    public IPage checkTotal() {
        // Whole-set reconciliation lines for one customer, reached from the detail link for
        // corporation "214021"; the month range and customer are read from the request, not from a
        // buffer.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户对账明细,按照整套商品进行对账");
        //组件条件框
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCheckAR.class.getSimpleName() + ".checkTotal")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.checkTotal");
            String ymFrom = this.getRequest().getParameter("ymFrom");
            String ymTo = this.getRequest().getParameter("ymTo");
            // A missing month falls back to the current year-month on either end.
            if (Utils.isEmpty(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            String cusCode = this.getRequest().getParameter("cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 查询条件赋值
            StringField fdCusName = new StringField(search, "客户简称", "CusName_");
            fdCusName.setReadonly(true);
            // CusCode_ is put into the search row without a form field, so it still reaches the
            // service with the dates.
            search.current().setValue("CusCode_", cusCode);
            search.current().setValue(fdCusName.getField(), cusName);
            // 设置日期范围
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());
            // 展示查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 读取查询参数
            search.readAll();
            // 执行服务获得数据
            ServiceSign svr = FinanceServices.TAppTranAR.searchCheckTotal.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 设置表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Pages of 700 rows.
            grid.getPages().setPageSize(700);
            // 添加表格字段
            var it = new ItField(grid);
            var col1 = new CusField(grid, "客户名称", "CusCode_", "CusName_");
            var col2 = new DateField(grid, "发货日期", "OutDate_");
            var col3 = new TBLinkField(grid, "单据编号", "TBNo_");
            col3.setWidth(10);
            var col4 = new StringField(grid, "PO号", "ManageNo_", 8);
            var col5 = new StringField(grid, "型号", "PartModel_", 8);
            var col6 = new StringField(grid, "面料", "ConfigML_", 8);
            col6.setShowEllipsis(true);
            var col7 = new StringField(grid, "规格", "ConfigGG_", 14);
            var col8 = new DoubleField(grid, "数量", "Num_");
            var col9 = new DoubleField(grid, "订单单价", "OriUP_");
            col9.setReadonly(true);
            var col10 = new DoubleField(grid, "单价", "BCOriUP");
            col10.setReadonly(true);
            var col11 = new DoubleField(grid, "金额", "OriAmount_");
            var col12 = new StringField(grid, "唛头信息", "Maitou_", 10);
            var col13 = new StringField(grid, "标准工艺", "ConfigBZGY_", 13);
            var col14 = new StringField(grid, "特定要求", "ConfigTDYQ_", 13);
            col14.setShowEllipsis(true);
            var col15 = new StringField(grid, "配置要求", "ConfigPZYQ_", 13);
            col15.setShowEllipsis(true);
            var col16 = new StringField(grid, "生产要求", "ConfigSCYQ_", 13);
            col16.setShowEllipsis(true);
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            // 数据行
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_"));
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            } else {
                // On desktop the layout comes from the customizable columns under
                // "TFrmCheckAR.checkTotal", the key setExecuteCheckTotal edits; the null list
                // passes no separate set of optional columns.
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmCheckAR.class.getSimpleName() + ".checkTotal", null, true);
            }
            // 设置按钮
            var section3 = new UISheetUrl(toolbar);
            // The export reruns the same service by id and export key.
            section3.addUrl().setSite("TFrmCheckAR.exportCheckTotal").setName("导出XLS")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            section3.addUrl().setName("表格自定义").setSite("TFrmCheckAR.setExecuteCheckTotal");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    public IPage setExecuteCheckTotal() {
        // The owner page key matches the one checkTotal loads, so saved layouts apply there.
        var page = new CustomGridPage(this);
        page.addMenuPath(TFrmCheckAR.class.getSimpleName() + ".checkTotal", "对账明细");
        page.setOwnerPage(TFrmCheckAR.class.getSimpleName() + ".checkTotal");
        page.setAction(TFrmCheckAR.class.getSimpleName() + ".setExecuteCheckTotal");
        page.call();
        return page;
    }

    public IPage exportCheckTotal() throws WorkingException {
        // Queued export with the checkTotal template.
        return new ExportExcelQueue(this).export("TFrmCheckAR.checkTotal", "TFrmCheckAR.exportCheckTotal");
    }

    /**
     * 导出对账明细PDF
     * @throws DocumentException
     * @throws IOException
     * @throws ServiceExecuteException
     */
    public void printCRDetailPDF() throws DocumentException, IOException, ServiceExecuteException {

        // The page object is used only for getValue on the two buffers; output goes straight to
        // the response as a PDF.
        var jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmCheckAR.class.getSimpleName() + ".showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    TFrmCheckAR.class.getSimpleName())) {

                String currency = jspPage.getValue(buffSearch, "Currency_");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String dateFrom = jspPage.getValue(buff, "dateFrom");
                String dateTo = jspPage.getValue(buff, "dateTo");
                String tb = jspPage.getValue(buffSearch, "tb");
                // Without stored dates the range is the first day of ymFrom's month to the last
                // day of ymTo's month, as kept in showTBDetail's buffer.
                if (Utils.isEmpty(dateFrom)) {
                    dateFrom = new Datetime(jspPage.getValue(buff, "ymFrom")).toMonthBof().getDate();
                    dateTo = new Datetime(jspPage.getValue(buff, "ymTo")).toMonthEof().getDate();
                }

                // 调用服务
                var head = new DataRow();
                head.setValue("CusCode_", cusCode).setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo).setValue("TB_", tb);
                head.setValue("Currency_", currency);
                // printCRDetail tells the shared detail service the call comes from the
                // reconciliation-letter print.
                head.setValue("printCRDetail", true);

                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    new ExportPdf(this, this.getResponse()).export(svr.message());
                    return;
                }

                DataSet dataOut = svr.dataOut();
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

                ReportOptions app = new ReportOptions(this);
                TranCheckARCRDetailReport export = new TranCheckARCRDetailReport(this.getResponse());
                dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
                dataOut.head().setValue("CusCode_", cusCode);
                // The letter uses the customer's full name, not the short name the other prints
                // use.
                dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getName_, cusCode));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                dataOut.head().setValue("CorpNo_", getCorpNo());
                dataOut.head().setValue("Date_From", dateFrom);
                dataOut.head().setValue("Date_To", dateTo);
                // 指定帐套按自定义表格列打印
                if ("224023".equals(getCorpNo())) {
                    // Corporation "224023" prints the columns the user marked for printing in the
                    // showTBDetail layout. BillStatus_ becomes an option column that maps "2" and
                    // "0" to labels, and the listed amount fields print from their
                    // "excel"-prefixed codes.
                    dataOut.head().setValue("IsCustomer", "true");
                    var gcm = new GridColumnsManager(this);
                    gcm.loadFromMongo(TFrmCheckAR.class.getSimpleName() + ".showTBDetail", null, false);
                    List<Column> columns = export.getTemplate().getColumns();
                    columns.clear();
                    List<String> list = List.of("OriUP_", "OriAmount_", "DaiAmount_", "EndAmount_", "IVAmount_",
                            "NoIVAmount_", "BoxOriUP_", "BoxOriAmount_",
                            "HistoryIVAmount_");
                    gcm.getDefines().stream().filter(item -> item.isPrintField()).forEach(item -> {
                        if("BillStatus_".equals(item.getField())) {
                            var column = new OptionColumn();
                            column.setCode(item.getField());
                            column.setName(item.getTitle());
                            column.setWidth(item.getWidth());
                            column.getItems().put("2", "已对账");
                            column.getItems().put("0", "未对账");
                            columns.add(column);
                        } else {
                            var column = new StringColumn();
                            column.setCode(item.getField());
                            if(list.contains(item.getField())) {
                                column.setCode("excel"+item.getField());
                            }
                            column.setName(item.getTitle());
                            column.setWidth(item.getWidth());
                            columns.add(column);
                        }

                    });
                    // The template gets a fresh list copy of the rebuilt columns.
                    export.getTemplate().setColumns(new ArrayList<>(columns));
                }
                export.export(svr.dataOut());
            }
        }
    }

    /**
     * Applies a reconciliation status to the checked lines of showTBDetail and returns there with
     * a message.
     */
    public IPage changeBillStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmCheckAR.class.getSimpleName() + ".showTBDetail")) {
            // 获取前一页勾选的行
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // opera is an index into BillStatusEnum.values(); the footer's 已对账 button passes "2".
            String status = this.getRequest().getParameter("opera");
            // Nothing checked: the message is stored for showTBDetail and no service call is made.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要对账的明细");
                return new RedirectPage(this, TFrmCheckAR.class.getSimpleName() + ".showTBDetail");
            } else {
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("BillStatus_", FinanceConstant.BillStatusEnum.values()[Integer.parseInt(status)]);
                // Each value is "TBNo_`It_". Opening-balance rows are skipped, and every other
                // value becomes one detail row under the shared status in the head.
                for (String item : items) {
                    String[] arr = item.split("`");
                    if (arr == null || arr.length == 0) {
                        continue;
                    }
                    String tbNo = arr[0];
                    if ("期初余额".equals(tbNo)) {
                        continue;
                    }
                    String it = arr[1];
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                    dataIn.setValue("It_", it);
                }
                // On failure the service output's message becomes the page message; on success a
                // fixed confirmation is shown.
                ServiceSign svr = FinanceServices.TAppCusBook.changeBillStatus.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "修改对账成功");
                }
            }
            return new RedirectPage(this, TFrmCheckAR.class.getSimpleName() + ".showTBDetail");
        }
    }

    /**
     * Dispatch is passed on unchanged to callDefault.
     */
    public String _call(String procCode) throws Exception {
        return super.callDefault(procCode);
    }

}
