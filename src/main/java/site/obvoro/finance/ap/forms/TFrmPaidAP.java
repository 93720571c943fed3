/*
 * Serves the web pages and actions for payment slips, which are stored as bill type AP. It covers
 * a searchable list, the edit page with status changes and sign-off, slip creation from purchase
 * orders or payable reconciliation lines, two Excel import paths, printing, electronic payment and
 * change requests. Nearly every action reads request parameters or a per-user MemoryBuffer, calls
 * a finance, supply or bank service through callLocal, and then either renders a page or stores a
 * one-shot "msg" in a buffer and redirects. Buffers are keyed by user code and page name, and they
 * carry the slip number, parked form data and messages between actions. When EnablePFControlAP is
 * on, manual creation, import and line addition are refused or hidden. The newer import keeps
 * per-instance maps keyed by management number, so that all rows of one group land on one slip and
 * that slip is made effective after the group's last row.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnablePFControlAP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.ARAPSearchCondition;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import com.google.gson.Gson;
import java.util.Optional;
import java.util.function.Consumer;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.admin.options.corp.EnableElectronicPayment;
import site.obvoro.common.admin.options.corp.EnableVerifyCodePay;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.BankConfigInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.finance.accounting.config.bank.BankConfig;
import site.obvoro.finance.plugins.FrmThreeMergeWay_Execute;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.page.ResultMessage;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.util.Arrays;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.finance.ap.reports.TranAPReport;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.ui.fields.TextAreaField;
import site.obvoro.common.admin.options.corp.EnableAPCashOffset;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.finance.ap.queue.QueueAPCashApply;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import site.obvoro.common.pdm.bo.CustomGridPage;
import cn.cerc.ui.vcl.UIDiv;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.apache.commons.fileupload.FileUploadException;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.ap.reports.TranAPVoucherReport;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.fpl.FplCommonServices;
import cn.cerc.mis.ado.EntityMany;
import java.util.stream.Collectors;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.finance.entity.CPBillBEntity;

/**
 * Registered as a web form in the FrmCashManage module and guarded by the acc.ap.manage
 * permission. Prototype scope gives each bean lookup its own instance, which matters because the
 * import state in items and count is held in instance fields. The class implements IimportExcel so
 * that the import page can hand it each row through importExecute, with importBefore and
 * importAfter as empty hooks.
 */
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * 变更表头 {@link #changeDataHead()}
     * 导入excel后 {@link #importAfter(IHandle, DataSet, ImportFileEntity, ResultMessage)}
     * 导入前 {@link #importBefore(IHandle)}
     * 导入 {@link #importExecute(IHandle, DataRow)}
     */

    @Autowired
    public CurrencyRate currencyRate;


    /**
     * Maps each management number (ManageNo_) to a row holding the slip number created for that
     * group (TBNo_) and whether the group asked to be made effective (isStatus). appendAP1 fills
     * it and importExecute reads it to call updateStatus after the group's last row. Methods such
     * as createAP and importExcel declare their own local variables named items, which hide this
     * field inside those methods.
     */
    private Map<String, DataRow> items = new HashMap<>();

    /**
     * Builds the payment slip list. A search form defaults to today's date range and Status_ -2,
     * may gain extra filters from an ARAPSearchCondition bean, and feeds TAppTranAP.Search.
     * Results render as card blocks on phones and as a grid elsewhere, followed by a toolbar with
     * the amount total, extra links and two export links. A failed search returns the page with
     * only the service message.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        header.setPageTitle("付款单");
        // When slips must come from payment requests, the add and import buttons are withheld
        // here, and the new-import link further down is withheld as well.
        boolean enablePFControlAP = EnablePFControlAP.isOn(this);
        if (!enablePFControlAP) {
            jspPage.getFooter().addButton("增加单据", "TFrmPaidAP.append");
            jspPage.getFooter().addButton("导入付款单", "TFrmPaidAP.importExcel");
        }
        // Kanban devices get an explicit back button, which runs history.go(-1) in the browser.
        if ("kanban".equals(this.getClient().getDevice())) {
            jspPage.getFooter().addButton("返回", "javascript:history.go(-1)");
        }
        // This buffer remembers the user's search values under the TFrmPaidAP key. It also carries
        // the one-shot msg that append and importExcel store before redirecting here, which is
        // shown at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Defaults that apply before anything is submitted: both date bounds are today and
            // Status_ is -2. readAll later replaces them with submitted or remembered values.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidAP");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // Optional search fields start hidden on phones and become user-selectable on other
            // devices. The template id also differs, so the two layouts are addressed separately.
            int display =ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display =ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("单据编号", "TBNo_")).display(display);
            // The date range is the only fixed, required search block. Its pattern expects a
            // four-digit year, a two-digit month and a two-digit day joined by hyphens.
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getString("付款对象", "SuperSearchText_").placeholder("查询付款对象")).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString("账户名称", "BankName_").dialog(new String[]{"showsaBankNameDialog"})).display(display);
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // The amount range is free text in the form "from ~ to"; it is split into
            // OriAmount_From and OriAmount_To before the search call.
            search.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);

            //增加过滤
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch =  Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }
            // The config is loaded after every block exists. readAll then fills the row from the
            // request, with "submit" as the trigger parameter.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Works on a copy of the search row, so that the derived range keys are added without
            // touching the form's own values.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Example: "100 ~ 500" is trimmed and split into "100 " and " 500", which become
            // OriAmount_From 100 and OriAmount_To 500. A value without "~" yields a single
            // element, and no range is sent.
            String[] amount = headIn.getString("OriAmount").trim().split("~");

            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // The search's service id and export key are passed to both export links below, so the
            // export actions receive the identity of this exact search call.
            ServiceSign svr = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked card blocks over the same dataset. The URL suppliers read
            // dataOut's current record when they are evaluated, which gives each card the links
            // for its own slip.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style1.getIt());
                block11.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style1.getRowString2("付款对象", "ObjName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // A PayType_ of 0 links the payee to the supplier info page; any other value
                    // is treated as a staff member and links to the staff page.
                    if (dataOut.getInt("PayType_") == 0) {
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    } else {
                        url.setSite("FrmStaffMan.modify");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    }
                    return url.getUrl();
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style2.getCustomString("付款日期", "TBDate_", () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                block3.slot1(style1.getString2("经手人", "SalesName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                block3.slot2(style1.getString2("账户名称", "BankName_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style1.getNumber("金额", "Amount_"));
                block4.slot1(style1.getNumber("印数", "PrintTimes_"));
                block4.slot2(style1.getBoolean("冲账", "Offset_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));
            } else {
                // Other devices get a grid whose second line per record shows the sign-off
                // progress.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField col0 = new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "付款单号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "付款日期", "TBDate_");
                StringField col3 = new StringField(grid, "付款对象", "ObjName_", 4);
                // The payee cell is written by hand as a link, so both the name and the code pass
                // through escapeHtml first. PayType_ chooses between the supplier target and the
                // staff target, as in the phone layout.
                col3.createText((record, html) -> {
                    String objName = escapeHtml(record.getString("ObjName_"));
                    String objCodeUrl = escapeHtml(record.getString("ObjCode_"));
                    if (record.getInt("PayType_") == 0) {
                        html.println("<a href=\"SupInfo?code=%s\" target=\"_blank\">%s</a>", objCodeUrl, objName);
                    } else {
                        html.println("<a href=\"FrmStaffMan.modify?code=%s\"target=\"_blank\">%s</a>", objCodeUrl, objName);
                    }
                });
                UserField col5 = new UserField(grid, "经手人", "SalesCode_", "SalesName");
                StringField col6 = new StringField(grid, "账户名称", "BankName_", 6);
                DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);
                DoubleField col9 = new DoubleField(grid, "印数", "PrintTimes_", 3);
                BooleanField col10 = new BooleanField(grid, "冲账", "Offset_", 3);


                DateTimeField col11 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col12 = new StringField(grid, "备注", "Remark_", 8);

                // This line spans the whole row through setColSpan below. It is hidden when
                // CheckRecord is empty, so only slips with sign-off progress show the extra row.
                AbstractGridLine line1 = grid.getLine(1);
                StringField col13 = new StringField(line1, "", "blank");
                StringField col14 = new StringField(line1, "签核进度", "CheckRecord", 2);
                col14.setReadonly(true);

                // Only the update-time column is put in the list handed to the column manager. The
                // manager applies the saved column layout for TFrmPaidAP and is told whether the
                // result has any rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPaidAP", items, grid.dataSet().size() > 0);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });
                // The span uses the master line's field count at this point, after the column
                // manager has run, so it matches the final column set.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            //工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmPaidAP");
            //数据合计
            double totalAmount = 0;
            // Sums OriAmount_ over every returned row; for example, rows of 100.5 and 49.5 give a
            // total of 150.
            for (dataOut.first(); dataOut.fetch(); ) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总金额").setValue(totalAmount);
            // Grid customisation, reconciliation by purchase order (only when the
            // FrmCheckOrderBill menu exists), the new import and summary management are links
            // offered only on non-phone devices.
            if (!getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("表格自定义").setSite("TFrmPaidAP.setExecuteCustomGrid");
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section.addUrl().setName("按采购订单对账").setSite("TFrmPaidAP.checkDAToAPBill");
                }
                if (!enablePFControlAP) {
                    section.addUrl().setName("导入付款单(新)").setSite("TFrmPaidAP.importExcel2");
                }
                section.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AP.name()).setTarget("_blank");
            }

            //导出文件
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Both export entries carry the search's service id and export key. They differ only
            // in the export action that receives them.
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出文件(旧)");
            url1.setSite("TFrmPaidAP.export");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出文件(新)");
            url2.setSite("TFrmPaidAP.exportTranDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Shows a message that another action left in the buffer, then blanks it so that it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the list export under the TFrmPaidAP key. The service and exportKey parameters come
     * from the link that execute built.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.export");
    }

    /**
     * Same queue as export, but routed to the exportTranDetail action. It is fed by the second
     * export link on the list page.
     */
    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportTranDetail");
    }

    /**
     * Turns null into an empty string and escapes the five HTML-significant characters, so names
     * and codes cannot break the links built for the 付款对象 column. For example, A&B<1> becomes
     * A&amp;B&lt;1&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The builder starts at the input length and grows as characters expand into entities.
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

    // 按采购订单对账
    public IPage checkDAToAPBill() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.setPageTitle("按采购订单对账");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询供应商采购订单冲账情况");
        // True for either of the two corp numbers. It switches on the row checkboxes, the footer
        // button and the prepay-ratio rendering of ManageNo_.
        boolean is212011 ="212011".equals(getCorpNo())||"212016".equals(getCorpNo());
        if(is212011) {
        	UIFooter footer = jspPage.getFooter();
        	footer.setCheckAllTargetId("checkBoxName");
        	footer.addButton("生成付款单", "javascript:submitForm('form2');");
        	jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
        }    
        // The buffer key is the same one createAP uses, so the message createAP stores before its
        // redirect is shown here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "TFrmPaidAP.checkDAToAPBill" })) {
            // 条件栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAP.checkDAToAPBill");
            // 第一行
            StringField fdTbNo = new StringField(search, "单据编号", "TBNo_");
            fdTbNo.setAutofocus(true);
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to the first day of the current month, and the end date to
            // today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 第二行
            CodeNameField fdObjCode = new CodeNameField(search, "供应商简称", "SupCode_");
            fdObjCode.setPlaceholder("请点击获取供应商");
            fdObjCode.setDialog(DialogConfig.showSupDialog());

            DateField fdOutDateFrom = new DateField(search, "起始交期", "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");

            DateField fdOutDateTo = new DateField(search, "截止交期", "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 第三行
            OptionField fdStatus = new OptionField(search, "付款状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待付款");
            fdStatus.put("1", "已付款");
            fdStatus.put("2", "未入库");
            // The payment status filter defaults to "0", the 待付款 option.
            search.current().setValue(fdStatus.getField(), "0");

            OptionField fdFinish = new OptionField(search, "订单状态", "Finish_");
            fdFinish.put("", "所有");
            fdFinish.put("0", "未完成");
            fdFinish.put("1", "已完成");
            fdFinish.put("2", "已结案");

            new StringField(search, "管理编号", "ManageNo_");

            // 按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // Paging requests carry pageno without submit, so either parameter triggers the query.
            // Without either, only the empty search form is shown.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // 主要数据内容
                ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("TFrmPaidAP.createAP");
                // 主体内容
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                AbstractField select = null;
                if (is212011) {
                	// Each checkbox value packs five fields joined by backticks: supplier code,
                	// order number, unpaid amount, ManageNo_ and order amount. For example,
                	// S01`DA001`300.0`0.3`1000.0. createAP splits the value in this order.
                	select=new CustomField(grid,"选择", 3).setAlign("center").setShortName("");
                	select.createText((record, html) ->{
                    	html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                                record.getString("SupCode_"), record.getString("TBNo_"), record.getDouble("NotPayAmount_"),
                                record.getString("ManageNo_"), record.getDouble("Amount_"));
                    });
                }
                ItField it = new ItField(grid);
                SupField col8 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "订单日期", "TBDate_");
                
                // For those corps ManageNo_ holds a prepay ratio. It renders as 预付30% for "0.3",
                // 预付50% for "0.5" and "0 预付" for any other value.
                String fieldName =  is212011 ? "预付方式" : "管理编号";
                StringField col3  = new StringField(grid, fieldName, "ManageNo_", 5);
                if(is212011)
                	col3.createText((record,html) ->{
                		if("0.3".equals(record.getString("ManageNo_")))
                			html.print("预付30%");
                		else if("0.5".equals(record.getString("ManageNo_")))
                			html.print("预付50%");
                		else html.print("0 预付");
                            });
                    
                DateField col4 = new DateField(grid, "订单交期", "ReceiveDate_");
                StringField col10 = new StringField(grid, "订单状态", "FinishName", 4);
                StringField col9 = new StringField(grid, "币别", "Currency_", 4);
                DoubleField col5 = new DoubleField(grid, "采购金额", "Amount_");
                
                DoubleField col6 = new DoubleField(grid, "进货金额", "ABAmount_");
                // The incoming and paid amounts link to detail pages, each keyed by the order
                // number passed as purNo.
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showABDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });
                DoubleField col7 = new DoubleField(grid, "付款金额", "APAmount_");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showAPDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });

                DoubleField col11 = new DoubleField(grid, "未付金额", "NotPayAmount_");

                OperaField opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    return;
                });

                OperaField opera = new OperaField(grid);
                opera.setShortName("").setValue("明细").createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showDADetail");
                    url.putParam("tbNo", ds.getString("TBNo_")); // 订单号
                });
    
                 // 增加备注栏
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan((grid.getMasterLine().getFields().size() - 1));
                
                // 如果是在手机端则列需要偏移
                 if (getClient().isPhone()) {
                	grid.addLine().addItem(new AbstractField[] {select, it, col1, opera});
                    grid.addLine().addItem(new AbstractField[] {col2, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col3, col9}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col8, col10}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col5, col6}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col7, col11}).setTable(true);
                } else {
                	grid.setBeforeOutput(line -> line.setVisible(false));
                }
                	
                // 统计金额
                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[] { "Amount_", "APAmount_", "ABAmount_", "NotPayAmount_" });
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("采购").setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName("进货").setValue(sum.getDouble("ABAmount_"));
                new StrongItem(section2).setName("付款").setValue(sum.getDouble("APAmount_"));
                new StrongItem(section2).setName("未付").setValue(sum.getDouble("NotPayAmount_"));

                // The export link passes this query's service id and export key to exportDABill.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                section3.addUrl().setSite("TFrmPaidAP.exportDABill").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }

            // Shows and clears the message that createAP stored before redirecting here.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds one payment slip from the rows checked on checkDAToAPBill. Each checkbox value is
     * split on backticks into supplier, order, unpaid amount, prepay type and order amount. One
     * detail row per order is sent to TAppTranAP.createAP, with the supplier in the head. Every
     * outcome stores a message in the reconciliation buffer and redirects back to that page.
     */
    public IPage createAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "TFrmPaidAP.checkDAToAPBill" })) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // With nothing checked, getParameterValues yields null or an empty array, and the user
            // is sent back with a prompt.
            if (items==null || items.length==0) {
                buff.setValue("msg", "请选择要生成的记录！");
                return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
            }
            
            DataSet dataIn=new DataSet();
            String oldSupCode = "";
            String supCode = "";
            // 勾选值格式：供应商代号`订单编号`未付金额`预付类型`订单金额
            for(String item : items) {
            	String[] args =item.split("`");		
            	supCode =args[0];
            	
            	// All checked rows must share one supplier, and the first mismatch aborts before
            	// any service call. For example, S01, S01, S02 stops at the third row.
            	if(!Utils.isEmpty(oldSupCode)&&!oldSupCode.equals(supCode)) {
                     buff.setValue("msg", "请勾选相同供应商明细生成付款单");              
                     return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
            	}
                
            	dataIn.append();
            	dataIn.setValue("TBNo_", args[1]); 
            	// Amount_ takes the unpaid amount, PayType_ the prepay value and DAAmount_ the
            	// order amount, each as text taken from the checkbox.
            	dataIn.setValue("Amount_",args[2]); 
            	dataIn.setValue("PayType_",args[3]); 
            	dataIn.setValue("DAAmount_",args[4]); 
            	// The head supplier is written on every pass; because of the check above, it ends
            	// as the single supplier shared by all rows.
            	dataIn.head().setValue("SupCode_", supCode);
            	oldSupCode =supCode;
            }
            ServiceSign svr = FinanceServices.TAppTranAP.createAP.callLocal(this,dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                // On success the new slip number comes from the response head and is embedded in
                // the message as a link to its edit page.
                String apNo = svr.dataOut().head().getString("TBNo_");
                buff.setValue("msg", String.format("生成付款单成功，单号：<a href=\"TFrmPaidAP.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                        apNo, apNo));
            }
            return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
        }
    }

    /**
     * Queues the export of the reconciliation result, using the service id and export key from
     * checkDAToAPBill's link.
     */
    public IPage exportDABill() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportDABill");
    }

    // 显示采购明细
    public IPage showDADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", "按订单对账");
        header.setPageTitle("采购明细");
        String tbNo = getRequest().getParameter("tbNo");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询采购订单明细");
        // The order number comes straight from the request, so it is escaped before it goes into
        // the help text.
        section.addLine("采购单号：%s", escapeHtml(tbNo));

        ServiceSign svr = FinanceServices.TAppTranAP.getDetailDA.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        StringField it = new StringField(grid, "序", "It_", 2);
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        DoubleField col3 = new DoubleField(grid, "采购数量", "Num_");
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
        DoubleField col4 = new DoubleField(grid, "入库数量", "InNum_");
        DoubleField col7 = new DoubleField(grid, "欠交数量", "NotFNum");

        if (getClient().isPhone()) {
        	grid.addLine().addItem(new AbstractField[] {it, col2});
            grid.addLine().addItem(new AbstractField[] {col3,col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[] {col6,col4}).setTable(true);
            grid.addLine().addItem(new AbstractField[] {col7}).setTable(true);
        }

        // Moves to the first record so that the three toolbar values below are read from it.
        dataOut.first();
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("采购金额").setValue(dataOut.getDouble("TOriAmount_"));
        new StrongItem(section2).setName("付款金额").setValue(dataOut.getDouble("PayAmount_"));
        new StrongItem(section2).setName("未付金额").setValue(dataOut.getDouble("NotPayAmount_"));

        return jspPage;
    }

    // 显示进货明细
    public IPage showABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", "按订单对账");
        header.setPageTitle("进货明细");
        String purNo = getRequest().getParameter("purNo");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("采购订单号：%s", escapeHtml(purNo));

        ServiceSign svr = FinanceServices.TAppTranAP.getDetailIn.callLocal(this,
                DataRow.of("PurNo_", purNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "进货单号", "TBNo_", "It_");
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        DoubleField col3 = new DoubleField(grid, "采购数量", "DANum_");
        DoubleField col4 = new DoubleField(grid, "进货数量", "Num_");
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
        StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 5);
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, "备注", "Remark_");
        line1.getCell(1).setColSpan((grid.getMasterLine().getFields().size() - 1));
        
        if (getClient().isPhone()){
        	grid.addLine().addItem(new AbstractField[] {it, col2});
            grid.addLine().addItem(new AbstractField[]  {col1,col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]  {col4, col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[] {col6,col7}).setTable(true);
        }else {
        	grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
        // 统计金额
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    /**
     * 显示采购订单对应的付款明细
     */
    public IPage showAPDetail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", "按订单对账");
        header.setPageTitle("付款明细");

        String purNo = getRequest().getParameter("purNo");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("采购订单号：%s", escapeHtml(purNo));

        // Fetches the payment slip lines tied to the order passed as purNo. On failure the page
        // shows only the service message.
        ServiceSign callLocal = FinanceServices.TAppTranAP.getDetailAP.callLocal(this,
                DataRow.of("PurNo_", purNo));
        if (callLocal.isFail()) {
            page.setMessage(callLocal.message());
            return page;
        }

        DataSet ds = callLocal.dataOut();
        DataGrid dataGrid = page.createGrid(page.getContent(), ds);
        ItField itItField = new ItField(dataGrid);
        TBLinkField tbLink = new TBLinkField(dataGrid, "付款单号", "TBNo_");
        tbLink.setShortName("");

        DateField setTBDate = new DateField(dataGrid, "付款日期", "TBDate_");

        StringField bankName = new StringField(dataGrid, "账户名称", "BankName_", 6);
        StringField paidSubject = new StringField(dataGrid, "付款摘要", "Subject_", 8);

        DoubleField pidAmount = new DoubleField(dataGrid, "付款金额", "Amount_");
        StringField memo = new StringField(dataGrid, "备注", "Remark_", 8);

        // 手机端按行排列字段
        if (this.getClient().isPhone()) {
            dataGrid.addLine().addItem(itItField, tbLink);

            dataGrid.addLine().addItem(setTBDate, bankName).setTable(true);

            dataGrid.addLine().addItem(pidAmount).setTable(true);

            dataGrid.addLine().addItem(paidSubject);

            dataGrid.addLine().addItem(memo);
        }
        /**
         * 合计付款金额，显示在工具栏中
         */
        SumRecord sumRecord = new SumRecord(ds);
        sumRecord.addField("Amount_");
        sumRecord.run();

        UISheetLine lineTColor = new UISheetLine(toolbar);
        new StrongItem(lineTColor).setName("金额").setValue(sumRecord.getDouble("Amount_"));
        return page;
    }


    /**
     * 付款单插件接口声明
     */
    public interface TFrmPaidAP_ModifyXiaoxiang extends PluginsImpl {
        /**
         * add按钮
         *
         * @param handle 当前会话
         * @param page   页面
         * @param dr     数据行
         */
        void addButton(IHandle handle, UICustomPage page, DataRow dr);

        /**
         * 取得密码
         */
        String getPassword(IHandle handle);

    }

    /**
     * Shows and edits one slip whose number is read through the TFrmPaidAP.modify buffer. It
     * downloads the slip and builds the head form. If the request carries a status button value,
     * it performs that change (or goes to changeAPHead for "change") and redirects back with a
     * message. Otherwise it downloads the slip again and renders the detail grid, toolbar links,
     * the payment and sign-off dialogs, and footer buttons chosen by the current status.
     */
    public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmPaidAP.css");

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");

        // 是否启用账套标识
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        OurInfoEntity ourinfo = OurInfoList.get(getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        // True for either of the two hard-coded corp numbers. It adds the order amount and pay
        // scale columns to the grid.
        boolean is212011 = "212011".equals(getCorpNo()) || "212016".equals(getCorpNo());
        // 付款申请单推付款单方式是否开启
        boolean enablePFControlAP = EnablePFControlAP.isOn(this);

        // 取出单号
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify");
        // The buffer is opened outside try-with-resources and closed in the finally block, so
        // every return path, including each early redirect, releases it.
        try {
            // 修改页插件
            Optional<TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginsFactory.getPluginsOne(this, TFrmPaidAP_ModifyXiaoxiang.class);
            // 取得传递参数
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means neither the request nor the buffer supplied a slip number, so
            // nothing can be loaded.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的付款单单号！");
                return jspPage;
            }

            // 下载单据数据
            ServiceSign svr1 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // This first download fills the form, so that the buttons below can be chosen from the
            // stored status before any requested status change runs.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 创建表单
            UIFormVertical form = jspPage.createForm();
            form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setRecord(dataOut.head());
            form.setAction("TFrmPaidAP.modify");
            form.addGroup("基本信息");
            new StringField(form, "付款单号", "TBNo_").setReadonly(true);
            // PayType_, Status_ and TB_ are posted as hidden fields, and TB_ is always set to AP.
            new StringField(form, "PayType_", "PayType_").setHidden(true);
            new StringField(form, "单据状态", "Status_").setHidden(true);
            new StringField(form, "单别", "TB_").setValue(TBType.AP.name()).setHidden(true);

            // Supplier payees (PayType_ 0) get a code and name field with the supplier dialog,
            // which becomes read-only without a dialog when payment requests control slips. Staff
            // payees show only a read-only name.
            if (dataOut.head().getInt("PayType_") == 0) {
                CodeNameField objCodeField = new CodeNameField(form, "付款对象", "ObjCode_").setNameField("ObjName_");
                objCodeField.setReadonly(enablePFControlAP);
                // 启用付款申请推付款单时，付款对象为只读
                if (!enablePFControlAP) {
                    objCodeField.setDialog(DialogConfig.showSupDialog());
                }
            } else {
                new StringField(form, "付款对象", "ObjName_").setReadonly(true);
            }

            new StringField(form, "账户名称", "BankName_").setReadonly(true).setDialog("showsaBankNameDialog");
            StringField fdsubject = new StringField(form, "付款摘要", "Subject_");
            fdsubject.setShowStar(true).setPlaceholder("请输入付款摘要");
            // 付款摘要
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
            new DateField(form, "付款日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DateField(form, "应付日期", "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            DoubleField fdOriAmount = new DoubleField(form, "付款金额", "OriAmount_");
            // Currency, rate and original-amount fields appear only when the FrmCurrencyRate menu
            // exists. Point1_ and Point2_ hold the decimal places of the slip currency and of the
            // default currency; each is 0 when its currency record is missing.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField currencyField = new StringField(form, "币别", "Currency_");
                currencyField.setReadonly(true);
                DoubleField exRateField = new DoubleField(form, "汇率", "ExRate_");
                exRateField.setReadonly(true);
                DoubleField amountField = new DoubleField(form, "原币金额", "Amount_");
                amountField.setReadonly(true);
                // 原币小数位精度
                DoubleField point1Field = new DoubleField(form, "原币小数位", "Point1_");
                point1Field.setHidden(true);
                int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                form.current().setValue("Point1_", point1);
                // 母币小数位精度
                DoubleField point2Field = new DoubleField(form, "母币小数位", "Point2_");
                point2Field.setHidden(true);
                int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                form.current().setValue("Point2_", point2);
            }
            // 供应商银行
            if (dataOut.head().getInt("PayType_") == 0) {
                StringField col = new StringField(form, "供应商银行", "SupAccountBank_");
                if (!enablePFControlAP) {
                    col.setDialog("selectSupBank", dataOut.head().getString("ObjCode_"));
                    col.getDialog().setInputId("SupAccountBank_,SupAccountNo_");
                }
                col.setReadonly(true);
            } else {
                StringField col = new StringField(form, "员工银行", "SupAccountBank_");
                col.setReadonly(true);
            }

            // 银行帐号
            new StringField(form, "银行帐号", "SupAccountNo_").setReadonly(true);
            // 户名
            new StringField(form, "户名", "SupPayeeName_").setReadonly(true);

            // 查询接受短信验证码手机
            String bankName = dataOut.head().getString("BankName_");
            // Finds the bank configuration by account name and resolves the configured bean's
            // class only to give Gson a target type. It then reads the reserved phone from the
            // parsed BankConfig. Any failure, such as no config row, an unknown bean or unreadable
            // JSON, leaves phone empty, and an empty phone later fails payAP's 11-digit check when
            // code verification is on.
            try {
                BankConfigInfoEntity config = EntityOne.open(this, BankConfigInfoEntity.class,
                                (Consumer<SqlWhere>) sqlWhere -> sqlWhere.eq("Name_", bankName))
                        .get();
                var configClass = Application.getBean(config.getConfigClass_(), Object.class).getClass();
                BankConfig bankConfig = (BankConfig) new Gson().fromJson(config.getConfigContent_(), configClass);
                form.current().setValue("phone", bankConfig.getPhoneNum());
            } catch (Exception exception) {
                form.current().setValue("phone", "");
            }

            fdOriAmount.setReadonly(true);
            new CodeNameField(form, "经手人", "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
            new StringField(form, "备注", "Remark_");
            new BooleanField(form, "冲抵账款", "Offset_");
            new BooleanField(form, "冲账完成", "OffsetStatus_");
            // --- 其他信息
            form.addGroup("其他信息");
            new StringField(form, "付款类型", "PayType").setReadonly(true).createText((record, html) -> {
                html.print(record.getInt("PayType_") == 0 ? "企业" : "个人");
            });
            CodeNameField fdAccCode = new CodeNameField(form, "现金流量", "CashCode_");
            fdAccCode.setNameField("CashName_");
            fdAccCode.setDialog("showCashFlowDialog");
            fdAccCode.setReadonly(true);
            if (isEnableAccBook) {
                new CodeNameField(form, "会计科目", "AccCode_").setNameField("AccName_").setDialog("showAccountEditDialog");
            }
            new StringField(form, "管理编号", "ManageNo_");
            new StringField(form, "对账单号", "BillNo_").setReadonly(true);
            new UserField(form, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new StringField(form, "更新时间", "UpdateDate_").setReadonly(true);
            new UserField(form, "建档人员", "AppUser_", "AppName").setReadonly(true);
            new StringField(form, "建档时间", "AppDate_").setReadonly(true);

            // Buttons depend on the stored status. Effective slips get revoke (the ordinal of 未生效)
            // and change. Slips in sign-off get revoke with the ordinal of 已送签. Drafts get save
            // (an AJAX call to saveData), make effective, and void. Button values are enum
            // ordinals, which the handling below maps back to TBStatusEnum.
            TBStatusEnum statusEnum = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            if (statusEnum == TBStatusEnum.已生效) {
                form.getButton("撤销", "status").setValue(String.valueOf(TBStatusEnum.未生效.ordinal()))
                        .setOnclick("updateStatus()")
                        .setCssClass("revoke");
                form.getButton("变更", "status").setValue("change");
            } else if (statusEnum == TBStatusEnum.已送签) {
                form.getButton("撤销", "status").setValue(String.valueOf(TBStatusEnum.已送签.ordinal()))
                        .setOnclick("updateStatus()")
                        .setCssClass("revoke");
            } else if (statusEnum == TBStatusEnum.未生效) {
                form.getButton("保存", "status").setValue("save").setOnclick("saveTran('TFrmPaidAP.saveData',this)").setCssProperty("type", "button");
                form.getButton("生效", "status").setValue(String.valueOf(TBStatusEnum.已生效.ordinal())).setOnclick("updateStatus()");
                form.getButton("作废", "status").setValue(String.valueOf(TBStatusEnum.已作废.ordinal())).setType("button").setOnclick("cancelAlter(this)");
            }

            // A non-empty status parameter means one of those buttons was pressed; "change"
            // redirects straight to the head change page with the slip number.
            String submit = getRequest().getParameter("status");
            TBStatusEnum updateStatus = TBStatusEnum.未生效;
            if (!Utils.isEmpty(submit)) {
                // 变更单据
                if ("change".equals(submit)) {
                    return new RedirectPage(this, "TFrmPaidAP.changeAPHead").put("TBNo_", tbNo);
                }

                // The ordinal written by the button maps back to the same constant. Any other
                // non-numeric value would throw NumberFormatException here.
                updateStatus = TBStatusEnum.values()[Integer.parseInt(submit)];
                // 撤销送签中的单据
                if (updateStatus == TBStatusEnum.已送签) {
                    ServiceSign svr2 = FinanceServices.TAppTranAP.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr2.isFail()) {
                        updateStatus = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                        buff.setValue("msg", String.format("单据签核失败，原因：%s", svr2.dataOut().message()));
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    } else {
                        buff.setValue("msg", "单据撤销成功！");
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    }
                } else {
                    // Every other target goes through update_status. name supplies the verb for
                    // the message: 撤销 for 未生效, 生效 for 已生效, and 作废 otherwise.
                    ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    String name = "作废";
                    if (updateStatus == TBStatusEnum.未生效) {
                        name = "撤销";
                    } else if (updateStatus == TBStatusEnum.已生效) {
                        name = "生效";
                    }

                    if (svr2.isFail()) {
                        updateStatus = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                        buff.setValue("msg", String.format("单据%s失败，原因：%s", name, svr2.dataOut().message()));
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    } else if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                        jspPage.addScriptCode(html -> html.println("$('button').val('%s');", TBStatusEnum.已送签.ordinal()));
                        buff.setValue("msg", "单据送签成功！");
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    } else {
                        buff.setValue("msg", String.format("单据%s成功！", name));
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    }
                }
            }

            // Reloaded after the status branch, so that the grid and the toolbar reflect the
            // latest stored data; setRecord swaps the fresh head into the form.
            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }

            dataOut = svr3.dataOut();
            form.setRecord(dataOut.head());
            // 处理单据状态
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // 引用特定的js文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            // page_main receives the status as a number, and initTran receives the user's
            // auto-save interval from TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("initTabModel();");
                html.println("page_main(%s);", form.current().getInt("Status_"));
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 付款弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='payAP' style='display: none;'>");
                html.println("<p style='padding: 0 1rem 1rem 1rem;'>注：此处请输入密码, 点击确认之后将进行付款</p>");
                html.println("<form method='post' action='TFrmPaidAP.payAP' class='sendVerifyCodeForm'>");
                // 银行
                html.println("<div><label>银行：</label><input type='text' id='bankName' name='bankName' value='%s'></div>",
                        form.current().getString("BankName_"));

                // 密码
                html.println("<div><label>密码：</label><input autocomplete='off' name='password' id='password' type='password'></div>");
                if (EnableVerifyCodePay.isOn(this)) {
                    // 手机号码
                    html.print("<input type='hidden' name='phone' value='%s' />", form.current().getString("phone"));
                    if (form.current().getString("phone").length() != 11) {
                        html.println("<div class='phoneDiv'><label>手机号：</label><input name='phone_view' id='phone' type='text' value='%s' ></div>", form.current().getString("phone"));
                    } else {
                        html.println("<div class='phoneDiv'><label>手机号：</label><input name='phone_view' id='phone' type='text' value='%s' ></div>", Utils.confused(form.current().getString("phone"), 3, 4));
                    }
                    // 发送验证码
                    html.println("<div class='sendVerifyCodeDiv'><label>验证码：</label><input name='code' id='code' type='text' ><button type='button' onclick=\"getSendVerifyCode('%s')\">获取验证码</button></div>", form.current().getString("phone"));
                }
                // 确认
                html.println("<div style='margin: 0.5em;'><button name='payAP'>确认</button></div>");
                html.println("</form>");
                html.println("</div>");
            });


            // 流程处理-审核弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                // 填写签核备注
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                // 提示
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmPaidAP.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流提醒页面
            UICustomPage pageWorkFlow = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (pageWorkFlow != null) {
                return pageWorkFlow;
            }


            // 表单-开始
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmPaidAP.deleteBody");
            // 提交审核隐藏域
            if (status == TBStatusEnum.已送签) {
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
            }
            // --- grid
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 lets up to that many lines show on a single page.
            grid.getPages().setPageSize(10000);

            // 工具 - 删除
            OperaField fdDelete = new OperaField(null);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, link) -> {
                link.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s)", record.getInt("It_")));
            });

            // Amounts are locked when payment requests control slips or the slip is not a draft.
            // The subject, account and auxiliary fields lock by status alone.
            boolean readonly = enablePFControlAP || status != TBStatusEnum.未生效;
            // -
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            // 付款摘要
            StringField col1 = new StringField(grid, "付款摘要", "Subject_", 8);
            col1.setReadonly(status != TBStatusEnum.未生效);
            // 付款金额
            DoubleField col2 = new DoubleField(grid, "付款金额", "Amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(readonly);
            // 判断该功能模块对应的菜单是否存在
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // 采购单号
                new StringField(grid, "采购单号", "DANo_", 5).setReadonly(true);
            }
            // 联查源单
            TBLinkField col4 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            // 源单金额
            DoubleField col5 = new DoubleField(grid, "冲账金额", "BillAmount_", 5);
            // 科目代码
            StringField accCode = new StringField(grid, "科目代码", "AccCode_", 0);
            accCode.setReadonly(status != TBStatusEnum.未生效);
            accCode.setShortName("");
            // 科目名称
            StringField accName = new StringField(grid, "科目名称", "AccName_", 6);
            accName.setReadonly(status != TBStatusEnum.未生效);
            // 核算代码
            StringField objCode = new StringField(grid, "辅助代码", "ObjCode_", 0);
            objCode.setReadonly(status != TBStatusEnum.未生效);
            objCode.setShortName("");
            // 核算名称
            StringField objName = new StringField(grid, "辅助核算", "ObjName_", 6);
            // 选择科目
            String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
            accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
            // 方向
            StringField drCr = new StringField(grid, "方向", "DrCr_", 4);
            // Drafts get an editable DrCr_ input per row that carries the account code as data;
            // other statuses show the direction as plain text.
            drCr.createText((record, html) -> {
                if (status != TBStatusEnum.未生效) {
                    html.print("%s", record.getString("DrCr_"));
                } else {
                    html.print("<input");
                    html.print(" id='DrCr_%s'", record.dataSet().recNo());
                    html.print(" value='%s' data_code_='%s'", record.getString("DrCr_"), record.getString("AccCode_"));
                    html.print(" style='border: 1px solid #dcdcdc;'");
                    html.print(" type='text' name='DrCr_' autocomplete='off'");
                    html.print(">");
                }
            });

            objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
            objName.setReadonly(status != TBStatusEnum.未生效);

            StringField col9 = new StringField(grid, "对账单号", "CPNo", 6);
            // The reconciliation link reads as number-sequence, for example CP001-2, and appears
            // only when CPNo_ has a value.
            col9.createText((ds, html) -> {
                if (ds.hasValue("CPNo_")) {
                    html.println("<a href=\"FrmTranCPBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
                            ds.getString("CPNo_"), ds.getString("CPNo_"), ds.getString("CPIt_"));
                }
            });

            StringField col6 = new StringField(grid, "户名", "BankAccount_", 4);
            StringField col7 = new StringField(grid, "银行账号", "BankNo_", 10);
            StringField col8 = new StringField(grid, "银行名称", "BankName_", 9);
            RadioField col10 = new RadioField(grid, "交易状态", "TradeStatus_", 5).add(Apcashb.TradeStatus.values());
            StringField col11 = new StringField(grid, "交易结果", "TradeInfo_", 6);

            if (is212011) {
                // 采购金额
                new DoubleField(grid, "采购金额", "DAAmount_");

                // 付款比例 pay scale
                new StringField(grid, "付款比例", "PayScale_", 4);
            }

            // The management number column appears only when an ARAPSearchCondition bean is
            // registered.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                var materialList = Application.getBean(ARAPSearchCondition.class);
                if (materialList != null) {
                    // 管理编号
                    new StringField(grid, "管理编号", "ManageNo_", 6);
                }
            }

            // Deletion is offered only on draft supplier slips that payment requests do not
            // control. A row gets its link when it has a bill amount, or when it has an amount
            // while more than one row has a non-zero amount, and in both cases only when it has no
            // BillNumber_. With rows of 100 and 0, apCount is 1, so the 100 row gets no link
            // unless BillAmount_ is set.
            if (status == TBStatusEnum.未生效 &&
                    dataOut.head().getInt("PayType_") == 0 && !enablePFControlAP) {
                long apCount = dataOut.records().stream().filter(ds -> ds.getDouble("Amount_") != 0).count();
                if (status == TBStatusEnum.未生效) {
                    fdDelete.createUrl((record, link) -> {
                        if ((record.getDouble("BillAmount_") != 0 || record.getDouble("Amount_") != 0 && apCount > 1)
                                && !record.hasValue("BillNumber_")) {
                            link.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s,'',deleteCall)",
                                    record.getInt("It_")));
                        }
                    });
                    grid.addComponent(fdDelete);
                }
                grid.addComponent(fdDelete);
            }

            new StringField(grid, "对账单号", "CPNo_");
            new StringField(grid, "对账单序", "CPIt_");

            // Effective slips get a change link on each line that has no source number; it leads
            // to changeAPDetail with the slip and line.
            OperaField fdOpera = null;
            if (status == TBStatusEnum.已生效) {
                fdOpera = new OperaField(grid);
                fdOpera.setWidth(3);
                fdOpera.setShortName("");
                fdOpera.createUrl((record, link) -> {
                    if (Utils.isEmpty(record.getString("SrcNo_"))) {
                        link.setSite("TFrmPaidAP.changeAPDetail");
                        link.putParam("TBNo_", record.getString("TBNo_"));
                        link.putParam("It_", record.getString("It_"));
                    }
                });
            }

            // 手机版
            if (this.getClient().isPhone()) {
                if (readonly) {
                    grid.addLine().addItem(it, col1);
                } else {
                    grid.addLine().addItem(it, col1, fdDelete);
                }
                grid.addLine().addItem(col2, col9).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }

            // 工具栏
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            PageHelp.get(toolbar, "TFrmPaidAP.modify");

            // 合计
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                String supCode = dataOut.head().getString("ObjCode_");
                // 总金额
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section3).setName("总金额").setValue(totalAmount).setId("totalAmount");

                // 此供应商的应付账款
                ServiceSign svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this,
                        DataRow.of("SupCode_", supCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                double apAmount = -svr.dataOut().head().getDouble("APAmount_");
                // 从缓存判断冲减欠款的金额
                String redisAmount = Redis.getValue(String.join("-", this.getCorpNo(), supCode, tbNo));
                if (!Utils.isEmpty(redisAmount)) {
                    apAmount = Double.parseDouble(redisAmount);
                }
                UIComponent line5 = new UIComponent(section3);
                new StrongItem(line5).setName("应付账款").setValue(apAmount).setId("apAmount");
            }

            TBStatusEnum status2 = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // 选择源单据的供应商
            String supCode = dataOut.head().getString("ObjCode_");
            UISheetUrl section = new UISheetUrl(toolbar);

            // Importing purchase orders is offered only for drafts when the FrmCheckOrderBill menu
            // exists; the link passes the supplier and the slip to selectDA.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status2 == TBStatusEnum.未生效) {
                // 导入采购订单
                section.addUrl().setName("导入采购订单").setSite("TFrmPaidAP.selectDA")
                        .putParam("supCode", supCode).putParam("tbNo", tbNo);
            }

            // Effective slips offer direct voiding. For users with execute rights on
            // acc.data.input, they also offer a voucher link: to the source-records page for the
            // slip date when ToAccNo_ is empty, otherwise to voucher <ToAccNo_>-1.
            if (status2 == TBStatusEnum.已生效) {
                // 直接作废
                section.addUrl().setSite("TFrmPaidAP.updateStatus3").setName("直接作废").putParam("tbNo", tbNo);
                // 查看会计凭证
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord accUrl = FinanceTools.FrmSourceRecordsUrl(TBType.AP.name(), tbNo, tbDate, tbDate);
                        section.addUrl(accUrl);
                    } else {
                        UrlRecord accUrl = section.addUrl();
                        accUrl.setName("查看会计凭证");
                        accUrl.setSite("TFrmAccBook.modify");
                        accUrl.putParam("tbNo", String.format("%s-1", accNo));
                        accUrl.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            if (status2 == TBStatusEnum.已送签 && dataOut.head().getBoolean("ExistWorkFlow_")) {
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            if (status2 != TBStatusEnum.已作废) {
                // 夹带附档
                section.addUrl().setName("夹带附档")
                        .setSite("TFrmPaidAP.uploadFile").putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status2.ordinal()))
                        .setTarget("_blank");
            }

            UISheetLine sheetLine = new UISheetLine(toolbar);
            sheetLine.setCaption("运费余额");
            // Each FrmThreeMergeWay_Execute plugin may add menu entries and fill the freight
            // balance line, given the payee code from the second download.
            List<FrmThreeMergeWay_Execute> threePlugins = PluginsFactory.getPluginsList(this, FrmThreeMergeWay_Execute.class);
            threePlugins.forEach(item -> item.execute_attachMenu(this, section,
                    svr3.dataOut().head().getString("ObjCode_"), sheetLine));

            // 打印报表
            if (dataOut.size() > 0) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印报表");
                UrlRecord printUrl = section3.addUrl();
                printUrl.setName("财务支出报表");
                printUrl.setSite("TFrmPaidAP.sendPrint");
                printUrl.putParam("service", svr1.id());
                printUrl.putParam("key", svr1.getExportKey());
                printUrl.putParam("tbNo", tbNo);
                printUrl.putParam("status", dataOut.head().getString("Status_"));
                printUrl.putParam("class", "TExportPaidAP");
                printUrl.putParam("printClassName", "TRptPaidAP");
            }

            // 操作按钮：添加
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");

            // flowIt from the request identifies the sign-off step for the workflow buttons.
            String flowIt = getRequest().getParameter("flowIt");
            // Drafts that payment requests do not control can add lines, and supplier slips with
            // offsetting on can also import reconciliation lines through selectCP. Effective slips
            // at FPL-origin corps, for users with finish rights, look up the bank record for the
            // payment buttons.
            if (status == TBStatusEnum.未生效 && !enablePFControlAP) {
                // 增加，传入付款摘要字段的id
                footer.addButton("增加", "javascript:appendAP('%s')".formatted(fdsubject.getField()));
                if (dataOut.head().getBoolean("Offset_") && dataOut.head().getInt("PayType_") == 0) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.selectCP").putParam("supCode", dataOut.head().getString("SupCode_"))
                            .putParam("tbNo", tbNo);
                    footer.addButton("导入冲账明细", url.getUrl());
                }
            } else if (status == TBStatusEnum.已生效 && ps.isFinish()) {
                if (ourinfo.getOriginal_() == Original.FPL) {
                    ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, new DataRow().setValue("Name_", bankName));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    // 银行信息
                    DataSet bankDataOut = svr.dataOut();
                    // needPwd is true only when Automatic_ is "1" and DealType_ is non-zero; payAP
                    // repeats the same test on the posted bank.
                    boolean needPwd = "1".equals(bankDataOut.getString("Automatic_")) && bankDataOut.getInt("DealType_") != 0;
                    if (EnableElectronicPayment.isOn(this)) {
                        footer.addButton("付款", String.format("javascript:payAP(%s)", needPwd));
                    }
                    // The second payment button needs every line that has a SrcNo_ to start with
                    // the TC type name. allMatch over no such lines is true, so a slip with no
                    // source numbers also qualifies.
                    boolean match = dataOut.records().stream().filter(row -> row.hasValue("SrcNo_")).allMatch(row -> row.getString("SrcNo_").startsWith(TBType.TC.name()));
                    if (match && EnableElectronicPayment.isOn(this)) {
                        String alipayUrl = UrlRecord.builder("FrmFplAlipayPage").put("tbNo", tbNo).build().getUrl();
                        footer.addButton("支付宝付款", alipayUrl);
                    }
                }
            } else if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmPaidAP.check");
            }
            // 增加单据
            if (status == TBStatusEnum.已生效 && ps.isAppend() && !enablePFControlAP) {
                footer.addButton("增加单据", "TFrmPaidAP.append");
            }

            // 插件追加按钮
            if (pluginsOne.isPresent()) {
                pluginsOne.get().addButton(this, jspPage, DataRow.of("tbNo", tbNo, "supCode", supCode, "status", status));
            }

            // 显示提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    // 作废付款单
    public IPage updateStatus3() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = FinanceServices.TAppTranAP.directUpdateStatus.callLocal(this, DataRow.of("TBNo_", tbNo));
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : "单据作废成功！");
            return new RedirectPage(this, "TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    // 发起付款申请
    public IPage payAP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "单号为空，请重新进入该页面！");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            if (!ps.isFinish()) {
                buff.setValue("msg", "您没有付款权限");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            String password = getRequest().getParameter("password");
            if (Utils.isEmpty(password)) {
                buff.setValue("msg", "密码不允许为空！");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            String bankName = jspPage.getValue(buff, "bankName");
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, new DataRow().setValue("Name_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 验证码
            String phone = jspPage.getValue(buff, "phone");
            if (EnableVerifyCodePay.isOn(this) && phone.length() != 11) {
                buff.setValue("msg", "银行预留手机号为无效手机号，请选择其他付款方式!");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }
            String code = getRequest().getParameter("code");
            if (EnableVerifyCodePay.isOn(this) && Utils.isEmpty(code)) {
                buff.setValue("msg", "验证码不允许为空!");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }
            
            DataSet dataOut = svr.dataOut();
            // Example: Automatic_ "1" with DealType_ 2 needs a password and calls the pay service.
            // Automatic_ "0" never does, and returns the 付款成功 message without a call.
            boolean needPassword = "1".equals(dataOut.getString("Automatic_")) && dataOut.getInt("DealType_") != 0;
            if (!needPassword) {
                buff.setValue("msg", "付款成功");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            ServiceSign paySvr = null;
            // The pay service receives phone and code only when code verification is on.
            if (EnableVerifyCodePay.isOn(this)) {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this, DataRow.of("TBNo_", tbNo, "pwd", password, "phone", phone, "code", code));
            } else {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this, DataRow.of("TBNo_", tbNo, "pwd", password));
            }
            if (paySvr.isFail()) {
                buff.setValue("msg", String.format("%s 付款申请提交失败， %s", tbNo, paySvr.message()));
            } else {
                buff.setValue("msg", String.format("%s 付款申请提交成功，请等待银行信息返回!", tbNo));
            }
            return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Lists the purchase orders of the supplier given as supCode through searchDABill, so that
     * chosen orders can be added to the slip given as tbNo. Dates default to the current month and
     * status to 待付款. Checked rows post to appendDAToAP.
     */
    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置左边按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.modify", "修改");
        header.setPageTitle("选择订单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine("查询付款供应商对应采购订单进行冲账");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            String arNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAP.selectDA");

            // 供应商
            BatchCache<SupInfoEntity> cusList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The supplier's short name comes from a batch cache. It is stored in both the form
            // row and the buffer, so it survives re-submits of the search.
            String supName = cusList.getOrDefault(SupInfoEntity::getShortName_, supCode);
            AbstractField fdSupName = new StringField(search, "供应商简称", "SupName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);

            // 日期范围
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            // 其它条件
            new StringField(search, "单据编号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");

            // 状态选择
            OptionField fdStatus = new OptionField(search, "状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待付款");
            fdStatus.put("1", "已付款");
            fdStatus.put("2", "未入库");
            search.current().setValue(fdStatus.getField(), "0");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The supplier restricts the search, and the form's values are added on top of it.
            DataRow headIn = DataRow.of("SupCode_", supCode);
            headIn.copyValues(search.current());

            ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("TFrmPaidAP.appendDAToAP");
            // The slip number read as tbNo is posted as apNo, which is where appendDAToAP reads
            // it.
            form1.addHidden("apNo", arNo);
            form1.setId("form2");

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Checkbox value: order number, order amount, unpaid amount and ManageNo_, joined
                // by backticks; appendDAToAP reads them by position.
                html.print("<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("TBNo_"),
                        record.getDouble("Amount_"),
                        record.getDouble("NotPayAmount_"),
                        record.getString("ManageNo_"));
            });
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "采购单号", "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            String fieldName = "212011".equals(getCorpNo()) || "212016".equals(getCorpNo()) ? "预付方式" : "管理编号";
            var col3 = new StringField(grid, fieldName, "ManageNo_", 5);
            var col4 = new DoubleField(grid, "订单金额", "Amount_");
            var col6 = new DoubleField(grid, "入库金额", "ABAmount_");
            var col7 = new DoubleField(grid, "付款金额", "APAmount_");
            var col8 = new DoubleField(grid, "未付金额", "NotPayAmount_");
            var col5 = new StringField(grid, "备注", "Remark_", 8);

            // 配置表格显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col5);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the checked orders to slip apNo. It opens the slip with TranAPRecord, then for each
     * order either adds the amount to the existing line with the same DANo_ or appends a new line.
     * The whole set is then saved through TAppTranAP.save, and the user returns to selectDA with a
     * message.
     */
    public IPage appendDAToAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA");
                TranAPRecord obj = new TranAPRecord(this);) {
            String[] items = getRequest().getParameterValues("chkBoxName");
            String apNo = getRequest().getParameter("apNo");
            if (items == null) {
                buff.setValue("msg", "请先勾选需要导入的订单");
                return new RedirectPage(this, "TFrmPaidAP.selectDA");
            }
            // 表体正常以服务返回为准，此处只对同DA单号不进行重复添加
            DataSet ds = obj.open(apNo);
            boolean is212011 = "212011".equals(getCorpNo()) || "212016".equals(getCorpNo());
            for (String item : items) {
                String[] arr = item.split("`");
                String odNo = arr[0]; // 单号
                double daAmount = Utils.strToDoubleDef(arr[1], 0); // 总金额
                double notPayAmount = Utils.strToDoubleDef(arr[2], 0); // 未付款金额
                // 若存在预付金比例，取按订单预付的比例折算
                double payType = 1;
                if (arr.length > 3) {
                    payType = Utils.strToDoubleDef(arr[3], 0);
                }
                // 若比例大于1或为0，默认还是按100%计算
                if (payType > 1 || payType <= 0) {
                    payType = 1;
                }
                double amount = notPayAmount;
                // For the two corps, an order with nothing paid yet (order amount equals unpaid
                // amount) is charged only its ratio, so 1000 unpaid at 0.3 adds 300. A partly paid
                // order adds its full unpaid amount.
                if (is212011 && daAmount == notPayAmount) {
                    // 这里金额都根据预付方式进行折分
                    amount = notPayAmount * payType;
                }

                // An order already on the slip has its amount increased instead of getting a
                // second line; an existing 300 plus 700 becomes 1000.
                if (ds.locate("DANo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + amount);
                } else {
                    ds.append();
                    // A new line's It_ is its record number after the append, so added lines
                    // continue the sequence by position.
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", "采购订单冲账" + odNo);
                    ds.setValue("Amount_", amount);
                    ds.setValue("DANo_", odNo);
                }
            }

            ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "订单导入完成");
            }
            return new RedirectPage(this, "TFrmPaidAP.selectDA");
        }
    }

    // 导出 pdf
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AP.name())) {
            TranAPReport export = new TranAPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * AJAX save for the modify page. It parses the posted JSON, reloads the stored slip and copies
     * the posted head over it. For each posted line it copies only the listed fields onto the
     * stored line with the same It_. A ResultMessage is written to the response, and its data is
     * "reload" when the supplier changed.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        // 生成ap表数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo = "";
        // The buffer is needed only for the slip number and is closed before the service calls.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        final LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAP.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        final DataSet dataOut = svr1.dataOut();
        // 判断供应商是否改变
        boolean changeSup = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));

        dataOut.head().copyValues(dataSet.head());
        // The offset flags are set again from getBoolean after the bulk copy.
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));

        // Only these line fields are taken from the post; stored columns outside the list, such as
        // TradeStatus_, keep their downloaded values.
        var defs = new FieldDefs();
        for (var code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_", "CPNo_", "CPIt_",
                "BankAccount_", "BankNo_", "BankName_", "SrcNo_")) {
            defs.add(code);
        }

        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));

        // 从前找到后，更新金额
        dataSet.first();
        // Every posted line needs a numeric amount and a matching stored It_. The first failure
        // stops the save and names that line's number.
        while (dataSet.fetch()) {
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format("序%s【付款金额】栏位必须填写数字，请检查是否有空格或其它字符！", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Writes into the stored record that locate just positioned on.
            dataOut.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            if (changeSup) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Adds one line with the given subject and amount through tranBappend, after checking that the
     * amount is numeric. A service failure throws WorkingException instead of redirecting with a
     * message.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 参数接收
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");
        // 缓存接收
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额不为数字，请重新输入！");
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
            }

            ServiceSign svr = FinanceServices.TAppTranAP.tranBappend.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "subject", subject, "amount", amount));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Deletes line it of the buffered slip through TranAPRecord. When that line came from a
     * payment request (PFNo_), a QueueAPCashApply message with status 已作废 and the request number
     * and line is queued after a successful delete. The ResultMessage is always marked true, and
     * only its text tells whether the delete worked.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAP.modify"); TranAPRecord obj = new TranAPRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));
            String it = getRequest().getParameter("it");
            DataSet ds = obj.open(tbNo);
            DataRow msg = DataRow.of("APNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // The payment request fields are captured before the delete, because the line is gone
            // afterwards.
            if (ds.locate("It_", it))
                msg.copyValues(ds.current(), "PFNo_", "PFIt_");
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
                if (msg.hasValue("PFNo_"))
                    new QueueAPCashApply().append(this, msg);
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Shows the new-slip form, which posts to appendSave. The bank defaults to the default bank,
     * the subject to the default AP summary, both dates to today, the handler to the user, and
     * offset to on. A code parameter preloads the supplier, its currency and rate (1.0 when the
     * currency is missing), and the supplier's payable as both the payable and the amount. When
     * payment requests control slips, the method redirects to the list instead.
     */
    public IPage append() throws SupNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle("付款单建立");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine("账户名称、供应商名称、付款摘要不允许为空！");
        section0.addLine("本单付款金额若不填则默认取值供应商应付账款！");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                .setTarget("_blank");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
            if (EnablePFControlAP.isOn(this)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
                    buff2.setValue("msg", String.format("已开启【%s】，不允许手动建立付款单", "付款单必须通过付款申请单建立"));
                    return new RedirectPage(this, "TFrmPaidAP");
                }
            }
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_append.js");
            jspPage.addScriptFunction(html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));

            String code = getRequest().getParameter("code");

            // 选项信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAP.appendSave");
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));
            DataRow init = search.current();

            // 基础信息
            StringField fdbankName = new StringField(search, "账户名称", "bankName");
            fdbankName.setShowStar(true).setPlaceholder("请选择银行账户");
            fdbankName.setDialog("showsaBankNameDialog");
            fdbankName.setReadonly(true);
            ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
            if (svr.isOk()) {
                search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
            }

            CodeNameField fdCode = new CodeNameField(search, "供应商名称", "objCode");
            fdCode.setNameField("objName").setDialog("clickShowSupDialog");
            fdCode.setShowStar(true).setPlaceholder("请选择供应商");
            fdCode.setRequired(true).setReadonly(true);

            StringField fdsubject = new StringField(search, "付款摘要", "subject");
            fdsubject.setShowStar(true).setPlaceholder("请输入付款摘要");
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
            EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                    where -> where.eq("EnableAP_", true).eq("IsDefault_", true));
            if (open.isPresent()) {
                search.current().setValue("subject", open.get().getName_());
            }

            new DoubleField(search, "应付账款", "APAmount_").setReadonly(true);
            search.current().setValue("APAmount_", 0);

            AbstractField fdOriAmount = new StringField(search, "付款金额", "oriAmount").setAutofocus(true);
            fdOriAmount.setOninput("payAmountModify(this)");

            DateField fdTbDate = new DateField(search, "付款日期", "tbDate");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdTbDate.getField(), new FastDate().toString());

            DateField fdDueDate = new DateField(search, "应付日期", "dueDate");
            fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdDueDate.getField(), new FastDate().toString());

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);

                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                search.current().setValue(fdExRate.getField(), 0);
            }

            CodeNameField fdSalesCode = new CodeNameField(search, "经手人", "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
            fdSalesCode.setReadonly(true);

            BooleanField fdOffset = new BooleanField(search, "冲抵应付款", "offset");
            init.setValue(fdOffset.getField(), true);

            // Without cash offset enabled, a 冲账完成 checkbox starts checked. With it enabled, the
            // field is absent and appendSave stores false.
            if (!EnableAPCashOffset.isOn(this)) {
                BooleanField fdOffsetStatus = new BooleanField(search, "冲账完成", "OffsetStatus_");
                init.setValue(fdOffsetStatus.getField(), true);
            }

            new TextAreaField(search, "备注", "remark");

            if (!Utils.isEmpty(code)) {
                DataSet supDs = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", code)).getDataOutElseThrow();
    
                search.current().setValue("objCode", code);
                search.current().setValue("objName", supDs.getString("Name_"));
                search.current().setValue("Currency_", supDs.getString("Currency_"));
    
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, supDs.getString("Currency_"));
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
    
                ServiceSign svrAP = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", code));
                if (svrAP.isOk()) {
                    // The payable is negated and formatted with 0.##, so -1234.5 becomes 1234.5;
                    // it also pre-fills the payment amount.
                    double apAMount = -svrAP.dataOut().head().getDouble("APAmount_");
                    search.current().setValue("APAmount_", Utils.formatFloat("0.##", apAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", apAMount));
                }
            }
            search.readAll();

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * JSON helper for the add form. It returns ExRate_ for a given currency (1.0 when the currency
     * is unknown, and only with the FrmCurrencyRate menu) and the supplier's payable, negated, as
     * APAmount_. A missing supplier code fails at once.
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);
        String supCode = getRequest().getParameter("supCode");
        String currency = getRequest().getParameter("currency");

        if (Utils.isEmpty(supCode)) {
            return jspPage.setResultMessage(false, "供应商代码不允许为空！");
        }

        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }

        ServiceSign svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", supCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        jspPage.put("APAmount_", -svr.dataOut().head().getDouble("APAmount_"));

        return jspPage.setResultMessage(true, "调用成功！");
    }

    /**
     * Creates a slip from the add form. A non-zero amount becomes the single line. Zero uses the
     * payable instead and asks selectCP which reconciliation lines to take. Bank account code,
     * supplier bank details and defaults are filled in. With offset on and a non-zero amount, the
     * data is parked as formData and the user is sent to selectCP instead. Otherwise the slip is
     * appended, the chosen lines are imported, and modify opens.
     */
    public IPage appendSave() throws SupNotFindException, WorkingException, DataValidateException {
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        String offset = getRequest().getParameter("offset");
        String offsetStatus = getRequest().getParameter("OffsetStatus_");
        if (tbDate == null || "".equals(tbDate))
            tbDate = new FastDate().getDate();
        if (dueDate == null || "".equals(dueDate))
            dueDate = new FastDate().getDate();

        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String bank = getRequest().getParameter("bankName");
        String oriAmount = getRequest().getParameter("oriAmount");
        // An empty amount becomes "0", which selects the payable-based path below. Non-numeric
        // text makes Double.valueOf throw.
        if (Utils.isEmpty(oriAmount)) {
            oriAmount = "0";
        }
        oriAmount = oriAmount.trim();
        String salesCode = getRequest().getParameter("salesCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String accCode = getRequest().getParameter("accCode");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");
        String apAmount = getRequest().getParameter("APAmount_");
        try (TranAPRecord obj = new TranAPRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
            DataSet ds = obj.getDataSet2();
            ds.append();

            if (objCode != null && !"".equals(objCode))
                ds.head().setValue("ObjCode_", objCode);
            if (objName != null && !"".equals(objName))
                ds.head().setValue("ObjName_", objName);
            if (bank != null && !"".equals(bank))
                ds.head().setValue("BankName_", bank);
            if (accCode != null && !"".equals(accCode))
                ds.head().setValue("AccCode_", accCode);
            if (tbDate != null && !"".equals(tbDate))
                ds.head().setValue("TBDate_", tbDate);
            if (dueDate != null && !"".equals(dueDate))
                ds.head().setValue("DueDate_", dueDate);

            DataSet dataCP = new DataSet();
            // Example: amount 300 sets both the head and the line to 300. Amount 0 with a payable
            // of 800 sets both to 800 and keeps every line that selectCP marks Check_ for that
            // amount.
            if (Double.valueOf(oriAmount) != 0) {
                ds.head().setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
            } else {
                ds.head().setValue("OriAmount_", apAmount);
                ds.setValue("Amount_", apAmount);

                // 调用获取冲款单据明细的服务
                ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this,
                        DataRow.of("SupCode_", objCode, "Amount_", apAmount));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAP.append");
                }
                DataSet dataOut = svr.dataOut();
                while (dataOut.fetch()) {
                    if (dataOut.getBoolean("Check_")) {
                        dataCP.append().setValue("TBNo_", dataOut.getString("TBNo_")).setValue("It_", dataOut.getInt("It_"));
                    }
                }
            }
            if (salesCode != null && !"".equals(salesCode))
                ds.head().setValue("SalesCode_", salesCode);
            else
                ds.head().setValue("SalesCode_", getUserCode());
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                ds.head().setValue("Subject_", subject);
            }
            if (remark != null && !"".equals(remark))
                ds.head().setValue("Remark_", remark);
            if (offset != null && !"".equals(offset))
                ds.head().setValue("Offset_", offset);
            if (currency != null && !"".equals(currency))
                ds.head().setValue("Currency_", currency);
            else
                ds.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            if (exRate != null && !"".equals(exRate))
                ds.head().setValue("ExRate_", exRate);
            else
                ds.head().setValue("ExRate_", 1);

            // OffsetStatus_ is false when the box was not posted, and otherwise takes the posted
            // value.
            ds.head().setValue("OffsetStatus_", Utils.isEmpty(offsetStatus) ? false : offsetStatus);
            ds.head().setValue("isAppend", true);

            // 取银行账户对应的科目信息，保存到付款单中
            String bankName = getRequest().getParameter("bankName");
            // The account code is the bank's own AccCode_ when it names an existing Acctype2
            // record, and otherwise FinanceTools.getBankAccCode for the bank name. Either way it
            // replaces any accCode parameter set above.
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    where -> where.eq("Name_", bankName));
            if (!Utils.isEmpty(loadOne.get().getAccCode_())) {
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class,
                        loadOne.get().getAccCode_());
                if (!accEntityOne.isEmpty()) {
                    ds.head().setValue("AccCode_", loadOne.get().getAccCode_());
                } else {
                    ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
                }
            } else {
                ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
            }
            ds.head().setValue("Final_", 0);
            // A missing supplier throws SupNotFindException out of the action.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode)
                    .orElseThrow(() -> new SupNotFindException(objCode));
            ds.head().setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            ds.head().setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            ds.head().setValue("SupPayeeName_", supInfo.getName_());

            // 去掉金额为 0 的明细
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0)
                        ds.delete();
                }
            }

            // 付款单选择冲抵费用
            if (ds.head().getBoolean("Offset_") && Double.valueOf(oriAmount) != 0) {
                // 转到冲抵费用
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                return new RedirectPage(this, "TFrmPaidAP.selectCP");
            }

            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPaidAP.append");
            }
            String tbNo = obj.getDataSet2().head().getString("TBNo_");
            // Lines picked on the payable path are attached to the new slip by importCP, with
            // APNo_ set to the new slip number.
            if (!dataCP.eof()) {
                dataCP.head().setValue("APNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAP.append");
                }
            }
            return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Lists a supplier's payable reconciliation lines for offsetting. Without tbNo in the append
     * buffer it serves the new-slip flow and reads supplier and amount from formData. With tbNo it
     * adds to that existing slip and reads them from the slip. Checked lines post to appendFromCP.
     */
    public IPage selectCP() {
        if (EnablePFControlAP.isOn(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
                buff.setValue("msg", String.format("已开启【%s】，不允许手动增加付款单明细", "付款单必须通过付款申请单建立"));
                return new RedirectPage(this, "TFrmPaidAP.modify");
            }
        }
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择应付对账明细");
        jspPage.addScriptFile("js/FrmPaidAP.js");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择应付对账明细");
        section.addLine("查询条件中可以按收款户名、备注查询");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");

        try (TranAPRecord obj = new TranAPRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                jspPage.addScriptCode((html) -> {
                    html.println("trCheck();");

                    // When a row whose TB_ cell contains TC is toggled, every row with the same
                    // SrcNo_ gets the same checked state and highlight.
                    html.print("$(\"input[type='checkbox']\").on(\"change\", function(e){\n" +
                            "    let TBValue = $(e.target).closest(\"tr\").find(\"td[role='TB_'] span\").text();\n" +
                            "    if(TBValue.indexOf(\"TC\") > -1) {\n" +
                            "        let checked = e.target.checked;\n" +
                            "        let tbNo = $(e.target).closest(\"tr\").find(\"td[role='SrcNo_'] span\").text();\n" +
                            "        $(\"tr\").each((index, tr)=>{\n" +
                            "            if($(tr).find(\"input[type='checkbox']\").length > 0 && ($(tr).find(\"td[role='SrcNo_'] span\").text() == tbNo) ){\n" +
                            "                $(tr).find(\"input[type='checkbox']\").prop(\"checked\", checked);\n" +
                            "                if(checked){\n" +
                            "                    $(tr).addClass(\"trColor\");\n" +
                            "                } else {\n" +
                            "                    $(tr).removeClass(\"trColor\");\n" +
                            "                }\n" +
                            "            }\n" +
                            "        })\n" +
                            "    }\n" +
                            "});\n");
                });

                String tbNo = jspPage.getValue(buff, "tbNo");
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAP.selectCP");
                // formData is parsed even on the existing-slip path; the branch below replaces the
                // values it set with the slip's own.
                DataSet data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, "供应商代码", "SupCode_").setHidden(true);
                search.current().setValue("SupCode_", data.head().getString("ObjCode_"));
                search.getBuffer().setValue("SupCode_", data.head().getString("ObjCode_"));
                new StringField(search, "付款供应商", "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));
                new DoubleField(search, "付款金额", "Amount_").setReadonly(true);
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));
                if (!Utils.isEmpty(tbNo)) {
                    header.addLeftMenu("TFrmPaidAP", "付款单");
                    header.addLeftMenu("TFrmPaidAP.modify", "修改");
                    DataRow row = obj.open(tbNo).head();
                    search.current().setValue("SupCode_", row.getString("ObjCode_"));
                    search.getBuffer().setValue("SupCode_", row.getString("ObjCode_"));
                    search.current().setValue("objName", row.getString("ObjName_"));
                    search.getBuffer().setValue("objName", row.getString("ObjName_"));
                    search.current().setValue("Amount_", row.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", row.getDouble("OriAmount_"));
                    footer.addButton("保存", "javascript:submitForm('form2')");
                } else {
                    footer.addButton("下一步", "javascript:submitForm('form2')");
                }
                DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // Dates default to one month back through today, and at most 500 records load
                // unless the user changes MaxRecord_.
                search.current().setValue(fdDateFrom.getField(), (new FastDate()).inc(Datetime.DateType.Month, -1));
                DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());
                new StringField(search, "收款户名", "SearchPayee_");
                new StringField(search, "应付单号", "TBNo_");
                new StringField(search, "冲账单号", "SrcNo_");
                new StringField(search, "查询条件", "SearchText_");
                new StringField(search, "载入笔数", "MaxRecord_");
                search.current().setValue("MaxRecord_", 500);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();
                {
                    ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    DataSet dataOut = svr.dataOut();
                    // The pre-checked total sums Amount_ over the rows the service marked Check_;
                    // checked rows of 200 and 350 show 550 as the footer total.
                    double checkAmout = dataOut.records().stream()
                            .filter(x -> x.getBoolean("Check_"))
                            .mapToDouble(x -> x.getDouble("Amount_"))
                            .sum();
                    UIForm form1 = new UIForm(jspPage.getContent());
                    form1.setAction("TFrmPaidAP.appendFromCP");
                    form1.setId("form2");
                    form1.addHidden("tbNo", tbNo);

                    DataGrid grid = jspPage.createGrid(form1, dataOut);
                    grid.getPages().setPageSize(500);
                    ItField it = new ItField(grid);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    // 复选框的值格式：单号`序号`金额
                    select.createText((record, html) -> {
                        // Checkbox value: slip`line`amount; appendFromCP splits it in this order.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ", record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                        if (record.getBoolean("Check_")) {
                            html.print("checked=checked");
                        }
                        html.print("/>");
                    });
                    TBLinkField col1 = new TBLinkField(grid, "应付单号", "TBNo_", "It_");
                    col1.setShortName("");
                    DateField col2 = new DateField(grid, "预估付款日", "DueDate_");
                    StringField col5 = new StringField(grid, "摘要", "Subject_", 10);

                    TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
                    DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
                    // The amount is printed inside an i element with role amount, formatted with
                    // #.##.
                    col4.createText((record, html) ->
                            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")))
                    );

                    StringField col6 = new StringField(grid, "收款户名", "BankAccount_", 4);
                    if(Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                        // 管理编号
                        new StringField(grid, "管理编号", "ManageNo_", 4);
                    }

                    new StringField(grid, "单据类型", "TB_", 0);
                    StringField col7 = new StringField(grid, "备注", "HRemark_", 8);
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(it, select, col1);
                        grid.addLine().addItem(col2, col6).setTable(true);
                        grid.addLine().addItem(col3, col4).setTable(true);
                        grid.addLine().addItem(col5);
                        grid.addLine().addItem(col7);

                    }
                    String msg = jspPage.getValue(buff, "msg");
                    if (!Utils.isEmpty(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    if (getClient().isPhone()) {
                        UISpan span = new UISpan(footer);
                        span.setText("<br/><i style='padding-left: 1rem'></i>");
                    }
                    UISpan span = new UISpan(footer);
                    span.setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
                }
            }
            return jspPage;
        }
    }

    /**
     * Finishes selectCP. It sums the checked amounts, and when the total exceeds the buffered
     * amount the total becomes the pay amount. With no tbNo, the slip parked in formData is
     * appended first, with offset flags set. The checked lines are then imported with importCP and
     * flagged ChangeAmount with the new PayAmount_ when it exceeds the buffered amount. Finally
     * modify opens on the slip.
     */
    public IPage appendFromCP() throws WorkingException {
        try (TranAPRecord obj = new TranAPRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                String formData = buff.getString("formData");
                DataSet data = new DataSet().setJson(formData);
                String[] items = getRequest().getParameterValues("checkBoxName");
                double payAmount = Utils.strToDoubleDef(getRequest().getParameter("payAmount"), 0);
                // OffsetStatus_ counts as set only when the stored text, trimmed, is 是.
                boolean offsetStatus = "是".equals(data.head().getString("OffsetStatus_").trim());
                DataSet dataCP = new DataSet();
                if (items != null && items.length > 0) {
                    double total = 0;
                    for (String item : items) {
                        dataCP.append();
                        dataCP.setValue("TBNo_", item.split("`")[0]);
                        dataCP.setValue("It_", item.split("`")[1]);
                        total += Utils.strToDoubleDef(item.split("`")[2], 0);
                    }
                    // Example: with a buffered amount of 500, checked lines of 300 and 250 total
                    // 550, which exceeds 500, so payAmount becomes 550. Lines of 200 and 100 leave
                    // the posted payAmount unchanged.
                    if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                        payAmount = total;
                    }
                }
                String tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    DataSet dataSet = obj.getDataSet2();
                    dataSet.appendDataSet(data);
                    // If the copied data leaves the set at eof, one line carrying the pay amount
                    // and the head subject is added.
                    if (dataSet.eof()) {
                        dataSet.append();
                        dataSet.setValue("Amount_", payAmount);
                        dataSet.setValue("Subject_", dataSet.head().getString("Subject_"));
                    }
                    dataSet.head().copyValues(data.head());
                    dataSet.head().setValue("Offset_", true);
                    dataSet.head().setValue("OffsetStatus_", true);
                    dataSet.head().setValue("isAppend", true);
                    if (!obj.append()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    tbNo = obj.getDataSet2().head().getString("TBNo_");
                    // Storing the new number means a retry after a failed import finds tbNo and
                    // reuses this slip instead of creating another.
                    buff.setValue("tbNo", tbNo);
                }

                if (!dataCP.eof()) {
                    dataCP.head().setValue("APNo_", tbNo);
                    dataCP.head().setValue("OffsetStatus_", offsetStatus);
                    if (payAmount > buff.getDouble("Amount_")) {
                        dataCP.head().setValue("ChangeAmount", true);
                        dataCP.head().setValue("PayAmount_", payAmount);
                    }
                    ServiceSign svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    // formData is cleared only after the import succeeds.
                    buff.setValue("formData", "");
                }
                return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * The older Excel import, refused when payment requests control slips. The upload form has
     * template and import buttons. ImportExcel either writes the template to the response
     * (returning null) or reads every uploaded file. Rows are grouped by ManageNo_, and one slip
     * per group is created through appendAP. Per-group failures and column errors are written into
     * the page as escaped text.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (EnablePFControlAP.isOn(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
                buff.setValue("msg", String.format("已开启【%s】，不允许导入付款单", "付款单必须通过付款申请单建立"));
                return new RedirectPage(this, "TFrmPaidAP");
            }
        }
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.setPageTitle("从Excel文件导入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("注：是否生效栏位中填入“是”，则导入付款单会自动生效");
        section.addLine("注：冲抵账款栏位中填入“是”，则导入付款单会冲抵供应商应付账款");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaidAP.importExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 取得要导入的数据集
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // 按管理编号归并导入的明细
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_");
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("Amount_", data.getString("Amount_"));
                            dataIn.post();
                        }
                    }

                    for (String key : items.keySet()) {
                        try {
                            appendAP(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", escapeHtml(key), escapeHtml(e.getMessage())));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Column numbers are shown one-based, hence the +1.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }


    /**
     * Opens the column customisation page for the list grid and keeps its form action on this
     * method.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("TFrmPaidAP", "付款单");
        page.setOwnerPage("TFrmPaidAP");
        //修改 action
        page.setAction("TFrmPaidAP.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Creates one slip from a grouped import set. It validates supplier and bank with checkData,
     * builds the head with currency and rate from the supplier (or the default currency), numbers
     * the lines and sums them into OriAmount_. It saves through TAppTranAP.save and makes the slip
     * effective when Status_ is 是. Any failure throws, and importExcel reports it per group.
     */
    private void appendAP(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            SupNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        // The head subject comes from the Subject column, while the lines keep their Subject_
        // values.
        String subject = data.head().getString("Subject");
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String remark = data.head().getString("Remark_");

        // 导入excel时对数据的操作
        checkData(data);

        DataSet body = new DataSet();
        // 表头：
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Offset_", offset);
        headIn.setValue("OffsetStatus_", true);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // 查询供应商信息
        SupInfoEntity supInfo = EntityQuery
                .findOne(this, SupInfoEntity.class, objCode)
                .orElseThrow(() -> new SupNotFindException(objCode));
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        headIn.setValue("ExRate_", EntityQuery
                .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.00D));
        headIn.setValue("Final_", false);

        // 表体
        double oriAmount = 0;
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);

        ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(this, body);
        if (svr1.isFail())
            throw new WorkingException(svr1.message());
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // 导入即生效
        if (isStatus) {
            ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail())
                throw new WorkingException(svr2.message());
        }
        new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", tbNo));
    }

    /**
     * 校验数据完整性
     * 
     * @param data 付款单导入数据
     * @throws WorkingException 异常信息中断导入操作
     */
    private void checkData(DataSet data) throws WorkingException {
        DataRow head = data.head();
        SupInfoEntity supRecord = EntityQuery
                .findOne(this, SupInfoEntity.class, head.getString("ObjCode_"))
                .orElseThrow(() -> new WorkingException(
                        String.format("供应商代码：%s 不存在请核查！", head.getString("ObjCode_"))));
        // The short name in the file must equal the supplier's stored short name exactly.
        if (!supRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(String.format("供应商简称：%s 和系统中的供应商简称：%s 不一致，不允许导入！", head.getString("ObjName_"),
                    supRecord.getShortName_()));
        }
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // A bank name containing * is looked up by Name_ only; any other name also sends
        // SearchText_.
        if (!data.head().getString("BankName_").contains("*"))
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // 校验付款银行信息是否存在请核查，不存在拦截导入操作
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }

    /**
     * Forwards to FrmSendPrint. A draft prints only when report security is off and the AP bill
     * type allows draft printing; otherwise the user returns to modify with a message. The print
     * parameters go into the FrmSendPrint buffer, including a JSON params object with service,
     * exportKey, the print class name as a key, tbno, status and className.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAP.modify?tbNo=%s", tbNo);
            // 只有待确认单据允许校验
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // 判断单据打印控制参数是否开启
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidAP.modify")) {
                    // The status arrives as the text written by modify's print link; a draft is
                    // recognised by the ordinal of 未生效.
                    if (EnableReportSecurity.isOn(this)) {
                        // 启用强行控制，不允许打印
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AP.name());
                    if (svr.exec()) {
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    } else {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AP.name());
            buff.setValue("tableName", "APCashH");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            // 单据类
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Writes the voucher PDF from getVoucherData to the response. A non-empty reportRptHead
     * replaces CorpName_, the company name on the report.
     */
    public void printAPVoucher() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        ServiceSign svr = FinanceServices.TAppTranAP.getVoucherData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isOk()) {
            TranAPVoucherReport export = new TranAPVoucherReport(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Submits a sign-off decision from the modify page. isAgree "0" is a rejection and needs a
     * remark. With signature sign-off on, reusing a signature needs a day count and approving
     * needs a signature. Success sets work_flow_ in the modify buffer; each failure returns to
     * modify with the flow step.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 拒签必须填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is the first two characters of the slip number, so AP0001 gives AP.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // 如果启用了签核签名功能
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows a slip's sign-off chain with the page header hidden, and requires the TBNo parameter.
     * The slip's status decides the copy-recipient block: in sign-off it lists the pending
     * recipients. Otherwise it shows the list, with a count, only when one is set and is not 未设置.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入付款单号！");
            return jspPage;
        }

        ServiceSign svr = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        TBStatusEnum status = svr.dataOut().head().getEnum("Status_", TBStatusEnum.class);
        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();
        // 显示签核流程：
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText("<b>签核流程</b>：");
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");

        UIComponent line3 = new UIComponent(section);
        if (status == TBStatusEnum.已送签) {
            // 送签中显示待通知的抄送人：
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    ImageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");
            // 填充右侧文本
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText("<b>抄送人</b>(签核结束后消息通知)");
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        } else if (!Utils.isEmpty(dataOut.getString("notice")) && !"未设置".equals(dataOut.getString("notice"))) {
            // The count is the number of &emsp;-separated names, so A&emsp;B&emsp;C gives 3.
            int size = dataOut.getString("notice").split("&emsp;").length;
            // 其他状态下已设置抄送人时显示抄送人：
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    ImageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");
            // 填充右侧文本
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText(String.format("抄送人员：(已抄送%s人)", size)).setCssStyle(
                    "display: flex;align-items: center;");
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        return jspPage;
    }

    /**
     * Delegates the attachment page to FrmUploadFile, configured with this form id and a menu path
     * back to the slip.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TFrmPaidAP", "资金管理");
        build.addMenuPath("TFrmPaidAP", "付款单");
        build.addMenuPath("TFrmPaidAP.modify", "修改付款单");
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();

        return build.execute();
    }

    /**
     * Receives the uploaded attachment through FrmUploadFile under this form id.
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();

        return build.upload();
    }

    /**
     * Removes an attachment through FrmUploadFile under this form id.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();

        return build.deleteFile();
    }

    /**
     * JSON check before a third-party payment. An empty entry is rejected. When the modify-page
     * plugin supplies a password, the entry's UTF-8 bytes are compared with it using
     * MessageDigest.isEqual. Then payThirdParty is called. Without a plugin password, any
     * non-empty entry passes.
     */
    public IPage checkoutPwd() throws UserNotFindException {
        JsonPage page = new JsonPage(this);
        String pwd = getRequest().getParameter("password");
        String tbNo = getRequest().getParameter("tbNo");
        Optional<TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginsFactory.getPluginsOne(this,
                TFrmPaidAP_ModifyXiaoxiang.class);
        String password = "";
        if (pluginsOne.isPresent()) {
            password = pluginsOne.get().getPassword(this);
        }
        if (Utils.isEmpty(pwd)) {
            return page.setResultMessage(false, "支付密码不能为空！");
        }
        // 如果password为空，则不用判断密码
        if (!Utils.isEmpty(password) && !MessageDigest.isEqual(pwd.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8))) {
            return page.setResultMessage(false, "输入的密码错误，请重新输入！");
        }

        ServiceSign svr = FinanceServices.TAppTranAP.payThirdParty.callLocal(this,
                DataRow.of("tbNo", tbNo, "password", password));
        if (svr.isFail()) {
            return page.setResultMessage(false, svr.message());
        }
        return page.setResultMessage(true, "正在支付中，稍后查看交易结果！");
    }

    /**
     * Shows the payee, vehicle and driver details of one line from apDetail. Phones get cards,
     * with script tweaks to the page layout; other devices get a grid of up to 500 rows per page.
     */
    public IPage apDetail() throws UserNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", "付款单");
        header.setPageTitle("付款明细");

        // toolbar
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("付款明细");

        // 显示主信息
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        ServiceSign svr = FinanceServices.TAppTranAP.apDetail.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        if (getClient().isPhone()) {
            page.addScriptCode(html -> {
                html.print("$('content').css({'display': 'flex', 'flex-direction': 'column'});");
                html.print("$('header.page-header').css({'border-bottom': 'none'});");
                html.print("$('ul[role=\"chunkBoxItem\"]:first-of-type').css({'margin-top': '0.625rem'});");
                html.print("$('form[role=\"search\"]').css({'margin-bottom': '0'});");
                html.print("$('div[role=\"chunkBox\"]').css({'padding': '0 0.625rem'})");
            });

            form.setCssStyle("overflow: auto; flex: 1;");
            VuiChunk chunk = new VuiChunk(form);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 block2101 = new VuiBlock2101(chunk);
            block2101.slot0(style.getIt());

            VuiBlock3201 block3201 = new VuiBlock3201(chunk);
            block3201.slot0(style.getRowString2("车队长", "payee_name_"));
            block3201.slot1(style.getRowString2("车辆", "car_num_"));
            block3201.slot2(style.getRowString2("司机", "driver_name_"));
        } else {
            DataGrid grid = page.createGrid(form, dataOut);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "车队长", "payee_name_", 4);
            new StringField(grid, "车辆", "car_num_", 4);
            new StringField(grid, "司机", "driver_name_", 4);
        }
        return page;
    }

    /**
     * Calls the third-party balance sync. A failure returns a JSON message; success redirects to
     * modify with a message.
     */
    public IPage syncThreeBalance() {
        JsonPage page = new JsonPage(this);
        ServiceSign svr = FplCommonServices.SvrXiaoxiangAPI.syncThreeBalance.callLocal(this, new DataRow());
        if (svr.isFail()) {
            return page.setResultMessage(false, svr.message());
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            buff.setValue("msg", "第三方余额同步成功！");
            return new RedirectPage(this, "TFrmPaidAP.modify");
        }
    }

    /**
     * Submits a line change request. The reason, new subject and new amount come from the request,
     * and the slip and line from the changeAPDetail buffer; all are validated first. The stored
     * line's old amount and subject are captured, and old and new JSON go to SvrBankAdjust.change
     * as a 单据身 change. On success the resulting adjustment opens in FrmBankAdjust.modify, with a
     * message in that page's buffer.
     */
    public IPage changeData() throws IOException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPDetail");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {

            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到付款单单号！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", "缓存出错，找不到付款单单序！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", "原因不允许为空！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", "金额不允许为空！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额必须是数字！");
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }
            DataSet newSet = new DataSet();
            newSet.append().setValue("Subject_", subject).setValue("Amount_", amount);

            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }

            DataSet dataOut = svr3.dataOut();
            DataRow oldSet = new DataRow();
            // The old values come from the first line whose It_ text equals the buffered line. If
            // no line matches, oldData is an empty row.
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }

            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AP.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);

            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPDetail");
            }

            DataSet dataOut1 = svr.dataOut();
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    /**
     * Change page for one line. It reads the slip and line from its buffer, shows the head
     * read-only and a grid holding only that line with editable subject and amount, and adds a
     * reason box. The 变更 button posts through changeAP to changeData.
     */
    public IPage changeAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", "修改付款单");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            // 取出提供的参数
            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到付款单单号！");
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage("缓存出错，找不到付款单单序！");
                return jspPage;
            }

            // 显示主信息
            ServiceSign svr1 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());

            new StringField(form, "付款单号", "TBNo_").setReadonly(true);
            new StringField(form, "单据状态", "Status_").setHidden(true);
            new StringField(form, "付款对象", "ObjName_").setReadonly(true);
            new StringField(form, "账户名称", "BankName_").setReadonly(true);
            new StringField(form, "付款摘要", "Subject_").setReadonly(true);
            new StringField(form, "付款日期", "TBDate_").setReadonly(true);
            new StringField(form, "应付日期", "DueDate_").setReadonly(true);
            new DoubleField(form, "付款金额", "OriAmount_").setReadonly(true);

            // 只保留当前单序的明细
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("It_").equals(it)) {
                    dataOut.delete();
                }
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("newSubject", "");
            form2.addHidden("newAmount", "");

            // 显示表格信息
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            StringField it1 = new StringField(grid, "序", "It_", 2);
            it1.setAlign("center");
            it1.setShortName("");
            StringField col1 = new StringField(grid, "付款摘要", "Subject_", 8);
            col1.setReadonly(false);
            DoubleField col2 = new DoubleField(grid, "付款金额", "Amount_", 5);
            col2.setReadonly(false);
            StringField col6 = new StringField(grid, "户名", "BankAccount_", 4);
            StringField col7 = new StringField(grid, "银行账号", "BankNo_", 10);
            StringField col8 = new StringField(grid, "银行名称", "BankName_", 9);
            RadioField col10 = new RadioField(grid, "交易状态", "TradeStatus_", 5).add(Apcashb.TradeStatus.values());
            StringField col11 = new StringField(grid, "交易结果", "TradeInfo_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it1, col1);
                grid.addLine().addItem(col2, col11).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText("变更原因：");
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            footer.addButton("变更", String.format("javascript:changeAP('TFrmPaidAP.changeData','%s')", form2.getId()));
            // 处理信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Head change page: shows the buffered slip read-only with a reason box; the 变更 button posts
     * through changeHead to changeDataHead.
     */
    public IPage changeAPHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP.modify", "修改付款单");
        header.setPageTitle("变更单头");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPHead")) {

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

            // 取出提供的参数
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到付款单单号！");
                return jspPage;
            }

            // 显示主信息
            ServiceSign svr1 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());

            new StringField(form, "付款单号", "TBNo_").setReadonly(true);
            new StringField(form, "单据状态", "Status_").setHidden(true);
            new StringField(form, "付款对象", "ObjName_").setReadonly(true);
            new StringField(form, "账户名称", "BankName_").setReadonly(true);
            new StringField(form, "付款摘要", "Subject_").setReadonly(true);
            new StringField(form, "付款日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, "应付日期", "DueDate_").setReadonly(true);
            new DoubleField(form, "付款金额", "OriAmount_").setReadonly(true);

            // button
            UIFooter footer = jspPage.getFooter();

            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText("变更原因：");
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");

            footer.addButton("变更", String.format("javascript:changeHead('%s', 'TFrmPaidAP.changeDataHead')", form.getId()));

            // 处理信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Sends a head change carrying only a new TBDate_, together with the downloaded head as the
     * old data, to SvrBankAdjust.change as a 单据头 change. On success it opens the resulting
     * adjustment with a message.
     */
    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");

            String tbDate = getRequest().getParameter("TBDate_");
            DataSet newSet = new DataSet();
            newSet.append().setValue("TBDate_", tbDate);
            //原数据生成
            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }
            DataSet oldSet = svr3.dataOut();
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            headIn.setValue("bankName", oldSet.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.head().json());
            headIn.setValue("tb", TBType.AP.name());
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }
            DataSet dataOut1 = svr.dataOut();
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    /**
     * Remaining row count per ManageNo_ for the current import, built on the first importExecute
     * call from that row's dataset. Each row counts down its group, so that the group's last row
     * triggers updateStatus.
     */
    private Map<String, Long> count;

    /**
     * The newer import. It configures ImportExcelPage with the head columns plus the per-line
     * subject, source number and status, then shows it; importExecute receives the rows.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("ObjName_", "供应商简称");
        page.addColumn("BankName_", "银行账户");
        page.addColumn("TBDate_", "付款日期");
        page.addColumn("DueDate_", "应付日期");
        page.addColumn("Remark_", "单据备注");
        page.addColumn("Offset_", "冲抵账款");
        // 明细行列
        page.addColumn("Subject_", "付款摘要");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle ihandle) throws Exception {
    }

    /**
     * Handles one imported row. It rejects the row when payment requests control slips or
     * ManageNo_ is empty. The row becomes a one-line set for appendAP1, which creates or reuses
     * the group's slip and attaches the reconciliation lines for its SrcNo_. The count then tells
     * whether this was the group's last row; if so, updateStatus may make the slip effective.
     * Failed rows also count down, so their group still completes.
     */
    @Override
    public ImportResult importExecute(IHandle ihandle, DataRow row) {
        if (EnablePFControlAP.isOn(ihandle)) {
            return new ImportResult(false, 0,
                    String.format("已开启【%s】，不允许导入付款单",
                            "付款单必须通过付款申请单建立")).fail();
        }
        String manageNo = row.getString("ManageNo_");
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0,
                    "管理编号不允许为空！").fail();
        }
        try {
            // Built once from every row of the import; rows M1, M1, M2 give M1=2 and M2=1.
            if (count == null)
                count = row.dataSet().records().stream().collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues( row, new String[]{"ManageNo_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_"});
            dataIn.append();
            dataIn.setValue("Subject_", row.getString("Subject_"));
            dataIn.setValue("Amount_", row.getString("Amount_"));
            dataIn.setValue("SrcNo_", row.getString("SrcNo_"));
            int uid = appendAP1(ihandle, dataIn);
            DataRow ds = items.get(manageNo);
            // The first M1 row stores 1. The second sees 1-1=0 and calls updateStatus for the
            // group's slip.
            if (count.get(manageNo) - 1 <= 0)
                updateStatus(ihandle, ds);
            else count.put(manageNo, count.get(manageNo) - 1);
            return new ImportResult(true, uid, "导入成功");
        } catch (Exception e) {
            if (count.get(manageNo) - 1 <= 0) {
                try {
                    updateStatus(ihandle, items.get(manageNo));
                } catch (WorkingException ex) {
                    new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else count.put(manageNo, count.get(manageNo) - 1);
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle ihandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
    }

    /**
     * Makes an imported group's slip effective when the group asked for it (isStatus) and a slip
     * number exists. updateAmount first recomputes the total, then update_status sets 已生效. Either
     * failure throws WorkingException naming the slip.
     */
    private void updateStatus(IHandle ihandle, DataRow dr) throws WorkingException {
        if (dr.getBoolean("isStatus") && dr.hasValue("TBNo_")) {
            DataRow headIn = DataRow.of("TBNo_", dr.getString("TBNo_"), "Status_", TBStatusEnum.已生效);
            //回算金额
            ServiceSign svr1 = FinanceServices.TAppTranAP.updateAmount.callLocal(ihandle, headIn);
            if (svr1.isFail()) {
                throw new WorkingException(String.format("付款单 %s 回算金额失败，原因：%s", dr.getString("TBNo_"), svr1.message()));
            }
            ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(ihandle, headIn);
            if (svr2.isFail()) {
                throw new WorkingException(String.format("付款单 %s 生效失败，原因：%s", dr.getString("TBNo_"), svr2.message()));
            }
        }
    }

    /**
     * 导入-单笔付款
     *
     * @param data 导入的付款数据
     * @return 导入记录的UID
     */
    private int appendAP1(IHandle ihandle, DataSet data) throws IllegalArgumentException, SecurityException,
            WorkingException, ServiceExecuteException, DataValidateException {
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        // The first row of a management number creates the group entry, and isStatus is fixed from
        // that row; later rows reuse the entry's TBNo_.
        DataRow dr = items.get(data.head().getString("ManageNo_"));
        String tbNo = "";
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            items.put(data.head().getString("ManageNo_"), dr);
        } else tbNo = dr.getString("TBNo_");

        // 供应商简称或全称
        String objName = data.head().getString("ObjName_");
        // 检查供应商信息
        SupInfoEntity supInfo = null;
        // The supplier is found by enabled short name first, then by enabled full name, taking the
        // first match. If neither matches, the method throws a 供应商 不存在 error.
        EntityOne<SupInfoEntity> sup = EntityOne.open(ihandle, SupInfoEntity.class, where -> where.eq("ShortName_", objName).eq("Disable_", false));
        if (sup.isEmpty()) {
            supInfo = EntityMany.open(ihandle, SupInfoEntity.class, where -> where.eq("Name_", objName).eq("Disable_", false)).isEmptyThrow(() -> new WorkingException(String.format("供应商 %s 不存在！", objName))).get(0);
        } else {
            supInfo = sup.get();
        }
        // 银行账号
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String remark = data.head().getString("Remark_");
        // 检查银行账户是否存在
        checkData1(ihandle, data);
        // 生成应付账单
        DataSet body = new DataSet();
        DataRow headIn = body.head();
        if (!Utils.isEmpty(tbNo)) headIn.setValue("TBNo_", tbNo);
        headIn.setValue("ObjCode_", supInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        //业务员为空时取登录人
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", ihandle.getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        if (CusMenus.isOrderMenu(ihandle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(ihandle));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());

        headIn.setValue("ExRate_", EntityQuery.findOne(ihandle, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

        headIn.setValue("Final_", false);

        // ds collects the reconciliation lines to attach, while body holds the single registration
        // line of the slip.
        DataSet ds = new DataSet();

        // 拿出所有对账单的账款，只是一个付款用
        double amount = 0;
        data.first();
        while (data.fetch()) {
            // Each line needs a SrcNo_ with a final reconciliation line in 待冲账 status. That line's
            // TBNo_ and It_ are collected and its amount is added to the total. A Subject_ from
            // the file replaces the reconciliation subject.
            if (!data.current().hasValue("SrcNo_")) {
                throw new WorkingException("业务单号不允许为空！");
            }
            String srcNo = data.getString("SrcNo_");
            DataSet cp = EntityMany.open(ihandle, CPBillBEntity.class,
                    where -> where.eq("CorpNo_", ihandle.getCorpNo()).eq("SrcNo_", srcNo).eq("Final_", true))
                    .dataSet();
            if (cp.eof()) {
                throw new WorkingException(String.format("单据 %s 未生成对账单！", srcNo));
            }
            if (cp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) != CPBillBEntity.APStatusEnum.待冲账) {
                throw new WorkingException(String.format("单据 %s 已冲账！", srcNo));
            }
            ds.append().copyRecord(cp.current(), new String[]{"TBNo_", "It_"});
            if (data.current().hasValue("Subject_")){
                ds.setValue("Subject_", data.getString("Subject_"));
            }else {
                ds.setValue("Subject_", cp.getString("Subject_"));
            }
            amount += cp.getDouble("Amount_");
        }
        // The total goes on one 应付登记 line, so reconciliation amounts of 100 and 50 give a single
        // 150 line.
        amount = Utils.roundTo(amount, -2);
        body.append().setValue("Amount_", amount).setValue("Subject_", "应付登记").setValue("It_", body.recNo());

        headIn.setValue("OriAmount_", amount);

        headIn.setValue("Subject_", "应付登记");
        headIn.setValue("OffsetStatus_", true);

        int uid = 0;

        // Only the first row of a group saves the slip; later rows reuse TBNo_ and only attach
        // their reconciliation lines.
        if (Utils.isEmpty(tbNo)) {
            ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(ihandle, body);
            if (svr1.isFail())
                throw new WorkingException(svr1.message());
            tbNo = svr1.dataOut().head().getString("TBNo_");
        }
        dr.setValue("TBNo_", tbNo);
        if (!ds.eof()) {
            ds.head().setValue("APNo_", tbNo);
            // importCP's head UID_ becomes the row's import id. getHeadOutElseThrow raises an
            // error when the call gives no head.
            uid = FinanceServices.TAppTranAP.importCP.callLocal(ihandle, ds).getHeadOutElseThrow().getInt("UID_");
        }

        return uid;

    }

    /**
     * The same bank check as checkData, but run through the given handle, which is the one the
     * import page supplies.
     */
    private void checkData1(IHandle handle, DataSet data) throws WorkingException {
        // 检查银行账户是否存在
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        if (!data.head().getString("BankName_").contains("*"))
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }


    /**
     * Dispatches named items to the base class's default handler.
     */
    @Override
    public String _call(String itemKey) throws Exception {
        return super.callDefault(itemKey);
    }

}
