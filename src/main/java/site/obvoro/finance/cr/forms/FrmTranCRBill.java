package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.ARAPSearchCondition;
import cn.cerc.db.other.SumRecord;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UISpan;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.cp.services.SvrTranCPBill;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.io.IOException;
import java.util.Arrays;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.finance.cp.ARDataSourceImpl;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.ui.ssr.core.AlginEnum;
import java.util.LinkedHashMap;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.finance.ar.forms.TFrmCheckAR;
import org.apache.commons.fileupload.FileUploadException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.finance.cr.queue.QueueChangeCRCus;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;
import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.concurrent.TimeUnit;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.common.ui.ColumnGroup;
import site.obvoro.common.ui.parts.UIFormVertical;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.trade.TradeServices;

/**
 * Registered as a web form in the receivables module behind the acc.ar.manage permission.
 * Prototype scope gives a fresh instance per bean lookup, which bounds how long the items map
 * below keeps its entries. Implementing IimportExcel hooks the form into the shared import page:
 * importExcel declares the columns and importExecute handles one row at a time.
 */
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * Used only by showCRDetail, where loadToMap fills the currency drop-down and its return value
     * becomes the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the statement list: a search form whose values persist in the user's "FrmTranCRBill"
     * buffer, a search service call with those values, a grid or phone template over the result,
     * and totals in the toolbar. At the end it shows and clears any message another action left in
     * that buffer before redirecting here.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // Both buttons route to methods of this form: appendStep1 starts creation through the
        // customer picker, and importExcel opens the spreadsheet import.
        footer.addButton("增加单据", "FrmTranCRBill.appendStep1");
        footer.addButton("导入对账单", "FrmTranCRBill.importExcel");

        // 边策栏信息
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 边栏
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("应收对账单维护");

        // 业务模块
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The detail link passes childCorpNo as empty; showCRDetail switches to a child company
        // only when that value is non-empty and differs from the current company number.
        section2.addUrl().setSite("FrmTranCRBill.showCRDetail").setName("应收对账明细")
                .putParam("childCorpNo", "");
        section2.addUrl().setSite("FrmTranCRInvoice").setName("销项发票管理");
        section2.addUrl().setSite("FrmARSourceToCR").setName("应收对账作业");
        section2.addUrl().setSite("FrmTranCRBill.importExcel").setName("导入应收对账单");
        section2.addUrl().setSite("FrmCrBillType").setName("应收类型维护");

        // Plugins implementing FrmTranCRBill_executeImpl may append further links to the business
        // section; with no plugin the list is empty and nothing is added.
        List<FrmTranCRBill_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                FrmTranCRBill_executeImpl.class);
        pluginsList.forEach(plugins -> plugins.execute_addSheetUrl(section2));

        // The same user buffer key receives the messages that appendHead, applyForInvoicing,
        // QFConversionInfo and QFConversionDownload write before redirecting to the list, so this
        // page is where those messages surface.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill");) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // 获取查询单头条件
            DataRow headIn = new DataRow();
            // Defaults for a first visit: both dates set to today and Status_ set to "-2". readAll
            // below can replace them with buffered or submitted values.
            headIn.setValue("TBDate_From", new FastDate());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");

            // display holds the ordinal of a ViewDisplay value: phones hide the secondary
            // conditions by default, PCs show them as selectable, and each uses its own template
            // id.
            int display;
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCRBill");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 单号查询搜索框
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("对账单号", "TBNo_").autofocus(true)).display(display);
            // 其他条件
            form.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getCodeName("客户简称", "CusCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            form.addBlock(style.getCodeName("主责业务", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}))
                    .display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);

            // 抽出的其他搜索条件
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(form);
                }
            }

            // Blocks are added before loadConfig and readAll so the stored configuration and the
            // request values reach fields that already exist; the resulting row is what the search
            // service receives.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");

            // On failure the page returns with the service message and no grid, totals or buffered
            // message.
            ServiceSign svr = FinanceServices.SvrTranCRBill.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // ---------------- 数据表格-----------------------------
            UIForm crBillForm = new UIForm(jspPage.getContent());
            // The id "crBill" is the form that the 申请开票 button submits, so the checkbox column has
            // to sit inside this form.
            crBillForm.setId("crBill");

            // 使用自动生成表格
            DataGrid grid = jspPage.createGrid(crBillForm, dataOut);

            // Invoice application is offered only when Status_ in headIn equals the ordinal of 已生效
            // written as text and ServerConfig.isFplOriginal() holds. headIn is the row handed to
            // the form, so the comparison sees whatever readAll left in it.
            boolean crBill = String.valueOf(TBStatusEnum.已生效.ordinal()).equals(headIn.getString("Status_"))
                    && ServerConfig.isFplOriginal();
            // 已生效单据可勾选后申请开票
            if (crBill) {
                // Each checkbox posts its TBNo_ under the name tbNos, which applyForInvoicing
                // reads with getParameterValues.
                AbstractField checkColumn = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                checkColumn.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", ds.getString("TBNo_"));
                });
            }

            // 添加序号列
            new ItField(grid);
            // 添加带有链接的 TBNo 列
            TBNoFieldNew billNoField = new TBNoFieldNew(grid, "对账单号", "TBNo_", "Status_");
            // The statement number links to modify with a tbNo parameter, which modify reads
            // through getValue.
            billNoField.setShortName("").createUrl((record, urlLine) -> {
                urlLine.setSite("FrmTranCRBill.modify");
                urlLine.putParam("tbNo", record.getString("TBNo_"));
            });

            new DateField(grid, "对账日期", "TBDate_");
            new StringField(grid, "发票编号", "InvoiceNo_", 6);
            new CusField(grid, "客户简称", "CusCode_", "CusName_");
            new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            new DoubleField(grid, "本期应收", "Amount_");
            new DoubleField(grid, "冲账金额", "BillAmount_");
            new StringField(grid, "币别", "Currency_", 4);
            new DateField(grid, "预估收款日", "DueDate_");
            RadioField createTypeField = new RadioField(grid, "生成方式", "CreateType_", 4);
            createTypeField.add(FinanceTools.CreateType.values()).setAlign("center");

            // 申请开票
            if (crBill) {
                // The customer code is URL-encoded as UTF-8 so codes with reserved characters
                // survive the query string; the button calls submitForm with the crBill form id
                // and this URL, and applyForInvoicing reads CusCode_ from it.
                String url = "FrmTranCRBill.applyForInvoicing?CusCode_="
                        + URLEncoder.encode(headIn.getString("CusCode_"), StandardCharsets.UTF_8);
                footer.addButton("申请开票", "javascript:submitForm('crBill','','" + url + "')");
            }

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
            // On phones the grid renders through the "execute_grid" SSR template. The text
            // formatters for Status_ and CreateType_ are attached only when the result has at
            // least one record.
            if (this.getClient().isPhone()) // 如果是手机
            {
                if (!dataOut.eof()) {
                    dataOut.fields().get("Status_")
                            .onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                    dataOut.fields().get("CreateType_")
                            .onGetText(data -> data.getEnum(FinanceTools.CreateType.class).name());
                }
                SsrBlock template = new SsrBlock(this.getClass(), "execute_grid");
                grid.setBlock(template);
            } else {
                // 根据是否有数据，设置备注列是否显示
                grid.setBeforeOutput(line -> {
                    // Runs per sub-line: a line whose field list mentions Remark_ is the remark
                    // line and shows only when the remark is non-empty; the other is the sign-off
                    // line and shows only when CheckRecord is non-empty.
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("CheckRecord")));
                    }
                });
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Spans are derived from the master line. With 12 master columns the remark cell
                // spans 11 because its blank cell takes one, and the CheckRecord cell spans 12.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // --------------  数据合计    -----------------------------
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");

            // Totals are summed over the records of the search result. Example: 本期应收 1500.00 and
            // 冲账金额 600.25 give 待冲金额 899.75, rounded to two decimals by roundTo(..., -2).
            double amount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("BillAmount_")).sum();
            new StrongItem(section3).setName("本期应收").setValue(amount);
            new StrongItem(section3).setName("冲账金额").setValue(billAmount);
            new StrongItem(section3).setName("待冲金额").setValue(Utils.roundTo(amount - billAmount, -2));

            // Shows a message left by another action once, then blanks it so a refresh does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Extension point for execute: each plugin receives the business-link section and may add
     * links to it.
     */
    public interface FrmTranCRBill_executeImpl extends PluginsImpl {
        void execute_addSheetUrl(UISheetUrl section);
    }

    /**
     * 选择客户
     *
     * @return 跳转到选择客户页面
     */
    public IPage appendStep1() {
        // Fills the buffer read by the shared SelectCusInfo page. selectTarget names appendHead as
        // the action that receives the chosen customer, and proirPage names the page to go back
        // to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "-2");
            buff.setValue("isEntrust", true);
            buff.setValue("selectTarget", "FrmTranCRBill.appendHead");
            buff.setValue("proirPage", "FrmTranCRBill");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 增加一张对账单
     *
     * @return 跳转到对账单修改页面，失败时返回列表页
     */
    public IPage appendHead() {
        // Receives the customer chosen in SelectCusInfo as the code parameter, creates a statement
        // head through the append service and opens it in modify. Errors are written to the list
        // buffer and shown on the list after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            String cusCode = this.getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, "FrmTranCRBill");
            }
            ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill");
            }
            // The new statement number is passed as tbNo so modify can load it.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
        }
    }
    /**
     * Maps a management number (ManageNo_) to the statement head returned by the last import of
     * that number, with CusName_ added. importData uses it to append later rows with the same
     * ManageNo_ to the same statement and to refuse a different customer. Entries are only ever
     * added, so they last as long as this instance.
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();
    /**
     * Extension point for modify: plugins may add totals to the toolbar section, which is built
     * only when the statement has lines.
     */
    public interface FrmTranCRBill_modifyImpl extends PluginsImpl {
        void modify_addSheetTotal(UISheetLine acSheetLine, DataSet dataOut);
    }
    /**
     * Shows one statement for editing or viewing. It downloads the statement, handles a pressed
     * status button, and downloads again so the page reflects the new state. It then lays out the
     * head form, lines, toolbar links and footer buttons according to the status. The number comes
     * through getValue on the "FrmTranCRBill.modify" buffer, from which saveData, deleteBody,
     * appendBody, selectCR and other line actions also read tbNo.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCRBill", "应收对账单");
        // isFPL is true only when the company's cached info exists and its Original_ is FPL. It
        // adds the selection checkbox column, a 结算数量 column, the totalAmount span and the footer
        // sum area.
        boolean isFPL = false;
        Optional<OurInfoEntity> ourInfo = OurInfoList.get(getCorpNo());
        if(ourInfo.isPresent()) {
            OurInfoEntity ourInfoEntity = ourInfo.get();
            isFPL = ourInfoEntity.getOriginal_() == Original.FPL;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCRBill.modify")) {
            // 根据tbNo下载应收对账单
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage("单号为空，请重新进入该页面！");
                return page;
            }

            // This first download is needed before the buttons are built, because the current
            // status decides which status value the 撤销 button sends.
            ServiceSign call = FinanceServices.SvrTranCRBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (call.isFail()) {
                page.setMessage(call.message());
                return page;
            }
            DataSet preDataOut = call.dataOut();

            // 搜索区域
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());
            // The hidden TB_ field is fixed to the CR document type.
            AbstractField field = new StringField(search, "单别", "TB_").setHidden(true);
            search.current().setValue(field.getField(), TBType.CR.name());
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "对账单号", "TBNo_").setReadonly(true);
            new CodeNameField(search, "客户简称", "CusCode_").setNameField("CusName_").setReadonly(true);
            new DateField(search, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DateField(search, "预估收款日", "DueDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "本期应收", "Amount_").setReadonly(true);
            new DoubleField(search, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(search, "冲账金额", "BillAmount_").setReadonly(true);
            new DoubleField(search, "已开票金额", "IVAmount_").setReadonly(true);
            new CodeNameField(search, "应收类型", "CrBillType_").setNameField("CrBillTypeName_")
                    .setDialog("showCrbillTypeDialog").setReadonly(true);
            new OptionField(search, "生成方式", "CreateType_").copyValues(FinanceTools.CreateType.values()).setReadonly(true);
            new OptionField(search, "开票状态", "InvoiceStatus_")
                    .copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
            new StringField(search, "发票号", "InvoiceNo_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "备注", "Remark_");
            new StringField(search, "变更版本", "Version_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // 按钮区域
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // The save button is a plain button whose click handler calls saveTran with the
            // saveData action, so it is not handled as a status change below.
            bt0.setType("button")
                    .setOnclick("saveTran('FrmTranCRBill.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            ButtonField bt5 = null;
            // While the statement waits for sign-off, 撤销 carries the 已送签 ordinal and is routed
            // below to updateFlowH_B. Otherwise it carries the 未生效 ordinal and goes to
            // updateStatus, and a 变更 button is added as well.
            if (preDataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                bt5 = new ButtonField(search.getButtons(), "变更", "status", "change");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the pressed button, or null on a plain page load; its data is either
            // "change" or a status ordinal written as text.
            ButtonField bt = search.readAll();
            if (bt != null) {
                // 变更 changes no status here; it redirects to changeCRHead and passes the number as
                // TBNo_, which is the name that page reads.
                if ("change".equals(bt.getData())) {
                    // 跳往单头变更
                    RedirectPage pages = new RedirectPage(this, "FrmTranCRBill.changeCRHead");
                    pages.put("TBNo_", tbNo);
                    return pages;
                } else {
                    // Example: pressing 作废 sends the ordinal of 已作废, which goes to updateStatus
                    // with Status_ set to that number.
                    int newStatus = Integer.parseInt(bt.getData());
                    // 送签
                    if (newStatus == TBStatusEnum.已送签.ordinal()) {
                        ServiceSign callUFH_B = FinanceServices.SvrTranCRBill.updateFlowH_B.callLocal(this,
                                DataRow.of("TBNo_", tbNo));
                        if (callUFH_B.isFail()) {
                            page.setMessage(String.format("单据%s失败，原因：%s", bt.getName(), callUFH_B.message()));
                        } else {
                            page.setMessage(String.format("单据%s成功！", bt.getName()));
                        }
                    } else {
                        // After a successful updateStatus, a true WorkFlow_ in the reply leads to
                        // a redirect back to this page with the message in the buffer, so the
                        // reload starts from the new state.
                        ServiceSign callUS = FinanceServices.SvrTranCRBill.updateStatus.callLocal(this,
                                DataRow.of("Status_", newStatus, "TBNo_", tbNo));
                        if (callUS.isFail()) {
                            page.setMessage(String.format("单据%s失败，原因：%s", bt.getName(), callUS.message()));
                        } else {
                            // 判断是否进入审批流程中
                            DataSet dataSet = callUS.dataOut();
                            boolean isWorkFlow = dataSet.head().getBoolean("WorkFlow_");
                            if (isWorkFlow) {
                                buff.setValue("msg", "单据送签成功！");
                                RedirectPage rp = new RedirectPage(this, "FrmTranCRBill.modify");
                                rp.put("tbNo", tbNo);
                                return rp;
                            } else {
                                page.setMessage(String.format("单据%s成功！", bt.getName()));
                            }
                        }
                    }
                }
            }
            // 重新下载单据数据
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            ServiceSign callHand = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn);
            if (callHand.isFail()) {
                page.setMessage(callHand.message());
                return page;
            }
            // 数据显示区域
            DataSet dataOut = callHand.dataOut();
            // 读取数据到搜索区域对应字段中
            search.setRecord(dataOut.head());
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // The page script receives the status ordinal and the user's auto-save interval from
            // TranAutoSave.getSecond.
            page.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("trCheck();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("offCheckboxChange();");
            });

            // append link html
            page.appendContent(html -> {
                // Hidden dialog content that posts a subject and an amount to appendBody, which
                // adds one line to the statement held in the buffer.
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCRBill.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // 签核审批
            page.appendContent(html -> {
                // Hidden sign-off remark dialog; its confirm button calls submitCheck with the
                // check action of this form.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"%s\")'>确认</button>", "FrmTranCRBill.check");
                html.println("</div>");
                html.println("</div>");
            });
            // ObvoroCommon.workFlowAltert may return a page to show instead; when it does, nothing
            // below is built.
            UICustomPage result = ObvoroCommon.workFlowAltert(page, buff);
            if (result != null)
                return result;
            // Buttons by status: 未生效 keeps 保存, 生效 and 作废; other statuses keep only 撤销 and 变更; 已作废
            // keeps none of them.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
                search.getButtons().remove(bt5);
            } else {
                header.setPageTitle("详请");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    //不显示变更和撤销
                    search.getButtons().remove(bt3);
                    search.getButtons().remove(bt5);
                }
            }

            // Hidden form for line deletion. Its inputs carry the parameter names that
            // changeCusCode (changeCus, changeReason) and check (isAgree, flowRemark, flowIt,
            // flowTBNo) read. Its id is passed to the 变更客户 button and to
            // WorkflowConfig.addWorkflowButton.
            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCRBill.deleteBody");
            acForm.addHidden("tbNo", tbNo);
            acForm.addHidden("changeCus", "");
            acForm.addHidden("changeReason", "");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // Only the size of this plugin list is used: a non-empty list adds a 结算数量 column on
            // phone and PC.
            List<SvrTranCPBill.SvrTranCPBill_downloadImpl> pluginsList = PluginsFactory
                    .getPluginsList(this, SvrTranCPBill.SvrTranCPBill_downloadImpl.class);

            // Phones get an SSR chunk with one set of blocks per line; the delete link exists only
            // while the statement is 未生效.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                if (status == TBStatusEnum.未生效) {
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        // deleteAlter receives the deleteBody action and the line's It_;
                        // deleteBody reads the it values from the request.
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCRBill.deleteBody',%s)", dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">删除</a>", url.getUrl());
                    }));
                }
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据类型", "TBName_"));
                block2.slot1(chunkStyle2.getCustomString("增加额", "AddAmount_", () -> dataOut.getDouble("AddAmount_", -2) + ""));
                block2.slot2(chunkStyle2.getCustomString("减少额", "ReduceAmount_", () -> dataOut.getDouble("ReduceAmount_", -2) + ""));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("本期应收", "Amount_", () -> dataOut.getDouble("Amount_", -2) + ""));
                block3.slot1(chunkStyle.getNumber("冲账状态", "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()));
                block3.slot2(chunkStyle2.getCustomString("收款单号", "ARNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "ARNo_")));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("销项税", "TaxAmount_", () -> dataOut.getDouble("TaxAmount_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString("冲账金额", "BillAmount_", () -> dataOut.getDouble("BillAmount_", -2) + ""));
                block4.slot2(chunkStyle2.getCustomString("发票金额", "IVAmount_", () -> {
                    // A non-zero invoiced amount becomes a link to the invoice detail, keyed by
                    // statement and line. For example TBNo_ CR001 and It_ 3 give crNo "CR001-3"; a
                    // zero amount shows as plain text.
                    if (dataOut.getDouble("IVAmount_") != 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", dataOut.getString("TBNo_") + "-"
                                + dataOut.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("IVAmount_", -2));
                    } else {
                        return dataOut.getDouble("IVAmount_", -2) + "";
                    }
                }));
                if (pluginsList.size() > 0) {
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle2.getCustomRowString("结算数量", "unload_pound_list_",
                            () -> dataOut.getDouble("unload_pound_list_", -2) + ""));
                }
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 puts the lines of a statement on one grid page.
                grid.getPages().setPageSize(10000);
                if (isFPL) {
                    // Checkbox values join It_ and SrcNo_ with a backtick, e.g. "3`SO001";
                    // changeCusCode splits on the backtick and needs both parts.
                    StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
                    fdSelect.setAlign("center").setShortName("").createText((ds, html) -> {
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s'/>",
                                ds.getString("It_"), ds.getString("SrcNo_"));
                    });
                }
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");
                StringField col1 = new StringField(grid, "单据类型", "TBName_", 4);
                col1.setAlign("center");
                TBLinkField col2 = null;
                // With EnableDetailCreateCRCP on, the source link also carries SrcIt_, the source
                // line of each statement line.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    col2 = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                } else {
                    col2 = new TBLinkField(grid, "业务单号", "SrcNo_");
                }
                col2.setShortName("");
                StringField col3 = new StringField(grid, "摘要", "Subject_", 10);
                // Subject and remark are editable only while 未生效; saveData copies back exactly
                // these two line fields.
                col3.setReadonly(status != TBStatusEnum.未生效);

                if (pluginsList.size() > 0) {
                    new DoubleField(grid, "结算数量", "unload_pound_list_");
                }
                //过磅单
                if (isFPL) {
                    DoubleField col17_1 = new DoubleField(grid, "结算数量", "unload_pound_list_");
                    col17_1.createText((ds, html) -> {
                        // Lines without a quantity show "0", so the totalNum span holds a number
                        // on every row.
                        String unloadPound = ds.hasValue("unload_pound_list_") ? ds.getString("unload_pound_list_") : "0";
                        html.println("<span class='totalNum'>%s</span>", unloadPound);
                    });
                }
                new DoubleField(grid, "增加额","AddAmount_");
                new DoubleField(grid, "减少额","ReduceAmount_");
                new DoubleField(grid, "未税金额", "NotAmount_");
                DoubleField col6 = new DoubleField(grid, "本期应收", "Amount_");
                if (isFPL) {
                    col6.createText((ds, html) -> html.println("<span class='totalAmount'>%s</span>", ds.getString("Amount_")));
                }
                new DoubleField(grid, "冲账金额", "BillAmount_");
                new DoubleField(grid, "销项税", "TaxAmount_");
                RadioField col8r = new RadioField(grid, "冲账状态", "ARStatus_", 4);
                col8r.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                StringField col13 = new StringField(grid, "发票金额", "IVAmount_", 4);
                col13.setAlign("center").createUrl((ds, url) -> {
                    if (ds.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", ds.getString("TBNo_") + "-"
                                + ds.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                    }
                });
                new TBLinkField(grid, "收款单号", "ARNo_");

                StringField col9 = new StringField(grid, "户名", "BankAccount_", 4);
                StringField col10 = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField col11 = new StringField(grid, "银行名称", "BankName_", 5);


                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                }

                // The delete column exists only for 未生效 statements.
                OperaField fdDelete = null;
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((ds, url) -> url.setSite(String.format("javascript:deleteAlter('%s',%s)",
                            "FrmTranCRBill.deleteBody", ds.getInt("It_"))));
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue("备注").setName("备注");
                opera2.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_%d')", ds.dataSet().recNo(), 1)));
                AbstractGridLine line_1 = grid.getLine(1);
                new StringField(line_1, "", "blank");
                StringField col14 = new StringField(line_1, "备注", "Remark_", 2);
                col14.setReadonly(status != TBStatusEnum.未生效);
                //设置备注占多少列
                line_1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 自定义表格
                List<AbstractField> items = new ArrayList<>();
                // These three bank columns are handed to GridColumnsManager as the customizable
                // set; this local list shadows the items field.
                items.add(col9);
                items.add(col10);
                items.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column settings are stored under "FrmTranCRBill.modify", the owner page that
                // setExecuteCustomGrid edits.
                gcm.loadFromMongo("FrmTranCRBill.modify", items, true);
                // Hides a record's remark row when Remark_ is empty.
                grid.setBeforeOutput(e -> {
                    e.setVisible(!"".equals(e.dataSet().getString("Remark_")));
                });
            }
            UIToolbar toolbar = page.getToolBar(this);

            UIFooter footer = page.getFooter();

            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("维护对账单内容，将客户对账日期之前未对账的销售单、退货单、调整单、收款单等导入进来");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmTranCRInvoice").setName("销项发票管理");

            // The attachment link opens in a new window and carries the status ordinal along with
            // the number.
            section.addUrl().setSite("FrmTranCRBill.uploadFile").setName("夹带附档")
                    .putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal()))
                    .setTarget("_blank");
            if (!getClient().isPhone())
                section.addUrl().setName("表格自定义").setSite("FrmTranCRBill.setExecuteCustomGrid");
            if (status == TBStatusEnum.未生效) {
                section.addUrl().setName("导入对账单").setSite("FrmTranCRBill.selectSource?tbNo=%s", tbNo);
            }
            if (status == TBStatusEnum.已生效) {
                section.addUrl().setName("客户变更记录").setSite("FrmTranCRBill.QFConversionInfo?tbNo=%s", tbNo);
            }
            // 变更客户 is offered for 已生效 statements not marked enable_init_, and only when this is
            // not the master server. A 未生效 statement marked enable_init_ gets an 增加 button
            // instead.
            if (status == TBStatusEnum.已生效 && !dataOut.head().getBoolean("enable_init_")) {
                if (!ServerConfig.isServerMaster()) {
                    footer.addButton("变更客户", String.format("javascript:showCus('%s','%s')", ImageConfig.SEARCH_ICON(), acForm.getId()));
                }
            } else if (status == TBStatusEnum.未生效 && dataOut.head().getBoolean("enable_init_")) {
                footer.addButton("增加", "javascript:appendCR()");
            }
            // flowIt identifies the sign-off step and is handed to the workflow buttons while the
            // statement is 已送签.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecordCR('%s')", tbNo));
                page.addCssFile("css/FrmMyWorkFlow.css");
                page.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCRBill.check");

            }
            // On FPL companies the footer gets a select-all for the checkBoxName checkboxes and a
            // sumInfo span.
            if (isFPL) {
                footer.setCssClass("selectFooter");
                footer.setCheckAllTargetId("checkBoxName");
                footer.addComponent(new UISpan().setId("sumInfo").setCssStyle("margin-right: 0.32rem"));
            }
            // Totals and the print link appear only when the statement has lines. Example: lines
            // with 本期应收 300 and 200 and 冲账金额 100 give 待冲金额 400.
            if (dataOut.size() > 0) {
                // 前端显示
                UISheetLine acSheetLine = new UISheetLine(toolbar);
                acSheetLine.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sum.run();
                new StrongItem(acSheetLine).setName("增加额").setValue(sum.getDouble("AddAmount_"));
                new StrongItem(acSheetLine).setName("减少账").setValue(sum.getDouble("ReduceAmount_"));
                new StrongItem(acSheetLine).setName("本期应收").setValue(sum.getDouble("Amount_"));
                new StrongItem(acSheetLine).setName("冲账金额").setValue(sum.getDouble("BillAmount_"));
                new StrongItem(acSheetLine).setName("待冲金额").setValue(Utils.roundTo(sum.getDouble("Amount_") - sum.getDouble("BillAmount_"), -2));

                // Plugins may add their own totals to the same section.
                List<FrmTranCRBill_modifyImpl> modifyPlugins = PluginsFactory.getPluginsList(this, FrmTranCRBill_modifyImpl.class);
                modifyPlugins.forEach(plugin -> {
                    plugin.modify_addSheetTotal(acSheetLine, dataOut);
                });
                // Printing goes through sendPrint, which checks whether a 未生效 statement may be
                // printed and then hands the report class TRptTranCR to FrmSendPrint.
                UISheetUrl printSection = new UISheetUrl(page.getToolBar());
                printSection.setCaption("打印报表");
                UrlRecord url = printSection.addUrl();
                url.setName("打印对账单");
                url.setSite("FrmTranCRBill.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status.ordinal()));
                url.putParam("printClassName", "TRptTranCR");
            }
            // A message left by an action before redirecting here is shown once and then cleared.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Changes head fields of a statement through the SvrChangeAll change service. The page shows
     * head and lines read-only except 对账日期 and 备注. On submission it sends the old head and the new
     * values as JSON together with a reason.
     */
    public IPage change() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "内容");
        header.setPageTitle("变更");
        // 将输入的变更原因同步到隐藏字段
        jspPage.addScriptCode((html) -> {
            // Copies the footer text box into the hidden ChangeReason_ field on every input, so
            // the reason travels with the search form's fields.
            html.print("$('#ChangeReason_input').on('input', function(e){");
            html.print("    $('#ChangeReason_').val(e.target.value);");
            html.print("})");
        });
        // 添加帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("业务单据字段进行变更");

        // Two buffers are used. The modify buffer supplies tbNo and receives the success message
        // shown back on modify; the change buffer keeps a failure message for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".modify"})) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".change"})) {

                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage("单号为空，请重新进入该页面！");
                    return jspPage;
                }
                // 显示主表数据
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());
                new StringField(search, "对账单号", "TBNo_").setReadonly(true);
                new CodeNameField(search, "客户简称", "CusCode_").setNameField("CusName_").setReadonly(true);
                new DateField(search, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(search, "预估收款日", "DueDate_").setReadonly(true);
                new DoubleField(search, "本期应收", "Amount_").setReadonly(true);
                new DoubleField(search, "冲账金额", "BillAmount_").setReadonly(true);
                new DoubleField(search, "已开票金额", "IVAmount_").setReadonly(true);
                new OptionField(search, "生成方式", "CreateType_").copyValues(FinanceTools.CreateType.values())
                        .setReadonly(true);
                new OptionField(search, "开票状态", "InvoiceStatus_")
                        .copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
                new StringField(search, "发票号", "InvoiceNo_").setReadonly(true);
                new StringField(search, "变更原因", "ChangeReason_").setHidden(true);
                new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
                new StringField(search, "备注", "Remark_");
                // 初始化数据
                DataRow headIn3 = new DataRow();
                headIn3.setValue("TBNo_", tbNo);
                ServiceSign svr3 = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn3);
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                DataSet dataOut = svr3.dataOut();
                // The downloaded head fills the form first; readAll then overlays submitted
                // values.
                search.setRecord(dataOut.head());

                // 添加变更原因
                search.readAll();
                UIFooter footer = jspPage.getFooter();
                UIText date_ = new UIText(footer).setText("变更原因：");
                UITextBox text = new UITextBox(date_);
                text.setId("ChangeReason_input");
                // 确定按钮
                footer.addButton("确认", String.format("javascript:submitForm('%s', 'add')", search.getId()));
                // 开始变更处理
                String submit = getRequest().getParameter("opera");
                // The change runs only when the request carries a non-empty opera parameter; a
                // plain visit just shows the page.
                if (submit != null && !"".equals(submit)) {
                    // newData holds only TBDate_ and Remark_ from the request, while oldData
                    // copies the form's current record, so the service receives both versions.
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", getRequest().getParameter("Remark_"));

                    DataSet oldSet = new DataSet();
                    oldSet.head().copyValues(search.current());

                    // Uses the TBNo_ and ChangeReason_ request parameters rather than the buffered
                    // number.
                    DataRow currenr = DataRow.of("TBNo_", getRequest().getParameter("TBNo_"), "ChangeReason_",
                            getRequest().getParameter("ChangeReason_"), "newData", newSet.json(), "oldData",
                            oldSet.json());

                    ServiceSign svr = FinanceServices.SvrChangeAll.change.callLocal(this, currenr);

                    if (svr.isFail()) {
                        // 变更失败，保存错误信息并返回变更页面
                        buff2.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, FrmTranCRBill.class.getSimpleName() + ".change");
                    }

                    buff.setValue("msg", "变更成功！");
                    return new RedirectPage(this, FrmTranCRBill.class.getSimpleName() + ".modify");
                }
                // 判断客户端是否为手机
                if (this.getClient().isPhone()) {
                    // 创建SSR块视图
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    // 得到SSR的默认样式
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // 第一行
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                    // 第二行
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
                    // 第三行
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getString2("单据类型", "TBName_"));
                    block3.slot1(chunkStyle2.getCustomString("增加额", "AddAmount_",
                            () -> "" + dataOut.getDouble("AddAmount_", -2)));
                    block3.slot2(chunkStyle2.getCustomString("减少额", "ReduceAmount_",
                            () -> "" + dataOut.getDouble("ReduceAmount_", -2)));
                    // 第四行
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle.getString2("本期应收", "Amount_"));
                    block4.slot1(chunkStyle.getNumber("冲账状态", "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()));
                    block4.slot2(chunkStyle2.getCustomString("销项税", "TaxAmount_",
                            () -> "" + dataOut.getDouble("TaxAmount_", -2)));
                    // 第五行
                    VuiBlock1201 block5 = new VuiBlock1201(chunk);
                    block5.slot0(chunkStyle2.getCustomString("冲账金额", "BillAmount_",
                            () -> "" + dataOut.getDouble("BillAmount_", -2)));
                } else {
                    // On PC, 本期应收 is wrapped in a totalAmount span, as in the FPL layout of
                    // modify.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    grid.setDataSet(dataOut);
                    grid.setId("grid");
                    grid.getPages().setPageSize(10000);

                    StringField it = new StringField(grid, "序", "It_", 3);
                    it.setAlign("center");
                    StringField col1 = new StringField(grid, "单据类型", "TBName_", 4);
                    col1.setAlign("center");
                    new TBLinkField(grid, "业务单号", "SrcNo_");
                    new StringField(grid, "摘要", "Subject_", 10);
                    new DoubleField(grid, "增加额", "AddAmount_");
                    new DoubleField(grid, "减少额", "ReduceAmount_");
                    // 改造主列
                    DoubleField col6 = new DoubleField(grid, "本期应收", "Amount_");

                    col6.createText((record1, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", record1.getString("Amount_"));
                    });

                    new DoubleField(grid, "冲账金额", "BillAmount_");
                    new DoubleField(grid, "销项税", "TaxAmount_");
                    RadioField col7 = new RadioField(grid, "冲账状态", "ARStatus_", 4);
                    col7.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                    StringField col13 = new StringField(grid, "发票金额", "IVAmount_", 4);
                    col13.setAlign("center").createUrl((record1, url) -> {
                        if (record1.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCRInvoice.showIVDetail");
                            url.putParam("crNo", record1.getString("TBNo_") + "-" + record1.getString("It_"));
                            url.setTarget("FrmTranCRInvoice.showIVDetail");
                        }
                    });
                }

                // A failure message saved in the change buffer is shown once and cleared.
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
     * Saves edits posted as JSON in the data parameter. It downloads the stored statement,
     * overlays the posted head, copies Subject_ and Remark_ into each matching line and calls the
     * modify service. Validation failures are written straight to the response and return null;
     * the service outcome comes back as a JsonPage whose data "reload" marks success.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".modify"})) {
            // 获取对账单号
            String tbNo = dataSet.head().getString("TBNo_");
            // A missing TBNo_ in the posted head stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, FinanceServices.SvrTranCRBill.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // The posted head values are copied over the stored head before saving.
            dataOut.head().copyValues(dataSet.head());

            // Only Remark_ and Subject_ are copied from posted lines; amounts and the other line
            // fields keep their stored values.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted It_ must exist in the stored statement; one unknown number aborts
                // the whole save and nothing reaches the service.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // The whole downloaded statement, with the copied edits, is sent to the modify
            // service.
            ServiceSign svr = FinanceServices.SvrTranCRBill.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Removes lines chosen on the modify page. It reads the number from the modify buffer, deletes
     * each requested it from the downloaded lines and submits what remains through the modify
     * service. The reply is a ResultMessage written to the response with result true; its message
     * tells success or failure.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmTranCRBill.class.getSimpleName() + ".modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = FinanceServices.SvrTranCRBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            // 移除业务单明细项
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                DataSet data = new DataSet();
                for (String it : its) {
                    // it values not found in the statement are ignored.
                    if (ds.locate("It_", it)) {
                        // 启用明细生成时，记录来源单号，以便一并删除同来源的其它明细
                        if (EnableDetailCreateCRCP.isOn(this)) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        ds.delete();
                    }
                }

                // With detail generation on, removing one line also removes the other lines from
                // the same source. For example, deleting a line whose SrcNo_ is SO001 also deletes
                // the other SO001 lines met while fetching.
                if (!data.eof()) {
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            // 提交
            ServiceSign svr2 = FinanceServices.SvrTranCRBill.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Lists the kinds of source data that can be brought into the statement. Each ARDataSourceImpl
     * bean in the Spring context adds its own link to the selection area, and the statement number
     * from the modify buffer is attached to every link.
     */
    public IPage selectSource() {
        // 创建主画面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "修改应收对账单");
        header.setPageTitle("选择明细");
        // 添加帮助信息
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");
        UIDiv select = new UIDiv(jspPage.getContent()).setCssClass("selectStyle");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),
                FrmTranCRBill.class.getSimpleName() + ".modify"})) {

            String tbNo = buff.getString("tbNo");
            // 生成超链至不同的查询画面
            new UISpan(select).setText("请选择您要导入的数据类型：");

            String[] items = Application.getContext().getBeanNamesForType(ARDataSourceImpl.class);
            for (String beanName : items) {
                ARDataSourceImpl bean = Application.getContext().getBean(beanName, ARDataSourceImpl.class);
                if (bean != null) {
                    UIUrl url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                }
            }
        }
        return jspPage;
    }

    /**
     * 新增明细
     */
    public IPage selectCR() {
        // Lets the user query unreconciled source documents and tick the ones to import. The query
        // result is kept as JSON under "selectSource" in the modify buffer, and the checkboxes
        // post to importTB, which accepts only values found in that stored set.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "修改应收对账单");
        header.setPageTitle("选择明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            String tbNo = buff.getString("tbNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            // A first visit covers the last month up to today.
            DataRow dataIn = new DataRow()
                    .setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -1))
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmTranCRBill.selectCR").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectCR_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("管理编号", "ManageNo_").autofocus(true)));
            search.addBlock(formStyle.getString("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(formStyle.getString("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // TBNo_ is set after readAll, so the buffered statement number is used whatever the
            // form submitted.
            search.dataRow().setValue("TBNo_", tbNo);

            ServiceSign svr = FinanceServices.SvrTranCRBill.selectSourceTB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Stored for importTB; each new query overwrites it, so importTB works on the latest
            // result.
            buff.setValue("selectSource", dataOut.json());

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            // form2 is the form the footer 保存 button submits; it posts the ticked checkboxes and
            // the hidden tbNo to importTB.
            form1.setAction("FrmTranCRBill.importTB");
            form1.addHidden("tbNo", tbNo);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.dataSet(dataOut);
                // Detail mode lists source lines identified by TBNo_ and It_, the default mode
                // whole documents identified by TBNo_; the checkbox values follow the same split.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    detailPhoneGrid(chunk, dataOut);
                } else {
                    defaultPhoneGrid(chunk, dataOut);
                }
            } else {
                VuiGrid grid = new VuiGrid(form1);
                grid.templateId(this.getClass().getSimpleName() + "_selectCR_grid");
                grid.dataSet(dataOut);
                if (EnableDetailCreateCRCP.isOn(this)) {
                    detailGrid(grid, dataOut);
                } else {
                    defaultGrid(grid, dataOut);
                }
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
     * Phone layout for detail mode; checkbox values are TBNo_ and It_ joined by a backtick, e.g.
     * "SO001`2", the format importTB splits.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // chunk
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        // 头部块
        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_") + "`" + dataOut.getString("It_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_","It_")));

        // 第二行
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期","TBDate_"));
        block2.slot1(chunkStyle.getString2("单据类型","TBName_"));
        block2.slot2(chunkStyle2.getCustomString("订单单号","OrdNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));

        // 第三行
        VuiBlock3201 block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString2("币别","Currency_"));
        block3.slot1(chunkStyle.getNumber("金额","Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString2("单位","Unit_"));

        // 第四行
        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString2("仓别","CWCode_"));
        block4.slot1(chunkStyle.getNumber("数量","Num_"));
        block4.slot2(chunkStyle.getNumber("单价","OriUP_"));

        // 描述行1
        new VuiBlock1101(chunk).slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());

        // 描述行2
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注","Remark_"));
    }

    /**
     * Phone layout for whole-document mode; checkbox values are the bare TBNo_.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        // chunk
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
        // 头部块
        VuiBlock2101 block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_")));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

        // 第二行
        VuiBlock3201 block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期","TBDate_"));
        block2.slot1(chunkStyle.getNumber("金额","Amount_").formatStyle("0.00"));
        block2.slot2(chunkStyle.getString2("管理编号","ManageNo_"));

        // 描述行1
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("单据类型","TBName_"));

        // 描述行2
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("摘要","Subject_"));
    }

    /**
     * PC grid for whole documents; the checkbox value is TBNo_.
     */
    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        // grid
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);
        grid.addBlock(style2.getCustomString("选择", "checkBoxName", () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />", dataOut.getString("TBNo_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号","TBNo_",() -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_"), 4));
        grid.addBlock(style.getString("单据日期","TBDate_", 4));
        grid.addBlock(style.getString("单据类型","TBName_", 5));
        grid.addBlock(style.getString("管理编号","ManageNo_", 5));
        grid.addBlock(style.getString("摘要","Subject_", 7));
        grid.addBlock(style.getNumber("金额","Amount_", 4).formatStyle("0.00"));
        grid.loadConfig(this);
    }

    /**
     * PC grid for source lines; checkbox values join TBNo_ and It_ with a backtick.
     */
    private void detailGrid(VuiGrid grid, DataSet dataOut) {
        // grid
        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();
        grid.strict(false);
        grid.addBlock(style2.getCustomString("选择", "checkBoxName", () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />", dataOut.getString("TBNo_"), dataOut.getString("It_")), 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号","TBNo_",() -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString("单据日期","TBDate_", 4));
        grid.addBlock(style.getString("单据类型","TBName_", 5));
        grid.addBlock(style2.getCustomString("订单单号","OrdNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_"), 6));
        grid.addBlock(style.getString("币别","Currency_", 3));
        grid.addBlock(style2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_"));
        grid.addBlock(style.getString("单位","Unit_", 3));
        grid.addBlock(style.getString("仓别","CWCode_", 4));
        grid.addBlock(style.getNumber("数量","Num_", 4));
        grid.addBlock(style.getNumber("单价","OriUP_", 4));
        grid.addBlock(style.getNumber("金额","Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString("备注","Remark_", 7));
        grid.loadConfig(this);
    }

    /**
     * 导入勾选的原始单据明细
     */
    public IPage importTB() {
        // Imports the ticked candidates into the statement. It rebuilds the chosen records from
        // the selectSource JSON stored by selectCR, then calls importSrcTBDetail in detail mode or
        // importTB otherwise. Problems redirect back to selectCR with a message; success redirects
        // to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            // The statement number comes from the hidden tbNo field of form2, not from the buffer.
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty stored set means no selectCR result is available in the buffer, so the user
            // must query again.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            DataSet newData = new DataSet();
            for (String item : items) {
                if (EnableDetailCreateCRCP.isOn(this)) {
                    // Detail values look like "SO001`2": arr[0] is TBNo_ and arr[1] is It_. Ticked
                    // values missing from the stored set are skipped.
                    String[] arr = item.split("`");
                    if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", item)) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            // The same EnableDetailCreateCRCP setting that shaped the checkbox values picks the
            // service, so both sides agree on the record format.
            ServiceSign svr = null;
            if (EnableDetailCreateCRCP.isOn(this))
                svr = FinanceServices.SvrTranCRBill.importSrcTBDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            else
                svr = FinanceServices.SvrTranCRBill.importTB.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill.selectCR");
            }
            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmTranCRBill.modify");
        }
    }

    /**
     * 按摘要与金额新增一行明细
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Adds one line with a subject and an amount to the statement in the modify buffer, then
        // returns to modify. A missing or non-numeric amount becomes 0.0 through strToDoubleDef,
        // and the outcome message is left in the buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String tbNo = jspPage.getValue(buff,"tbNo");
            // stopRun throws DataValidateException when the buffered number is empty.
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_",getRequest().getParameter("subject"));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0.0));
            // The number travels in the head as tbNo, with one appended line.
            ServiceSign svr = FinanceServices.SvrTranCRBill.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg",svr.message());
            } else {
                buff.setValue("msg","新增成功！");
            }
            return new RedirectPage(this, String.format("FrmTranCRBill.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 明细
     */
    public IPage showCRDetail() throws WorkingException, DataValidateException {
        // Lists a customer's statement lines over a month range, with a subtotal row, from the
        // current company or from child companies. The customer, months, currency, child company
        // and return link come through getValue on its own buffer, so other pages can open it
        // preset.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询客户原始业务单据明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showCRDetail")) {
            // When a caller supplied url, the left menu returns there instead of to the list.
            var srcUrl = jspPage.getValue(buff, "url");
            if (Utils.isEmpty(srcUrl)) {
                header.addLeftMenu("FrmTranCRBill", "应收对账单");
            } else {
                header.addLeftMenu(srcUrl, "返回上级");
            }
            header.setPageTitle("应收对账明细");
            var currency = jspPage.getValue(buff, "currency");
            var cusCode = jspPage.getValue(buff, "cusCode");

            // Missing months default to the current year-month. The query then runs from the first
            // day of ymFrom's month to the last day of ymTo's month, so a single month covers that
            // whole calendar month.
            var ymFrom = jspPage.getValue(buff, "ymFrom");
            var ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showCRDetail").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getCodeName("客户简称", "CusCode_", new String[]{DialogConfig.showCusDialog(), "true"})
                    .placeholder("请点击获取客户")));
            // A preset customer fills both the form row and the buffer with the code and the short
            // name, so the code-name field shows the name from the start.
            if (!Utils.isEmpty(cusCode)) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                var cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataIn.setValue("CusCode_", cusCode);
                search.buffer().setValue("CusCode_", cusCode);
                dataIn.setValue("CusCode__name", cusName);
                search.buffer().setValue("CusCode__name", cusName);
            }
            search.addBlock(formStyle
                    .getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
            search.addBlock(formStyle.getNumber("冲账状态", "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()))
                    .option("_addAll", "true").display(display);
            // The status filter starts at 待冲账.
            dataIn.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
            // The currency filter appears only when the FrmCurrencyRate menu is ordered. loadToMap
            // fills the option map and returns the default, which a preset currency then replaces.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap))
                        .display(display);
                if (!Utils.isEmpty(currency)) {
                    dataIn.setValue("Currency_", currency);
                }
            }

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // A query needs a customer; without one the page stops with a prompt.
            if (!search.dataRow().hasValue("CusCode_")) {
                jspPage.setMessage("请选择客户进行查询！");
                return jspPage;
            }
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // A child company is used when childCorpNo is non-empty and not the current company.
            // searchChildData then swaps in the child's own customer code and runs the service
            // remotely.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getCRYMDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }

            } else {
                svr = FinanceServices.SvrTranCRBill.getCRYMDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                dataSet = svr.dataOut();
            }
            //小计
            DataSet dataOut = dataSet;
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            // After run(true), 小计 is written into Subject_ of the current record; the ARStatus_
            // renderers return blank for a record with that subject.
            sum.run(true);
            dataOut.setValue("Subject_", "小计");

            // Moves back to the first record before the views read the data set.
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();


                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString2("业务单号", "SrcNo_").hideTitle(true));

                    var block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                }
                var block1 = new VuiBlock1101(chunk);
                // Child-company lines are shown as plain "TBNo_-It_" text, e.g. "CR001-3"; local
                // lines get a link.
                block1.slot0(chunkStyle2.getCustomRowString("对账单号", "TBNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("单据类型", "TBName_"));
                block2.slot1(chunkStyle.getRowNumber("增加额", "AddAmount_"));
                block2.ratio(2, 1);

                var block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getNumber("减少额", "ReduceAmount_"));
                block31.slot1(chunkStyle.getNumber("本期应收", "Amount_"));
                block31.slot2(chunkStyle.getNumber("销项税", "TaxAmount_"));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("冲账状态", "ARStatus_", () -> {
                    if (!"小计".equals(dataOut.getString("Subject_")))
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    return "";
                }));
                block4.slot1(chunkStyle.getNumber("冲账金额", "BillAmount_"));
                block4.slot2(chunkStyle.getNumber("待冲金额", "RemainAmount"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_showCRDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo))
                    grid.addBlock(style.getString("所属企业", "ChildName", 4));
                grid.addBlock(style2.getCustomString("对账单号", "TBNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                        return String.join("-", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }
                }, 4));
                grid.addBlock(style.getString("单据类型", "TBName_", 4));
                grid.addBlock(style2.getCustomString("业务单号", "SrcNo_", () -> {
                    if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("SrcNo_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }
                }, 4));
                grid.addBlock(style.getString("摘要", "Subject_", 10));
                grid.addBlock(style.getNumber("增加额", "AddAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("减少额", "ReduceAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("本期应收", "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("冲账金额", "BillAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("待冲金额", "RemainAmount", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("销项税", "TaxAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getCustomString("冲账状态", "ARStatus_", () -> {
                    if (!"小计".equals(dataOut.getString("Subject_")))
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    return "";
                }, 4));
                grid.loadConfig(this);
            }
            // With a preset customer the footer offers 请款, opening FrmARCashApply.createRF for
            // that customer code.
            if (Utils.isNotEmpty(cusCode)) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("请款", UrlRecord.builder("FrmARCashApply.createRF").put("code", cusCode).build().getUrl(), "FrmARCashApply.createRF")
                        .setTarget("1");
            }
        }
        return jspPage;
    }

    /**
     * Shows a customer's sales documents over a month range, with amount, tax and reconciled
     * totals, for the current company or child companies. The customer must be preset in the
     * "FrmTranCRBill.showBCDetail" buffer; the months default as in showCRDetail.
     */
    public IPage showBCDetail() {
        // 创建页面
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("销售明细");

        // 工具栏说明
        var toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定客户的销售明细");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showBCDetail")) {
            // 设置条件
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer there is nothing to query, so the page returns with a message.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            var search = new VuiForm(jspPage.getContent());
            var row = new DataRow();
            search.action("FrmTranCRBill.showBCDetail").buffer(buff).dataRow(row).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            //- SSR
            search.templateId(getClass().getSimpleName() + "_showBCDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                //- SSR
                search.templateId(getClass().getSimpleName() + "_showBCDetail_search_pc");
            }
            var formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));

            row.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            // The customer name is shown read-only and the code rides in a hidden field, so only
            // the dates and the difference check can be changed by the user.
            search.addBlock(formStyle.getString("客户简称", "CusCode__name").readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField("客户代码", "CusCode_"));

            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            row.setValue("CusCode_", cusCode);
            search.buffer().setValue("CusCode_", cusCode);

            row.setValue("CusCode__name", cusName);
            search.buffer().setValue("CusCode__name", cusName);
            search.addBlock(formStyle.getBoolean("检查金额差异数据", "IsShowDiff")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            var headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // Child companies are queried through searchChildData with CusCode_ as the field to
            // rewrite; a remote failure becomes the page message.
            if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getBCDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getBCDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    dataSet = svr.dataOut();
                }
            }
            var dataOut = dataSet;

            // 显示合计项
            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetLine(toolbar);

            // Totals are summed after first(); each record adds its Amount_, Tax_ and CRAmount.
            double totalAmount = 0;
            double totalTax = 0;
            double totalCRAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
                totalTax += dataOut.getDouble("Tax_");
                totalCRAmount += dataOut.getDouble("CRAmount");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("金额").setValue(totalAmount);
            new StrongItem(section1).setName("税额").setValue(totalTax);
            new StrongItem(section1).setName("对账金额").setValue(totalCRAmount);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    // 根块
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString2("单据编号", "TBNo_").hideTitle(true));

                    // 第0行
                    var block0 = new VuiBlock1101(chunk);
                    block0.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    // 根块
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_") // 单据编号
                    ));
                }

                // 第1行
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomRowString("单据日期", "TBDate_",
                        () -> {
                            if (dataOut.current().hasValue("TBDate_")) // 单据日期
                                return new FastDate(dataOut.getString("TBDate_")).getDate();
                            return dataOut.getString("TBDate_");
                        }));
                block3.slot1(chunkStyle2.getCustomString("业务人员", "SalesCode_",
                        () -> {
                            String userCode = dataOut.getString("SalesCode_");
                            // A salesperson code links to UserInfo unless it is empty or ends with
                            // "0000", in which case only the name is shown.
                            if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                                UrlRecord url = new UrlRecord();
                                url.setSite("UserInfo");
                                url.putParam("code", userCode);
                                return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                            } else {
                                return dataOut.getString("SalesName_");
                            }
                        }));
                block3.slot2(chunkStyle2.getCustomString("对账金额", "CRAmount",
                        () -> dataOut.getDouble("CRAmount", -2) + ""));

                // 第2行
                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getCustomString("税额", "Tax_",
                        () -> dataOut.getDouble("Tax_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString("对账单号", "BillNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));
                block4.ratio(1, 2);

                // 第3行
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Up to 2000 rows are shown per grid page.
                grid.getPages().setPageSize(2000);

                // 项次
                new ItField(grid);

                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    new StringField(grid, "所属企业", "ChildName", 4);
                    // 单据编号
                    new StringField(grid, "单据编号", "TBNo_", 6);
                } else {
                    // 单据编号
                    new TBLinkField(grid, "单据编号", "TBNo_");
                }

                // 单据日期
                new DateField(grid, "单据日期", "TBDate_", 5);

                // 业务人员
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");

                // 金额、税额、对账单号
                new DoubleField(grid, "金额", "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, "税额", "Tax_", 4).setFormat("#,##0.00");
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    // 对账单号
                    new StringField(grid, "对账单号", "BillNo_", 6);
                } else {
                    // 对账单号
                    new TBLinkField(grid, "对账单号", "BillNo_");
                }
                new DoubleField(grid, "对账金额", "CRAmount").setFormat("#,##0.00");

                // 子行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                // 自适应超过两行的宽度
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 备注为空时隐藏子行
                grid.setBeforeOutput(
                        line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }

        return jspPage;
    }

    /**
     * Queries one child company, or all of them, with the same service and merges the results,
     * tagging each row with the company name in ChildName. The company names and the customer
     * mapping come from TFrmCheckAR_executeImpl plugins, and only the first plugin is consulted.
     * field names the head field that receives the child's own customer code (CusCode_, DeptCode_
     * or ObjCode_ by caller), and headIn is changed in place. A remote failure throws
     * WorkingException carrying the remote message.
     */
    private DataSet searchChildData(UICustomPage jspPage, String cusCode, String childCorpNo, DataRow headIn, DataSet dataSet, ServiceSign svr, ServiceSign sign, String field) throws WorkingException {
        var pluginsList = PluginsFactory.getPluginsList(this, TFrmCheckAR.TFrmCheckAR_executeImpl.class);
        Map<String, String> childCorpNos = null;
        for (var plugins : pluginsList) {
            childCorpNos = plugins.getChildCorpNos(this);
            break;
        }
        // 如果单选
        if (!"Total".equals(childCorpNo)) {
            // A specific company is queried alone; the value "Total" instead loops over the
            // companies in the map.
            DataSet cusData = null;
            for (var plugin : pluginsList) {
                cusData = plugin.getChildCusCode(this, childCorpNo, cusCode);
                break;
            }
            // If the child has no matching customer, the caller's empty data set comes back
            // unchanged.
            if (cusData == null || cusData.eof()) return dataSet; // 如果获取到的数据为null或者为空，直接返回dataSet;
            headIn.setValue(field, cusData.getString("net_cus_code_"));
            // callRemote runs the service as the child company through a RemoteToken.
            svr = sign.callRemote(new RemoteToken(this, childCorpNo), headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            dataSet = svr.dataOut();

            // Each returned row gets the child's name from childCorpNos, shown in the 所属企业 column.
            while (dataSet.fetch()) {
                dataSet.setValue("ChildName", childCorpNos.get(childCorpNo));
            }
        } else {
            for (String remoteCorpNo : childCorpNos.keySet()) { //遍历企业
                // The current company and the "Total" entry itself are skipped.
                if (remoteCorpNo.equals(this.getCorpNo()) || "Total".equals(remoteCorpNo)) continue;
                DataSet cusData = null;
                for (var plugin : pluginsList) { //根据企业编码和当前的客户编码查询是否存在该客户
                    cusData = plugin.getChildCusCode(this, remoteCorpNo, cusCode);
                    break;
                }
                // Companies without the customer are skipped rather than treated as errors.
                if (cusData == null || cusData.eof()) continue; // 没有该客户则跳过 反之，则远程调用
                headIn.setValue(field, cusData.getString("net_cus_code_"));
                svr = sign.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
                if (svr.isFail()) {
                    throw new WorkingException(svr.dataOut().message());
                }
                var data = svr.dataOut();

                while (data.fetch()) {
                    data.setValue("ChildName", childCorpNos.get(remoteCorpNo));
                }
                // Each company's rows are appended to the combined data set.
                dataSet.appendDataSet(data);
            }
        }
        return dataSet;
    }

    /**
     * Shows a customer's return documents over a month range with amount and tax totals, using the
     * same buffer, date and child-company handling as showBCDetail.
     */
    public IPage showAGDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            var header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
            header.setPageTitle("退货明细");
        }
        var toolBar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolBar);
            section.addLine("查询指定客户的退货明细");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showAGDetail")) {
            var cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            var ymFrom = jspPage.getValue(buff, "ymFrom");
            var ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 获得子公司代码参数
            var childCorpNo = jspPage.getValue(buff, "childCorpNo");

            var search = new VuiForm(jspPage.getContent());
            {
                final var dataIn = new DataRow();
                {
                    search.buffer(buff).dataRow(dataIn).strict(false);
                    search.action("FrmTranCRBill.showAGDetail");
                    search.templateId(this.getClass().getSimpleName() + "_showAGDetail_search");
                    final SsrFormStyleDefault formStyle = search.defaultStyle();
                    {
                        final SsrFormStyleExtends formExtend = new SsrFormStyleExtends();
                        search.addBlock(formExtend.getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
                        dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate());
                        dataIn.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
                    }

                    final BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    final String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                    search.addBlock(formStyle.getString("客户简称", "CusCode__name").readonly(true)).display(0);
                    search.addBlock(formStyle.getHiddenField("客户代码", "CusCode_"));
                    dataIn.setValue("CusCode_", cusCode);
                    search.buffer().setValue("CusCode_", cusCode);
                    dataIn.setValue("CusCode__name", cusName);
                    search.buffer().setValue("CusCode__name", cusName);
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            var headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;

            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getAGDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getAGDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }

            final DataSet dataOut = dataSet;

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetLine(toolbar);

            // Totals are summed over all returned rows, Amount_ and Tax_ separately.
            double sumAmount = 0;
            double sumTax = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                sumAmount += dataOut.getDouble("Amount_");
                sumTax += dataOut.getDouble("Tax_");
            }
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(sumAmount);
            new StrongItem(section).setName("销项税").setValue(sumTax);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                final SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                final SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString2("退货单号", "TBNo_").hideTitle(true));
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("退货日期", "TBDate_"));
                block2.slot1(chunkStyle.getString2("退货客户", "RecName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    return url.getUrl();
                }));
                block2.slot2(chunkStyle2.getCustomString("业务人员", "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // A salesperson with an empty code or a code ending in "0000" is shown as a
                    // plain name; others link to UserInfo.
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) {
                        return dataOut.getString("SalesName_");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    }
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("金额", "Amount_", () -> {
                    return dataOut.getDouble("Amount_", -2) + "";
                }));
                block3.slot1(chunkStyle2.getCustomString("销项税", "Tax_", () -> {
                    return dataOut.getDouble("Tax_", -2) + "";
                }));
                block3.slot2(chunkStyle.getString2("对账单号", "BillNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 数据报表
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Up to 2000 rows are shown per grid page.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "所属企业", "ChildName", 4);
                    new StringField(grid, "退货单号", "TBNo_", 6);
                } else {
                    new TBLinkField(grid, "退货单号", "TBNo_");
                }
                new DateField(grid, "退货日期", "TBDate_", 5);
                new CusField(grid, "退货客户", "RecCode_", "RecName");
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                new DoubleField(grid, "金额", "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, "销项税", "Tax_", 4).setFormat("#,##0.00");
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "对账单号", "BillNo_", 6);
                } else {
                    new TBLinkField(grid, "对账单号", "BillNo_");
                }
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(grid.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * Shows a customer's adjustment documents over a month range. The service filters by
     * DeptCode_, so the customer code and name go into DeptCode_ fields rather than CusCode_.
     */
    public IPage showRADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            var header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
            header.setPageTitle("调整明细");
        }
        var toolBar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolBar);
            section.addLine("查询指定客户的调整明细");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showRADetail")) {
            var cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }
            var ymFrom = jspPage.getValue(buff, "ymFrom");
            var ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 获得子公司代码参数
            var childCorpNo = jspPage.getValue(buff, "childCorpNo");

            var search = new VuiForm(jspPage.getContent());
            {
                final var dataIn = new DataRow();
                {
                    search.action("FrmTranCRBill.showRADetail");
                    search.buffer(buff).dataRow(dataIn).strict(false);
                    search.templateId(this.getClass().getSimpleName() + "_showRADetail_search");
                    final SsrFormStyleDefault formStyle = search.defaultStyle();
                    {
                        final SsrFormStyleExtends formExtend = new SsrFormStyleExtends();
                        search.addBlock(formExtend.getCustomSearchButton(formStyle.getDateRange("起始日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
                        dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate());
                        dataIn.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
                    }

                    final BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    final String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

                    search.addBlock(formStyle.getString("客户简称", "DeptCode__name").readonly(true)).display(0);
                    search.addBlock(formStyle.getHiddenField("客户代码", "DeptCode_"));
                    dataIn.setValue("DeptCode_", cusCode);
                    search.buffer().setValue("DeptCode_", cusCode);
                    dataIn.setValue("DeptCode__name", cusName);
                    search.buffer().setValue("DeptCode__name", cusName);
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            var headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;

            // searchChildData is told to write the child's customer code into DeptCode_.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getRADetail, "DeptCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getRADetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }

            var dataOut = dataSet;

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetLine(toolbar);

            // The total uses OriAmount_.
            double sumAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                sumAmount += dataOut.getDouble("OriAmount_");
            }
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(sumAmount);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                final SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                final SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot2(chunkStyle.getRowString2("单据编号", "TBNo_").hideTitle(true));
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(chunkStyle2.getCustomString("业务人员", "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) {
                        return dataOut.getString("SalesName_");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString("金额", "OriAmount_", () -> {
                    return dataOut.getDouble("OriAmount_", -2) + "";
                }));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle.getString2("对账单号", "BillNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 数据报表
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "所属企业", "ChildName", 4);
                    new StringField(grid, "单据编号", "TBNo_", 6);
                } else {
                    new TBLinkField(grid, "单据编号", "TBNo_");
                }
                new DateField(grid, "单据日期", "TBDate_", 5);
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "对账单号", "BillNo_", 6);
                } else {
                    new TBLinkField(grid, "对账单号", "BillNo_");
                }
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * 显示指定客户的收款明细
     */
    public IPage showARDetail() {
        // Shows a customer's receipts over a month range. The customer goes in ObjCode_, which is
        // also the field searchChildData fills for child companies.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("收款明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        // 使用说明
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定客户的收款明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCRBill.showARDetail")) {
            // 声明客户代码、查询日期范围
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            final String childCorpNo = jspPage.getValue(buff, "childCorpNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showARDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showARDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle
                            .getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)));
            // 建立“日期查询”的初始值
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
            // 查询客户简称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            search.addBlock(formStyle.getString("客户简称", "ObjCode__name").readonly(true));
            search.addBlock(formStyle.getHiddenField("客户代码", "ObjCode_"));
            dataIn.setValue("ObjCode_", cusCode);
            search.buffer().setValue("ObjCode_", cusCode);
            dataIn.setValue("ObjCode__name", cusName);
            search.buffer().setValue("ObjCode__name", cusName);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            final DataRow headIn = search.dataRow();

            // 查询收款明细，指定了其它子企业时查询子企业数据
            ServiceSign svr = null;
            DataSet dataSet = new DataSet();
            if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                try {
                    dataSet = this.searchChildData(jspPage, cusCode,
                            childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getARDetail,
                            "ObjCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getARDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }
            final DataSet dataOut = dataSet;
            // 设置合计金额
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            // The total sums Amount_ over all returned receipts.
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(chunkStyle.getIt());
                    block21.slot1(chunkStyle.getRowString2("收款单号", "TBNo_").hideTitle(true));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getIt());
                    block3.slot1(chunkStyle2.getCustomString("", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("收款日期", "TBDate_"));
                block21.slot1(chunkStyle2.getCustomString("金额", "Amount_",
                        () -> "" + dataOut.getDouble("Amount_", -2)));
                block21.slot2(chunkStyle.getString2("对账单号", "BillNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_showARDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    grid.addBlock(style.getString("所属企业", "ChildName", 4));
                    grid.addBlock(style.getString("收款单号", "TBNo_", 6));
                } else {
                    grid.addBlock(style2.getCustomString("收款单号", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")
                            , 4));
                }
                grid.addBlock(style.getString("收款日期", "TBDate_", 5));
                grid.addBlock(
                        style.getString("金额", "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getString("对账单号", "BillNo_", 5));
                grid.addBlock(style.getString("备注", "Remark_", 6));
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * Delegates attachment handling to FrmUploadFile with this form's id; upload and deleteFile
     * set the same id, so the three actions share it.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmTranCRBill", "应收对账单");
        build.addMenuPath("FrmTranCRBill.modify", "修改应收对账单");
        build.setFormId("FrmTranCRBill");
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCRBill");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCRBill");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * 自定义表格设置
     */
    public IPage setExecuteCustomGrid() {
        // Edits the column layout that modify loads with loadFromMongo under
        // "FrmTranCRBill.modify".
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCRBill", "应收对账单");
        page.addMenuPath("FrmTranCRBill.modify", "修改");
        page.setOwnerPage("FrmTranCRBill.modify");
        page.setAction("FrmTranCRBill.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Sends the statements ticked on the list page to the invoicing service, one row per number
     * under tbNo_ with the customer in the head. The reply carries the created invoice numbers,
     * which become links in the message shown on the list after the redirect.
     */
    public IPage applyForInvoicing() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            String cusCode = getRequest().getParameter("CusCode_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode);

            // With nothing ticked, the user is redirected with a prompt and the service is not
            // called.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请选择需要申请开票的对账单！");
                return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
            }

            for (var tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("tbNo_", tbNo);
            }

            ServiceSign svr = FinanceServices.SvrTranCRBill.applyForInvoicing.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // TBNo_ in the reply holds invoice numbers joined by commas; e.g. "IV01,IV02"
                // yields two links to FrmTranCRInvoice.modify.
                String url = svr.dataOut().head().getString("TBNo_");
                String msg = "";

                for (var item : url.split(",")) {
                    msg += String.format("<a href='%s'>%s</a> ，", UrlRecord.builder("FrmTranCRInvoice.modify")
                            .put("tbNo", item).build().getUrl(), item);
                }

                // Each link is followed by " ，", and dropping the last character removes the final
                // "，".
                buff.setValue("msg", "开票成功！点击发票单号跳转到明细页面" + msg.substring(0, msg.length() - 1));
            }
        }
        return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
    }

    /**
     * 显示本期发生额
     * <p>
     * 字段：It_：序号、TBNo_：对账单号、TBDate_：对账日期、Subject_：摘要、TBType_：类型、SrcNo_：业务单号、OriAmount_：金额
     */
    public IPage showAmountIncurred() {
        // Shows the statement amounts of a customer that increased or decreased over a month
        // range. ObjType_ "0" selects increases and "1" decreases, and the customer is passed in
        // DeptCode_.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle(String.format("本期发生额(%s)", "增加"));

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定客户的本期发生额（增加或减少）");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCRBill.showAmountIncurred"})) {
            // 获取查询条件
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }

            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // An objType preset by the caller selects the drop-down value; readAll may replace it.
            String objType = jspPage.getValue(buff, "objType");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search form posts back to this method; the buffer carries the entered values
            // across.
            search.action("FrmTranCRBill.showAmountIncurred").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showAmountIncurred_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));

            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString("客户简称", "DeptCode__name").readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField("客户代码", "DeptCode_"));

            dataIn.setValue("DeptCode_", cusCode);
            search.buffer().setValue("DeptCode_", cusCode);

            dataIn.setValue("DeptCode__name", cusName);
            search.buffer().setValue("DeptCode__name", cusName);

            // 类型
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("0", "增加");
            objTypeMap.put("1", "减少");

            // 添加类型下拉列表
            search.addBlock(formStyle.getString("类型", "ObjType_").toMap(objTypeMap));
            dataIn.setValue("ObjType_", objType);

            search.loadConfig(this);
            // 从页面获取查询参数
            search.readAll(this.getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // 调用服务查询本期发生额
            ServiceSign svr = FinanceServices.SvrTranCRBill.showAmountIncurred.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);

            // The total sums OriAmount_ over all returned rows.
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("OriAmount_");
            }

            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                // 实例化一个Chunk
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () ->
                        SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle2.getCustomRowString("业务单号", "SrcNo_", () ->
                        SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                // 创建第三行，显示基本信息
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("对账日期", "TBDate_"));
                block11.slot1(chunkStyle.getString2("业务类型", "TBType_"));
                block11.slot2(chunkStyle.getString2("金额", "OriAmount_"));

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                // 添加单据编号列
                new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                // 添加对账日期列
                new DateField(grid, "对账日期", "TBDate_", 5);
                new StringField(grid, "摘要", "Subject_", 6);
                new StringField(grid, "业务类型", "TBType_", 5);
                // 添加业务单号列
                new TBLinkField(grid, "业务单号", "SrcNo_");
                // 添加金额列
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
            }
        }
        return jspPage;
    }

    /**
     * 应收对账单变更客户
     *
     * @return {@link RedirectPage}
     */
    public IPage changeCusCode() {
        // Moves selected lines of an effective statement to another customer by queuing a
        // QueueChangeCRCus job; the page only reports that the change is in progress. Each outcome
        // returns to modify with the message in its buffer.
        String buffKey = "FrmTranCRBill.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), buffKey})) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] checkBoxNames = getRequest().getParameterValues("checkBoxName");
            String changeCus = getRequest().getParameter("changeCus");
            String changeReason = getRequest().getParameter("changeReason");
            // Without a number the redirect goes to modify with no tbNo.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "变更失败：对账单号不允许为空！");
                return new RedirectPage(this, UrlRecord.builder(buffKey).build().getUrl());
            }
            // Built before validation, so each failure below returns to the same statement.
            RedirectPage page = new RedirectPage(this, UrlRecord.builder(buffKey).put("tbNo", tbNo).build().getUrl());
            try {
                // Each stopRun throws DataValidateException, which the catch below turns into a
                // 失败原因 message.
                DataValidateException.stopRun("客户不允许为空！", Utils.isEmpty(changeCus));
                DataValidateException.stopRun("变更原因不允许为空！", Utils.isEmpty(changeReason));
                DataValidateException.stopRun("需要变更的对账单明细不允许为空！", Utils.isEmpty(checkBoxNames));
                // 获取当前对账单信息
                ServiceSign svr = FinanceServices.SvrTranCRBill.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet dataOut = svr.dataOut();
                DataRow head = dataOut.head();
                // Only 已生效 statements may change customer, and the target must differ from the
                // current CusCode_.
                DataValidateException.stopRun("对账单不是生效状态，不允许执行此操作！",
                        head.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);
                // 判断是否需要变更
                String cusCode = head.getString("CusCode_");
                DataValidateException.stopRun("客户没有发生变化，不允许执行此操作！",
                        changeCus.equals(cusCode));
                List<QueueChangeCRCusData.TcNoEntity> list = new ArrayList<>();
                for (String item : checkBoxNames) {
                    // 校验数据格式，明细编号 + 来源单号
                    String[] values = item.split("`");
                    // Values come from the modify checkboxes as It_ and SrcNo_ joined by a
                    // backtick, e.g. "3`SO001". A value without a backtick is rejected, and a pair
                    // not found in the statement is skipped.
                    DataValidateException.stopRun("数据格式有误！", values.length < 2);
                    if (dataOut.locate("It_;SrcNo_", values[0], values[1])) {
                        QueueChangeCRCusData.TcNoEntity entity = new QueueChangeCRCusData.TcNoEntity();
                        entity.setIt(dataOut.getInt("It_"));
                        entity.setTb(TBType.of(dataOut.getString("SrcTB_")));
                        entity.setTcNo(dataOut.getString("SrcNo_"));
                        list.add(entity);
                    }
                }
                // The job carries the statement number, date and current customer, the target
                // customer, the reason, today's date and the chosen lines with their source type
                // and number.
                QueueChangeCRCusData data = new QueueChangeCRCusData();
                data.setChangeDate(new FastDate());
                data.setCrNo(tbNo);
                data.setCusCode(cusCode);
                data.setCrDate(head.getFastDate("TBDate_"));
                data.setChangeDate(new FastDate());
                data.setReason(changeReason);
                data.setTargetCusCode(changeCus);
                data.setTcNos(list);
                // appendToLocal queues the job rather than running it in this request, so the
                // message points to the customer-change menu for progress.
                new QueueChangeCRCus().appendToLocal(this, data);
                buff.setValue("msg", "应收对账单变更客户中，请在客户变更菜单中查看进度！");
            } catch (Exception e) {
                buff.setValue("msg", "失败原因：".concat(e.getMessage()));
            }
            return page;
        }
    }

    /**
     * Lists the customer-change records of one statement from the SvrQFConversion search. Each
     * record links to its detail in QFConversionDownload and to its target statement in modify.
     */
    public IPage QFConversionInfo() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("应收对账单客户变更记录");
        header.addLeftMenu("FrmTranCRBill.modify", "应收对账单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCRBill.QFConversionInfo"})) {
            String tbNo = page.getValue(buff, "tbNo");
            // Without a number the user goes back to the list, with the message in the list
            // buffer.
            if (Utils.isEmpty(tbNo)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{this.getUserCode(), "FrmTranCRBill"})) {
                    buff2.setValue("msg", "应收对账单号不允许为空！");
                    return new RedirectPage(this, "FrmTranCRBill");
                }
            }

            VuiForm search = new VuiForm(page.getContent());
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_QFConversionInfo_search");
            search.buffer(buff);
            search.dataRow(DataRow.of("tb_no_", tbNo)); // 默认数据
            search.strict(false); // 是否强制使用模板
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // On failure the message consumer sets the page message and the page returns without
            // records.
            ServiceSign svr = FinanceServices.SvrQFConversion.search.callLocal(this, search.dataRow());
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            // An empty result shows a no-data placeholder on phones only.
            if (svr.dataOut().eof()) {
                if (this.isPhone()) {
                    new UINoData(page.getContent());
                }
            }

            DataSet dataOut = svr.dataOut();

            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault gridStyle = chunk.defaultStyle();
                // 排序序列号
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(gridStyle.getIt());
                block1.slot1(gridStyle.getString2("", "tb_no_"));
                // Details are identified by statement number and change_version_.
                block1.slot2(gridStyle.getOpera(() ->
                                UrlRecord.builder("FrmTranCRBill.QFConversionDownload")
                                        .put("tbNo", dataOut.getString("tb_no_"))
                                        .put("version", dataOut.getString("change_version_"))
                                        .build().getUrl())
                        .text("内容"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(gridStyle.getRowString2("目标单号",
                        "target_no_").url(() ->
                                UrlRecord.builder("FrmTranCRBill.modify")
                                        .put("tbNo", dataOut.getString("target_no_"))
                                        .build().getUrl()));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(gridStyle.getRowString2("变更日期",
                        "tb_date_"));
                block2.slot1(gridStyle.getRowString2("变更版本",
                        "change_version_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(gridStyle.getString2("原客户",
                        "cus_name_"));
                block3.slot1(gridStyle.getString2("目标客户",
                        "target_cus_name_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(gridStyle.getRowString2("变更原因", "reason_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(gridStyle.getString2("创建人员", "create_name_"));
                block5.slot1(gridStyle.getString2("修改人员", "update_name_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, "对账单号", "tb_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.QFConversionDownload");
                    url.putParam("tbNo", ds.getString("tb_no_"))
                            .putParam("version", dataOut.getString("change_version_"));
                });

                new StringField(grid, "目标单号", "target_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", ds.getString("target_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_", 4);
                new StringField(grid, "变更版本", "change_version_", 3);
                new StringField(grid, "原客户", "cus_name_", 4);
                new StringField(grid, "目标客户", "target_cus_name_", 4);
                new StringField(grid, "变更原因", "reason_", 8);
                new StringField(grid, "创建人员", "create_name_", 4);
                new StringField(grid, "修改人员", "update_name_", 4);

            }

            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Shows one customer-change record. The head holds the statement, date, customers, reason and
     * the source and target numbers per document type; the execution log lines come from a second
     * call. tbNo and version come through getValue on its own buffer, and missing values send the
     * user back with a message.
     */
    public IPage QFConversionDownload() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("客户变更详情");
        header.addLeftMenu("FrmTranCRBill.QFConversionInfo", "客户变更记录");

        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.QFConversionDownload")) {
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            page.addScriptCode(buff -> buff.println("initTabModel();page_main(%s)", 1));
            String tbNo = page.getValue(buffer, "tbNo");
            String version = page.getValue(buffer, "version");
            // Validation messages are written to the "FrmTranCRBill" buffer before redirecting.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "应收对账单号不允许为空！");
                    return new RedirectPage(this, "FrmTranCRBill");
                }
                if (Utils.isEmpty(version)) {
                    buff.setValue("msg", "应收对账单，变更版本不允许为空！");
                    return new RedirectPage(this, "FrmTranCRBill.QFConversionInfo");
                }
            }
            // Head and detail are downloaded with the same number and version.
            ServiceSign callHead = FinanceServices.SvrQFConversion.download.callLocal(this, DataRow.of("tb_no_", tbNo, "change_version_", version));
            if (callHead.isFail())
                return page.setMessage(callHead.message());
            ServiceSign callDetail = FinanceServices.SvrQFConversion.downloadDetail.callLocal(this, DataRow.of("tb_no_", tbNo, "change_version_", version));
            DataSet headIn = callHead.dataOut();
            DataRow head = headIn.head();
            DataSet detailIn = callDetail.dataOut();
            // The head form is read-only and opened in tab mode; setRecord fills it from the
            // downloaded head before readAll.
            UIFormVertical form = page.createForm();
            form.setAction("FrmTranCRBill.QFConversionDownload");
            form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setRecord(head);
            form.addGroup("变更单信息");
            new StringField(form, "对账单号", "tb_no_").setReadonly(true);
            new DateField(form, "变更日期", "tb_date_").setReadonly(true);
            new StringField(form, "目标单号", "target_no_").setReadonly(true);
            new StringField(form, "原客户", "cus_name_").setReadonly(true);
            new StringField(form, "目标客户", "target_cus_name_").setReadonly(true);
            new StringField(form, "变更原因", "reason_").setReadonly(true);
            form.readAll();

            if (getClient().isPhone()) {
                VuiChunk head2 = new VuiChunk(page.getContent());
                head2.dataSet(headIn);
                SsrBlockStyleDefault t1 = head2.defaultStyle();

                VuiBlock310101 slot = new VuiBlock310101(head2);
                slot.slot0(t1.getIt());
                slot.slot1(t1.getString2("", "src_no_"));
                VuiBlock1101 slot1 = new VuiBlock1101(head2);
                slot1.slot0(t1.getRowString2("单别", "src_tb_"));

                VuiBlock2201 slot5 = new VuiBlock2201(head2);
                slot5.slot0(t1.getString2("来源垫付申请单", "src_fp_tb_"));
                slot5.slot1(t1.getString2("目标垫付申请单", "tgt_fp_tb_"));
                VuiBlock2201 slot5_b = new VuiBlock2201(head2);
                slot5_b.slot0(t1.getString2("来源垫付申请单", "src_cp_tb_"));
                slot5_b.slot1(t1.getString2("目标垫付申请单", "tgt_cp_tb_"));
                VuiBlock2201 slot5_c = new VuiBlock2201(head2);
                slot5_c.slot0(t1.getString2("来源垫付申请单", "src_pf_tb_"));
                slot5_c.slot1(t1.getString2("目标垫付申请单", "tgt_pf_tb_"));
                VuiBlock2201 slot5_d = new VuiBlock2201(head2);
                slot5_d.slot0(t1.getString2("来源垫付申请单", "src_ap_tb_"));
                slot5_d.slot1(t1.getString2("目标垫付申请单", "tgt_ap_tb_"));

                VuiBlock1101 slot2 = new VuiBlock1101(head2);
                slot2.slot0(t1.getRowString2("备注", "remark_"));


                VuiChunk body = new VuiChunk(page.getContent());
                body.dataSet(detailIn);
                SsrBlockStyleDefault t2 = body.defaultStyle();

                SsrChunkStyleCommon t3 = new SsrChunkStyleCommon();

                VuiBlock310101 block11 = new VuiBlock310101(body);
                block11.slot0(t2.getIt());
                block11.slot1(t2.getString2("", "tb_no_"));

                VuiBlock2101 block2 = new VuiBlock2101(body);
                block2.slot0(t2.getRowNumber("类型", "execute_type_").toList(QFConversionDetailEntity.ExecuteType.values()));

                VuiBlock2201 slot3 = new VuiBlock2201(body);
                slot3.slot0(t2.getNumber("状态", "state_").toList(QFConversionDetailEntity.StateEnum.values()));
                slot3.slot1(t3.getCustomString("执行时间", "date_", () -> detailIn.getFastDate("date_").toString()));

                VuiBlock1101 slot4 = new VuiBlock1101(body);
                slot4.slot0(t2.getRowString2("备注", "remark_"));
            } else {
                UIGroupBox group1 = new UIGroupBox(page.getContent());
                DataGrid headGrid = new DataGrid(group1);
                headGrid.setDataSet(headIn);
                new ItField(headGrid);
                new StringField(headGrid, "单别", "src_tb_", 3);
                new StringField(headGrid, "业务单号", "src_no_", 6);
                ColumnGroup cg5 = new ColumnGroup(headGrid, "垫付申请单", 10);
                new StringField(cg5, "来源", "src_fp_no_", 6);
                new StringField(cg5, "目标", "tgt_fp_no_", 6);
                ColumnGroup cg6 = new ColumnGroup(headGrid, "应付对账单", 10);
                new StringField(cg6, "来源", "src_cp_no_", 6);
                new StringField(cg6, "目标", "tgt_cp_no_", 6);
                ColumnGroup cg7 = new ColumnGroup(headGrid, "付款申请单", 10);
                new StringField(cg7, "来源", "src_pf_no_", 6);
                new StringField(cg7, "目标", "tgt_pf_no_", 6);
                ColumnGroup cg8 = new ColumnGroup(headGrid, "付款单", 10);
                new StringField(cg8, "来源", "src_ap_no_", 6);
                new StringField(cg8, "目标", "tgt_ap_no_", 6);
                new StringField(headGrid, "备注", "remark_", 8);


                UIGroupBox group2 = new UIGroupBox(page.getContent());
                DataGrid grid2 = new DataGrid(group2);
                grid2.setGridTitle("变更执行记录");
                grid2.setDataSet(detailIn);
                new ItField(grid2);
                new StringField(grid2, "单号", "tb_no_", 4);
                new RadioField(grid2, "类型", "execute_type_", 3).add(QFConversionDetailEntity.ExecuteType.values());
                new RadioField(grid2, "状态", "state_", 4).add(QFConversionDetailEntity.StateEnum.values());
                new StringField(grid2, "执行时间", "date_", 4);
                new StringField(grid2, "备注", "remark_", 8);
            }

            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Routes a function code to the base form's default dispatcher.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Opens the shared import page for this form. addColumn pairs each data field with its
     * spreadsheet column title, and setFuncCode("importExcel") names this method.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("CusName_", "客户简称");
        page.addColumn("TBDate_", "对账日期");
        page.addColumn("DueDate_", "预估收款日");
        page.addColumn("Subject_", "对账摘要");
        page.addColumn("SrcTB_", "业务单别");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Remark_", "单据备注");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Imports one spreadsheet row and reports the result instead of throwing: any exception
     * becomes a failed ImportResult with its message. The row must name a customer and pass
     * verify, which also fills CusCode_. importData then adds it to a statement under a Redis
     * lock, and a success reports the head's UID_.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow row) {
        try {
            // Service-center accounts cannot import here and get a failed result at once.
            if (ObvoroCommon.isServiceCenter(handle))
                return new ImportResult(false, 0, "当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！");
            DataCell cell = row.bind("CusName_");
            if (!cell.hasValue())
                throw new WorkingException("客户不能为空！");
            verify(handle, row);
            // The lock key joins company, file id and management number with colons, e.g.
            // "1001:F1:M100", so rows of the same file and number wait for each other.
            String key = String.join(":", handle.getCorpNo(), row.getString("file_id_"), row.getString("ManageNo_"));
            DataRow head = importData(handle, row, cell.getString(), key);
            return new ImportResult(true, head.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataIn, ImportFileEntity fileEntity, ResultMessage result) throws Exception {

    }

    /**
     * Adds one row to a statement: field1 names the head fields and field2 the line fields copied
     * from the row. The first row of a management number creates a statement; later rows reuse its
     * TBNo_ from items so the service adds to the same statement.
     */
    private DataRow importData(IHandle handle, DataRow row, String CusName, String key) throws Exception {
        String field1[] = new String[]{"ManageNo_", "CusName_", "TBDate_", "DueDate_", "Status_", "CusCode_"};
        String field2[] = new String[]{"Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_"};
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Wait until the lock for this management number is free
            // SET with NX returns null when another import holds the key, so this call sleeps
            // 100 ms and retries on the same connection; the 5 second expiry is set in the same
            // command as the lock.
            while (jedis.set(key, "lock", SetParams.setParams().nx().ex(5)) == null) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            try {
                DataRow dr = items.get(row.getString("ManageNo_"));
                // A management number already imported with another CusName_ is refused.
                if (dr != null && !items.get(row.getString("ManageNo_")).getString("CusName_").equals(CusName))
                    throw new WorkingException("同一管理编号下不允许出现不同的客户！");
                DataSet ds = new DataSet();
                ds.head().copyValues(row, field1);
                ds.append();
                ds.current().copyValues(row, field2);
                // A known number passes its TBNo_ so the importExcel service targets the existing
                // statement.
                dr = items.get(row.getString("ManageNo_"));
                if (dr != null) {
                    ds.head().setValue("TBNo_", dr.getString("TBNo_"));
                }
                // getHeadOutElseThrow throws when the service fails, so a failed row neither
                // updates items nor returns a head.
                DataRow head = FinanceServices.SvrTranCRBill.importExcel.callLocal(handle, ds).getHeadOutElseThrow();
                head.setValue("CusName_", CusName);
                // The stored head gets CusName_ so the customer check above can compare later
                // rows.
                items.put(row.getString("ManageNo_"), head);
                return head;
            } catch (Exception e) {
                throw e;
            } finally {
                // Releases the lock whether the import succeeded or threw.
                jedis.del(key);
            }
        }
    }

    /**
     * Checks that a row may be imported and fills CusCode_. TC rows are checked against the cargo
     * and car-arrangement tables. Other rows resolve the customer by name and must appear among
     * the documents that selectSourceToCR offers for that customer up to today. A failed check
     * throws WorkingException.
     */
    private void verify(IHandle handle, DataRow row) throws WorkingException, ServiceExecuteException {
        String srcNo = row.getString("SrcNo_");
        DataCell manageNo = row.bind("ManageNo_");
        String CusName = row.getString("CusName_");
        // A missing ManageNo_ is rejected before any lookup.
        if (!manageNo.hasValue()) {
            throw new WorkingException("管理编号不能为空！");
        }
        TBType tb = TBType.of(row.getString("SrcTB_"));
        boolean canImport = switch (tb) {
            case TC -> verifyTCStatus(handle, row, srcNo);
            default -> {
                String cusCode = "";
                // The short name is tried first among final, enabled customers. If none matches,
                // the full name is tried and the first match is used; no match at all throws.
                EntityOne<CusInfoEntity> cusCodOne = EntityOne.open(handle, CusInfoEntity.class, sql -> sql.eq("ShortName_", CusName).eq("Final_", true).eq("Disable_", false));
                if (cusCodOne.isEmpty()) {
                    cusCode = EntityMany.open(handle, CusInfoEntity.class, sql -> sql.eq("Name_", CusName).eq("Final_", true).eq("Disable_", false))
                            .isEmptyThrow(() -> new WorkingException(String.format("客户 %s 不存在！", CusName))).get(0).getCode_();
                } else {
                    cusCode = cusCodOne.get().getCode_();
                }
                row.setValue("CusCode_", cusCode);
                DataSet tranCRBillDs = FinanceServices.SvrTranCRBill.selectSourceToCR
                        .callLocal(handle, DataRow.of("TBDate_To", new FastDate(), "CusCode_", cusCode))
                        .getDataOutElseThrow();
                // canImport is true only when the row's SrcNo_ is among the returned TBNo_ values.
                yield tranCRBillDs.locate("TBNo_", srcNo);
            }
        };
        if (!canImport) {
            throw new WorkingException(String.format("业务单据 %s 已导入或不满足生成对账单的条件，请检查！", srcNo));
        }
    }

    /**
     * Validates a TC source number by reading its car-arrangement row joined to the cargo order of
     * the same company. The checks run in order and the first failure throws: cargo_status_ must
     * be 3, delivery_status_ 4, arrange_car_status_ 1 or 4, review_status_ 1, and bill_cr_no_ must
     * be empty. On success the order's cus_code_ is written into the row's CusCode_.
     */
    public boolean verifyTCStatus(IHandle handle, DataRow head, String srcNo) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select co.cargo_no_,co.cargo_status_,co.settle_status_,ac.delivery_status_,ac.arrange_car_status_,");
        query.add("co.cus_code_,ac.review_status_,ac.bill_cr_no_ from %s co", "p_cargo_order");
        query.add("inner join %s ac on ac.corp_no_=co.corp_no_ and ac.cargo_no_=co.cargo_no_", "p_arrange_car");
        SqlWhere where = query.addWhere();
        where.eq("co.corp_no_", handle.getCorpNo()).eq("ac.tb_no_", srcNo).build();
        // Only the first row of the result is checked.
        query.openReadonly();
        if (query.eof())
            throw new WorkingException(String.format("找不到物流运单 %s 请检查单号是否正确！", srcNo));
        else if (query.getInt("cargo_status_") != 3)
            throw new WorkingException(String.format("物流订单 %s 未生效！不合理的运单 %s", query.getString("cargo_no_"), srcNo));
        else if (query.getInt("delivery_status_") != 4)
            throw new WorkingException(String.format("物流运单 %s 未完成！无法进行对账操作！", srcNo));
        else if(query.getInt("arrange_car_status_") != 1 && query.getInt("arrange_car_status_") != 4)
            throw new WorkingException(String.format("物流运单 %s 不是生效状态，请检查单据！", srcNo));
        else if (query.getInt("review_status_") != 1)
            throw new WorkingException(String.format("物流运单 %s %s，无法进行对账操作！", srcNo, (query.getInt("review_status_") == 2 ? "审核拒绝！" : "未审核")));
        else if(query.current().hasValue("bill_cr_no_"))
            throw new WorkingException(String.format("物流运单 %s 已导入生成对账单，不允许重复导入！", srcNo));
        // For TC rows the customer comes from the cargo order, and the CusCode_ written here is
        // the one importData sends.
        head.setValue("CusCode_", query.getString("cus_code_"));
        return true;
    }

    //变更对账单单头
    public IPage changeCRHead() {
        // Shows the statement head read-only except 备注, with a reason box and a 变更 button that
        // calls the changeHead script with the changeDataHead action. The number is read as TBNo_
        // because modify redirects here with that parameter.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "修改对账单");
        header.setPageTitle("变更单头");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更应收对账单单头");
        // Opened without try-with-resources; the finally block closes it on every return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.changeCRHead");
        try {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到对账单单号！");
                return jspPage;
            }

            ServiceSign sign = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = sign.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            new StringField(form, "对账单号", "TBNo_").setReadonly(true);
            new StringField(form, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, "客户简称", "CusName_").setReadonly(true);
            new StringField(form, "预估付款日", "DueDate_").setReadonly(true);
            new DoubleField(form, "本期应收", "Amount_").setReadonly(true);
            new DoubleField(form, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(form, "冲账金额", "BillAmount_").setReadonly(true);
            new StringField(form, "应收类型", "CrBillTypeName_").setReadonly(true);
            new StringField(form, "备注", "Remark_");
            UIFooter footer = jspPage.getFooter();
            UIDiv div1 = new UIDiv(footer);
            UIText text1 = new UIText(div1).setText("变更原因：");
            UITextBox reason = new UITextBox(text1);
            reason.setId("Reason");
            // changeHead receives the form id "modify" and the action that performs the change.
            footer.addButton("变更", String.format("javascript:changeHead('%s', 'FrmTranCRBill.changeDataHead')", form.getId()));
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    //点击后再修改单头，跳转到变更page
    public IPage changeDataHead() throws IOException {
        // Performs the head change started in changeCRHead: the reason arrives as opera, the new
        // TBDate_ and Remark_ as parameters. The old head and the new values go as JSON to
        // SvrCrChange change with type 单据头; on success the user moves to the change document the
        // service created.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.changeCRHead");
             MemoryBuffer newBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCrChange.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");
            DataSet dataSet = new DataSet();
            dataSet.append()
                    .setValue("TBDate_", tbDate)
                    .setValue("Remark_", remark);
            ServiceSign sign = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet oldDataSet = sign.dataOut();
            // bankName and tbDate come from the stored head, not from the request.
            DataRow dr1 = new DataRow();
            dr1.setValue("tbNo", oldDataSet.head().getString("TBNo_"));
            dr1.setValue("bankName", oldDataSet.head().getString("BankName_"));
            dr1.setValue("changeReason", reason);
            dr1.setValue("newData", dataSet.current().json());
            dr1.setValue("oldData", oldDataSet.head().json());
            dr1.setValue("tb", TBType.CR.name());
            dr1.setValue("tbDate", oldDataSet.head().getString("TBDate_"));
            dr1.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrCrChange.change.callLocal(this, dr1);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // 变更失败，回到变更单头页
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet dataSet1 = svr.dataOut();
            // The success message goes to the FrmCrChange.modify buffer because that page is where
            // the user lands, opened with the tbNo returned by the service.
            newBuff.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmCrChange.modify?tbNo=%s", dataSet1.head().getString("tbNo")));
        }
    }

    public IPage sendPrint() {
        // Decides whether the statement may be printed and then hands over to FrmSendPrint through
        // its buffer. A refusal writes a message to the modify buffer and returns to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCRBill.modify?tbNo=%s", tbNo);
            // Only 未生效 statements are checked: with EnableReportSecurity on they are refused
            // outright, otherwise the CR document option AllowDraftPrint_ decides.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    modifyBuff.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                } else {
                    var svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this,
                            DataRow.of("TB_", TBType.CR.name()));
                    if (svr.isFail()) {
                        modifyBuff.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        modifyBuff.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            // The report class comes from the print link; without it there is nothing to print.
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                modifyBuff.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }
            // FrmSendPrint receives the number, the report class, and lastUrl, the modify address
            // to return to.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Submits a sign-off decision for one workflow step of the statement. The decision, remark,
     * number and step come from the hidden workflow fields; with EnableWorkFlowSign on, signature
     * fields are checked and passed too. Each path returns to modify, and failures keep flowIt so
     * the step can be retried.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranCRBill.modify";
            // 如果选择否的时候必须填写拒绝备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // IsAgree_ is true for any value but "0"; TB_ is the first two characters of the
            // number, e.g. "CR0001" gives "CR".
            DataRow head = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days, and agreeing needs a signature.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                head.setValue("expiration_time_", expirationTime);
                head.setValue("isReuse", isReuse);
                head.setValue("sign_", sign);
                head.setValue("choose", choose);
            }

            // The decision is sent to the workflow check service; its failure message is shown
            // back on modify.
            ServiceSign sign = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    /**
     * Shows the sign-off record of a statement from the workflow download, with the page header
     * hidden by script.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入对账单号！");
            return jspPage;
        } else {
            ServiceSign sign = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                jspPage.setMessage(sign.message());
                return jspPage;
            }
            DataRow cdsTranH = sign.dataOut().head();
            // An empty head means no sign-off record exists.
            if (cdsTranH.size() == 0) {
                jspPage.setMessage("暂无签核记录");
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");

            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format("对账单号：%s", tbNo));

            UIComponent line2 = new UIComponent(section);
            // Subject_ and Remark_ are HTML-escaped before display.
            new UIText(line2).setText(String.format("%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Subject_"))));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Remark_"))));

            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");

            return jspPage;
        }
    }

}
