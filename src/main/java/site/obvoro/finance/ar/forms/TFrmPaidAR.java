/*
 * Serves the receipt (收款单) pages: a searchable list, order-based reconciliation views, a detail
 * editor built on CustomModifyDocument, a creation flow, two Excel import paths, printing,
 * workflow sign-off, attachments and change requests on effective documents. Pages pass state
 * through per-user MemoryBuffer entries keyed by action name, such as tbNo, formData and msg. An
 * action usually writes a msg into a buffer and redirects, and the target page shows that msg once
 * and then clears it. Reads and writes go through the FinanceServices.TAppTranAR services and
 * TranARRecord. The newer import path keeps state in the items and count fields, so successive
 * importExecute calls for rows with the same management number add to one receipt.
 */
package site.obvoro.finance.ar.forms;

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
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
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
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.ARAPSearchCondition;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.page.ExportFile;
import com.google.gson.Gson;
import site.obvoro.common.admin.options.corp.ARDetailSummary;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.ui.CustomModifyDocument;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.util.Arrays;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.finance.ar.reports.TranARReport;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.JsonPage;
import java.util.Optional;
import java.util.function.Consumer;
import site.obvoro.common.admin.options.corp.EnableAPCashOffset;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.finance.ap.queue.QueueARCashApply;
import cn.cerc.ui.vcl.UISpan;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import cn.cerc.ui.fields.RadioField;
import site.obvoro.common.crm.bo.CusInfoRecord;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.lang.reflect.InvocationTargetException;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.trade.TradeServices;
import cn.cerc.ui.vcl.UIDiv;
import org.apache.commons.fileupload.FileUploadException;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import java.util.stream.Collectors;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.finance.entity.CRBillBEntity;

/**
 * Web controller for receipt documents. Each public method returning IPage or writing to the
 * response is an action addressed as "TFrmPaidAR.<method>", and links, form actions and redirects
 * throughout the class use these names. The import hooks (importBefore, importExecute,
 * importAfter) come from IimportExcel and are used by the importExcel2 flow. The instance keeps
 * import state in fields, so the prototype scope gives each bean lookup a fresh copy of that
 * state.
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈晓东", name = "陈晓东", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel{

    /**
     * Import-path registry keyed by ManageNo_, used only by appendAR(IHandle, DataSet),
     * importExecute and updateStatus. The first row of a management number creates the entry with
     * isStatus. After the first save, the entry also holds TBNo_, so later rows with the same
     * number attach their offset lines to that same receipt instead of creating a new one. Local
     * variables named items in execute and importExcel hide this field inside those methods.
     */
    private Map<String, DataRow> items = new HashMap<>();

    /**
     * Injected rate helper. Its getDefaultCurrency supplies the currency when a customer currency
     * is not used: in modify for the base-currency decimal places, in appendSave when no Currency_
     * is posted, and in both appendAR variants when the FrmCurrencyRate menu is off.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 收款单
     */
    public IPage execute() throws WorkingException, ServiceExecuteException {
        // List page. It builds the search form, reads the request into it, calls
        // TAppTranAR.Search, renders the rows as cards on phones or as a grid on PCs, and adds a
        // total, toolbar links and export links. If the search service fails, the page returns
        // with only the form and the error message, and no grid or toolbar.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("收款单");
        // 底部工具栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmPaidAR.append");
        footer.addButton("导入收款单", "TFrmPaidAR.importExcel");
        // The search buffer is keyed by user code plus the class simple name, so each user's last
        // search survives between visits. The block also bounds everything that reads or writes
        // buff, including the one-time msg at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmPaidAR.class.getSimpleName()})) {
            jspPage.addScriptCode(html ->{
               html.print("clearNearHidden();");
               html.print("trCheck();");
               html.print("trPosition();");
            });
            // 查询表单
            DataRow current = new DataRow();
            // Defaults put into the row before readAll. Values from the request or buffer replace
            // them, so these only apply to a first visit: both date bounds set to today and the
            // status filter preset to "-2".
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidAR");
            search.buffer(buff);
            search.dataRow(current);
            // Phones use a template where optional blocks start hidden (默认隐藏). PCs use a different
            // template id ending in _pc and show blocks by selection (选择显示). Changing one branch
            // without the other makes the two layouts drift apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 关键字查询
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.addBlock(style.getString("单据编号", "TBNo_").autofocus(true))
                    .display(display);
            // The date range is the only required, fixed block, so a search always carries both
            // TBDate_From and TBDate_To, with the pattern forcing four-digit year form.
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(search);
            search.addBlock(style.getCodeName("客户简称", "ObjCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}))
                    .display(display);
            search.addBlock(
                    style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString("账户名称", "BankName_").dialog(new String[]{"showsaBankNameDialog"}))
                    .display(display);
            search.addBlock(
                    style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)
            ).display(display);
            search.addBlock(style.getString("备注", "Remark_")).display(display);
            // Sales category filter sends strings, not booleans: "" for all, "false" for wholesale
            // and "true" for retail. The service must accept these three literal values.
            FormStringField isBE = style.getString("销售类别", "IsBE_");
            isBE.toMap("", "所有类别");
            isBE.toMap("false", "批发");
            isBE.toMap("true", "零售");
            search.addBlock(isBE).display(display);
            // Free-text amount range in the form "from ~ to". It is split into OriAmount_From and
            // OriAmount_To further down.
            search.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);
            // An ARAPSearchCondition bean can add more search blocks, but only when it is
            // registered and getBean returns it non-null. Without it, the form keeps only the
            // blocks above.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }
            // Every block must be added before loadConfig and readAll, because readAll fills only
            // blocks that already exist. "submit" names the request parameter used as the submit
            // marker.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // A copy keeps the OriAmount_From and OriAmount_To keys out of the form's own row, so
            // they are not written back into the search form.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Splitting on "~": "100 ~ 500" gives "100 " and " 500", and after trim the bounds are
            // 100 and 500. "~500" gives an empty From and To 500. A value with no "~", such as
            // "300", yields one element, so neither bound is set and the text stays only under
            // OriAmount.
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if(amount != null && amount.length > 1){
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // The service receives every search field plus the derived amount bounds. Its id and
            // export key are reused below for the export links.
            ServiceSign svr =  FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone layout. Each VuiBlock holds up to three slots, and every slot reads the field
            // named in it from dataOut. The URL suppliers read dataOut's current record at render
            // time rather than a value captured here.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style1.getIt());
                // Document number link to the modify page, built from the TBNo_ of the record
                // being rendered. The status field lets the number show the document state.
                block11.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAR.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // The receipt date is turned into text through getFastDate, so the card shows the
                // date value of TBDate_ rather than its raw stored form.
                block2.slot0(style2.getCustomString("收款日期", "TBDate_", () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                // Customer link to CusInfo, passing the customer code and the record's simpleName
                // field as the url parameter.
                block2.slot1(style1.getString2("客户简称", "ObjName_").url(() -> {
                  UrlRecord url = new UrlRecord();
                  url.setSite("CusInfo");
                  url.putParam("code", dataOut.getString("ObjCode_"));
                  url.putParam("url", dataOut.getString("simpleName"));
                  return url.getUrl();
                }));
               block2.slot2(style1.getString2("会员简称", "CardName_").url(() -> {
                  UrlRecord url = new UrlRecord();
                  url.setSite("VipInfo");
                  url.putParam("code", dataOut.getString("CardNo_"));
                  return url.getUrl();
                }));
                
               VuiBlock3201 block3 = new VuiBlock3201(chunk);
               // Each name links to UserInfo with its own code field: CusSalesCode for the
               // responsible salesperson and SalesCode_ for the handler.
               block3.slot0(style1.getString2("主责业务", "CusSalesName").url(() -> {
                  UrlRecord url = new UrlRecord();
                  url.setSite("UserInfo");
                  url.putParam("code", dataOut.getString("CusSalesCode"));
                  return url.getUrl();
                }));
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

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getBoolean("冲账完成", "OffsetStatus_"));
            } else {
                // PC grid. Column widths are the last constructor argument, and columns appear in
                // creation order.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itColumn = new ItField(grid);
                // The number column carries the status field so the link can show state, and it
                // links to TFrmPaidAR.modify with the row's TBNo_.
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "收款单号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAR.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "收款日期", "TBDate_");
                CusField col3 = new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
                // The customer link passes this class name as url, which lets the customer page
                // point back to this list.
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("ObjCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                 });
                VipField col4 = new VipField(grid, "会员简称", "CardNo_", "CardName_");
                UserField col5 = new UserField(grid, "主责业务", "CusSalesCode", "CusSalesName");
                UserField col6 = new UserField(grid, "经手人", "SalesCode_","SalesName");
                StringField col7 = new StringField(grid, "账户名称", "BankName_", 6);
                // 原币信息
                DoubleField col14 = new DoubleField(grid, "原币金额", "Amount_", 4);
                // 本币信息
                DoubleField col17 = new DoubleField(grid, "金额", "OriAmount_", 4);
                DoubleField col18 = new DoubleField(grid, "印数", "PrintTimes_", 3);
                BooleanField col9 = new BooleanField(grid, "冲账", "Offset_", 3);
                BooleanField col10 = new BooleanField(grid, "冲账完成", "OffsetStatus_", 3);
                StringField col11 = new StringField(grid, "销售区域", "SalesArea_", 6);
                DateTimeField col12 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col13 = new StringField(grid, "管理编号", "ManageNo_", 6);
                //包含备注信息
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record, url) ->{
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // Second grid line: a blank first cell and a read-only remark. Cell 1 spans as
                // many columns as the master line has fields, so the remark takes the full width
                // under the row.
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The remark line is only emitted for records whose Remark_ is not empty, so rows
                // without remarks do not get an empty second line.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!("".equals(line.dataSet().getString("Remark_"))));
                });
                // These six columns are handed to GridColumnsManager as the adjustable set. The
                // user's column layout is then loaded under this class's simple name, which ties
                // it to the same key used by the setCustomGrid page.
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                //针对DataGrid加载自定义列
                gcm.loadFromMongo(TFrmPaidAR.class.getSimpleName(), items, true);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches the help entry for this form to the toolbar.
            PageHelp.get(toolbar, "TFrmPaidAR");

            // 数据合计
            double totalAmount = 0;
            // Rewinds dataOut before the fetch loop so every returned record is counted. Rendering
            // may have moved the cursor. The sum is over OriAmount_: rows of 100 and 250.5 give a
            // total of 350.5.
            dataOut.first();
            while (dataOut.fetch()){
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            // Grid customization, order reconciliation and the new import are PC-only links.
            // Phones get the total and the export links only.
            if (!getClient().isPhone()) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName("表格自定义").setSite("TFrmPaidAR.setCustomGrid");
                // The order reconciliation link appears only when CusMenus.isOrderMenu reports the
                // FrmCheckOrderBill menu.
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section2.addUrl().setName("按销售订单对账").setSite("TFrmPaidAR.checkODToARBill");
                }
                section2.addUrl().setName("导入收款单(新)").setSite("TFrmPaidAR.importExcel2");
                // Opens the subject (摘要) maintenance list filtered to the AR type in a new tab.
                // The same list feeds the subject dialog used on the append page.
                section2.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AR.name())
                        .setTarget("_blank");
            }
            //导出
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Each export link carries the search's service id and export key, so the export
            // actions can refer back to this exact search. All three links reuse the same pair.
            UrlRecord url = section3.addUrl();
            url.setName("导出收款单");
            url.setSite("TFrmPaidAR.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UrlRecord url2 = section3.addUrl();
            url2.setName("导出收款明细(旧)").setSite("TFrmPaidAR.exportDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            UrlRecord url3 = section3.addUrl();
            url3.setName("导出收款明细(新)").setSite("TFrmPaidAR.exportTranDetail");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());

            // 弹出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 按销售订单对账
     */
    public IPage checkODToARBill() {
        // Reconciliation by sales order. It shows a search form, and after a submit or a paging
        // request it lists each order's order, shipped, received and fee amounts. Links drill into
        // shipment and receipt details, and an export link is added. Search values persist in the
        // buffer keyed "TFrmPaidAR.checkODToARBill".
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.setPageTitle("按销售订单对账");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户销售订单冲账情况");

        // 设置搜索条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.checkODToARBill")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.checkODToARBill");
            StringField fdTbNo = new StringField(search, "单据编号", "TBNo_");
            fdTbNo.setAutofocus(true);
            // （设定检索项）
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Default period is the first day of the current month through today. readAll below
            // lets buffered or posted values replace these.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdObjCode = new CodeNameField(search, "客户简称", "CusCode_");
            fdObjCode.setPlaceholder("请点击获取客户");
            fdObjCode.setDialog(DialogConfig.showCusDialog());

            DateField fdOutDateFrom = new DateField(search, "起始交期", "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            DateField fdOutDateTo = new DateField(search, "截止交期", "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");

            // 收款状态
            OptionField fdStatus = new OptionField(search, "收款状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待收款");
            fdStatus.put("1", "已收款");
            fdStatus.put("2", "未发货");
            search.current().setValue(fdStatus.getField(), "0");

            // 订单状态
            OptionField fdFinish = new OptionField(search, "订单状态", "Finish_");
            fdFinish.put("", "所有");
            fdFinish.put("0", "未完成");
            fdFinish.put("1", "已完成");
            fdFinish.put("2", "已结案");

            new StringField(search, "管理编号", "ManageNo_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Reads the request and buffer into the form after all fields and defaults exist, so
            // user choices win over the defaults.
            search.readAll();

            // 显示数据
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            // The query runs only when a submit or a pageno parameter is present. A plain first
            // visit shows only the search form, and paging re-runs the query with the buffered
            // conditions.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // 服务
                ServiceSign svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "订单日期", "TBDate_");
                StringField col3 = new StringField(grid, "管理编号", "ManageNo_", 5);
                DateField col4 = new DateField(grid, "订单交期", "OutDate_");
                StringField col10 = new StringField(grid, "订单状态", "FinishName", 4);
                StringField col9 = new StringField(grid, "币别", "Currency_", 4);
                DoubleField col5 = new DoubleField(grid, "订单金额", "Amount_");
                DoubleField col6 = new DoubleField(grid, "出货金额", "BCAmount_");
                // Shipped and received amounts drill down by order number to showBCDetail and
                // showARDetail, which both take ordNo.
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showBCDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                DoubleField col7 = new DoubleField(grid, "收款金额", "ARAmount_");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showARDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                DoubleField col8 = new DoubleField(grid, "费用", "FYAmount_");
                OperaField opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // Remark line under each row: a blank cell followed by a remark cell spanning one
                // less than the master line's field count, so together they fill the row width.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Phones regroup the columns into several lines per record. PCs keep the single
                // row and always hide the remark line, which the 备注 link's displaySwitchID call
                // toggles on the client.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(false));
                }
                // 计算本页合计值
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "ARAmount_","BCAmount_","FYAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("订单").setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName("出货").setValue(sum.getDouble("BCAmount_"));
                new StrongItem(section2).setName("收款").setValue(sum.getDouble("ARAmount_"));
                new StrongItem(section2).setName("费用").setValue(sum.getDouble("FYAmount_"));
                // 提供导出
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link reuses this search's service id and export key, which
                // exportODBill receives with the request.
                section3.addUrl().setSite("TFrmPaidAR.exportODBill")//
                        .setName("导出到Excel")//
                        .putParam("service", svr.id())//
                        .putParam("exportKey", svr.getExportKey());
            }
            // Shows and then clears the message left in this page's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出订单
    public IPage exportODBill() throws WorkingException {
        // Queues an Excel export whose source is the checkODToARBill page. The service and
        // exportKey parameters come from the link built there.
        return new ExportExcelQueue(this).export("TFrmPaidAR.checkODToARBill", "TFrmPaidAR.exportODBill");
    }

    // 往来对账-出货
    public IPage showBCDetail() {
        // Shipment lines for one sales order, taken from the ordNo request parameter. They are
        // fetched from the manufacturing service getDetailOut, shown with a remark line, and
        // summed by OriAmount_. ordNo is HTML-escaped because it is echoed back into the help
        // text.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", "按订单对账");
        header.setPageTitle("出货明细");

        String ordNo = this.getRequest().getParameter("ordNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("订单号：%s", escapeHtml(ordNo));

        // A failed lookup leaves only the header and help on the page, with the service message
        // and no grid.
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 数据表格
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_", "It_");
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        DoubleField col3 = new DoubleField(grid, "订单数量", "ODNum_");
        DoubleField col4 = new DoubleField(grid, "出货数量", "Num_");
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
        StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 5);

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, "备注", "Remark_");
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // Phones regroup columns into four lines. PCs keep one row and show the remark line only
        // for records whose Remark_ is non-empty.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        } else {
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
        // 计算本页合计值
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();

        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    // 往来对账-收款
    public IPage showARDetail() {
        // Receipt lines already recorded against one sales order, from getDetailAR with OrdNo_.
        // The grid shows amount and handling fee with their totals, and ordNo is escaped the same
        // way as in showBCDetail.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", "按订单对账");
        header.setPageTitle("收款明细");

        String ordNo = this.getRequest().getParameter("ordNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("订单号：%s", escapeHtml(ordNo));

        ServiceSign svr = FinanceServices.TAppTranAR.getDetailAR.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 数据表格
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "收款单号", "TBNo_");
        col1.setShortName("");
        DateField col2 = new DateField(grid, "收款日期", "TBDate_");
        StringField col3 = new StringField(grid, "账户名称", "BankName_", 6);
        StringField col4 = new StringField(grid, "收款摘要", "Subject_", 8);
        DoubleField col5 = new DoubleField(grid, "收款金额", "Amount_");
        DoubleField col6 = new DoubleField(grid, "手续费", "HandlingFee_");
        StringField col7 = new StringField(grid, "备注", "Remark_", 8);

        // Only phones regroup the columns. This page has no separate remark line because Remark_
        // is a normal column.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col7);
        }

        // 计算本页合计值
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Amount_","HandlingFee_");
        sum.run();

        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
        new StrongItem(section2).setName("手续费").setValue(sum.getDouble("HandlingFee_"));
        return jspPage;
    }

    /**
     * Excel export of the list. The request carries the service and exportKey set by execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.export");
    }

    /**
     * Detail export (old) that names TAppTranAR.download as its download service, so details come
     * from the document download rather than from the list query alone.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(FinanceServices.TAppTranAR.download)
                .export("TFrmPaidAR", "TFrmPaidAR.exportDetail");
    }

    /**
     * Detail export (new). It is queued like the list export, with the same page id and its own
     * action name.
     */
    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.exportTranDetail");
    }
    /**
     * Rows still to be processed per management number in the current importExcel2 run. It is
     * built lazily by the first importExecute call and decremented on every row. When a number's
     * count reaches its last row, the receipt is recalculated and possibly made effective.
     */
    private Map<String, Long> count;

    /**
     * Detail editor for one receipt. An anonymous CustomModifyDocument subclass supplies hooks for
     * scripts, header fields, body columns, footer buttons, totals, links, export and print. The
     * builder is told the form id and the TAppTranAR services it uses, and build.execute renders
     * the page. A hidden sign-off block used by the workflow check action is appended first.
     */
    public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");

        // Evaluated once, before the builder runs, and captured by initHeadFields to decide
        // whether the accounting subject field exists.
        boolean isEnableAccBook = EnableAccBook.isOn(this);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            // 初始化脚本
            @Override
            public void initScript(UIFormHorizontal search) {
                // Page script for editing. page_main receives the document status as its enum
                // ordinal, and initTran receives the user's auto-save interval in seconds from
                // TranAutoSave.
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
                jspPage.addScriptFile("js/layer/layer.js");

                TBStatusEnum status = search.current().getEnum("Status_", TBStatusEnum.class);
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status.ordinal());
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // 自动保存间隔
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) throws WorkingException, DataValidateException {
                // Read-only number, hidden status and a hidden TB_ fixed to the AR type name. The
                // hidden fields are kept so the page and its posts still carry them.
                new StringField(search, "收款单号", "TBNo_").setReadonly(true);
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "单别", "TB_").setValue(TBType.AR.name()).setHidden(true);
                CodeNameField fdObjCode = new CodeNameField(search, "客户简称", "ObjCode_").setNameField("ObjName_");
                VipField fdCardNo;
                // Retail documents (IsBE_ true) label the member field with a link to
                // searchVipInfo, which is the way to change the member. Wholesale documents get a
                // plain label, and their customer field opens the customer dialog with the extra
                // "true" argument. The member field is read-only in both cases.
                if (dataOut().head().getBoolean("IsBE_")) {
                    fdCardNo = new VipField(search, "<a href=\"TFrmPaidAR.searchVipInfo\">变更会员</a>", "CardNo_",
                            "CardName_");
                } else {
                    fdCardNo = new VipField(search, "会员简称", "CardNo_", "CardName_");
                    fdObjCode.setDialog(DialogConfig.showCusDialog(), "true");
                }
                fdCardNo.setReadonly(true);

                new StringField(search, "收款摘要", "Subject_");
                new DateField(search, "收款日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new DateField(search, "应收日期", "DueDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

                DoubleField fdOriAmount = new DoubleField(search, "总金额", "OriAmount_");
                fdOriAmount.setReadonly(true);

                // Multi-currency fields exist only when the FrmCurrencyRate menu is on. Point1_
                // holds the decimal places of the document currency and Point2_ those of the
                // default currency. Each is 0 when no CurrencyHeadEntity is found, so a currency
                // with Point_ 2 gives 2 and an unknown code gives 0.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);

                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut().head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point1_", point1);

                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point2_", point2);
                }

                // The account name and cash-flow fields are read-only inputs that can only be
                // filled through their dialogs.
                new StringField(search, "账户名称", "BankName_")
                        .setReadonly(true)
                        .setDialog("showsaBankNameDialog");
                new CodeNameField(search, "现金流量", "CashCode_").setNameField("CashName_")
                        .setDialog("showCashFlowDialog").setReadonly(true);
                new StringField(search, "备注", "Remark_");

                // Offset flag. initBottom reads the stored value of this flag to decide whether to
                // offer importing offset lines.
                new BooleanField(search, "冲抵账款", "Offset_");

                // The accounting subject field is shown only when EnableAccBook was on when modify
                // started.
                if (isEnableAccBook) {
                    new CodeNameField(search, "会计科目", "AccCode_").setNameField("AccName_").setDialog("showAccountEditDialog");
                }
                // Sales category is read-only here and set from IsBE_: "false" shows wholesale and
                // "true" shows retail.
                new OptionField(search, "销售类别", "IsBE_").put("false", "批发").put("true", "零售").setReadonly(true);
                new StringField(search, "管理编号", "ManageNo_");
                new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
                new BooleanField(search, "冲账完成", "OffsetStatus_");
                // The lock flag exists only when ARDetailSummary is on. Elsewhere createARPool
                // passes LockOffset_ true when selecting lines automatically.
                if (ARDetailSummary.isOn(this)) {
                    new BooleanField(search, "锁定不自动冲帐", "LockOffset_");
                }

                new StringField(search, "对账单号", "BillNo_").setReadonly(true);
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
                new StringField(search, "主责业务", "SalesName_").setReadonly(true);

            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int statusIndex, OperaField fdDelete) {
                // Columns for the receipt lines. The status comes from the index the builder
                // passes, and every editable column is read-only unless the document is still a
                // draft (未生效). The delete column is wired and added here only for drafts. On
                // phones the columns are regrouped and the three main values are drawn as plain
                // inputs.
                TBStatusEnum status = TBStatusEnum.values()[statusIndex];

                StringField It_ = new StringField(grid, "序", "It_", 2);
                It_.setAlign("center");
                It_.setShortName("");

                StringField Subject_ = new StringField(grid, "收款摘要", "Subject_", 25);
                Subject_.setReadonly(status != TBStatusEnum.未生效);

                DoubleField Amount_ = new DoubleField(grid, "收款金额", "Amount_", 5);
                // Editing an amount triggers the page's onGridEdit handler.
                Amount_.getEditor().setOnUpdate("onGridEdit()");
                Amount_.setReadonly(status != TBStatusEnum.未生效);

                // 充抵订单
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    new StringField(grid, "订单编号", "ODNo_", 5).setReadonly(true);
                }

                StringField SrcNo_ = new StringField(grid, "冲账单号", "SrcNo_", 8);
                DoubleField BillAmount_ = new DoubleField(grid, "冲账金额", "BillAmount_", 5);

                // The account and auxiliary code columns have width 0. They carry codes while the
                // visible name columns open the dialogs that fill them.
                StringField AccCode_ = new StringField(grid, "科目代码", "AccCode_", 0);
                AccCode_.setReadonly(status != TBStatusEnum.未生效);
                AccCode_.setShortName("");

                StringField AccName_ = new StringField(grid, "科目名称", "AccName_", 6);
                AccName_.setReadonly(status != TBStatusEnum.未生效);

                StringField ObjCode_ = new StringField(grid, "辅助代码", "ObjCode_", 0);
                ObjCode_.setReadonly(status != TBStatusEnum.未生效);
                ObjCode_.setShortName("");

                StringField ObjName_ = new StringField(grid, "辅助核算", "ObjName_", 6);
                // The auxiliary dialog is given the ObjCode_ field name so it can write the picked
                // code next to the name.
                ObjName_.setOnclick(String.format("selectObjDialog(this, '%s')", ObjCode_.getField()));
                ObjName_.setReadonly(status != TBStatusEnum.未生效);

                // Builds "ObjCode_,ObjName_" so the account dialog also knows which auxiliary
                // fields to fill: selectAccDialog(this, 'AccCode_', 'ObjCode_,ObjName_').
                String arAPCode = String.format("%s,%s", ObjCode_.getField(), ObjName_.getField());
                AccName_.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", AccCode_.getField(), arAPCode));

                StringField DrCr_ = new StringField(grid, "方向", "DrCr_", 4);
                // Debit/credit is plain escaped text once the document is not a draft. For drafts
                // it is an input with id DrCr_<recNo>, name DrCr_ and a data_code_ attribute
                // holding the line's account code.
                DrCr_.createText((ds, html) -> {
                    if (status != TBStatusEnum.未生效) {
                        html.print("%s", escapeHtml(ds.getString("DrCr_")));
                    } else {
                        html.print("<input");
                        html.print(" id='DrCr_%s'", ds.dataSet().recNo());
                        html.print(" value='%s' data_code_='%s'", escapeHtml(ds.getString("DrCr_")),
                                escapeHtml(ds.getString("AccCode_")));
                        html.print(" style='border: 1px solid #dcdcdc;'");
                        html.print(" type='text' name='DrCr_' autocomplete='off'");
                        html.print(">");
                    }
                });

                //对账单号
                StringField CRNo = new StringField(grid, "对账单号", "CRNo", 8);
                CRNo.createText((ds, html) -> {
                    if (ds.hasValue("CRNo_")) {
                        html.println("<a href=\"FrmTranCRBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
                                escapeHtml(ds.getString("CRNo_")), escapeHtml(ds.getString("CRNo_")),
                                escapeHtml(ds.getString("CRIt_")));
                    }
                });
                DoubleField HandlingFee_ = new DoubleField(grid, "手续费", "HandlingFee_", 4);
                HandlingFee_.setReadonly(status != TBStatusEnum.未生效);

                StringField BankAccount_ = new StringField(grid, "户名", "BankAccount_", 4);
                StringField BankNo_ = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField BankName_ = new StringField(grid, "银行名称", "BankName_", 5);

                // The management number column follows the same bean check as the list search, so
                // it appears only when an ARAPSearchCondition bean is registered and returned
                // non-null.
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 8);
                }

                DataSet dataOut = grid.dataSet();
                // Counts receipt lines with a nonzero amount across the whole grid dataset. It is
                // evaluated once when the columns are built and read by the delete rule below.
                long arCount = dataOut.records().stream().filter(ds -> ds.getDouble("Amount_") != 0).count();
                if (status == TBStatusEnum.未生效) {
                    fdDelete.createUrl((ds, url) -> {
                        // 冲账明细可删除，收款明细至少保留一条
                        if (ds.getDouble("BillAmount_") != 0 || ds.getDouble("Amount_") != 0 && arCount > 1) {
                            url.setSite(String.format("javascript:deleteAlter('TFrmPaidAR.deleteBody',%s,'',deleteCall)", ds.getInt("It_")));
                        }
                    });
                    // The delete column is added only for drafts, which matches the phone layout
                    // that places fdDelete only in the draft case.
                    grid.addComponent(fdDelete);
                }

                new StringField(grid, "结账单号", "CRNo_");
                new StringField(grid, "结账单序", "CRIt_");
                OperaField fdOpera = null;
                // For effective documents, lines without a SrcNo_ get a link to changeARDetail
                // carrying TBNo_ and It_. Offset lines, which have SrcNo_, get no change link.
                if (status == TBStatusEnum.已生效) {
                    fdOpera = new OperaField(grid);
                    fdOpera.setWidth(3);
                    fdOpera.setShortName("");
                    fdOpera.createUrl((ds, url) -> {
                        if (Utils.isEmpty(ds.getString("SrcNo_"))) {
                            url.setSite("TFrmPaidAR.changeARDetail");
                            url.putParam("TBNo_", ds.getString("TBNo_"));
                            url.putParam("It_", ds.getString("It_"));
                        }
                    });
                }

                // 自适应
                if (getClient().isPhone()) {
                    // Phone inputs for subject, amount and fee tag each element with a role and a
                    // data-amount_ JSON of the line number. For It_ 3 the attribute is
                    // {"It_":"3"}, which tells onGridEdit_phone which line changed.
                    Subject_.createText((ds, html) -> {
                        String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", ds.getString("It_"));
                        html.println(input, escapeHtml(ds.getString("Subject_")), new Gson().toJson(map));
                    });
                    Amount_.createText((ds, html) -> {
                        String input = "<input type='text' role='Amount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", ds.getString("It_"));
                        html.println(input, ds.getDouble("Amount_"), new Gson().toJson(map));
                    });
                    HandlingFee_.createText((ds, html) -> {
                        String input = "<input type='text' role='HandlingFee_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", ds.getString("It_"));
                        html.println(input, ds.getDouble("HandlingFee_"), new Gson().toJson(map));
                    });

                    // The draft-only delete column joins the first phone line, matching where
                    // fdDelete was added to the grid.
                    if (status == TBStatusEnum.未生效) {
                        grid.addLine().addItem(It_, Subject_, fdDelete);
                    } else {
                        grid.addLine().addItem(It_, Subject_);
                    }
                    grid.addLine().addItem(Amount_, HandlingFee_).setTable(true);
                    grid.addLine().addItem(SrcNo_, BillAmount_).setTable(true);
                    grid.addLine().addItem(BankAccount_, BankName_).setTable(true);
                    grid.addLine().addItem(BankNo_, CRNo).setTable(true);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int statusIndex) {
                // Footer buttons depend on status. Drafts get 增加, and when the stored Offset_ is
                // true also 导入冲账明细 to selectCR with the customer and number. Effective documents
                // get a new-document button. Documents awaiting sign-off (已送签) get the workflow
                // buttons, built from the request's tbNo and flowIt and posting to
                // TFrmPaidAR.check.
                TBStatusEnum status = TBStatusEnum.values()[statusIndex];
                if (status == TBStatusEnum.未生效) {
                    footer.addButton("增加", "javascript:appendAR('Subject_')");
                    if (dataOut().head().getBoolean("Offset_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPaidAR.selectCR").putParam("cusCode", dataOut().head().getString("ObjCode_"))
                                .putParam("tbNo", dataOut().head().getString("TBNo_"));
                        footer.addButton("导入冲账明细", url.getUrl());
                    }
                }
                if (status == TBStatusEnum.已生效) {
                    footer.addButton("增加单据", "TFrmPaidAR.append");
                }
                // 签核按钮
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");
                if (status == TBStatusEnum.已送签) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmPaidAR.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine("可修改、查看收款单");
                help.addLine("若填写手续费，请先在系统参数维护默认银行费用部门代码，当手续费不为0，生效时会将手续费生成费用单");
                help.addLine("冲账完成：若有导入冲账明细，则自动勾选，生效会自动生成应收对账单，若不勾选，则可以到<收款单冲账作业>中继续进行冲账作业，并标识冲账完成。");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Shows the document total, the customer's receivable balance and, for effective
                // documents marked offset-complete, the remaining unoffset amount. Each value gets
                // an element id so page script can find it.
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String cusCode = dataOut.head().getString("ObjCode_");
                String tbNo = dataOut.head().getString("TBNo_");
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section).setName("总金额").setValue(totalAmount).setId("totalAmount");

                // 应收账款
                ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return;
                }
                // The service reports the receivable balance with the opposite sign, so it is
                // negated: ARAmount_ -1200 shows as 1200.
                double arAmount = -svr.dataOut().head().getDouble("ARAmount_");
                // 缓存中有应收金额时优先使用
                String redisAmount = Redis.getValue(String.join("-", getCorpNo(), cusCode, tbNo));
                if (!Utils.isEmpty(redisAmount)) {
                    arAmount = Double.parseDouble(redisAmount);
                }
                UIComponent line5 = new UIComponent(section);
                new StrongItem(line5).setName("应收账款").setValue(arAmount).setId("arAmount");

                // 未冲金额
                if (status == TBStatusEnum.已生效 && dataOut.head().getBoolean("OffsetStatus_")) {
                    new StrongItem(new UIComponent(section)).setName("未冲金额").setValue(dataOut.head().getDouble("RemainAmount_")).setId("remainAmount");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String tbNo = dataOut.head().getString("TBNo_");
                String cusCode = dataOut.head().getString("ObjCode_");
                // 操作连结
                UISheetUrl section = new UISheetUrl(toolbar);

                if (status != TBStatusEnum.已作废) {
                    section.addUrl().setName("夹带附档").setSite("TFrmPaidAR.uploadFile").putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
                }
                if (status == TBStatusEnum.已送签) {
                    section.addUrl().setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
                // Offered only when the current corporation number equals this fixed value and the
                // document is effective. The createRB script call receives the receipt number.
                if ("131033".equals(getCorpNo()) && status == TBStatusEnum.已生效) {
                    section.addUrl().setName("转应收减少单").setSite("javascript:createRB('%s')", tbNo);
                }
                // 充抵-导入订单
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status == TBStatusEnum.未生效) {
                    section.addUrl().setName("导入销售订单").setSite("TFrmPaidAR.selectOD").putParam("cusCode", cusCode)
                            .putParam("tbNo", tbNo);
                }
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // 是否生成凭证
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    // Without a voucher number, FinanceTools builds a link to the source-records
                    // page for this AR document, using its own date as both ends of the range.
                    // With one, the link opens TFrmAccBook.modify with "<accNo>-1", so voucher
                    // AB100 opens AB100-1.
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AR.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url3);
                    } else {
                        UrlRecord url3 = section.addUrl();
                        url3.setName("查看会计凭证");
                        url3.setSite("TFrmAccBook.modify");
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                TBStatusEnum status = head.getEnum("Status_", TBStatusEnum.class);
                // 已作废不显示导出按钮
                if (status != TBStatusEnum.已作废) {
                    // The single-document export takes its number from the modify buffer in
                    // exportSingleAR, so this link needs no parameters.
                    section.addUrl().setName("导出到Excel").setSite("TFrmPaidAR.exportSingleAR");
                }
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                // The printed finance report is offered only when the raw Status_ string equals
                // "1". The link hands sendPrint the export service and key, the number, the status
                // and the export and print class names.
                if ("1".equals(status)) {
                    UrlRecord url2 = section.addUrl();
                    url2.setName("财务收入报表");
                    url2.setSite("TFrmPaidAR.sendPrint");
                    url2.putParam("service", export.getService());
                    url2.putParam("key", export.getKey());
                    url2.putParam("tbNo", tbNo);
                    url2.putParam("status", head.getString("Status_"));
                    url2.putParam("class", "TExportPaidAR");
                    url2.putParam("printClassName", "TRptPaidAR");
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {

            }

        };
        // Names the form and the TAppTranAR services the builder calls to load, save, change
        // status and update workflow status. These are the same services the rest of this class
        // calls directly.
        build.setFormId("TFrmPaidAR");
        build.setFormName("收款单");
        build.setServiceDownload("TAppTranAR.download");
        build.setServiceModify("TAppTranAR.save");
        build.setServiceUpdateStatus("TAppTranAR.update_status");
        build.setServiceWorkFlowStatus("TAppTranAR.updateFlowH_B");
        build.isNewStatusEnum();

        // Hidden sign-off block with a remark input and a message area. Its button posts through
        // submitCheck to the check action, which reads flowRemark and the flow fields.
        jspPage.appendContent(html -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");

            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmPaidAR.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });

        return build.execute();
    }

    /**
     * Null comes back as null, not as an empty string. "&" is replaced first so the entities added
     * by the later replacements are not escaped a second time; for example, <a> becomes &lt;a&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Exports the receipt currently open in modify, reading its number from the
     * "TFrmPaidAR.modify" buffer. Number AR001 gives the file name 收款单-AR001, and TBNo_ is passed
     * as the download service's input.
     */
    public IPage exportSingleAR() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = buff.getString("tbNo");
            return new ExportExcelQueue(this, FinanceServices.TAppTranAR.download)
                    .setFileName(String.format("收款单-%s", tbNo))
                    .headIn("TBNo_", tbNo)
                    .export("TFrmPaidAR.modify", "TFrmPaidAR.exportSingleAR");
        }
    }

    /**
     * Lets the user pick sales orders of the receipt's customer to add as receipt lines. The
     * customer and receipt number arrive as cusCode and tbNo and are kept in the
     * "TFrmPaidAR.selectOD" buffer. Checked orders post to appendODToAR. An empty customer code
     * stops with a message, since every query here needs it.
     */
    public IPage selectOD() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.modify", "修改");
        header.setPageTitle("选择订单");
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("查询收款客户对应销售订单进行冲账");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String arNo = jspPage.getValue(buff, "tbNo");
            var search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.selectOD");
            // Resolves the customer's short name through the batch cache using getOrDefault with
            // the customer code as the key. The name is written to both the form row and the
            // buffer so it persists across searches.
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            var fdCusName = new StringField(search, "客户简称", "CusName").setReadonly(true);
            search.current().setValue(fdCusName.getField(), cusName);
            search.getBuffer().setValue(fdCusName.getField(), cusName);
            var fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults the date range to the whole current month. Posted or buffered values
            // replace it in readAll.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            var fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            new StringField(search, "单据编号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");
            var fdStatus = new OptionField(search, "状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待收款");
            fdStatus.put("1", "已收款");
            fdStatus.put("2", "未发货");
            search.current().setValue(fdStatus.getField(), "0");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The order query is limited to this customer, and the search fields are copied in
            // after the CusCode_ value has been set.
            var headIn = DataRow.of("CusCode_", cusCode);
            headIn.copyValues(search.current());

            ServiceSign svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmPaidAR.appendODToAR");
            // The receipt number rides in a hidden field so appendODToAR knows which receipt to
            // extend.
            form2.addHidden("arNo", arNo);
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value is "<order number>`<order amount>", for example SO01`1500.0.
            // appendODToAR splits it on the backtick.
            select.createText((ds, html) -> html.print(
                    "<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s\"/>",
                    ds.getString("TBNo_"), ds.getDouble("Amount_")));
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "订单编号", "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "管理编号", "ManageNo_", 5);
            var col4 = new DoubleField(grid, "订单金额", "Amount_");
            var col6 = new DoubleField(grid, "出货金额", "BCAmount_");
            var col7 = new DoubleField(grid, "收款金额", "ARAmount_");
            var col5 = new StringField(grid, "备注", "Remark_", 8);
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5);
            }
            // Shows and clears the message appendODToAR left in this page's buffer.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the checked orders to the receipt as lines and saves it. The result message goes to the
     * selectOD buffer, and the user is always redirected back to selectOD. With nothing checked,
     * getParameterValues returns null and the method stops with a prompt before opening the
     * receipt.
     */
    public IPage appendODToAR() {
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD");
                TranARRecord obj = new TranARRecord(this)
        ) {
            var items = getRequest().getParameterValues("chkBoxName");
            var arNo = getRequest().getParameter("arNo");
            if (items == null) {
                buff.setValue("msg", "请先勾选需要导入的订单");
                return new RedirectPage(this, "TFrmPaidAR.selectOD");
            }

            // Opens the receipt named by the hidden arNo field, so its existing lines can be
            // matched by order number.
            DataSet ds = obj.open(arNo);
            for (var item : items) {
                // 勾选值格式为：订单编号`订单金额
                String[] arr = item.split("`");
                String odNo = arr[0];
                // An amount that cannot be parsed becomes 0, so a bad value adds nothing to an
                // existing line.
                double amount = Utils.strToDoubleDef(arr[1], 0);
                if (ds.locate("ODNo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + amount);
                } else {
                    ds.append();
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", "销售订单冲账" + odNo);
                    ds.setValue("Amount_", amount);
                    ds.setValue("ODNo_", odNo);
                }
            }
            // The whole dataset, head and all lines, is saved in one call. On failure the service
            // message is shown and no lines are kept.
            ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "订单导入完成");
            }
            return new RedirectPage(this, "TFrmPaidAR.selectOD");
        }
    }

    /**
     * Dialog page to turn an effective receipt into an AR reduction document. It loads the receipt
     * through download and shows its total with inputs for rebate scale, adjustment amount,
     * subject and remark. confirmCreateRB is triggered by the footer button through page script.
     */
    public IPage createRB() {
        var jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
        jspPage.addScriptFile("js/layer/layer.js");
        jspPage.addScriptCode(html -> html.println("initLabel();"));

        var footer = jspPage.getFooter();
        footer.addButton("生成应收减少单", "javascript:confirmCreateRB();");

        var tbNo = getRequest().getParameter("tbNo");
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }

        var form = jspPage.createForm();
        // The form row starts as a copy of the downloaded head, then gets the hidden tbNo and
        // cusCode that confirmCreateRB reads back.
        form.current().copyValues(svr1.dataOut().head());
        new StringField(form, "tbNo", "tbNo").setHidden(true);
        form.current().setValue("tbNo", tbNo);
        new StringField(form, "cusCode", "cusCode").setHidden(true);
        form.current().setValue("cusCode", svr1.dataOut().head().getString("ObjCode_"));
        new DoubleField(form, "收款金额", "OriAmount_").setReadonly(true);
        new DoubleField(form, "返点比例", "Scale_").setOninput("computeAmount()");
        new DoubleField(form, "调整金额", "AdjustAmount_").setOnclick("select();");
        new StringField(form, "摘要", "AdjustSubject_");
        new StringField(form, "备注", "AdjustRemark_");
        return jspPage;
    }

    /**
     * Creates the reduction document and writes a ResultMessage to the response. The customer code
     * is sent as DeptCode_ and the receipt number as ManageNo_, which links the new document to
     * the receipt. An unparsable amount becomes 0.
     */
    public void confirmCreateRB() throws IOException {
        ResultMessage rm = new ResultMessage();
        String cusCode = getRequest().getParameter("cusCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String tbNo = getRequest().getParameter("tbNo");
        double amount = Utils.strToDoubleDef(getRequest().getParameter("amount"), 0);

        DataRow headIn = new DataRow();
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Remark_", remark);
        headIn.setValue("ManageNo_", tbNo);

        ServiceSign svr = FinanceServices.TAppTranAR.createRB.callLocal(this, headIn);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            // On success the message embeds a link to TFrmPaidRB.modify with the new document's
            // number.
            String rbNo = svr.dataOut().head().getString("TBNo_");
            rm.setResult(true);
            rm.setMessage(String.format("已生成应收减少单：<a href=\"TFrmPaidRB.modify?tbNo=%s\">%s<a>", rbNo, rbNo));
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Writes a PDF to the response. GetReportData1 receives the number and the AR type. On success
     * TranARReport renders the data; on failure ExportPdf renders the service message instead, so
     * the response always holds a PDF.
     */
    public void exportPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AR.name())) {
            TranARReport export = new TranARReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 在缓存的收款单中附加一条新的明细数据
     *
     * @return 跳转回收款单修改页面
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        // The receipt number comes only from the modify buffer. stopRun throws when it is empty,
        // before any record is opened.
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到收款单号！", "".equals(tbNo));

            try (TranARRecord obj = new TranARRecord(this)) {
                DataSet ds = obj.open(tbNo);
                ds.append();
                ds.setValue("Subject_", getRequest().getParameter("subject"));
                // An amount that cannot be parsed becomes 0. The new line is kept only if
                // obj.append succeeds; otherwise its message goes to the modify buffer. The
                // redirect to modify happens either way.
                ds.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                }
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * AJAX save from the editor. It returns null and always prints a ResultMessage. Posted JSON is
     * merged into a fresh download of the stored receipt. Only the head and the listed line fields
     * come from the client, lines are matched by It_, and no new lines can be created here.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        // 接收本页传过来的数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 用缓存中的单号来读取原始数据，并复制
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            // The target receipt is the one in the modify buffer, not one named in the posted
            // data, so a save always goes to the document the page opened.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();

        // 如果修改了客户则传递刷新标识
        boolean changeCus = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));

        // The head takes every posted value. Offset_ and OffsetStatus_ are then set again through
        // getBoolean, so posted text is stored as a boolean.
        dataOut.head().copyValues(dataSet.head());
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));

        // The 13 line fields the client may change. copyRecord copies only these, so stored values
        // such as BillAmount_ or ODNo_ on the same line stay as downloaded.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_", "HandlingFee_", "BankAccount_", "BankNo_", "BankName_", "CRNo_", "CRIt_", "SrcNo_"))
            defs.add(code);
        // 以修改后的表为准
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));
        dataOut.head().setValue("LockOffset_", dataSet.head().getString("LockOffset_"));
        // 表身数据只能由dataOut表中的数据组成，但应只复制APP传来的字段
        dataSet.first();
        while (dataSet.fetch()) {
            // Amounts are checked line by line before matching. A value such as "12a" stops the
            // save with a message naming the line's It_.
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format("序%s【收款金额】栏位必须填写数字，请检查是否有空格或其它字符！", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // locate both checks that the line exists and positions dataOut on it, so the next
            // copyRecord writes into that stored line. An unknown It_ aborts the whole save.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        // 限制总金额必须为数字格式
        if (Utils.isNotNumeric(dataOut.head().getString("OriAmount_"))) {
            rm.setMessage("总金额不为数字，请重新输入！");
            getResponse().getWriter().print(rm);
            return null;
        }
        if (Utils.isNotNumeric(dataOut.head().getString("Amount_"))) {
            rm.setMessage("原币金额不为数字，请重新输入！");
            getResponse().getWriter().print(rm);
            return null;
        }
        // 调用保存服务
        ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            if (changeCus) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one receipt line and reports the outcome as a ResultMessage. If the deleted line
     * carried a write-off reference (RFNo_), a QueueARCashApply job is queued with the receipt
     * number, a voided status and the reference, so that write-off can be reversed.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidAR.modify"); TranARRecord obj = new TranARRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            // stopRun throws when the buffer has no receipt number, ending the request before any
            // line is touched.
            DataValidateException.stopRun("缓存出错，找不到收款单号！", "".equals(tbNo));
            DataSet ds = obj.open(tbNo);
            DataRow msg = DataRow.of("ARNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // The write-off reference is copied before obj.delete, since the line is gone
            // afterwards.
            if (ds.locate("It_", it)) {
                msg.copyValues(ds.current(), "RFNo_", "RFIt_");
            }
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
                // 若有核销则进行冲销
                if (msg.hasValue("RFNo_")) {
                    // Queued only after a successful delete and only when RFNo_ had a value.
                    new QueueARCashApply().append(this, msg);
                }
            }
        }
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Creation form that posts to appendSave with lowercase field names (bankName, objCode,
     * oriAmount and others). Defaults are filled in first: default bank, default AR subject,
     * today's dates, the current user as handler and offset checked. A code parameter pre-fills
     * the customer data, currency, rate and receivable balance. readAll runs last, so buffered or
     * posted values win.
     */
    public IPage append() throws CusNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle("收款单建立");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 工具栏上的帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("账户名称、客户名称、收款摘要不允许为空！");
        }
        { // 工具栏上的链接
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AR.name())
                    .setTarget("_blank");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
            jspPage.addScriptFunction(
                    html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));
            jspPage.addScriptCode(html -> html.println("page_main();"));
            // 获取客户代码
            String code = this.getRequest().getParameter("code");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAR.appendSave");

            // 工具栏的按钮
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));

            // 基本信息
            DataRow init = search.current();
            {
                StringField fdbankName = new StringField(search, "账户名称", "bankName");
                fdbankName.setShowStar(true).setPlaceholder("请选择银行账户");
                fdbankName.setDialog("showsaBankNameDialog");
                fdbankName.setReadonly(true);
                // 设置默认银行账号
                ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (svr.isOk()) {
                    search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
                }
            }

            {
                // 显示客户的销售模式
                StringField fdSalesMode = new StringField(search, "客户类型", "salesMode");
                fdSalesMode.setReadonly(true);
            }

            {
                CodeNameField fdCusCode = new CodeNameField(search, "客户名称", "objCode");
                fdCusCode.setNameField("objName").setDialog("clickShowCusDialog");
                fdCusCode.setShowStar(true).setPlaceholder("请选择客戶");
                fdCusCode.setRequired(true).setReadonly(true);
            }

            CodeNameField fdCardNo = new CodeNameField(search, "会员简称", "cardNo");
            fdCardNo.setNameField("cardName").setDialog("showVipCardDialog");
            fdCardNo.setReadonly(true).setShowStar(true);

            {
                StringField fdsubject = new StringField(search, "收款摘要", "subject");
                fdsubject.setShowStar(true).setPlaceholder("请输入收款摘要");
                fdsubject.setDialog("showARAPSubjectDialog", new String[]{TBType.AR.name()});

                // 若存在默认的收款摘要，则自动填充
                EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                        (Consumer<SqlWhere>) where -> {
                            where.eq("EnableAR_", true).
                                    eq("IsDefault_", true);
                        });
                if (open.isPresent()) {
                    search.current().setValue("subject", open.get().getName_());
                }
            }

            {
                DoubleField fdARAmount = new DoubleField(search, "应收账款", "ARAmount_");
                fdARAmount.setReadonly(true);
                search.current().setValue("ARAmount_", 0);
            }

            {
                AbstractField fdOriAmount = new StringField(search, "收款金额", "oriAmount").setAutofocus(true);
                fdOriAmount.setOninput("payAmountModify(this)");
            }
            {
                DateField fdTbDate = new DateField(search, "收款日期", "tbDate");
                fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdTbDate.getField(), new FastDate());
            }

            {
                DateField fdDueDate = new DateField(search, "应收日期", "dueDate");
                fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdDueDate.getField(), new FastDate());
            }

            // 如果开启多币别，则在建立收款单时锁定币别与汇率
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);
                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                // Starts the rate at 0. When a customer code is given below, the customer
                // currency's current rate replaces it.
                search.current().setValue(fdExRate.getField(), 0);
            }

            {
                CodeNameField fdSalesCode = new CodeNameField(search, "经手人", "salesCode");
                fdSalesCode.setNameField("salesName");
                fdSalesCode.setDialog(DialogConfig.showUserDialog());
                init.setValue(fdSalesCode.getField(), getUserCode());
                init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
                fdSalesCode.setReadonly(true);
            }

            {
                new StringField(search, "备注", "remark");
            }

            {
                // 默认勾选冲抵应收款
                BooleanField fdOffset = new BooleanField(search, "冲抵应收款", "offset");
                // Offset is checked by default. appendSave treats an unchecked box, which posts
                // nothing, as "0".
                init.setValue(fdOffset.getField(), true);
            }
            // Without the cash-offset module, the offset-complete flag is shown and preset to
            // true, so new receipts are already marked complete.
            if (!EnableAPCashOffset.isOn(this)) {
                // 若未开启冲账模块，则默认将冲账完成字段设为已冲账
                BooleanField fdOffsetStatus = new BooleanField(search, "冲账完成", "OffsetStatus_");
                init.setValue(fdOffsetStatus.getField(), true);
            }

            if (!Utils.isEmpty(code)) {
                Optional<CusInfoEntity> findOne = EntityQuery.findOne(this, CusInfoEntity.class, code);
                if (findOne.isEmpty()) {
                    jspPage.setMessage(String.format("客户代码 %s 不存在", code));
                    return jspPage;
                }
                CusInfoEntity cusInfoEntity = findOne.get();
                // 自动填写客户代码与客户简称
                search.current().setValue("objCode", code);
                search.current().setValue("objName", cusInfoEntity.getShortName_());
                // 自动填写销售模式
                search.current().setValue("salesMode", cusInfoEntity.getSalesMode_());
                // 自动填写币别
                search.current().setValue("Currency_", cusInfoEntity.getCurrency_());
                // 客户会员简称查询附带客户代码条件
                fdCardNo.setDialog(DialogConfig.showVipCardDialog(), new String[]{code});
                // 根据币别自动填写汇率，如果无汇率则为1
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                        cusInfoEntity.getCurrency_());
                // Uses the currency's current rate, or 1.0 when the customer currency has no
                // CurrencyHeadEntity.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

                // 自动显示该客户的应收账款
                ServiceSign svrAR = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", code));
                if (svrAR.isOk()) {
                    // Shows the negated balance and also proposes it as the receipt amount, both
                    // formatted with "0.##". A balance reported as -1234.5 shows 1234.5, and -100
                    // shows 100.
                    double arAMount = -svrAR.dataOut().head().getDouble("ARAmount_");
                    search.current().setValue("ARAmount_", Utils.formatFloat("0.##", arAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", arAMount));
                }
            }
            search.readAll();
            // 读取缓存中的提示信息，显示后将其清空
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * JSON endpoint for the creation page. It requires cusCode. It returns ARAmount_, the negated
     * receivable balance, and result true. ExRate_ is added when a currency is passed and
     * multi-currency is on, with 1.0 when that currency is unknown. The full customer name is
     * added for four fixed corporation numbers. A failed balance lookup returns result false with
     * the service message.
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);
        String cusCode = this.getRequest().getParameter("cusCode");
        String currency = this.getRequest().getParameter("currency");
        if (Utils.isEmpty(cusCode)) {
            return jspPage.setResultMessage(false, "客户代码不允许为空！");
        }
        //获取客户
        CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        boolean isCustom = "164003".equals(getCorpNo())
                || "194015".equals(getCorpNo())
                || "214009".equals(getCorpNo())
                || "214015".equals(getCorpNo());
        if (isCustom && entity != null) {
            jspPage.put("cusName", entity.getName_());
        }
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                    currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }
        ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        jspPage.put("ARAmount_", -svr.dataOut().head().getDouble("ARAmount_"));
        return jspPage.put("result", true);
    }

    // 新增收款单
    public IPage appendSave() throws CusNotFindException, WorkingException, DataValidateException {
        // Builds a new receipt from the creation form. Dates, flags, accounting subject, cost
        // corporation, currency and rate are resolved, and zero-amount lines may be dropped. With
        // the cash-offset module on, the unsaved receipt is parked as JSON and the user goes on to
        // select offset lines. Otherwise it is saved directly and modify opens. Validation
        // failures return to append with a message in its buffer.
        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String cardNo = getRequest().getParameter("cardNo");
        String bankName = getRequest().getParameter("bankName");
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        String oriAmount = getRequest().getParameter("oriAmount");
        String subject = getRequest().getParameter("subject");
        String offset = getRequest().getParameter("offset");

        String salesCode = getRequest().getParameter("salesCode");
        String accCode = getRequest().getParameter("accCode");
        String remark = getRequest().getParameter("remark");
        String salesMode = getRequest().getParameter("salesMode");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");
        String offsetStatus = getRequest().getParameter("OffsetStatus_");

        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // 检查收款日期是否正确
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的收款日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", tbDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // 检查应收日期是否正确
            if (dueDate == null || "".equals(dueDate)) {
                dueDate = new FastDate().toString();
            }
            if (!dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的应收日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", dueDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // An unchecked box posts no offset parameter. null is mapped to "0", which the later
            // check then stores as Offset_.
            if (offset == null) {
                offset = "0";
            }
            DataSet ds = obj.dataSet();
            DataRow headIn = ds.head();
            ds.append();
            // Anything other than "0", including a missing salesMode, marks the receipt retail.
            // "0" gives IsBE_ false and "1" gives true.
            headIn.setValue("IsBE_", !"0".equals(salesMode));
            if (objCode != null && !"".equals(objCode)) headIn.setValue("ObjCode_", objCode);
            if (objName != null && !"".equals(objName)) headIn.setValue("ObjName_", objName);
            if (cardNo != null && !"".equals(cardNo)) headIn.setValue("CardNo_", cardNo);
            if (bankName != null && !"".equals(bankName)) headIn.setValue("BankName_", bankName);
            if (accCode != null && !"".equals(accCode)) headIn.setValue("AccCode_", accCode);
            if (tbDate != null && !"".equals(tbDate)) headIn.setValue("TBDate_", tbDate);
            if (dueDate != null && !"".equals(dueDate)) headIn.setValue("DueDate_", dueDate);
            // A single line with It_ 1 gets the amount only when one was entered. Otherwise the
            // appended line has no amount and may be removed further down.
            if (oriAmount != null && !"".equals(oriAmount)) {
                headIn.setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
                ds.setValue("It_", 1);
            }
            if (salesCode != null && !"".equals(salesCode))
                headIn.setValue("SalesCode_", salesCode);
            else
                headIn.setValue("SalesCode_", getUserCode());

            // 获取收款单科目编码 
            String bankNameFromRequest = getRequest().getParameter("bankName");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    e -> e.eq("Name_", bankNameFromRequest));
            if (loadOne.isPresent() && !Utils.isEmpty(loadOne.get().getAccCode_())) {
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class,
                        loadOne.get().getAccCode_());
                if (!accEntityOne.isEmpty())
                    headIn.setValue("AccCode_", loadOne.get().getAccCode_());
                else
                    headIn.setValue("AccCode_", FinanceTools.getBankAccCode(this, bankNameFromRequest));
            } else {
                headIn.setValue("AccCode_", FinanceTools.getBankAccCode(this, bankNameFromRequest));
            }

            // 按客户的业务员（无则按单据业务员）取得费用归属公司
            BatchCache<CusInfoEntity> supCache = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Cost corporation comes from the customer's salesperson, or from the document's
            // SalesCode_ when the customer has none. An unknown customer code throws
            // CusNotFindException here.
            String s = ObvoroCommon.getBelongCorpCode(this,
                    supCache.get(objCode).orElseThrow(() -> new CusNotFindException(objCode)).getSalesCode_() != null
                            ? supCache.get(objCode).orElseThrow(() -> new CusNotFindException(objCode)).getSalesCode_()
                            : headIn.getString("SalesCode_"));
            headIn.setValue("CostCorpNo_", s);
            if (remark != null && !"".equals(remark))
                headIn.setValue("Remark_", remark);
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                headIn.setValue("Subject_", subject);
            }
            if (offset != null && !"".equals(offset))
                headIn.setValue("Offset_", offset);
            if (currency != null && !"".equals(currency))
                headIn.setValue("Currency_", currency);
            else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate))
                headIn.setValue("ExRate_", exRate);
            else
                headIn.setValue("ExRate_", 1);
            headIn.setValue("Final_", 0);
            // An empty flag becomes false. Otherwise the posted text is stored as given.
            headIn.setValue("OffsetStatus_", Utils.isEmpty(offsetStatus) ? Boolean.valueOf(false) : offsetStatus);
            // isAppend is set on the head when the receipt is first built here; createARPool and
            // createAR set the same flag on the head they save.
            headIn.setValue("isAppend", true);

            // With the FrmCheckOrderBill menu, zero-amount lines are removed. When no amount was
            // entered, the single line has no amount, so the receipt is saved without lines.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0) {
                        ds.delete();
                    }
                }
            }

            // The receipt is not saved yet. Its JSON goes into the append buffer as formData and
            // the buffer's tbNo is cleared, which marks the next step as a new receipt. The next
            // step is createARPool when ARDetailSummary is on, or selectCR otherwise.
            if (EnableAPCashOffset.isOn(this)) {
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                if (ARDetailSummary.isOn(this)) {
                    return new RedirectPage(this, "TFrmPaidAR.createARPool");
                } else {
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }

            } else if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPaidAR.append");
            } else {
                // After a direct save, the service has filled TBNo_ in the record's head, which
                // names the page to open.
                String tbNo = obj.dataSet().head().getString("TBNo_");
                return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Selects receivable reconciliation lines to offset against a receipt. With no tbNo in the
     * append buffer, customer and amount come from the parked formData. With one, they come from
     * that stored receipt, and the footer button saves instead of moving to the next step. Checked
     * lines post to createAR. Lines the service marks Check_ start checked, and their sum is shown
     * as the total.
     */
    public IPage selectCR() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("选择应收对账明细");
        var toolBar = jspPage.getToolBar(this);
        var helpSection = new UISheetHelp(toolBar);
        helpSection.addLine("选择应收对账明细");
        jspPage.addScriptFile("js/FrmPaidAP.js");
        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (TranARRecord obj = new TranARRecord(this)) {
            try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.append")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");

                String tbNo = jspPage.getValue(buff, "tbNo");
                var search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAR.selectCR");
                // The parked receipt from appendSave. Its ObjCode_, ObjName_ and OriAmount_ fill
                // the read-only header, and its IsBE_ and CardNo_ narrow the query for retail
                // receipts.
                DataSet data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, "客户代码", "CusCode_").setHidden(true);
                search.current().setValue("CusCode_", data.head().getString("ObjCode_"));
                search.getBuffer().setValue("CusCode_", data.head().getString("ObjCode_"));
                new StringField(search, "收款客户", "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));
                new StringField(search, "收款金额", "Amount_").setReadonly(true);
                // Values go into both the form row and the append buffer. The buffered Amount_ is
                // the receipt amount that createAR compares the checked total against.
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

                // 已有单号时，以该收款单资料为准
                if (!Utils.isEmpty(tbNo)) {
                    header.addLeftMenu("TFrmPaidAR", "收款单");
                    header.addLeftMenu("TFrmPaidAR.modify", "修改");
                    DataRow tbRow = obj.open(tbNo).head();
                    search.current().setValue("CusCode_", tbRow.getString("ObjCode_"));
                    search.getBuffer().setValue("CusCode_", tbRow.getString("ObjCode_"));
                    search.current().setValue("objName", tbRow.getString("ObjName_"));
                    search.getBuffer().setValue("objName", tbRow.getString("ObjName_"));
                    search.current().setValue("Amount_", tbRow.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", tbRow.getDouble("OriAmount_"));
                    footer.addButton("保存", "javascript:appendAR('form2')");
                } else {
                    footer.addButton("下一步", "javascript:appendAR('form2')");
                }

                DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                // Defaults the end date to today. readAll lets a posted or buffered date replace
                // it.
                search.current().setValue(fdDateTo.getField(), new FastDate());

                new StringField(search, "对账单号", "TBNo_");
                new StringField(search, "冲账单号", "SrcNo_");
                new StringField(search, "查询条件", "SearchText_");
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                // IsBE_ 为真时带入查询条件及卡号
                if (data.head().getBoolean("IsBE_")) {
                    search.current().setValue("IsBE_", data.head().getBoolean("IsBE_"));
                    search.current().setValue("CardNo_", data.head().getString("CardNo_"));
                }
                var svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // Starting total: the sum of Amount_ over lines marked Check_, so preselected
                // lines of 300 and 200 show 总金额 500.
                double checkAmout = dataOut.records().stream().filter(item -> item.getBoolean("Check_"))
                        .mapToDouble(item -> item.getDouble("Amount_")).sum();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setAction("TFrmPaidAR.createAR");
                form2.setId("form2");
                form2.addHidden("tbNo", tbNo);

                var grid = jspPage.createGrid(form2, dataOut);
                var it = new ItField(grid);
                var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((ds, output) -> {
                    // Each checkbox value is "<reconciliation number>`<line>`<amount>", for
                    // example CR01`2`300. createAR splits it on the backtick.
                    output.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                            ds.getString("TBNo_"), ds.getString("It_"), ds.getString("Amount_"));
                    if (ds.getBoolean("Check_"))
                        output.print("checked=checked");
                    output.print("/>");
                });
                var col1 = new TBLinkField(grid, "对账单号", "TBNo_", "It_").setShortName("");
                var col2 = new DateField(grid, "预估收款日", "DueDate_");
                var col5 = new StringField(grid, "摘要", "Subject_", 10);
                var col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
                var col4 = new DoubleField(grid, "冲账金额", "Amount_");
                // Amounts sit in an <i role='amount'> element and are formatted with "#.##", so
                // 300.456 shows 300.46.
                col4.createText((ds, output) -> {
                    output.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", ds.getDouble("Amount_")));
                });
                if (Application.containsBean(ARAPSearchCondition.class)) {
                    ARAPSearchCondition bean = Application.getBean(ARAPSearchCondition.class);
                    if (bean != null) {
                        new StringField(grid, "管理编号", "ManageNo_", 4);
                    }
                }
                var col7 = new StringField(grid, "备注", "Remark_", 8);
                // A page size of 500 keeps most selections on one page.
                grid.getPages().setPageSize(500);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5);
                    grid.addLine().addItem(col7);
                }
                if (getClient().isPhone()) {
                    // 手机端在总金额前换行
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
                var exportSection = new UISheetExportUrl(toolBar);
                // 导出调用Excel导出方式
                exportSection.addUrl().setSite("TFrmPaidAR.exportCrDetail").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 选择应收对账明细导出事件
    public IPage exportCrDetail() throws WorkingException {
        // Queues an Excel export tied to the selectCR page, using the service and exportKey set on
        // its export link.
        ExportExcelQueue exportExcel = new ExportExcelQueue(this);
        return exportExcel.export("TFrmPaidAR.selectCR", "TFrmPaidAR.exportCrDetail");
    }

    // 自动选取可冲账明细，生成收款单并冲账
    public IPage createARPool() {
        // Automatic path when ARDetailSummary is on. It asks selectCR for the customer's lines up
        // to today with LockOffset_ true, keeps those the service marks Check_, saves the parked
        // receipt, and then imports the kept lines as its offsets. The receipt has to exist first
        // because importCR needs its number as ARNo_.
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmPaidAR.append")) {
            // 重新加载
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);
            DataSet dataCR = new DataSet();
            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, DataRow.of("CusCode_", data.head().getString("ObjCode_"),
                    "objName", data.head().getString("ObjName_"),
                    "Amount_", data.head().getDouble("OriAmount_"), "TBDate_To", new FastDate(),
                    "LockOffset_", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            DataSet dataOut = svr.dataOut();
            // Only the number and line of each preselected reconciliation line go to importCR.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("Check_")) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", dataOut.getString("TBNo_"));
                    dataCR.setValue("It_", dataOut.getString("It_"));
                }
            }
            // 先保存收款单，再保存冲账单
            String tbNo = getRequest().getParameter("tbNo");
            // appendSave's redirect carries no tbNo, so on that path the parked receipt is always
            // created here. The head is copied from the parked data and forced to offset,
            // offset-complete and isAppend.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                dataSet.head().setValue("Offset_", true);
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            // When no lines were preselected, nothing is imported, and formData is only cleared
            // after a successful import.
            if (!dataCR.eof()) {
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr1 = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "TFrmPaidAR.modify" + "?tbNo=" + tbNo);
        }
    }

    //指定销售单生成收款单，表头从收款单带过来，写入明细后转至收款单
    public IPage createAR() {
        // Target of the selectCR form. It collects the checked reconciliation lines and rejects
        // them when their total exceeds the receipt amount. It then saves the parked receipt if no
        // receipt number was posted, and imports the lines as offsets against it. Errors go back
        // to selectCR with a message in the append buffer.
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(),
                     "TFrmPaidAR.append")) {
            // 重新加载
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            if (items != null && items.length > 0) {
                double total = 0;
                for (String item : items) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    total += Utils.strToDoubleDef(item.split("`")[2], 0.0);
                }

                // The checked total is rounded to two decimals and compared with the receipt
                // amount that selectCR left in the buffer. With a receipt of 500, checks totalling
                // 500.004 pass as 500.00, while 500.01 is rejected.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", "冲账金额不允许大于收款金额");
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
            }
            // 先保存收款单，再保存冲账单
            String tbNo = getRequest().getParameter("tbNo");
            // A posted tbNo means the receipt already exists, so only the import runs. Otherwise
            // the parked receipt is created here, even when nothing was checked.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                dataSet.head().setValue("Offset_", true);
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            // importCR receives the checked pairs with ARNo_ set in its head. formData is cleared
            // only after a successful import.
            if (!dataCR.eof()) {
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "TFrmPaidAR.modify" + "?tbNo=" + tbNo);
        }
    }

    /**
     * Member picker for a retail receipt being edited. It needs a receipt number in the modify
     * buffer, keeps its own search values in the "TFrmPaidAR.searchVipInfo" buffer, and lists
     * member cards whose 选择 link calls setCardNo. Toolbar links filter by up to ten retail
     * customers.
     */
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.modify", "修改收款单");
        header.setPageTitle("选择会员卡号");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理", "TFrmCusInfo1");
        footer.addButton("增加会员（默认零售）", "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmPaidAR.searchVipInfo")) {
                {// 缓存中找不到收款单单号时不能继续
                    String tbNo = jspPage.getValue(buff1, "tbNo");
                    if ("".equals(tbNo)) {
                        jspPage.setMessage("缓存出错，找不到要修改的收款单单号！");
                        return jspPage;
                    }
                }
                jspPage.addScriptCode(html -> {
                            html.print("clearNearHidden();");
                            html.print("trPosition();");
                            // Clicking anywhere on a row follows that row's 选择 link. Clicks
                            // directly on an anchor stop here so the anchor's own navigation runs.
                            html.println("$('tr').click(function(e){");
                            {
                                html.println("if($(e.target).is('a')){");
                                html.println("  e.stopPropagation();");
                                html.println("  return;");
                                html.println("}");

                                html.println("$(this).find('a').map(function(){");
                                html.println("    if($(this).text() == '选择'){");
                                html.println("      location.href = $(this).attr('href');");
                                html.println("    }");
                                html.println("  });");
                            }
                            html.println("});");
                        }
                );
                /** 查询条件开始 **/

                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction("TFrmPaidAR.searchVipInfo");

                // 查询条件
                StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
                fdSearchText.setAutofocus(true);

                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                // 客户代码
                StringField fdCusCode = new StringField(search, "零售客户", "CusCode_");
                // A customer link from the toolbar clears the buffered search and starts over with
                // only that customer.
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    search.current().setValue(fdCusCode.getField(), cusCode_buff);
                }
                OptionField fdStatus = new OptionField(search, "使用状态", "Status_");
                // "-2" is the all-valid status choice. Levels run from "0" (普通卡) to "3" (钻石卡),
                // with "" for all levels.
                fdStatus.put("-2", "全部有效");
                fdStatus.put("0", "未使用");
                fdStatus.put("1", "已使用");
                OptionField fdLevel = new OptionField(search, "会员等级", "Level_");
                fdLevel.put("", "所有等级");
                fdLevel.put("0", "普通卡");
                fdLevel.put("1", "银卡");
                fdLevel.put("2", "金卡");
                fdLevel.put("3", "钻石卡");
                StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
                search.current().setValue(fdMaxRecord.getField(), 500);
                new ButtonField(search.getButtons(), "查询", "submit", "search");

                search.readAll();

                String searchText = fdSearchText.getString();
                String cusCode = fdCusCode.getString();
                // -2 stands for no level chosen, which leaves Level_ out of the query. The status
                // also falls back to -2 and the record limit to 500 when empty.
                int level = fdLevel.getInt(-2);
                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", fdStatus.getInt(-2));
                dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);
                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                /** 查询条件结束 **/

                /** 数据明细开始 **/
                DataSet dataOut = svr.dataOut();
                // 创建数据列
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col1.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchVipInfo");
                });
                VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "手机", "Phone_", 6);
                RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
                col4.add("普通卡", "银卡", "金卡", "钻石卡");
                DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
                DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAR.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                });

                // 移动端表格样式
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }
                /** 数据明细结束 **/
                /** 工具条开始 **/
                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");
                // 客户分组链接
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("客户分组");

                // Each group link reopens this page with one retail customer's code, which the
                // cusCode handling above turns into a fresh search.
                for (CusInfoRecord cusInfo : getCusList()) {
                    UrlRecord url = section2.addUrl();
                    url.setName(cusInfo.getShortName());
                    url.setSite("TFrmPaidAR.searchVipInfo");
                    url.putParam("cusCode", cusInfo.getCode());
                }
                /** 工具条结束 **/
                // 提示信息
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Applies a chosen member card to the receipt in the modify buffer. The card, its customer
     * code and that customer's short name are written into the downloaded head and saved, and the
     * user returns to modify with a confirmation. Failures return to searchVipInfo with the
     * message in that page's buffer.
     */
    public IPage setCardNo() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmPaidAR.searchVipInfo")) {
            String tbNo = jspPage.getValue(buff1, "tbNo");
            // 缓存出错，找不到要修改的收款单单号！
            if ("".equals(tbNo)) {
                buff2.setValue("msg", "缓存出错，找不到要修改的收款单单号！");
                return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
            }
            ServiceSign svr1 = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
            }

            DataSet dataOut = svr1.dataOut();
            String cardNo = getRequest().getParameter("cardNo");
            String cusCode = getRequest().getParameter("cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut.head().setValue("CardNo_", cardNo);
            dataOut.head().setValue("ObjCode_", cusCode);
            // The name is resolved through the batch cache by customer code, using getOrDefault
            // with the code as the key.
            dataOut.head().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            ServiceSign svr2 = FinanceServices.TAppTranAR.save.callLocal(this,
                    dataOut);
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
            }

            // 会员修改成功！请您注意核查！
            buff1.setValue("msg", "会员信息修改成功，请您注意核查！");
            // The redirect carries no number, so modify reopens the receipt held in its own
            // buffer.
            return new RedirectPage(this, "TFrmPaidAR.modify");
        }
    }

    /**
     * Loads up to ten enabled retail customers (SalesMode_ 1) as code and short-name pairs for the
     * member picker's group links. A service failure is raised as WorkingException.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Creates a zero-amount member AR adjustment receipt for a card and opens it in modify. The
     * default bank, the card's customer and name, today's dates, the current user, offset true and
     * retail are filled in. An empty cardNo stops the call, and any service failure is raised as
     * WorkingException.
     */
    public IPage append2() throws DataValidateException, WorkingException {
        String cardNo = getRequest().getParameter("cardNo");
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", cardNo == null || "".equals(cardNo));
        // 获取默认银行
        LocalService svrBank = new LocalService(this, PdmServices.TAppBankInfo.getDefBank.id());
        if (!svrBank.exec()) {
            throw new WorkingException(svrBank.message());
        }
        String defBank = svrBank.dataOut().head().getString("Name_");
        // 获取会员卡信息，主要获取 CusCode_, CusName_
        LocalService svrVip = new LocalService(this, CrmServices.TAppVipCard.Download.id());
        svrVip.dataIn().head().setValue("Code_", cardNo);
        if (!svrVip.exec()) {
            throw new WorkingException(svrVip.message());
        }
        String cusCode = svrVip.dataOut().head().getString("CusCode_");
        String cusName = svrVip.dataOut().head().getString("CusName_");
        // 新建会员应收调整单
        DataRow headIn = new DataRow();
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("BankName_", defBank);
        headIn.setValue("ObjCode_", cusCode);
        headIn.setValue("ObjName_", cusName);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("OriAmount_", 0);
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("SalesCode_", this.getUserCode());
        headIn.setValue("Remark_", "会员应收调整");
        headIn.setValue("Subject_", "应收调整");
        headIn.setValue("Offset_", true);
        headIn.setValue("IsBE_", true);
        // Only a head DataRow is sent, so the saved receipt starts without lines.
        ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
    }

    /**
     * Older Excel import. One form serves both template download and upload, told apart by the
     * exportTemplate and importFile flags the buttons post. Rows are grouped by management number,
     * and each group becomes one receipt through appendAR. A failing group is reported on the page
     * and does not stop the other groups.
     */
    @Override
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.setPageTitle("从Excel文件导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        section.addLine("注：是否生效栏位中填入“是”，则导入收款单会自动生效");
        section.addLine("注：冲抵账款栏位中填入“是”，则导入收款单会冲抵客户应收账款");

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

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaidAR.importExcel");
            // 初始化导入的excel文件
            imp.init();
            // 导出模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 导入收款单
                DataSet dset = imp.dataSet();
                // No parsed file rows means nothing was uploaded, and the page asks for a file.
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }
                Map<String, DataSet> items = new HashMap<>();
                while (dset.fetch()) {
                    // 读取单据明细数据
                    DataSet data = imp.readFileData(dset.current());
                    while (data.fetch()) {
                        // The first row of a management number creates the group and supplies its
                        // head fields. Every row, including the first, adds a line with only
                        // Subject_ and Amount_. Rows M1, M1 and M2 give two receipts, with two
                        // lines and one line.
                        DataSet dataIn = items.get(data.getString("ManageNo_"));
                        if (dataIn == null) {
                            dataIn = new DataSet();
                            dataIn.head().copyValues(data.current(), "ManageNo_", "ObjCode_", "ObjName_", "BankName_",
                                    "Subject_", "TBDate_", "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_",
                                    "OffsetStatus_");
                            items.put(data.getString("ManageNo_"), dataIn);
                        }
                        dataIn.append();
                        dataIn.setValue("Subject_", data.getString("Subject_"));
                        dataIn.setValue("Amount_", data.getString("Amount_"));
                        dataIn.post();
                    }
                }
                // Groups are processed in HashMap order, not file order. Each failure is printed
                // with its management number and the exception message.
                for (String key : items.keySet()) {
                    try {
                        appendAR(items.get(key), form);
                    } catch (Exception e) {
                        new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", key, e.getMessage()));
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Column numbers are shown 1-based: getCol 2 is reported as 第3列.
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 收款单追加
    private void appendAR(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            CusNotFindException, WorkingException, DataValidateException {
        // Saves one imported group as a receipt and optionally makes it effective. checkData runs
        // first and throws on an unknown customer, a name mismatch, card errors or an unknown
        // bank. The group head has no salesCode, so the handler falls back to the current user.
        // The total is summed from the lines, and 是 in Status_ triggers update_status. Success
        // writes the new number onto the form.
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject_");
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String accCode = data.head().getString("accCode");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("Remark_");
        // Offset-complete counts only when the trimmed value is exactly 是.
        boolean offsetStatus = "是".equals(data.head().getString("OffsetStatus_").trim());

        checkData(data);

        DataSet body = new DataSet();
        // 表头数据：
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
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
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        headIn.setValue("Final_", 0);
        // 如果有冲抵账款则设置该状态
        headIn.setValue("OffsetStatus_", offsetStatus);
        // 设置币种
        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, objCode).orElse(null);
        // With multi-currency on, the customer's currency is used, otherwise the default currency.
        // The rate is the currency's current rate, or 1 when none is found.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        // 汇率
        headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1D));
        // 设置业态
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() != 0);
        double oriAmount = 0;
        // 表体数据：
        data.first();
        // Each row becomes a numbered line, and the head total is their sum: lines of 100 and 50.5
        // give OriAmount_ 150.5.
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);
        // 调用服务新增收款单
        ServiceSign svr1 = FinanceServices.TAppTranAR.save.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        // 是否生效
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // Activation is a separate call after the save. If it fails, the saved receipt stays a
        // draft and the group is reported as failed.
        if (isStatus) {
            // 调用服务更新为已生效
            ServiceSign svr2 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", tbNo));
    }

    /**
     * Validates one imported group head. The customer code must exist, and its short name must
     * match ObjName_ exactly. Retail customers (SalesMode_ 1) need a card that exists under that
     * customer and is not Status_ 2. Other customers must not have a card. The bank account must
     * be found by the bank service.
     */
    private void checkData(DataSet data) throws CusNotFindException, WorkingException {
        DataRow head = data.head();
        // 判断客户代码是否存在
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity cusRecord = cusList.get(head.getString("ObjCode_")).orElse(null);
        if (cusRecord == null) {
            throw new CusNotFindException(String.format("客户代码：%s 不存在请核查！", head.getString("ObjCode_")));
        }
        if (!cusRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(String.format("客户简称：%s 和系统中的客户简称：%s 不一致，不允许导入！", head.getString("ObjName_"),
                    cusRecord.getShortName_()));
        }
        if (cusRecord.getSalesMode_() == 1) {
            if (!head.hasValue("CardNo_")) {
                throw new WorkingException(String.format("客户 %s 为零售客户，会员卡号不允许为空！", cusRecord.getShortName_()));
            }
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this,
                    DataRow.of("Code_", head.getString("CardNo_"), "CusCode_", head.getString("ObjCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(
                        String.format("客户 %s 下不存在 %s 会员卡号请核查！", head.getString("ObjName_"), head.getString("CardNo_")));
            }
            if (svr.dataOut().getInt("Status_") == 2) {
                throw new WorkingException(String.format("会员卡 %s 为停用状态！", head.getString("CardNo_")));
            }
        } else {
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format("客户 %s 为批发客户，不允许存在会员卡号！", cusRecord.getShortName_()));
            }
        }
        // 判断银行账户是否存在
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }

    /**
     * Column customization page for the list grid, registered under TFrmPaidAR, which is the key
     * execute uses when loading custom columns.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("TFrmPaidAR", "收款单");
        page.setOwnerPage("TFrmPaidAR");
        page.setAction("TFrmPaidAR.setCustomGrid");
        page.call();
        return page;
    }
    
    /**
     * Hands a receipt to the shared FrmSendPrint page. Draft receipts are refused when
     * EnableReportSecurity is on, or when the AR document options do not allow draft printing. A
     * refusal goes back to modify with a message. Otherwise the print request is written into the
     * FrmSendPrint buffer and the user is redirected there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAR.modify?tbNo=%s", tbNo);
            // Status arrives as text and is compared with the draft ordinal as a string, so only
            // that exact value triggers the draft checks.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // 判断未生效单据是否可以打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidAR.modify")) {

                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    // 判断非生效状态是否可以打印
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AR.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            // FrmSendPrint reads these keys: the print command, number, print class, document
            // type, table name ARCashH and lastUrl for returning to this receipt.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AR.name());
            buff.setValue("tableName", "ARCashH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name becomes a JSON key with an empty value. With TRptPaidAR the
            // params include "TRptPaidAR":"" next to service, exportKey, tbno, status and
            // className.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Read-only sign-off history for the receipt in the TBNo parameter. The page header is hidden
     * by script. The workflow download supplies subject, remark and the record text, and an empty
     * head row shows "no records".
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入收款单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("收款单号：%s", escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Records an approval or rejection for one workflow step. A rejection ("0") needs a remark.
     * With EnableWorkFlowSign on, reuse needs a number of days and approval ("1") needs a
     * signature. Errors return to modify with tbNo and flowIt so the sign-off buttons reappear.
     * Success sets work_flow_ in the modify buffer.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            DataRow headIn = dataIn.head();
            // Any value other than "0", including a missing parameter, counts as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The document type is the first two characters of the number, so AR0001 gives TB_
            // "AR".
            headIn.setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse)) {
                    if (Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            buff.setValue("work_flow_", true);
            // The success redirect drops flowIt, so modify opens without the sign-off step.
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    public IPage uploadFile() throws Exception {
        // Attachment page for a receipt, delegated to the FrmUploadFile bean with this form id and
        // menu path. upload and deleteFile below use the same bean and form id.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmCashManage", "资金管理");
        build.addMenuPath("TFrmPaidAR", "收款单");
        build.addMenuPath("TFrmPaidAR.modify", "修改收款单");
        build.setFormId("TFrmPaidAR");
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAR");
        build.isNewStatusEnum();
        return build.upload();

    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAR");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    // 变更收款单抬头
    public IPage changeARHead() throws DataValidateException, CorpNotFindException {
        // Change request for the head of an effective receipt. The number comes from this page's
        // own buffer under TBNo_, and every field except the date is read-only. The change button
        // passes the form and a reason to changeDataHead.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", "内容");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到收款单单号！");
                return jspPage;
            }

            // A failed download shows the message from its dataOut and stops before the form is
            // built.
            ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            {
                UIFormVertical form = jspPage.createForm();
                form.setCssClass("modify");
                form.setId("modify");
                form.setRecord(ds.head());

                new StringField(form, "收款单号", "TBNo_").setReadonly(true);
                new StringField(form, "单据状态", "Status_").setHidden(true);

                new StringField(form, "收款对象", "ObjName_").setReadonly(true);
                new StringField(form, "账户名称", "BankName_").setReadonly(true);
                new StringField(form, "收款摘要", "Subject_").setReadonly(true);
                new DateField(form, "收款日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(form, "应付日期", "DueDate_").setReadonly(true);
                new DoubleField(form, "收款金额", "OriAmount_").setReadonly(true);

                UIFooter footer = jspPage.getFooter();

                UIDiv div0 = new UIDiv(footer);
                UIText text = new UIText(div0).setText("变更原因：");
                UITextBox uiTextBox = new UITextBox(text);
                uiTextBox.setId("Reason");

                footer.addButton("变更", String.format("javascript:changeHead('%s', 'TFrmPaidAR.changeDataHead')", form.getId()));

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
     * Submits a head change: the new date against the old head JSON. It goes through
     * SvrBankAdjust.change as a head (单据头) change. On success it opens the created adjustment
     * document with a message in its buffer; errors go back to changeARHead.
     */
    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARHead")) {
            try (MemoryBuffer buffBank = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
                String reason = getRequest().getParameter("opera");
                String tbNo = getRequest().getParameter("TBNo_");
                String tbDate = getRequest().getParameter("TBDate_");

                // The new data carries only TBDate_, so a head change can only move the date.
                DataSet newSet = new DataSet();
                DataRow newData = newSet.append().current();
                newData.setValue("TBDate_", tbDate);

                ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAR.changeARHead");
                }
                DataSet oldSet = svr.dataOut();

                DataRow dataIn = new DataRow();
                dataIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
                dataIn.setValue("bankName", oldSet.head().getString("BankName_"));
                dataIn.setValue("changeReason", reason);
                dataIn.setValue("newData",newSet.current().json());
                dataIn.setValue("oldData", oldSet.head().json());
                dataIn.setValue("tb", TBType.AR.name());
                dataIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
                dataIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

                svr = FinanceServices.SvrBankAdjust.change.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAR.changeARHead");
                }

                DataSet data = svr.dataOut();

                buffBank.setValue("msg", "变更成功!");
                return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", data.head().getString("tbNo")));
            }
        }
    }

    // 变更收款单明细
    public IPage changeARDetail() throws WorkingException, ServiceExecuteException, DataValidateException, CorpNotFindException {
        // Change request for one line of an effective receipt, opened from the modify line link.
        // The number and line come from this page's buffer. The page shows the head read-only and
        // a grid reduced to that one line with editable subject and amount. changeData reads the
        // hidden newSubject and newAmount fields.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", "内容");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARDetail")) {
            try (MemoryBuffer buffCash = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

                String tbNo = jspPage.getValue(buff, "TBNo_");
                String it = jspPage.getValue(buff, "It_");
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到收款单单号！");
                    return jspPage;
                }

                if (Utils.isEmpty(it)) {
                    jspPage.setMessage("缓存出错，找不到收款单单序！");
                    return jspPage;
                }

                ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet ds = svr.dataOut();
                {
                    UIFormVertical form = jspPage.createForm();
                    form.setCssClass("modify");
                    form.setId("modify");
                    form.setRecord(ds.head());

                    new StringField(form, "收款单号", "TBNo_").setReadonly(true);
                    new StringField(form, "单据状态", "Status_").setHidden(true);

                    new StringField(form, "收款对象", "ObjName_").setReadonly(true);
                    new StringField(form, "账户名称", "BankName_").setReadonly(true);
                    new StringField(form, "收款摘要", "Subject_").setReadonly(true);
                    new StringField(form, "收款日期", "TBDate_").setReadonly(true);
                    new StringField(form, "应付日期", "DueDate_").setReadonly(true);
                    new DoubleField(form, "收款金额", "OriAmount_").setReadonly(true);

                    // 只保留要变更的那一行明细
                    ds.first();
                    while (ds.fetch()) {
                        if (!ds.getString("It_").equals(it)) {
                            ds.delete();
                        }
                    }

                    UIForm form2 = new UIForm(jspPage.getContent());
                    form2.setId("form2");
                    form2.addHidden("newSubject", "");
                    form2.addHidden("newAmount", "");

                    {
                        DataGrid grid = jspPage.createGrid(form2, ds);
                        {
                            StringField it1 = new StringField(grid, "序", "It_", 2);
                            it1.setAlign("center");
                            it1.setShortName("");

                            StringField colSubject = new StringField(grid, "收款摘要", "Subject_", 8);
                            colSubject.setReadonly(false);

                            DoubleField colAmount = new DoubleField(grid, "收款金额", "Amount_", 5);
                            colAmount.setReadonly(false);

                            StringField colBankAccount = new StringField(grid, "户名", "BankAccount_", 4);
                            StringField colBankNo = new StringField(grid, "银行账号", "BankNo_", 10);
                            StringField colBankName = new StringField(grid, "银行名称", "BankName_", 9);

                            RadioField colTradeStatus = new RadioField(grid, "交易状态", "TradeStatus_", 5);
                            colTradeStatus.add(Apcashb.TradeStatus.values());

                            StringField colTradeInfo = new StringField(grid, "交易结果", "TradeInfo_", 6);

                            if (this.getClient().isPhone()) {
                                grid.addLine().addItem(it1, colSubject);
                                grid.addLine().addItem(colAmount, colTradeInfo).setTable(true);
                                grid.addLine().addItem(colBankAccount, colBankNo).setTable(true);
                                grid.addLine().addItem(colBankName, colTradeStatus).setTable(true);
                            }
                        }
                    }

                    UIFooter footer = jspPage.getFooter();

                    UIDiv div0 = new UIDiv(footer);
                    UIText text = new UIText(div0).setText("变更原因：");
                    UITextBox uiTextBox = new UITextBox(text);
                    uiTextBox.setId("Reason");

                    footer.addButton("变更", String.format("javascript:changeAR('TFrmPaidAR.changeData','%s')", form2.getId()));

                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
                return jspPage;
            }
        }
    }

    /**
     * Submits a line change to SvrBankAdjust.change as a body (单据身) change. The reason and a
     * numeric amount are required, and the old subject and amount come from the stored line with
     * the same It_. On success it opens the adjustment document; errors go back to changeARDetail.
     */
    public IPage changeData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARDetail"); MemoryBuffer buffAdjust = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmBankAdjust.modify")) {
            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到收款单单号！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", "缓存出错，找不到收款单单序！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", "原因不允许为空！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", "金额不允许为空！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额必须是数字！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet newSet = new DataSet();
            newSet.append().setValue("Subject_", subject).setValue("Amount_", amount);
            // 查询修改前的历史数据
            ServiceSign svrDownload = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            // 历史数据
            DataSet dataOut = svrDownload.dataOut();
            DataRow oldSet = new DataRow();
            // Finds the stored line by comparing It_ as text and keeps its amount and subject as
            // the old values. If no line matches, the old data goes out empty.
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }
            // 将 oldSet 和 newSet 传递给 SvrBankAdjust.change
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AR.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);
            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet changeOut = svr.dataOut();
            buffAdjust.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", changeOut.head().getString("tbNo")));
        }
    }

    /**
     * Newer import page with the listed columns. Rows are handled one at a time by importExecute
     * on this form. Amounts are not read from the file: appendAR(IHandle, DataSet) takes them from
     * the reconciliation lines of each SrcNo_.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("ObjName_", "客户简称");
        page.addColumn("BankName_", "银行账户");
        page.addColumn("TBDate_", "收款日期");
        page.addColumn("DueDate_", "应收日期");
        page.addColumn("Remark_", "单据备注");
        page.addColumn("Offset_", "冲抵账款");
        page.addColumn("CardNo_", "会员卡号");
        page.addColumn("Subject_", "收款摘要");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
        //导入之前执行的代码
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        // 记录管理编号
        String manageNo = data.getString("ManageNo_");
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0, "管理编号不允许为空！").fail();
        }
        try {
            // 初始化各管理编号的明细数
            if (count == null) {
                // Built once from all rows of the import: rows M1, M1 and M2 give {M1=2, M2=1}.
                count = data.dataSet().records().stream()
                        .collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            }
            DataSet dataIn = new DataSet();
            // 表头
            dataIn.head().copyValues(data,
                    new String[]{"ManageNo_", "ObjName_", "BankName_", "Subject_", "TBDate_", "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_"});
            // 表身
            dataIn.append();
            dataIn.setValue("Subject_", data.getString("Subject_"));
            dataIn.setValue("Amount_", data.getString("Amount_"));
            dataIn.setValue("SrcNo_", data.getString("SrcNo_"));
            int uid = appendAR(handle, dataIn);
            // 明细只有一条时直接重算、如果有两条则减一后在最后一条导入时重算金额
            DataRow ds = items.get(manageNo);
            // M1's first row sees 2 - 1 = 1 and stores 1. Its second row sees 1 - 1 = 0 and
            // triggers updateStatus. A single-row number triggers it at once.
            if (count.get(manageNo) - 1 <= 0) {
                updateStatus(handle, ds);
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(true, uid, "导入成功");
        } catch (Exception e) {
            // On failure the row still counts as handled. If it was the last row of its number,
            // the receipt is finalized anyway, except when the error text contains 生效失败. That text
            // is what updateStatus puts in an activation failure, so a failed activation is not
            // tried again.
            if (count.get(manageNo) - 1 <= 0 && !e.getMessage().contains("生效失败")) {
                try {
                    // 最后一条发送异常时如果导入成功了那就计算下金额
                    updateStatus(handle, items.get(manageNo));
                } catch (WorkingException ex) {
                    return new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity,
                                   ResultMessage result) throws Exception {

    }

    /**
     * Finalizes an imported receipt. Nothing happens unless the number's first row asked for
     * activation and a receipt number was stored. The header amount is recalculated from the
     * lines, and then the status is set to 已生效. Each failure names the receipt, and an activation
     * failure contains 生效失败.
     */
    private void updateStatus(IHandle handle, DataRow dr) throws WorkingException {
        // 是否生效
        if (!dr.getBoolean("isStatus") || !dr.hasValue("TBNo_")) {
            return;
        }
        DataRow headIn = DataRow.of("TBNo_", dr.getString("TBNo_"), "Status_", TBStatusEnum.已生效);
        ServiceSign svrAmount = FinanceServices.TAppTranAR.updateAmount.callLocal(handle, headIn);
        if (svrAmount.isFail()) {
            throw new WorkingException(String.format("收款单 %s 回算金额失败，原因：%s", dr.getString("TBNo_"), svrAmount.message()));
        }
        ServiceSign svrStatus = FinanceServices.TAppTranAR.update_status.callLocal(handle, headIn);
        if (svrStatus.isFail())
            throw new WorkingException(String.format("收款单 %s 生效失败，原因：%s", dr.getString("TBNo_"), svrStatus.message()));
    }

    /**
     * Adds one import row to the receipt for its management number. Only the first row of a number
     * saves a new receipt. Later rows reuse the stored TBNo_. Every row then imports its
     * reconciliation lines as offsets and returns importCR's UID_. The activation flag is taken
     * from the first row only.
     */
    private int appendAR(IHandle handle, DataSet data)
            throws IllegalArgumentException, SecurityException, WorkingException, ServiceExecuteException, DataValidateException {
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        // 检查是否已存在业务单头，如果未存在则直接保存
        DataRow dr = items.get(data.head().getString("ManageNo_"));
        String tbNo = "";
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            items.put(data.head().getString("ManageNo_"), dr);
        } else {
            tbNo = dr.getString("TBNo_");
        }
        // 检查客户是否存在
        String objName = data.head().getString("ObjName_");
        CusInfoEntity cusInfo = null;
        // Finds the customer by short name among final, enabled customers. If none matches, it
        // falls back to the first match by full name, and throws when neither matches.
        EntityOne<CusInfoEntity> cus = EntityOne.open(handle, CusInfoEntity.class, where -> {
            where.eq("ShortName_", objName).eq("Final_", true)
                    .eq("Disable_", false);
        });
        if (cus.isEmpty()) {
            cusInfo = (CusInfoEntity) EntityMany
                    .open(handle, CusInfoEntity.class,
                            where -> where.eq("Name_", objName)
                                    .eq("Final_", true).eq("Disable_", false))
                    .isEmptyThrow(() -> new WorkingException(String.format("客户 %s 不存在！", objName))).get(0);
        } else {
            cusInfo = cus.get();
        }
        // 读取单据表头
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String accCode = data.head().getString("accCode");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("Remark_");

        // 若有会员卡号，则检查会员卡号是否存在
        // 若客户为零售客户，则该会员卡号不为空
        checkData(handle, data, cusInfo);

        // 将数据放入表头中
        DataSet body = new DataSet();
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", cusInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", handle.getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // 是否终审
        headIn.setValue("Final_", 0);
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("ExRate_", EntityQuery
                .findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() != 0);

        // 根据业务单号查询对账单明细，放入 ds 中
        DataSet ds = new DataSet();
        double amount = 0;
        data.first();
        while (data.fetch()) {
            // Every row needs a SrcNo_. Its final reconciliation lines in crbillb must exist, and
            // the first returned line must still be 待冲账, or the row fails.
            if (!data.current().hasValue("SrcNo_")) {
                throw new WorkingException("业务单号不允许为空！");
            }
            String srcNo = data.getString("SrcNo_");
            // 查询是否已生成对账单？若未生成则弹出提示
            MysqlQuery cr = new MysqlQuery(handle);
            cr.add("select TBNo_,It_,Amount_,Subject_,ARStatus_ from %s", "crbillb");
            cr.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1", handle.getCorpNo(), srcNo);
            cr.openReadonly();
            if (cr.eof()) {
                throw new WorkingException(String.format("单据 %s 未生成对账单！", srcNo));
            }
            // 若对账单已冲账，则弹出提示
            if (cr.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) != CRBillBEntity.ARStatusEnum.待冲账) {
                throw new WorkingException(String.format("单据 %s 已冲账！", srcNo));
            }
            // Only the reconciliation number and line go to importCR. The row's subject is used
            // when present, otherwise the reconciliation line's own subject.
            ds.append().copyRecord(cr.current(), "TBNo_", "It_");
            if (data.current().hasValue("Subject_")) {
                ds.setValue("Subject_", data.getString("Subject_"));
            } else {
                ds.setValue("Subject_", cr.getString("Subject_"));
            }
            amount += cr.getDouble("Amount_");
        }
        // The summed reconciliation amounts are rounded to two decimals, so 120.456 becomes
        // 120.46. This becomes the single 应收登记 line and the header total.
        amount = Utils.roundTo(amount, -2);
        // 将 amount 放入表身
        body.append().setValue("Amount_", amount).setValue("Subject_", "应收登记").setValue("It_", body.recNo());
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", "应收登记");
        headIn.setValue("OffsetStatus_", true);
        // 保存
        int uid = 0;
        // Only the first row of a number saves, so later rows' bodies are not saved. Their amounts
        // reach the header when updateStatus runs updateAmount.
        if (Utils.isEmpty(tbNo)) {
            ServiceSign svrSave = FinanceServices.TAppTranAR.save.callLocal(handle, body);
            if (svrSave.isFail()) {
                throw new WorkingException(svrSave.message());
            }
            tbNo = svrSave.dataOut().head().getString("TBNo_");
        }
        dr.setValue("TBNo_", tbNo);
        if (!ds.eof()) {
            // 开始冲账
            ds.head().setValue("ARNo_", tbNo);
            // getHeadOutElseThrow throws if importCR fails, so the catch in importExecute sees the
            // error.
            uid = FinanceServices.TAppTranAR.importCR.callLocal(handle, ds).getHeadOutElseThrow().getInt("UID_");
        }
        return uid;
    }

    // 检查数据
    private void checkData(IHandle handle, DataSet data, CusInfoEntity cusRecord) throws WorkingException {
        // Import-path variant of the card and bank checks. The caller already resolved the
        // customer, so there is no existence or short-name test here. Retail customers (SalesMode_
        // 1) need an existing card under the head's ObjCode_ that is not Status_ 2, and other
        // customers must not have a card.
        DataRow head = data.head();
        if (cusRecord.getSalesMode_() == 1) {
            // 若客户为零售客户，则该会员卡号不为空
            if (!head.hasValue("CardNo_")) {
                throw new WorkingException(String.format("客户 %s 为零售客户，会员卡号不允许为空！", cusRecord.getShortName_()));
            }
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(handle, DataRow.of(
                    "Code_", head.getString("CardNo_"),
                    "CusCode_", head.getString("ObjCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(String.format("客户 %s 下不存在 %s 会员卡号请核查！", head.getString("ObjName_"), head.getString("CardNo_")));
            }
            // 会员卡为停用状态则不允许使用
            if (svr.dataOut().getInt("Status_") == 2) {
                throw new WorkingException(String.format("会员卡 %s 为停用状态！", head.getString("CardNo_")));
            }
        } else {
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format("客户 %s 为批发客户，不允许存在会员卡号！", cusRecord.getShortName_()));
            }
        }

        // 检查银行账户是否存在
        DataRow headIn = new DataRow();
        // Bank lookup matches the other checkData: Name_ always, plus SearchText_ unless the name
        // contains "*". An empty result rejects the row.
        headIn.setValue("Name_", data.head().getString("BankName_"));
        if(!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }

}
