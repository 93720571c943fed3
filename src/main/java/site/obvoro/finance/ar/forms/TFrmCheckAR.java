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

/**
 * Summary form for accounts receivable. It reads the search conditions, loads rows from the local
 * service or from child account sets through plugins, and renders either a phone card list or a
 * desktop grid. Rows flagged IsType_ are customer category rows that drill down instead of linking
 * to customer detail.
 */
@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    /**
     * Default ObjType_ value offered as the "启用" option when the user buffer holds no category
     * yet.
     */
    public static final String ObjCusType = "1001";

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Plugin that supplies the child account sets shown in the "选择帐套" selector and loads customer
     * data for them. Only the first registered implementation is consulted.
     */
    public interface TFrmCheckAR_executeImpl extends PluginsImpl {
        Map<String, String> getChildCorpNos(IHandle handle);

        DataSet getChildCusCode(IHandle handle, String type, String corpNo);
    }

    /**
     * Plugin hook that may add its own operation columns to the desktop grid after the built-in
     * columns are created.
     */
    public interface TFrmCheckAR_executeGridImpl extends PluginsImpl {
        void operaField(DataGrid grid);
    }

    /**
     * Builds the whole summary page. Any failed query returns the page early with only a message.
     * The user-form buffer is closed at the end of the try block, so values written to it are
     * saved with the page.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // Search conditions and the exported data set persist per user under this key between
        // requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            Map<String, String> currencyMap = new LinkedHashMap<>();

            // 初始数据
            DataRow current = new DataRow();
            // Both ends default to the current month, so a first visit shows a single-month
            // report.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());
            // loadToMap fills currencyMap, which feeds the 币别 selector below, and its return value
            // becomes the initial currency.
            current.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
            current.setValue("IsNoTrade_", true);
            current.setValue("IsEndAmount_", true);
            current.setValue("Disable_", true);

            // 可视化表单 - 搜索条件表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmCheckAR");
            search.dataRow(current);
            search.buffer(buff);
            search.templateId(TFrmCheckAR.class.getSimpleName() + "_execute");
            // Non-strict so that fields without a block still pass through readAll into the data
            // row.
            search.strict(false);
            int display;
            // Phones use a separate template and hide the secondary conditions until expanded.
            // Desktop lets the user choose which ones to show.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 客户查询
            SsrFormStyleDefault style = search.defaultStyle();
            // The same list is reused later. A non-empty list suppresses the built-in 明细 and 收款
            // columns and routes child-corp queries.
            List<TFrmCheckAR_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TFrmCheckAR_executeImpl.class);
            Map<String, String> childCorpNos = null;
            for (TFrmCheckAR_executeImpl plugin : pluginsList) {
                childCorpNos = plugin.getChildCorpNos(this);
                // Only the first plugin's child list is used, even when several are registered.
                break;
            }
            // The account-set selector appears only when a plugin returns at least one child corp,
            // and it is always shown regardless of the phone or PC display mode.
            if (childCorpNos != null && !childCorpNos.isEmpty()) {
                FormStringField fdChildCorps = style.getString("选择帐套", "ChildCorpNo_");
                fdChildCorps.toMap(childCorpNos);
                search.addBlock(fdChildCorps).display(ViewDisplay.强制显示.ordinal());
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Year-month must be six digits, year then month, for example 202404. YMFrom and YMTo
            // are later compared as strings, so this fixed format keeps the comparison meaningful.
            search.addBlock(style.getString("起始年月", "YMFrom").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getString("截止年月", "YMTo").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).display(display);
            search.addBlock(style.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog())).display(display);
            {
                FormStringField fdObjType = style.getString("客户分类", "ObjType_");
                fdObjType.toMap("", "不启用");

                // An ObjType_ the user drilled into is kept as the "启用" key, so the selector does
                // not reset to the top-level category after navigation.
                var temp = jspPage.getValue(buff, "ObjType_");
                var newType = temp != null && !"".equals(temp.trim()) ? temp : ObjCusType;
                fdObjType.toMap(newType, "启用");
                search.addBlock(fdObjType).display(display);
            }
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog())).display(display);
            FormStringField fdTB = style.getString("销售类别", "tb");
            fdTB.toMap(TBType.AR.name(), "批发");
            fdTB.toMap("AS", "零售");
            search.addBlock(fdTB).display(display);
            // The currency selector is offered only when the currency-rate menu is ordered for
            // this corp. Otherwise Currency_ keeps the default from loadToMap.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                FormStringField fdCurrency = style.getString("币别", "Currency_");
                fdCurrency.toMap(currencyMap);
                search.addBlock(fdCurrency);
            }
            FormStringField fdSort = style.getString("排序选择", "Sort");
            fdSort.toMap("", "查询所有");
            fdSort.toMap("InitAmount", "按期初余额倒序");
            fdSort.toMap("AddAmount", "按本期发货倒序");
            fdSort.toMap("EndAmount", "按期末余额倒序");
            search.addBlock(fdSort).display(display);
            search.addBlock(style.getBoolean("本期无交易额不显示", "IsNoTrade_")).display(display);
            search.addBlock(style.getBoolean("期末余额为0不显示", "IsEndAmount_")).display(display);
            search.addBlock(style.getBoolean("不包括已停用客户", "Disable_")).display(display);
            // Saved configuration is loaded before readAll, so request values submitted with
            // "submit"/"search" override it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            DataRow headIn = new DataRow();
            // A copy is used so the service-specific keys added below do not leak back into the
            // search form's row.
            headIn.copyValues(search.dataRow());

            String tb = headIn.getString("tb");
            String YMFrom = headIn.getString("YMFrom");
            String YMTo = headIn.getString("YMTo");
            String objType = headIn.getString("ObjType_");
            // The service expects the period under the underscored names, while the form fields
            // use YMFrom/YMTo.
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);
            if (headIn.hasValue("Disable_")) {
                headIn.setValue("Disable_", false);
            }
            // TB_ is sent only when a sales type is chosen. An empty value leaves both wholesale
            // and retail in the result.
            if (!Utils.isEmpty(tb)) {
                headIn.setValue("TB_", tb);
            }

            // The period and sales type are shared with the showDetailByYear page through its own
            // buffer. The buffer closes right away, so the values are stored before the links
            // below are rendered.
            try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetailByYear")) {
                buffDetail.setValue("YMFrom", YMFrom);
                buffDetail.setValue("YMTo", YMTo);
                buffDetail.setValue("tb", tb);
            }

            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            UrlMenu urlParent = new UrlMenu(null);
            // Category codes grow by four characters per level. Removing the last four gives the
            // parent, for example "10010002" becomes "1001". Codes of four characters or fewer
            // have no parent link.
            if (!Utils.isEmpty(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmCheckAR?ObjType_=%s", objType.substring(0, objType.length() - 4)));
            }
            // urlParent has a name only when the branch above set it, so the link is added only
            // for nested categories.
            if (urlParent.getName() != null) {
                levels.addComponent(urlParent);
            }

            // 获取应收数据集
            ServiceSign svr = null;
            DataSet dataOut;
            // Three sources of data. The current corp calls the local service. "Total" merges
            // every child corp. Any other code queries that single child. svr stays null for the
            // plugin paths, which later switches export and print to the data-set-based variants.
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
            DecimalFormat dl = new DecimalFormat();

            // The raw result is kept in the buffer for exportExcelDataOut, which is used when no
            // service id is available.
            buff.setValue("exportDataOut", dataOut.json());
            // 查询插件，处理DataGrid 字段
            List<TFrmCheckAR_executeGridImpl> executeGridPluginsList = PluginsFactory
                    .getPluginsList(this, TFrmCheckAR_executeGridImpl.class);
            // Phone rendering builds one card per row. The desktop branch builds a grid with the
            // same links.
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
                block1.slot2(style2.getCustomString("", "opera", () -> {
                    // Detail is linked only for customer rows and only when the query ran against
                    // the current corp. Other rows show plain text.
                    if (!dataOut.getBoolean("IsType_") && (!headIn.hasValue("ChildCorpNo_") || getCorpNo().equals(headIn.getString("ChildCorpNo_")))) {
                        UrlRecord url = new UrlRecord();
                        // This corp code routes detail to checkTotal instead of showTBDetail. The
                        // desktop 明细 column applies the same rule.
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
                block2.slot2(style2.getCustomRowString("期末余额", "EndAmount_", () -> {
                    Double amount = dataOut.getDouble("EndAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    if (!dataOut.getBoolean("IsType_")) {
                        UrlRecord url = new UrlRecord();
                        // Under "Total" the end balance opens the per-child breakdown. For another
                        // single child no link is offered, because the local detail pages would
                        // not match that corp's data.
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
                            // A single-month range opens the monthly detail with ym. A range opens
                            // the by-year view, which reads the period from the buffer written
                            // above.
                            if (YMFrom.compareTo(YMTo) == 0) {
                                url.setSite("TFrmCheckAR.showDetail");
                                url.putParam("ym", YMFrom);
                            }

                            // The opening balance of the year is passed along so the detail page
                            // can start its running balance from it.
                            url.putParam("januaryAmount", dataOut.getString("JanuaryAmount_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), amountFormat);
                        }
                    } else {
                        return amountFormat;
                    }
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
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
                block5.slot0(style2.getCustomRowString("总未开票金额", "NotIVAmount_", () -> {
                    Double amount = dataOut.getDouble("NotIVAmount_");
                    String amountFormat = dl.format(new BigDecimal(amount));

                    return amountFormat;
                }));

                // On phones 本期增加/本期减少 read AddAmount_/BackAmount_. The desktop grid uses
                // AddCrCpAmount_/BackCrCpAmount_. objType 0 means increase and 1 means decrease
                // for showAmountIncurred.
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
                // A page size of 1000 keeps a typical summary on one page, so the column totals
                // and visible rows agree.
                grid.getPages().setPageSize(1000);
                new ItField(grid);
                StringField col1 = new StringField(grid, "客户简称", "ShortName_", 6);
                StringField colCode = new StringField(grid, "客户代码", "Code_", 4);

                {
                    col1.setShortName("");
                    col1.createText((record, html) -> {
                        // Category rows link back to this form with their code as ObjType_, which
                        // drills one level down.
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
                col9.createText((record, html) -> {
                    if (!record.getBoolean("IsType_")) {
                        html.print(String.format("<a href='CusInfo?code=%s'>%s</a>", escapeHtml(record.getString("Code_")),
                                escapeHtml(record.getString("Name_"))));
                    } else {
                        html.print(String.format("<a href='TFrmCheckAR?ObjType_=%s'>%s</a>", escapeHtml(record.getString("Code_")),
                                escapeHtml(record.getString("Name_"))));
                    }
                });

                // The FPL deployment omits the salesman and sales-type columns. Later code must
                // not assume those columns exist.
                if (Original.getOriginal(ServerConfig.getAppOriginal()) != Original.FPL) {
                    new UserField(grid, "责任业务", "SalesCode_", "SalesName");

                    {
                        StringField col3 = new StringField(grid, "销售类别", "TB_", 4);
                        col3.createText((record, html) -> {
                            if (TBType.AR.name().equals(record.getString("TB_"))) {
                                html.print("批发");
                            } else if ("AS".equals(record.getString("TB_"))) {
                                html.print("零售");
                            } else {
                                // Rows with neither AR nor AS in TB_ are combined rows and are
                                // labelled as a summary.
                                html.print("汇总");
                            }
                        });
                    }
                }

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

                DoubleField col8 = new DoubleField(grid, "总未开票金额", "NotIVAmount_", 4);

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

                // The built-in detail and receipt columns appear only when no child-corp plugin is
                // registered. Plugins can add their own columns through executeGridPluginsList.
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

                executeGridPluginsList.forEach((service) -> {
                    service.operaField(grid);
                });

                // The second grid line holds a blank cell plus the remark. The remark spans every
                // master column except the first, so it lines up under the data.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "_blank");
                new StringField(line, "备注", "Remark_", 2);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput((line2) -> {
                    // The remark line is shown only when Remark_ is non-empty, which keeps rows
                    // compact.
                    line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                });
                // These columns can be hidden or shown through the saved column layout. The last
                // argument tells the manager whether any rows exist.
                List<AbstractField> items = new ArrayList<>();
                items.add(colCode);

                items.add(col8);
                items.add(col9);

                items.add(col22);
                items.add(col23);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmCheckAR.execute", items, grid.dataSet().size() > 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("应收账款汇总表，按主责业务或客户查询，请在搜索条件中输入*号再进行查询，需查询经营历程，请点击期末余额对应链接。");

            if (dataOut != null) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");

                // Totals cover every row in dataOut, including category rows if the service
                // returned any.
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

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("应收分类账与总账对比");
            url1.setSite("TWebAccDiffAR");
            UrlRecord url2 = section2.addUrl();
            url2.setTarget("_blank");
            url2.setName("回算应收账款汇总表");
            url2.setSite("TWebSysDataCheck.calAR");
            Plugins.attachMenu(this, section2, "execute");

            if (!getClient().isPhone()) {
                url2 = section2.addUrl();
                url2.setName("表格自定义");
                url2.setSite("TFrmCheckAR.setExecuteCustomGrid");
            }

            if (dataOut != null) {
                // Service-based export and print need the service id and export key, so they are
                // offered only for local queries. Plugin results export from the buffered data
                // set.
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

            // One-shot message left by another action. It is cleared after display so it is not
            // shown twice.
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

}
