package site.obvoro.finance.cp.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.SsrTemplateUtils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.Application;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.ARAPSearchCondition;
import site.obvoro.finance.cp.services.SvrTranCPBill;
import site.obvoro.finance.plugins.FrmThreeMergeWay_Execute;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import site.obvoro.common.crm.ui.CusField;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import java.io.IOException;
import java.util.Arrays;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.finance.cp.APDataSourceImpl;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.scm.entity.SupInfoEntity;
import cn.cerc.ui.fields.BooleanField;
import org.apache.commons.fileupload.FileUploadException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.pdm.bo.CustomGridPage;
import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * 应付对账单
 *
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    /**
     * Spring-injected rate helper; of the methods shown, only showCPDetail uses it, to fill the
     * currency option list and supply its default value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * List page: builds the search form, runs SvrTranCPBill.search with the form row, renders the
     * results as a grid, and adds amount totals to the toolbar. A failed search returns the page
     * with the service message and no grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage pages = new UICustomPage(this);
        UIHeader header = pages.getHeader();
        header.setPageTitle("应付对账单");

        UIFooter footer = pages.getFooter();
        // Starts the create flow: appendStep1 sends the user to the supplier selector, and the
        // choice comes back through appendHead.
        footer.addButton("增加单据", "FrmTranCPBill.appendStep1");
        footer.addButton("导入对账单", "FrmTranCPBill.importExcel");

        UIToolbar toolbar = pages.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("应付对账单维护");

        UISheetUrl urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setSite("FrmTranCPBill.showCPDetail").setName("应付对账明细");
        urlSection.addUrl().setSite("FrmAPSourceToCP").setName("应付对账作业");
        urlSection.addUrl().setSite("FrmTranCPBill.importExcel").setName("导入应付对账单");
        urlSection.addUrl().setSite("FrmCpBillType").setName("应付类型维护");

        // Per-user buffer for this list page. The form keeps its search values here, and
        // appendHead writes a "msg" here before redirecting back, so the message shows on the next
        // visit.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill")) {
            pages.addCssFile("css/FrmMyWorkFlow.css");

            // Defaults for a first visit: both ends of the date range are today and the status
            // filter is "-2". form.readAll below can replace them with submitted or buffered
            // values.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");

            VuiForm form = new VuiForm(pages.getContent());
            form.action("FrmTranCPBill");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Phones start with the batch-number and supplier blocks hidden and use a separate
            // search template; desktops use 选择显示 and the "_pc" template.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(FrmTranCPBill.class.getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(FrmTranCPBill.class.getSimpleName() + "_execute_search_pc");
            }
            form.addBlock(style.getString("对账批号", "TBNo_").autofocus(true)).display(display);
            // The date range is required and each end must match the yyyy-MM-dd pattern, for
            // example 2024-03-01.
            form.addBlock(style.getDateRange("日期选择", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            form.addBlock(style.getCodeName("供应商简称", "SupCode_", new String[]{DialogConfig.showSupDialog()})).display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap));
            form.loadConfig(this);

            // Values are read into form.dataRow() only after the blocks exist, so the search
            // service gets TBNo_, the date range, SupCode_, Status_ and SearchText_ together.
            form.readAll(getRequest(), "submit");

            // A single service call supplies both the grid rows and the totals computed below, so
            // the totals cover every returned row, not only the rows visible on the current grid
            // page.
            ServiceSign svr = FinanceServices.SvrTranCPBill.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                pages.setMessage(svr.dataOut().message());
                return pages;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = pages.createGrid(pages.getContent(), dataOut);

            new ItField(grid);

            // The batch-number cell links to modify with the number as tbNo. modify reads it back
            // through its own buffer.
            TBNoFieldNew tbNoCol = new TBNoFieldNew(grid, "对账批号", "TBNo_", "Status_");
            tbNoCol.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranCPBill.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, "对账日期", "TBDate_");
            new SupField(grid, "供应商简称", "SupCode_", "SupName_");
            new DoubleField(grid, "本期应付", "Amount_");
            new DoubleField(grid, "冲账金额", "BillAmount_");
            new StringField(grid, "币别", "Currency_", 4);
            new DateField(grid, "预估付款日", "DueDate_");
            // CreateType_ is shown as a radio-style label taken from the FinanceTools.CreateType
            // values and centred.
            RadioField createTypeCol = new RadioField(grid, "生成方式", "CreateType_", 4);
            createTypeCol.add(FinanceTools.CreateType.values()).setAlign("center");
            new StringField(grid, "备注", "Remark_", 8);
            // The grid's second line (index 1) shows sign-off progress (CheckRecord) under a blank
            // leading cell.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);
            // Phone rendering uses the SsrBlock template "excute_grid". The text converters are
            // registered only when rows exist; an empty result shows the UINoData placeholder
            // instead.
            if (getClient().isPhone()) {
                if (!svr.dataOut().eof()) {
                    // Status_ is rendered as the status markup from SsrTemplateUtils, and
                    // CreateType_ as the enum constant name read from the stored value.
                    svr.dataOut().fields().get("Status_").onGetText((data) -> {
                        return SsrTemplateUtils.getTBNoFieldStatusNew(data.source());
                    });
                    svr.dataOut().fields().get("CreateType_").onGetText((data) -> {
                        return data.getEnum(FinanceTools.CreateType.class).name();
                    });
                } else {
                    new UINoData(pages.getContent());
                }
                grid.setBlock(new SsrBlock(this.getClass(), "excute_grid"));
            } else {
                // 签核进度行仅在有内容时显示
                grid.setBeforeOutput((row) -> {
                    // Visibility is changed only for the line whose fields include CheckRecord.
                    // The master line is never hidden, and the progress line shows only when that
                    // record has progress text.
                    if (row.getFields().toString().contains("CheckRecord"))
                        row.setVisible(Utils.isNotEmpty(row.dataSet().getString("CheckRecord")));
                });
                // The progress cell spans as many columns as the master line has fields, so the
                // text runs across the full row width.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            // Sums Amount_ and BillAmount_ over every returned record. For example, rows of 1000
            // and 200 with offsets of 300 and 0 give 1200 and 300.
            double amount = dataOut.records().stream().mapToDouble(ds -> {
                return ds.getDouble("Amount_");
            }).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> {
                return ds.getDouble("BillAmount_");
            }).sum();
            new StrongItem(sumSection).setName("本期应付").setValue(amount);
            new StrongItem(sumSection).setName("冲账金额").setValue(billAmount);
            // The pending amount is the payable total minus the offset total, passed through
            // Utils.roundTo with -2. With the totals above, it shows 900.
            new StrongItem(sumSection).setName("待冲金额").setValue(Utils.roundTo(amount - billAmount, -2));

            // Shows a message left in the buffer by appendHead once, then clears it so a reload
            // does not repeat it.
            String msg = pages.getValue(buff, "msg");
            if (!"".equals(msg)) {
                pages.setMessage(msg);
                buff.setValue("msg","");
            }

        }
        return pages;
    }

    /**
     * First step of creating a statement: writes the selector's return target, previous page and
     * title into the "SelectSupInfo" buffer, then redirects there. appendHead reads the chosen
     * supplier from the request parameter code.
     */
    public IPage appendStep1() {
        // The try-with-resources closes the buffer before the redirect is returned, so the
        // selector finds the three values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranCPBill.appendHead");
            buff.setValue("proirPage", "FrmTranCPBill");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Second step: creates a statement header for the chosen supplier and opens it for editing.
     * Both failure paths put the reason into the list buffer and return to the list, where execute
     * shows it.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill")) {
            String supCode = getRequest().getParameter("code");
            // An empty or missing code stops the flow before any service call.
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "FrmTranCPBill");
            }
            DataRow dataRow = new DataRow();
            dataRow.setValue("SupCode_", supCode);
            // The append service receives only SupCode_. The new statement number comes back in
            // the head of its output.
            ServiceSign svr = FinanceServices.SvrTranCPBill.append.callLocal(this, dataRow);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");

            // The new number travels as the tbNo parameter, which modify reads through
            // jspPage.getValue.
            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Excel 导入模块
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Edit and view page for one statement. It loads the statement, handles any header button that
     * was pressed, reloads so the page reflects that action, then renders header fields, lines,
     * totals and menus according to the reloaded status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", "应付对账单");

        // 定义缓冲区对象
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCPBill.modify");
        // The buffer is not opened in try-with-resources. The finally block closes it on every
        // exit, including the early returns and redirects below.
        try {
            // 读取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a statement number nothing can be loaded, so the page shows only a message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // This first download exists so the revoke button can get its value from the current
            // status before search.readAll runs.
            var svr = FinanceServices.SvrTranCPBill.download;
            ServiceSign callLocal = svr.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet downloadOut = callLocal.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("search");
            search.setCssClass("modify");
            jspPage.setSearchWaitingId(search.getId());

            // Hidden TB_ field fixed to the CP document type so the form carries its document
            // kind.
            AbstractField list_TB = new StringField(search, "单别", "TB_").setHidden(true);
            search.current().setValue(list_TB.getField(), TBType.CP.name());

            // 表头字段信息
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "对账批号", "TBNo_").setReadonly(true);
            new DateField(search, "对账日期", "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            new CodeNameField(search, "供应商简称", "SupCode_").setNameField("SupName_").setReadonly(true);
            new DateField(search, "预估付款日", "DueDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "本期应付", "Amount_").setReadonly(true);
            new DoubleField(search, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(search, "冲账金额", "BillAmount_").setReadonly(true);
            new DoubleField(search, "已开票金额", "IVAmount_").setReadonly(true);

            new CodeNameField(search, "应付类型", "CpBillType_").setNameField("CpBillTypeName_").setDialog("showCpbillTypeDialog").setReadonly(true);
            new OptionField(search, "生成方式", "CreateType_").copyValues(FinanceTools.CreateType.values()).setReadonly(true);
            new OptionField(search, "开票状态", "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);

            new StringField(search, "发票号", "InvoiceNo_");
            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "备注", "Remark_");
            new StringField(search, "变更版本", "Version_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // Save does not submit the form. The button's script sends the page data to saveData,
            // which replies with JSON.
            ButtonField btnSave = new ButtonField(search.getButtons(), "保存", "status", "save");
            btnSave.setType("button").setOnclick("saveTran('FrmTranCPBill.saveData',this)");

            // Each status button's value is the ordinal of its target TBStatusEnum. The handler
            // below parses that value back into an int and passes it as Status_.
            ButtonField btnEffect = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            btnEffect.setOnclick("updateStatus()");

            ButtonField btnCancelAlter = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            btnCancelAlter.setType("button").setOnclick("cancelAlter(this)");

            // When the statement is sent for sign-off, revoke carries the 已送签 ordinal, which
            // routes to updateFlowH_B. Otherwise it carries the 未生效 ordinal for updateStatus, and
            // the change button is also added; btnChange stays null in the sent-for-sign-off case.
            ButtonField btnChange = null;
            ButtonField btnRevoke;
            if ((downloadOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签)) {
                btnRevoke = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                btnRevoke = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                btnChange = new ButtonField(search.getButtons(), "变更", "status", "change");
            }

            btnRevoke.setOnclick("updateStatus()");
            btnRevoke.setCSSClass_phone("revoke");

            // 处理表头按钮的提交
            ButtonField bButton = search.readAll();
            // search.readAll returns the pressed button, or null when the request only views the
            // page.
            if (bButton != null) {
                // The change button does not alter the status; it opens changeCPHead with the
                // number as TBNo_.
                if ("change".equals(bButton.getData())) {
                    return new RedirectPage(this, "FrmTranCPBill.changeCPHead").put("TBNo_", tbNo);
                }
                // Every other button value is numeric. For example, a value equal to
                // TBStatusEnum.已生效.ordinal() asks updateStatus to make the statement take effect.
                int status = Integer.parseInt(bButton.getData());

                // 已送签状态的单据
                if (status == TBStatusEnum.已送签.ordinal()) {
                    // Withdraws a statement that is waiting for sign-off and reports success or
                    // failure on this page.
                    ServiceSign callLocalStatus = FinanceServices.SvrTranCPBill.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (callLocalStatus.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", bButton.getName(), callLocalStatus.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", bButton.getName()));
                    }

                } else {
                    // Reuses callLocal for the status change. The later download assigns it again,
                    // so the header shown always comes from the reload.
                    callLocal = FinanceServices.SvrTranCPBill.updateStatus.callLocal(this, DataRow.of("Status_", status, "TBNo_", tbNo));
                    if (callLocal.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", bButton.getName(), callLocal.message()));
                    } else {
                        // WorkFlow_ in the result means the status change was routed to sign-off.
                        // The page then redirects to itself with a message instead of rendering
                        // the rest of this request.
                        if (callLocal.dataOut().head().getBoolean("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format("单据%s成功！", bButton.getName()));
                    }
                }
            }

            // Second download, after any button action, so the header, lines and button set
            // reflect the saved status.
            callLocal = svr.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            search.setRecord(dataOut.head());
            // This reloaded status controls the title, which buttons stay, which cells can be
            // edited, the delete links and the footer actions.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            // 加载页面脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");
            // Starts the page scripts with the status ordinal and the auto-save interval from the
            // TranAutoSave user option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 增加明细的弹出表单
            jspPage.appendContent(html -> {
                // Hidden form that the footer "增加" button shows. It posts subject and amount to
                // appendBody, which adds one line.
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCPBill.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                // Hidden dialog for a sign-off remark. Its confirm button sends the remark through
                // submitCheck to check.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");

                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCPBill.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流提示信息
            UICustomPage rsWorkFlowAltert = ObvoroCommon.workFlowAltert(jspPage, buff);
            // When the workflow helper returns a page, that page replaces this one and the rest of
            // the rendering is skipped.
            if (rsWorkFlowAltert != null) {
                return rsWorkFlowAltert;
            }

            // 根据状态呈现不同的页面
            if (status == TBStatusEnum.未生效) {
                // A draft (未生效) keeps save, take-effect and void but loses revoke and change.
                header.setPageTitle("修改");
                search.getButtons().remove(btnRevoke);
                search.getButtons().remove(btnChange);
            } else {
                // Any other status is view-only: the editing buttons go, and a voided (已作废)
                // statement also loses revoke and change, leaving no action buttons.
                header.setPageTitle("查看应付对账单");
                search.getButtons().remove(btnSave);
                search.getButtons().remove(btnEffect);
                search.getButtons().remove(btnCancelAlter);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(btnRevoke);
                    search.getButtons().remove(btnChange);
                }
            }

            // 定制表格
            UIForm acForm = new UIForm(jspPage.getContent());
            // The lines sit inside a form that posts to deleteBody; the delete links submit it
            // through the deleteAlter script.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCPBill.deleteBody");

            // 工作流签核用的隐藏字段
            acForm.addHidden("isAgree", "");
            // Hidden sign-off fields that check() reads as isAgree, flowRemark, flowIt and
            // flowTBNo.
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // Plugins registered for the download service; when any exist, an extra
            // settlement-quantity column (unload_pound_list_) is shown.
            var plugins = PluginsFactory.getPluginsList(this, SvrTranCPBill.SvrTranCPBill_downloadImpl.class);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault columns = chunk.defaultStyle();
                SsrChunkStyleCommon common = new SsrChunkStyleCommon();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(columns.getIt());
                // Each line's source number is rendered as a document link by SsrTemplateUtils.
                headBlock.slot1(common.getCustomString("", "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                }));
                // A delete link appears only on drafts; other statuses get an empty string. The
                // link passes the line's It_ to deleteAlter.
                headBlock.slot2(common.getCustomString("", "fdDelete", () -> {
                    String result = "";
                    if (status == TBStatusEnum.未生效) {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)", dataOut.getInt("It_")));
                        result = String.format("<a href=\"%s\">删除</a>", url.getUrl());
                    }
                    return result;
                }));
                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(columns.getRowString2("摘要", "Subject_"));
                VuiBlock2101 DocType = new VuiBlock2101(chunk);
                DocType.slot0(columns.getRowString2("单据类型", "TBName_"));
                DocType.slot1(columns.getRowNumber("增加额", "AddAmount_"));
                VuiBlock2101 addAmount = new VuiBlock2101(chunk);
                addAmount.slot0(columns.getRowNumber("减少额", "ReduceAmount_"));
                addAmount.slot1(columns.getRowNumber("本期应付", "Amount_"));
                VuiBlock2101 reduceAmount = new VuiBlock2101(chunk);
                reduceAmount.slot0(columns.getRowNumber("冲账状态", "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                reduceAmount.slot1(common.getCustomRowString("付款单号", "APNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "APNo_");
                }));
                VuiBlock2101 accAmount = new VuiBlock2101(chunk);
                accAmount.slot0(columns.getRowNumber("冲账金额", "BillAmount_"));
                accAmount.slot1(columns.getRowNumber("进项税", "TaxAmount_"));

                VuiBlock1101 rqMoney = new VuiBlock1101(chunk);
                rqMoney.slot0(columns.getRowString2("发票金额", "IVAmount_").url(() -> {
                    UrlRecord res = new UrlRecord();
                    if (dataOut.getDouble("IVAmount_") != 0) {
                        res.setSite("FrmTranCPInvoice.showIVDetail");
                        res.putParam("crNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                    }
                    return res.getUrl();
                }));

                if (plugins.size() > 0) {
                    VuiBlock1101 Amount = new VuiBlock1101(chunk);
                    Amount.slot0(columns.getRowNumber("结算数量", "unload_pound_list_"));
                }

                VuiBlock1101 Remark = new VuiBlock1101(chunk);
                Remark.slot0(columns.getRowString2("备注", "Remark_"));
            } else {
                // Desktop grid. A page size of 10000 keeps all lines of a statement on one page,
                // so the totals and the editable rows match.
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                StringField cpIt = new StringField(grid, "序", "It_", 3);
                cpIt.setAlign("center");

                new StringField(grid, "单据类型", "TBName_", 4);

                // 设置业务单号链接
                TBLinkField srcNo;
                // With the EnableDetailCreateCRCP option on, lines come from individual source
                // lines, so the link also carries SrcIt_.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    srcNo = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                } else {
                    srcNo = new TBLinkField(grid, "业务单号", "SrcNo_");
                }
                srcNo.setShortName("");
                StringField cpSubject = new StringField(grid, "摘要", "Subject_", 10);
                // Subject cells can be edited only while the statement is a draft; saveData copies
                // back only Subject_ and Remark_.
                cpSubject.setReadonly(status != TBStatusEnum.未生效);
                if (plugins.size() > 0) {
                    new DoubleField(grid, "结算数量", "unload_pound_list_");
                }
                new DoubleField(grid, "增加额", "AddAmount_");
                new DoubleField(grid, "减少额", "ReduceAmount_");

                new DoubleField(grid, "未税金额", "NotAmount_");
                new DoubleField(grid, "本期应付", "Amount_");
                new DoubleField(grid, "冲账金额", "BillAmount_");
                new DoubleField(grid, "进项税", "TaxAmount_");
                RadioField apStatus = new RadioField(grid, "冲账状态", "APStatus_", 4);
                apStatus.setAlign("center");
                apStatus.add(CPBillBEntity.APStatusEnum.values());
                StringField field = new StringField(grid, "发票金额", "IVAmount_", 4);
                field.setAlign("center").createUrl((record, url) -> {
                    if (record.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCPInvoice.showIVDetail");
                        url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                        url.setTarget("FrmTranCPInvoice.showIVDetail");
                    }
                });

                new TBLinkField(grid, "付款单号", "APNo_");
                StringField bankAccount = new StringField(grid, "户名", "BankAccount_", 4);
                StringField bankNo = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField bankName = new StringField(grid, "银行名称", "BankName_", 5);

                // The management-number column appears only when an ARAPSearchCondition bean is
                // registered and resolves to a non-null instance.
                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                }
                OperaField operaField = null;
                // The delete column exists only on drafts, matching the delete link in the phone
                // layout.
                if (status == TBStatusEnum.未生效) {
                    operaField = new OperaField(grid);
                    operaField.setField("fdDelete").setValue("删除").setShortName("");
                    operaField.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)", record.getInt("It_")));
                    });
                }

                // 备注按钮，切换备注行的显示
                OperaField operaField2 = new OperaField(grid);
                // Toggles the element with id tr<recNo>_1, the second line of that record; record
                // 4 toggles tr4_1.
                operaField2.setField("opera2").setShortName("");
                operaField2.setValue("备注").setName("备注");
                operaField2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // The second line starts with a blank cell, so the remark spans the master field
                // count minus one. With 15 master fields it spans 14.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField remark = new StringField(line1, "备注", "Remark_", 2);
                remark.setReadonly(status != TBStatusEnum.未生效);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // This local list shadows the items field. It hands the bank columns to
                // GridColumnsManager, which loads the user's column layout saved under
                // "FrmTranCPBill.modify" (the page setExecuteCustomGrid edits).
                List<AbstractField> items = new ArrayList<>();
                items.add(bankAccount);
                items.add(bankNo);
                items.add(bankName);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCPBill.modify", items, true);

                // Hides the remark line when Remark_ is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            //创建界面组件对象
            UIToolbar toolBar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("维护对账单内容，将供应商付款日期之前未付款的进货单、进货退回单、调整单、付款单等导入进来");
            UISheetUrl url = new UISheetUrl(toolBar);
            // Attachment link: opens uploadFile in a new window with the number and the status
            // ordinal.
            url.addUrl().setSite("FrmTranCPBill.uploadFile").setName("夹带附档").putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (!getClient().isPhone()) {
                url.addUrl().setName("表格自定义").setSite("FrmTranCPBill.setExecuteCustomGrid");
            }

            // Totals and the print link are added only when the statement has lines.
            if (dataOut.size() > 0) {
                UISheetLine total = new UISheetLine(toolBar);

                total.setCaption("数据合计");
                // SumRecord adds up the four amount fields over all lines. The pending amount is
                // payable minus offset through Utils.roundTo(..., -2); for example, 1500 and 600
                // give 900.
                SumRecord sumRecord = new SumRecord(dataOut);
                sumRecord.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sumRecord.run();

                new StrongItem(total).setName("增加额").setValue(sumRecord.getDouble("AddAmount_"));
                new StrongItem(total).setName("减少账").setValue(sumRecord.getDouble("ReduceAmount_"));
                new StrongItem(total).setName("本期应付").setValue(sumRecord.getDouble("Amount_"));
                new StrongItem(total).setName("冲账金额").setValue(sumRecord.getDouble("BillAmount_"));
                new StrongItem(total).setName("待冲金额").setValue(Utils.roundTo(sumRecord.getDouble("Amount_") - sumRecord.getDouble("BillAmount_"), -2));

                // Plugins can add further totals from the same lines.
                Plugins.attachDataTotal(this, total, dataOut, "modify");

                // The print link passes the number, the status ordinal and the report class
                // TRptTranCP; sendPrint checks the status before handing off to FrmSendPrint.
                UISheetUrl print = new UISheetUrl(jspPage.getToolBar());
                print.setCaption("打印报表");
                {
                    UrlRecord printUrl = print.addUrl();
                    printUrl.setName("打印对账单");
                    printUrl.setSite("FrmTranCPBill.sendPrint");
                    printUrl.putParam("tbNo", tbNo);
                    printUrl.putParam("status", String.valueOf(status.ordinal()));
                    printUrl.putParam("printClassName", "TRptTranCP");
                }
            }
            // Drafts get an import button that carries tbNo and supCode in the query string, which
            // selectSource then reads.
            if (status == TBStatusEnum.未生效) {
                footer.addButton("导入", String.format("FrmTranCPBill.selectSource?tbNo=%s&supCode=%s", tbNo, dataOut.head().getString("SupCode_")));
            } else if (status == TBStatusEnum.已生效) {
                // 开票状态为 0 时才显示申请开票
                if (dataOut.head().getInt("InvoiceStatus_") == 0) {
                    // Offered only for statements in effect whose InvoiceStatus_ is 0; createIF
                    // turns the statement into an invoice application.
                    url.addUrl().setName("申请开票").setSite("FrmTranCPBill.createIF");
                }
            }
            // 三单合并插件的菜单
            var frmThreePlugins = PluginsFactory.getPluginsList(this, FrmThreeMergeWay_Execute.class);
            // Each three-way-merge plugin may add menu items, given the menu and the statement's
            // supplier code.
            frmThreePlugins.forEach(item -> item.execute_attachMenu(this, url, dataOut.head().getString("SupCode_"), null));

            // Manual lines can be added only to drafts whose head has enable_init_ set.
            if (status == TBStatusEnum.未生效 && dataOut.head().getBoolean("enable_init_")) {
                footer.addButton("增加", "javascript:appendCP()");
            }

            // 工作流按钮
            String flowIt = getRequest().getParameter("flowIt");

            // While the statement awaits sign-off: a link to the sign-off record, the signature
            // script, and workflow buttons built from the request's flowIt that post to check.
            if (status == TBStatusEnum.已送签) {
                url.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));

                //导入css样式表
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                //导入签名脚本
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCPBill.check");
            }

            // Shows a message left by a redirect (save, delete, import, sign-off) once, then
            // clears it.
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

    // 变更
    public IPage change() {
        // Change page for a statement: shows the header and lines read-only except the date and
        // remark, and on submission sends old and new values to SvrChangeAll.change.
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", "内容");
        header.setPageTitle("变更");
        UIToolbar toolbar = page.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine("业务单据字段进行变更");
        // The modify buffer supplies the statement number and receives the success message. The
        // separate change buffer holds failure messages, which this page shows at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCPBill.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(),
                    "FrmTranCPBill.change")) {

                // Copies each keystroke from the footer text box into the hidden ChangeReason_
                // field so the change reason is posted with the form.
                page.addScriptCode(html -> {
                    html.print("$('#ChangeReason_input').on('input', function(e){");
                    html.print("    $('#ChangeReason_').val(e.target.value);");
                    html.print("})");
                });

                String tbNo = page.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    return page.setMessage("单号为空，请重新进入该页面！");
                }

                // The search form is built on the modify buffer, so its fields follow the
                // statement that modify last opened.
                UIFormHorizontal search = page.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search_");
                StringField fdTBNo = new StringField(search, "对账单号", "TBNo_");
                fdTBNo.setReadonly(true);
                CodeNameField fdSupCode = new CodeNameField(search, "供应商简称", "SupCode_");
                fdSupCode.setNameField("SupName_");
                fdSupCode.setReadonly(true);
                DateField dfDate = new DateField(search, "对账日期", "TBDate_");
                dfDate.setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                StringField fdDueDate = new StringField(search, "预估收款日", "DueDate_");
                fdDueDate.setReadonly(true);
                DoubleField dfAmount = new DoubleField(search, "本期应收", "Amount_");
                dfAmount.setReadonly(true);
                DoubleField dfFYAmount = new DoubleField(search, "冲账金额", "BillAmount_");
                dfFYAmount.setReadonly(true);
                DoubleField dfIvAmount = new DoubleField(search, "已开票金额", "IvAmount_");
                dfIvAmount.setReadonly(true);
                OptionField ofCreateType = new OptionField(search, "生成方式", "CreateType_");
                ofCreateType.copyValues(FinanceTools.CreateType.values());
                ofCreateType.setReadonly(true);
                OptionField ofInvoiceStatus = new OptionField(search, "开票状态", "InvoiceStatus_");
                ofInvoiceStatus.copyValues(CRBillHEntity.InvoiceStatusEnum.values());
                ofInvoiceStatus.setReadonly(true);
                StringField fdInvoiceNo = new StringField(search, "发票号", "InvoiceNo_");
                fdInvoiceNo.setReadonly(true);
                StringField fdChangeReason = new StringField(search, "变更原因", "ChangeReason_");
                fdChangeReason.setHidden(true);

                StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
                fdManageNo.setReadonly(true);
                new StringField(search, "备注", "Remark_");

                // The header is loaded before the submission check, so search.current() holds the
                // stored values used as oldData below.
                ServiceSign svr = FinanceServices.SvrTranCPBill.download
                        .callLocal(this,
                                DataRow.of("TBNo_", tbNo));
                if (svr.isFail())
                    return page.setMessage(svr.message());

                DataSet dataOut = svr.dataOut();
                search.setRecord(dataOut.head());

                UIFooter footer = page.getFooter();
                UIText text = new UIText(footer).setText("变更原因：");

                UITextBox box = new UITextBox(text);
                box.setId("ChangeReason_input");

                // The confirm button submits the header form; the request is treated as a
                // submission when the opera parameter is not empty.
                footer.addButton("确认", String.format("javascript:submitForm('%s','add')", search.getId()));

                String submit = this.getRequest().getParameter("opera");
                if (!Utils.isEmpty(submit)) {

                    // Only TBDate_ and Remark_ go into newData, so the change request can alter no
                    // other header field.
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", this.getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", this.getRequest().getParameter("Remark_"));

                    DataSet oldSet = new DataSet();
                    oldSet.head().copyValues(search.current());

                    // Each side is sent as DataSet JSON together with the number and the change
                    // reason.
                    DataRow headIn = DataRow.of(
                            "TBNo_", this.getRequest().getParameter("TBNo_"),
                            "ChangeReason_", this.getRequest().getParameter("ChangeReason_"),
                            "newData", newSet.json(),
                            "oldData", oldSet.json());

                    ServiceSign svr2 = FinanceServices.SvrChangeAll.change.callLocal(this, headIn);

                    // On failure the page reloads with the reason from the change buffer; on
                    // success modify shows "变更成功！".
                    if (svr2.isFail()) {
                        buff2.setValue("msg", svr2.message());
                        return new RedirectPage(this, "FrmTranCPBill.change");
                    } else {
                        buff.setValue("msg", "变更成功！");
                        return new RedirectPage(this, "FrmTranCPBill.modify");
                    }
                }

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                    // header
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style1.getRowString2("单据类型", "TBName_"));
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(style2.getCustomRowString("业务单号", "SrcNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }));
                    block2.slot1(style1.getRowString2("增加额", "AddAmount_"));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(style1.getRowString2("摘要", "Subject_"));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style1.getRowString2("减少额", "ReduceAmount_"));
                    block4.slot1(style1.getRowString2("本期应收", "Amount_"));
                    // body
                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(style1.getRowNumber("冲账状态", "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                    block5.slot1(style1.getRowNumber("冲账金额", "BillAmount_"));
                    VuiBlock2101 block6 = new VuiBlock2101(chunk);
                    block6.slot0(style1.getRowNumber("进项税", "TaxAmount_"));
                    block6.slot1(style1.getRowString2("发票金额", "IVAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        if (dataOut.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCPInvoice.showIVDetail");
                            url.putParam("crNo",
                                    dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                            url.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                        return url.getUrl();
                    }));
                } else {
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    new StringField(grid, "序", "It_", 2);
                    StringField grTBName = new StringField(grid, "单据类型", "TBName_", 4);
                    grTBName.setAlign("center");
                    TBLinkField tlBusinessNO = new TBLinkField(grid, "业务单号", "SrcNo_");
                    tlBusinessNO.setAlign("center");
                    new StringField(grid, "摘要", "Subject_", 10);
                    new DoubleField(grid, "增加额", "AddAmount_");
                    new DoubleField(grid, "减少额", "ReduceAmount_");
                    DoubleField dfCurAmount = new DoubleField(grid, "本期应收", "Amount_");
                    // The payable cell is wrapped in a span with class totalAmount, so page
                    // scripts can find the amounts.
                    dfCurAmount.createText((dataSet, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", dataSet.getString("Amount_"));
                    });
                    new DoubleField(grid, "冲账金额", "BillAmount_");
                    new DoubleField(grid, "进项税", "TaxAmount_");
                    RadioField radio = new RadioField(grid, "冲账状态", "APStatus_", 4);
                    radio.add(CPBillBEntity.APStatusEnum.values()).setAlign("center");
                    StringField grIVAmount = new StringField(grid, "发票金额", "IVAmount_", 4);
                    grIVAmount.setAlign("center").createUrl((dataSet, urlRecord) -> {
                        if (dataSet.getDouble("IVAmount_") != 0) {
                            urlRecord.setSite("FrmTranCPInvoice.showIVDetail");
                            urlRecord.putParam("crNo", dataSet.getString("TBNo_") + "-" + dataSet.getString("It_"));
                            urlRecord.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                    });
                }

                // Shows a failure message stored by an earlier submission once, then clears it.
                String msg = page.getValue(buff2, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Invoice-status search over statements in effect. It uses the same search service as the
     * list, with Status_ set to 已生效 and InvoiceStatus_ defaulting to "0".
     */
    public IPage searchOpenInvoice() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("发票管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine("发票管理");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCPBill.searchOpenInvoice")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.searchOpenInvoice");
            // Status_ is set on the search row without a visible field, so every query here asks
            // for statements in effect.
            search.current().setValue("Status_", TBStatusEnum.已生效);

            StringField fdTbNo = new StringField(search, "对账批号", "TBNo_");
            fdTbNo.setAutofocus(true);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The date range defaults to the first day of the current month through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);

            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdObjCode = new CodeNameField(search, "供应商简称", "SupCode_");
            fdObjCode.setPlaceholder("请点击获取供应商")
                    .setReadonly(true);
            fdObjCode.setDialog(DialogConfig.showSupDialog());

            // An empty value means all statuses; "0", "1" and "2" are the three invoice states the
            // service filters on.
            OptionField opIsClear = new OptionField(search, "开票状态", "InvoiceStatus_");
            opIsClear.put("", "所有")
                    .put("0", "未开发票")
                    .put("1", "已开发票")
                    .put("2", "不开发票");

            search.current().setValue("InvoiceStatus_", "0");

            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Submitted values replace the defaults set above before the row goes to the service.
            search.readAll();

            ServiceSign signIn = FinanceServices.SvrTranCPBill.search
                    .callLocal(this, search.current());

            if (signIn.isFail()) {
                jspPage.setMessage(signIn.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = signIn.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                // header
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The phone header links the batch number to modify, like the desktop column.
                block1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString2("对账日期", "TBDate_"));
                block2.slot1(style1.getRowString2("发票号", "InvoiceNo_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("发票总额", "Amount_"));
                block3.slot1(style2.getCustomRowString("供应商简称", "SupCode_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SupName_"));
                }));

                // body
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // InvoiceStatus_ is shown as one of the three labels in the order given, the same
                // labels as the desktop radio column.
                block4.slot0(style1.getRowNumber("发票状态", "InvoiceStatus_").toList(new String[]{
                        "未开发票", "已开发票", "不开发票",
                }));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                TBNoFieldNew fdTBNo = new TBNoFieldNew(grid, "对账批号", "TBNo_", "Status_");
                fdTBNo.setShortName("").createUrl((dataSet, urlRecord) -> {
                    urlRecord.setSite("FrmTranCPBill.modify");
                    urlRecord.putParam("tbNo", dataSet.getString("TBNo_"));
                });

                new DateField(grid, "对账日期", "TBDate_");
                new CusField(grid, "供应商简称", "SupCode_", "SupName_");
                new DoubleField(grid, "发票总额", "Amount_");
                RadioField rPrint = new RadioField(grid, "发票状态", "InvoiceStatus_", 4);
                rPrint.add(new String[]{"未开发票", "已开发票", "不开发票"});

                new StringField(grid, "发票号", "InvoiceNo_", 8);

                AbstractGridLine line1 = grid.getLine(1);

                new StringField(line1, "", "blank"); // 用于空出一个位置
                new StringField(line1, "备注", "Remark_");

                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

                // The remark cell spans all master columns except the blank leading one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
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
     * JSON save called by the edit page's saveTran script. It merges the submitted header values
     * and each row's Subject_ and Remark_ into a fresh download, then calls SvrTranCPBill.modify.
     * Early errors write the ResultMessage straight to the response and return null; every other
     * outcome returns a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        var val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmTranCPBill.modify")) {
            // The submitted head must carry TBNo_; the buffer is opened only for the scope and is
            // not read.
            var tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svrDownload = new LocalService(this, FinanceServices.SvrTranCPBill.download.id());
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svrDownload.dataOut();
            // Every submitted header value replaces the stored one, so the browser's header fields
            // are the ones saved.
            dataOut.head().copyValues(dataSet.head());
            var defs = new FieldDefs();
            for (var code : Arrays.asList("Remark_", "Subject_"))
                defs.add(code);
            dataSet.first();
            while (dataSet.fetch()) {
                // Each submitted row must match a stored line by It_. The first unknown It_ stops
                // the save, and nothing is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // On success the reply carries "reload" as its data, for the page script to act on.
            ServiceSign svr = FinanceServices.SvrTranCPBill.modify.callLocal(this, dataOut);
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
     * Removes lines chosen by their It_ values, plus related lines that share their source number,
     * then saves the rest through SvrTranCPBill.modify. The reply always has result true, and the
     * message tells whether the save worked.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            // The statement number comes from the modify buffer, so this action applies to the
            // statement last opened in modify.
            var tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 调用下载服务
            ServiceSign svrDownload = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            var ds = svrDownload.dataOut();
            // "it" can repeat, one value per line to delete. Without any, modify is called with
            // the lines unchanged.
            var its = getRequest().getParameterValues("it");
            if (its != null) {
                var data = new DataSet();
                for (var it : its) {
                    if (ds.locate("It_", it)) {
                        // For a TC source line, and for every line when EnableDetailCreateCRCP is
                        // on, the source number is recorded so that sibling lines from the same
                        // source go too. Recording a number twice only repeats the same key.
                        if (TBType.TC.name().equals(ds.getString("SrcTB_"))) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        if (EnableDetailCreateCRCP.isOn(this)) {
                            data.append();
                            data.setValue("SrcNo_", ds.getString("SrcNo_"));
                        }
                        // The matched line is removed from the in-memory set that is later sent to
                        // modify.
                        ds.delete();
                    }
                }
                if (!data.eof()) {
                    // Walks the remaining lines with fetch and deletes each one whose SrcNo_ was
                    // recorded above.
                    while (ds.fetch()) {
                        if (data.locate("SrcNo_", ds.getString("SrcNo_"))) {
                            ds.delete();
                        }
                    }
                }
            }
            // 调用修改服务
            ServiceSign svrModify = FinanceServices.SvrTranCPBill.modify.callLocal(this, ds);
            if (svrModify.isFail()) {
                rm.setMessage(svrModify.message());
            } else {
                rm.setMessage("删除成功！");
            }
            // result is true on both outcomes, so the caller reads the message to tell success
            // from failure.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Lets the user pick which kind of source documents to import: each registered
     * APDataSourceImpl bean adds its own link, and each link gets the statement number and
     * supplier code.
     */
    public IPage selectSource() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", "修改应付对单");
        header.setPageTitle("选择明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");

        UIDiv select = new UIDiv(jspPage.getContent()).setCssClass("selectStyle");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            // The import button on modify put tbNo and supCode in the query string; getValue reads
            // them through the modify buffer.
            var tbNo = jspPage.getValue(buff, "tbNo");
            var supCode = jspPage.getValue(buff, "supCode");
            new UISpan(select).setText("请选择您要导入的数据类型：");
            String[] items = Application.getContext().getBeanNamesForType(APDataSourceImpl.class);
            for (String beanName : items) {
                // Beans are looked up by name; a null bean adds no link.
                APDataSourceImpl bean = Application.getContext().getBean(beanName, APDataSourceImpl.class);
                if (bean != null) {
                    UIUrl url = bean.getForm(select);
                    url.putParam("tbNo", tbNo);
                    url.putParam("supCode", supCode);
                }
            }
        }
        return jspPage;
    }

    /**
     * Search page listing unmatched source documents up to a date. Checked rows are posted with
     * the whole result to importTB. The row layout and the checkbox value format depend on
     * EnableDetailCreateCRCP.
     */
    public IPage selectCP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", "修改应付对账单");
        header.setPageTitle("选择明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询对账日期之前未对账的原始单据明细进行对账");

        UIFooter footer = jspPage.getFooter();
        // The footer check-all box ticks every checkbox named checkBoxName; the save button
        // submits form2.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.selectCP");
            var tbNo = buff.getString("tbNo");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range defaults to one month back through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // TBNo_ is set after readAll, so the request cannot replace it; the service gets the
            // statement being filled.
            search.current().setValue("TBNo_", tbNo);
            var svr = FinanceServices.SvrTranCPBill.selectSourceTB.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmTranCPBill.importTB");
            // The full query result travels back as hidden JSON, so importTB reads rows from it
            // without querying again. Only checked keys are taken from it.
            form.addHidden("selectSource", dataOut.json());
            form.addHidden("tbNo", tbNo);
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // Detail mode uses "TBNo_`It_" checkbox values, the plain mode uses TBNo_ only.
                // importTB parses them under the same option, so the option must not change
                // between the two requests.
                if (EnableDetailCreateCRCP.isOn(this))
                    detailPhoneGrid(chunk, dataOut);
                else
                    defaultPhoneGrid(chunk, dataOut);
            } else {
                var grid = new VuiGrid(form);
                grid.templateId(this.getClass().getSimpleName() + "_selectCP_grid");
                grid.dataSet(dataOut);
                grid.strict(false);
                if (EnableDetailCreateCRCP.isOn(this))
                    detailGrid(grid, dataOut);
                else
                    defaultGrid(grid, dataOut);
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
     * Phone layout for line-level selection. Each checkbox value joins the document number and
     * line number with a backtick, as importTB splits it.
     */
    private void detailPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
        var chunkStyle2 = new SsrChunkStyleCommon();
        var block = new VuiBlock2101(chunk);
        block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_") + "`" + dataOut.getString("It_");
        }));
        block.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
        }));
        var block2 = new VuiBlock3201(chunk);
        block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
        block2.slot1(chunkStyle.getString2("单据类型", "TBName_"));
        block2.slot2(chunkStyle2.getCustomString("订单单号", "PurNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_");
        }));

        var block3 = new VuiBlock3201(chunk);
        block3.slot0(chunkStyle.getString2("币别", "Currency_"));
        block3.slot1(chunkStyle.getNumber("金额", "Amount_").formatStyle("0.00"));
        block3.slot2(chunkStyle.getString2("单位", "Unit_"));
        var block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle.getString2("仓别", "CWCode_"));
        block4.slot1(chunkStyle.getNumber("数量", "Num_"));
        block4.slot2(chunkStyle.getNumber("单价", "OriUP_"));
        new VuiBlock1101(chunk)
                .slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());
        new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("备注", "Remark_"));
    }

    /**
     * Phone layout for whole-document selection; the checkbox value is just the document number.
     */
    private void defaultPhoneGrid(VuiChunk chunk, DataSet dataOut) {
        SsrBlockStyleDefault style = chunk.defaultStyle();
        var style2 = new SsrChunkStyleCommon();
        var block1 = new VuiBlock2101(chunk);
        block1.slot0(style.getCheckboxIt("checkBoxName", () -> {
            return dataOut.getString("TBNo_");
        }));
        block1.slot1(style2.getCustomString("", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }));
        var block2 = new VuiBlock2101(chunk);
        block2.slot0(style.getRowString2("单据日期", "TBDate_"));
        block2.slot1(style.getRowString2("单据类型", "TBName_"));
        var block3 = new VuiBlock2101(chunk);
        block3.slot0(style.getRowString2("收款户名", "BankAccount_"));
        block3.slot1(style.getRowNumber("金额", "Amount_"));
        var block4 = new VuiBlock1101(chunk);
        block4.slot0(style.getRowString2("摘要", "Subject_"));
        var block5 = new VuiBlock1101(chunk);
        block5.slot0(style.getRowString2("备注", "Remark_"));
    }

    /**
     * Desktop grid for whole-document selection. The raw checkbox HTML carries the document number
     * as its value.
     */
    private void defaultGrid(VuiGrid grid, DataSet dataOut) {
        SsrGridStyleDefault style = grid.defaultStyle();
        var style2 = new SsrGridStyleCommon();
        grid.strict(false);
        grid.addBlock(style2.getCustomString("选择", "checkBoxName", () -> {
            return String.format(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                    dataOut.getString("TBNo_"));
        }, 2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号", "TBNo_", () -> {
            return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
        }, 6));
        grid.addBlock(style.getString("单据日期", "TBDate_", 5));
        grid.addBlock(style.getString("单据类型", "TBName_", 5));
        grid.addBlock(style.getString("摘要", "Subject_", 7));
        grid.addBlock(style.getNumber("金额", "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString("收款户名", "BankAccount_", 7));
        grid.addBlock(style.getString("备注", "Remark_", 8));
        // Applies the user's saved grid settings after all blocks exist.
        grid.loadConfig(this);
    }

    /**
     * Desktop grid for line-level selection, with purchase number, item, unit, warehouse,
     * quantity, price and amount per source line.
     */
    private void detailGrid(VuiGrid grid, DataSet dataOut) {

        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();

        // The checkbox value is "TBNo_`It_", the format importTB splits on the backtick.
        grid.addBlock(style2.getCustomString("选择", "checkBoxName",
                () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        dataOut.getString("TBNo_"), dataOut.getString("It_")),
                2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号", "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString("单据日期", "TBDate_", 4));
        grid.addBlock(style.getString("单据类型", "TBName_", 5));
        grid.addBlock(style2.getCustomString("采购单号", "PurNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_"), 6));
        grid.addBlock(style.getString("币别", "Currency_", 3));
        grid.addBlock(style2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_"));
        grid.addBlock(style.getString("单位", "Unit_", 3));
        grid.addBlock(style.getString("仓别", "CWCode_", 4));
        grid.addBlock(style.getNumber("数量", "Num_", 4));
        grid.addBlock(style.getNumber("单价", "OriUP_", 4));
        grid.addBlock(style.getNumber("金额", "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString("备注", "Remark_", 7));

        grid.loadConfig(this);
    }

    /**
     * Receives the checked rows from selectCP, rebuilds the chosen rows from the posted result
     * JSON, and imports them into the statement with one of two services. Errors return to
     * selectCP with a message; success returns to modify.
     */
    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(site.obvoro.common.core.BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // No checked rows means nothing to import; the message shows on selectCP.
            if (items == null || items.length == 0) {
                //	提示并返回
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }

            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty result JSON (for example, a form posted before any search) cannot be
            // matched, so the user must search again.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            DataSet newData = new DataSet();

            // 按照勾选的明细行，创建新数据集
            for (String item : items) {
                if (EnableDetailCreateCRCP.isOn(this)) {
                    // Detail mode splits "X`2" into document "X" and line "2" and looks up both
                    // keys together.
                    String[] arr = item.split("`");
                    if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    // Keys not found in the posted result are skipped without notice.
                    if (ds.locate("TBNo_", item)) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            // 执行导入
            ServiceSign svr = null;
            // Chooses the line-level import service when EnableDetailCreateCRCP is on, the
            // document-level one otherwise; both receive the statement number and the chosen rows
            // as JSON.
            if (EnableDetailCreateCRCP.isOn(this)) {
                svr = FinanceServices.SvrTranCPBill.importSrcTBDetail
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            } else {
                svr = FinanceServices.SvrTranCPBill.importTB
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmTranCPBill.modify");
        }
    }

    /**
     * Per-supplier statement line detail over a month range with a status filter and, when the
     * currency menu is ordered, a currency filter. A subtotal row is added, and the status column
     * prints nothing for it.
     */
    public IPage showCPDetail() throws WorkingException, DataValidateException {

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", "应付对账单");
        header.setPageTitle("应付对账明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询供应商原始业务单据明细");
        // 查询功能
        try (MemoryBuffer buff = new MemoryBuffer(site.obvoro.common.core.BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showCPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showCPDetail");
            // currency and supCode come from the request or the buffer and preset the filters when
            // present.
            String currency = jspPage.getValue(buff, "currency");
            String supCode = jspPage.getValue(buff, "supCode");
            // 供应商信息
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setPlaceholder("请点击获取供应商").setReadonly(true);
            fdSupName.setDialog(DialogConfig.showSupDialog());
            // A known supplier code also stores its short name, from a batch cache lookup, into
            // the row and the buffer so the read-only field shows it.
            if (!Utils.isEmpty(supCode)) {
                BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);

                String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.current().setValue(fdSupName.getField(), supCode);
                search.getBuffer().setValue(fdSupName.getField(), supCode);
                search.current().setValue(fdSupName.getNameField(), supName);
                search.getBuffer().setValue(fdSupName.getNameField(), supName);
            }
            //时间区间条件
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Missing year-month values default to the current month and are written to the buffer
            // under the date keys.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Year-months are widened to whole months: the start becomes the first day of ymFrom's
            // month and the end the last day of ymTo's month, so March gives 1 to 31 March.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            //状态
            OptionField fdStatus = new OptionField(search, "冲账状态", "APStatus_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待冲账");
            fdStatus.put("1", "已冲账");
            fdStatus.put("2", "自动冲账");
            // Status defaults to "0" (待冲账); "" means all.
            search.current().setValue(fdStatus.getField(), "0");
            //币别
            OptionField fdCurrency = null;
            // The currency filter exists only when the FrmCurrencyRate menu is ordered. loadTo
            // fills the options and its return value is the default, replaced by a currency passed
            // in.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(search, "币别", "Currency_");
                search.current().setValue(fdCurrency.getField(), this.currencyRate.loadTo(this, fdCurrency));
                if (!Utils.isEmpty(currency)) {
                    search.current().setValue(fdCurrency.getField(), currency);
                }
            }

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll can replace every default above with submitted values.
            search.readAll();
            // 调用服务
            if (!search.current().hasValue("SupCode_")) {
                // The query needs a supplier, so without SupCode_ only a prompt is shown.
                jspPage.setMessage("请选择供应商进行查询！");
                return jspPage;
            }
            ServiceSign svr = FinanceServices.SvrTranCPBill.getCPYMDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 金额合计
            SumRecord sum = new SumRecord(dataOut);
            // Sums six amount fields. run(true) leaves the cursor on the record that then receives
            // Subject_ "小计", which marks it as the subtotal row.
            sum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            sum.run(true);

            // 写合计字段
            dataOut.setValue("Subject_", "小计");
            // Rewinds so rendering starts at the first record.
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 配置简单配置默认样式
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                //第二区
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style2.getCustomString("对账批号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                block2.slot1(style1.getString2("单据类型", "TBName_"));
                block2.slot2(style1.getNumber("增加额", "AddAmount_"));
                //第三区
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style1.getNumber("减少额", "ReduceAmount_"));
                block3.slot1(style1.getNumber("本期应付", "Amount_"));
                block3.slot2(style1.getNumber("进项税", "TaxAmount_"));
                //第四区
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                // Maps APStatus_ 0 to 3 to text, with other values empty. The subtotal row is
                // blank, so its summed status value is never shown.
                block4.slot0(style2.getCustomRowString("冲账状态", "APStatus_", () -> {

                    if (!"小计".equals(dataOut.getString("Subject_"))) {
                        String _status = "";
                        switch (dataOut.getInt("APStatus_")) {
                            case 0:
                                _status = "待冲账";
                                break;
                            case 1:
                                _status = "已冲账";
                                break;
                            case 2:
                                _status = "自动冲账";
                                break;
                            case 3:
                                _status = "已请付";
                                break;
                            default:
                                _status = "";
                        }
                        return _status;

                    } else {
                        return "";
                    }
                }));
                block4.slot1(style1.getNumber("冲账金额", "BillAmount_"));
                block4.slot2(style1.getNumber("待冲金额", "RemainAmount"));
                //第五区
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("摘要", "Subject_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // Page size 2000 keeps most month ranges on a single page.
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                new TBLinkField(grid, "对账批号", "TBNo_", "It_");

                StringField col1 = new StringField(grid, "单据类型", "TBName_", 4);
                col1.setAlign("center");

                TBLinkField col2 = new TBLinkField(grid, "业务单号", "SrcNo_");
                col2.setShortName("");

                new StringField(grid, "摘要", "Subject_", 10);

                new DoubleField(grid, "增加额", "AddAmount_");
                new DoubleField(grid, "减少额", "ReduceAmount_");
                new DoubleField(grid, "本期应付", "Amount_");
                new DoubleField(grid, "冲账金额", "BillAmount_");
                new DoubleField(grid, "待冲金额", "RemainAmount");
                new DoubleField(grid, "进项税", "TaxAmount_");
                StringField col8 = new StringField(grid, "冲账状态", "APStatus_", 4);
                // Same status mapping as the phone layout, printed straight into the cell.
                col8.createText((record, html) -> {
                    if (!"小计".equals(record.getString("Subject_"))) {
                        switch (record.getInt("APStatus_")) {
                            case 0:
                                html.print("待冲账");
                                break;
                            case 1:
                                html.print("已冲账");
                                break;
                            case 2:
                                html.print("自动冲账");
                                break;
                            case 3:
                                html.print("已请付");
                                break;
                            default:
                                html.print("");
                        }
                    } else {
                        html.print("");
                    }
                });
            }
        }
        return jspPage;
    }

    /**
     * Purchase receipt detail for a supplier chosen on another page, over a month range, with an
     * option to show only amount differences. It is entered from TFrmCheckAP with supCode in the
     * request or buffer.
     */
    public IPage showABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {// 自定义 Header 事项
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
            header.setPageTitle("进货明细");
        }

        // 帮助区
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("查询指定供应商的进货明细");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showABDetail")) {
            // 查询区
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showABDetail");
            // 供应商
            String supCode = jspPage.getValue(buff, "supCode");
            // Without a supplier code this page has nothing to query.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            // Loads the short name for the code through the batch cache and shows it in a
            // read-only supplier field.
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, // context
                    SupInfoEntity.class // entityClass
            );
            var supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);
            // 开始日期
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Missing year-months default to the current month, which is widened to its first and
            // last day below.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            // 截至日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());
            // 差异数据查询
            new BooleanField(search, "检查金额差异数据", "IsShowDiff");
            // 功能按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // The request may replace the dates and set IsShowDiff before the row goes to
            // getABDetail.
            search.readAll();

            // 读取后台服务
            ServiceSign svr = FinanceServices.SvrTranCPBill.getABDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section = new UISheetLine(toolbar);
                // Totals of amount, tax and statement amount over all returned rows, computed
                // before rendering. For example, two rows of 100 and 50 give an amount total of
                // 150.
                double totalAmount = 0.0f, totalTax = 0.0f, totalCPAmount = 0.0f;
                for (dataOut.first(); dataOut.fetch();) {
                    totalAmount += dataOut.getDouble("Amount_");// 总金额
                    totalTax += dataOut.getDouble("Tax_");// 总税额
                    totalCPAmount += dataOut.getDouble("CPAmount");
                }
                section.setCaption("数据合计");
                new StrongItem(section).setName("金额").setValue(totalAmount);
                new StrongItem(section).setName("税额").setValue(totalTax);
                new StrongItem(section).setName("对账金额").setValue(totalCPAmount);
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString("单据日期", "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                block2.slot1(style1.getRowNumber("金额", "Amount_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("税额", "Tax_"));
                block3.slot1(style2.getCustomRowString("对账单号", "BillNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowNumber("对账金额", "CPAmount"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "金额", "Amount_", 4);
                // "#,##0.00" shows 12345.6 as 12,345.60.
                col3.setFormat("#,##0.00");
                DoubleField col4 = new DoubleField(grid, "税额", "Tax_", 4);
                col4.setFormat("#,##0.00");
                TBLinkField col5 = new TBLinkField(grid, "对账单号", "BillNo_");
                col5.setAlign("center");
                DoubleField col8 = new DoubleField(grid, "对账金额", "CPAmount");
                col8.setFormat("#,##0.00");

                // page2
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                StringField col6 = new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Shows the remark line only when the current record's Remark_ is not empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * 供应商对账->退货
     * 
     * @return page
     */
    public IPage showBGDetail() {
        // Return detail for a supplier: same flow as the purchase detail, with getBGDetail and
        // totals for amount and input tax only.
        UICustomPage jspPage = new UICustomPage(this);

        {// 自定义 Header 事项
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
            header.setPageTitle("退货明细");
        }

        // 帮助区
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("查询指定供应商的退货明细");
        }

        // Each detail page has its own buffer, so its dates and supplier are kept apart from the
        // other detail pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showBGDetail")) {
            // 查询区
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showBGDetail");
            // 供应商
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, // context
                    SupInfoEntity.class // entityClass
            );
            var supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);
            // 开始日期
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            // 截至日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());
            // 功能按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 读取后台服务
            ServiceSign svr = FinanceServices.SvrTranCPBill.getBGDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section = new UISheetLine(toolbar);
                // Sums Amount_ and Tax_ over all rows before any rendering.
                double totalAmount = 0.0f, totalTax = 0.0f;
                for (dataOut.first(); dataOut.fetch();) {
                    totalAmount += dataOut.getDouble("Amount_");// 总金额
                    totalTax += dataOut.getDouble("Tax_");// 总税额
                }
                section.setCaption("数据合计");
                new StrongItem(section).setName("总金额").setValue(totalAmount);
                new StrongItem(section).setName("进项税").setValue(totalTax);
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString("退货日期", "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                block2.slot1(style1.getRowNumber("金额", "Amount_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("进项税", "Tax_"));
                block3.slot1(style1.getRowString2("对账单号", "BillNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "退货单号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "退货日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "金额", "Amount_", 4);
                col3.setFormat("#,##0.00");
                DoubleField col4 = new DoubleField(grid, "进项税", "Tax_", 3);
                col4.setFormat("#,##0.00");
                StringField col5 = new StringField(grid, "对账单号", "BillNo_", 5);
                col5.setAlign("center");

                // page2
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                StringField col6 = new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // Remark lines are hidden when empty, as on the other detail pages.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * 调整明细
     */
    public IPage showPADetail() {
        // Adjustment detail for a supplier: same month-range flow, calling getPADetail and
        // totalling OriAmount_.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
        header.setPageTitle("调整明细");
        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定供应商的调整明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showPADetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showPADetail");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            // 供应商简称
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "DeptCode_");
            // The supplier code is carried to getPADetail in the field DeptCode_, and its short
            // name fills the name part.
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getPADetail.callLocal(this,
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            // Sums OriAmount_ over all rows; rows of 80 and -30 total 50.
            double totalAmount = 0.0D;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    block.slot1(style2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString2("单据类型", "TBName_"));
                    block.slot1(style2.getCustomRowString("单据日期", "TBDate_",
                            () -> dataOut.getDatetime("TBDate_").getDate()));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style2.getCustomRowString("业务人员", "SalesCode_", () -> {
                        UrlRecord url = new UrlRecord();
                        String userCode = dataOut.getString("SalesCode_");
                        // The salesperson cell links to UserInfo only when the code is non-empty
                        // and does not end with "0000"; "A0000" gets a link with no target, but
                        // the name is still shown.
                        if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                            url.setSite("UserInfo");
                            url.putParam("code", userCode);
                            url.setTarget("_blank");
                        }
                        return String.format("<a href='%s'>%s</a>", url.getUrl(),
                                dataOut.getString("SalesName_"));
                    }));
                    block.slot1(style1.getRowNumber("金额", "OriAmount_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString2("对账单号", "BillNo_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "对账批号", "TBNo_");
                col1.setShortName("");
                // 单据类型
                new StringField(grid, "单据类型", "TBName_", 6);
                // 单据日期
                new DateField(grid, "单据日期", "TBDate_");
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                // 金额
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
                // 对账单号
                StringField col6 = new StringField(grid, "对账单号", "BillNo_", 5);
                col6.setAlign("center");
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                // 备注
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Remark lines show only when the current record has a remark.
                grid.setBeforeOutput((line) -> line
                        .setVisible(!"".equals(grid.dataSet().getString("Remark_"))));// 备注为空隐藏
            }
        }

        return jspPage;
    }

    /**
     * 支付明细
     */
    public IPage showAPDetail() {
        // Payment detail for a supplier: same flow, with getAPDetail, a single OriAmount_ total,
        // and the remark as an ordinary column.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
        header.setPageTitle("支付明细");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定供应商的支付明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showAPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAPDetail");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            // 供应商简称
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "ObjCode_");
            fdSupName.setReadonly(true);
            // The supplier code is carried to getAPDetail in ObjCode_.
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo =jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getAPDetail.callLocal(this,
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0D;
            dataOut.first();
            // Totals every returned payment's OriAmount_.
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    block.slot1(style2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style2.getCustomRowString("付款日期", "TBDate_",
                            () -> dataOut.getDatetime("TBDate_").getDate()));
                    block.slot1(style1.getRowString2("账户名称", "BankName_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowNumber("金额", "OriAmount_"));
                    block.slot1(style1.getRowString2("对账单号", "BillNo_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, "付款单号", "TBNo_");
                col1.setShortName("");
                new DateField(grid, "付款日期", "TBDate_");
                new StringField(grid, "账户名称", "BankName_", 6);
                // 金额
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
                // 对账单号
                StringField col6 = new StringField(grid, "对账单号", "BillNo_", 5);
                col6.setAlign("center");
                new StringField(grid, "备注", "Remark_", 6);
            }
        }
        return jspPage;
    }

    /**
     * 上传文件
     */
    public IPage uploadFile() {
        // Attachment page for a statement, built from the shared upload bean. modify's link passes
        // tbNo and status.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmTranCPBill", "应付对账单");
        build.addMenuPath("FrmTranCPBill.modify", "修改应付对账单");
        build.setFormId("FrmTranCPBill");
        // upload and deleteFile set up the same form id and status mode, so all three actions act
        // on one attachment store.
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        // Receives the uploaded file through the shared upload bean.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        // Deletes an attachment through the same bean.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    public IPage setExecuteCustomGrid(){
        // Column-layout editor for the modify grid. The owner page "FrmTranCPBill.modify" is the
        // key under which modify loads the layout.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCPBill", "应收对账单");
        page.addMenuPath("FrmTranCPBill.modify", "修改");
        page.setOwnerPage("FrmTranCPBill.modify");
        page.setAction("FrmTranCPBill.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Creates an invoice application from the current statement and opens it. On failure it
     * returns to modify with the service message.
     */
    public IPage createIF() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // Two buffers: the modify buffer gives the number and takes errors, and the invoice buffer
        // takes the success message for the page opened next.
        try (
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify");
             MemoryBuffer buffInvoice = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCPInvoiceApply.modify");
        ) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            DataSet ds = svr.dataOut();
            DataSet dataIn = new DataSet();
            // The application head gets the supplier as ObjCode_ and this statement as CPNo_; then
            // every statement line is appended.
            dataIn.head().setValue("ObjCode_", ds.head().getString("SupCode_")).setValue("CPNo_", tbNo);
            dataIn.appendDataSet(ds);
            ServiceSign svrInvoice = FinanceServices.SvrCPInvoiceApply.createByCP.callLocal(this, dataIn);
            if (svrInvoice.isFail()) {
                buff.setValue("msg", svrInvoice.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            // The new application number goes into the message and the redirect, so
            // FrmCPInvoiceApply.modify opens it.
            String ifNo = svrInvoice.dataOut().head().getString("TBNo_");
            buffInvoice.setValue("msg", String.format("生成发票申请单：[%s]", ifNo));
            return new RedirectPage(this, "FrmCPInvoiceApply.modify").put("tbNo", ifNo);
        }
    }

    /**
     * Adds one manual line (subject and amount) to the statement held in the modify buffer, then
     * returns to modify with a message.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Throws DataValidateException when the buffer holds no number.
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            // The amount falls back to 0 when it cannot be parsed: "12.5" gives 12.5, "abc" gives
            // 0.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));

            // The save service receives the number in head field tbNo and the new line as the only
            // row.
            ServiceSign svr = FinanceServices.SvrTranCPBill.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "新增成功！");
            }
            return new RedirectPage(this, String.format("FrmTranCPBill.modify?tbNo=%s", tbNo));
        }
    }

    public IPage showAmountIncurred() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", "应付账款汇总表");
        // The title always reads "增加", whatever type is chosen.
        header.setPageTitle(String.format("本期发生额(%s)", "增加"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        // 建立帮助内容
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定供应商的本期发生额（增加或减少）");

        // Amount-incurred detail for a supplier and month range, filtered by type 0 (增加) or 1
        // (减少).
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showAmountIncurred")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAmountIncurred");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Unlike the other detail pages, the default current month is not written back to the
            // buffer.
            if (Utils.isEmpty(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            // objType presets the type option before readAll; when empty, no option is preset.
            String objType = jspPage.getValue(buff, "objType");

            BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);

            String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("0", "增加");
            objTypeMap.put("1", "减少");
            OptionField objTypeField = new OptionField(search, "类型", "ObjType_");
            objTypeField.copyValues(objTypeMap);
            search.current().setValue(objTypeField.getField(), objType);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataRow headIn = search.current();

            // The search row, with supplier, widened dates and ObjType_, goes to
            // showAmountIncurred.
            ServiceSign svr = FinanceServices.SvrTranCPBill.showAmountIncurred.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine totalSection = new UISheetLine(toolbar);
            // Sums OriAmount_ over all rows for the toolbar.
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
            }
            totalSection.setCaption("数据合计");
            new StrongItem(totalSection).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 设置默认样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle.getIt());

                VuiBlock2201 dateBlock = new VuiBlock2201(chunk);
                dateBlock.slot0(chunkStyle.getString2("对账日期", "TBDate_"));

                dateBlock.slot1(commonStyle.getCustomRowString("单据编号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                VuiBlock2201 typeBlock = new VuiBlock2201(chunk);
                typeBlock.slot0(chunkStyle.getString2("业务类型", "TBType_"));
                typeBlock.slot1(commonStyle.getCustomRowString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString2("备注", "OriAmount_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);

                new ItField(grid);
                new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                new DateField(grid, "对账日期", "TBDate_", 5);
                new StringField(grid, "摘要", "Subject_", 6);
                new StringField(grid, "业务类型", "TBType_", 5);
                new TBLinkField(grid, "业务单号", "SrcNo_");
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Delegates request dispatch to the base form's default handler.
        return super.callDefault(funcId);
    }

    /**
     * Excel import page: maps the sheet columns to field codes and registers this form as the
     * handler, so importExecute runs once per row.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("SupName_", "供应商简称");
        page.addColumn("TBDate_", "对账日期");
        page.addColumn("DueDate_", "预估付款日");
        page.addColumn("Subject_", "对账摘要");
        page.addColumn("SrcTB_", "业务单别");
        page.addColumn("SrcNo_", "业务单号");
        // Status_ comes from the "是否生效" column and is copied into the statement head by
        // importData.
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    /**
     * No preparation is needed before rows are processed.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Imports one Excel row: rejects service-center accounts, requires management number and
     * supplier, finds the supplier, checks the source document, then writes under a lock. Every
     * exception becomes a failed ImportResult that carries its message.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            if (ObvoroCommon.isServiceCenter(handle)) {
                return new ImportResult(false, 0, "当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！");
            }
            // A row without ManageNo_ cannot be grouped or locked, so it fails.
            DataCell manageNo = data.bind("ManageNo_");
            if (!manageNo.hasValue()) {
                throw new WorkingException("管理编号不能为空！");
            }

            DataCell supName = data.bind("SupName_");
            if (!supName.hasValue()) {
                throw new WorkingException("供应商不能为空！");
            }

            String code = "";
            // Looks for an enabled supplier by short name first. If none matches, it looks by full
            // name and takes the first match; if that also finds nothing, the row fails with a
            // "does not exist" message.
            EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, where -> where.eq("ShortName_", supName.getString()).eq("Disable_", false));
            if (sup.isEmpty()) {
                code = EntityMany.open(handle, SupInfoEntity.class, where -> where.eq("Name_", supName.getString()).eq("Disable_", false))
                        .isEmptyThrow(() -> new WorkingException(String.format("供应商 %s 不存在！", supName.getString())))
                        .get(0)
                        .getCode_();
            } else {
                code = sup.get().getCode_();
            }

            // verify throws when the source document cannot be imported, so nothing is written for
            // that row.
            verify(handle, data, code);

            // The lock key joins company, file and management number, for example "100:7:M1", so
            // rows of one group in one file wait for each other.
            String lockKey = String.join(":", handle.getCorpNo(), data.getString("file_id_"),
                    data.getString("ManageNo_"));
            DataRow headOut = importData(handle, data, code, supName.getString(), lockKey);

            // Success reports the UID_ of the statement head returned by the import service.
            return new ImportResult(true, headOut.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            // The message of any exception, including those from verify and importData, becomes
            // the row's failure text.
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    /**
     * Nothing to finish after all rows are processed.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
    /**
     * Writes one row under the lock described below. It checks the management number's supplier
     * against earlier rows, builds a one-line DataSet, reuses the statement number already
     * recorded for that management number, and records the new header.
     */
    private DataRow importData(IHandle handle, DataRow data, String code, String name, String key) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // SET with NX returns null when another import for the same company, file and
            // management number holds the key. The caller then waits 100 ms and retries on the
            // same connection, so rows sharing a management number are written one at a time.
            while (redis.set(key, "lock", SetParams.setParams().nx().ex(5)) == null) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            // The expiry is set in the same command as the lock, so the lock lives at most 5
            // seconds even if the finally block never runs. Work that takes longer than that
            // can overlap with a retrying caller.
            try {
                // items is kept on this form instance and keyed by management number. If row 1 of
                // M1 named supplier A and row 2 of M1 names B, row 2 is rejected.
                if (items.get(data.getString("ManageNo_")) != null &&
                        !items.get(data.getString("ManageNo_")).getString("SupName_").equals(name)) {
                    throw new WorkingException("同一管理编号下不允许出现不同的供应商！");
                }

                // Header fields come from the row once, and the body fields become the single
                // line; SupCode_ is the resolved code, not the name in the sheet.
                String[] fields = new String[] { "ManageNo_", "SupName_", "TBDate_", "DueDate_", "Status_" };
                String[] fieldBody = new String[] { "Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_" };
                DataSet dataIn = new DataSet();
                dataIn.head().copyValues(data, fields);
                dataIn.head().setValue("SupCode_", code);
                dataIn.append();
                dataIn.current().copyValues(data, fieldBody);
                // A management number seen before sends its statement number, so the service
                // receives the existing statement rather than a blank number.
                DataRow dr = items.get(data.getString("ManageNo_"));
                if (dr != null) {
                    dataIn.head().setValue("TBNo_", dr.getString("TBNo_"));
                }
                // getHeadOutElseThrow turns a service failure into an exception, which
                // importExecute reports for the row.
                DataRow headOut = FinanceServices.SvrTranCPBill.importExcel.callLocal(handle, dataIn).getHeadOutElseThrow();
                headOut.setValue("SupName_", name);
                // The name is stored on the header so the next row's supplier check can compare
                // against it.
                items.put(data.getString("ManageNo_"), headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                // The lock is released whether the write succeeded or failed.
                redis.del(key);
            }
        }
    }

    /**
     * Confirms the row's source document can go onto a statement. TC documents are checked
     * directly in the database; other kinds must appear in the supplier's candidate list up to
     * today.
     */
    private void verify(IHandle handle, DataRow tbItem, String supCode)
            throws WorkingException, ServiceExecuteException {
        String srcNo = tbItem.getString("SrcNo_");
        // 若为物流作业单，需自行判断通过
        boolean canImport;
        TBType tb = TBType.of(tbItem.getString("SrcTB_"));
        switch (tb) {
            case TC:
                canImport = verifyTC(handle, supCode, srcNo);
                break;
            default:
                // Asks selectSourceToCP for the supplier's candidate documents up to today; the
                // row passes only if SrcNo_ is among them.
                ServiceSign sign = FinanceServices.SvrTranCPBill.selectSourceToCP.callLocal(handle,
                        DataRow.of(
                                "TBDate_To", new FastDate(),
                                "SupCode_", supCode
                        ));
                canImport = sign.getDataOutElseThrow().locate("TBNo_", srcNo);
                break;
        }
        // Any document that fails the check stops the row with a message naming it.
        if (!canImport)
            throw new WorkingException(String.format("业务单据 %s 已导入或不满足生成对账单的条件，请检查！", srcNo));
    }

    /**
     * Checks one logistics arrange-car record, joined to its cargo order by cargo number and
     * company, before it may be imported. Each rule that fails throws with its own message;
     * passing all of them returns true.
     */
    public boolean verifyTC(IHandle handle, String supCode, String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select a.delivery_status_,a.bill_cr_no_,a.bill_cp_no_,a.ar_status_,a.is_receipt_,c.cargo_no_");
        ds.add("from %s a", "p_arrange_car");
        ds.add("inner join %s c on a.cargo_no_=c.cargo_no_ and a.corp_no_=c.corp_no_", "p_cargo_order");
        SqlWhere sqlWhere = ds.addWhere();
        sqlWhere.eq("a.corp_no_", handle.getCorpNo())
                .eq("a.tb_no_", tbNo)
                .build();
        // Only the first matching record is checked; no match means the number does not exist for
        // this company.
        ds.openReadonly();
        if (ds.eof())
            throw new WorkingException(String.format("找不到物流运单 %s 请检查单号是否正确！", tbNo));

        // delivery_status_ must equal 4.
        if (ds.getInt("delivery_status_") != 4)
            throw new WorkingException(String.format("物流运单 %s 未完成！无法进行对账操作！", tbNo));

        // The receivable statement number must already be set, and a payable statement number must
        // not be, which prevents a second import.
        if (!ds.current().hasValue("bill_cr_no_"))
            throw new WorkingException(String.format("物流运单 %s 未生成应收对账单，不允许导入！", tbNo));

        if (ds.current().hasValue("bill_cp_no_"))
            throw new WorkingException(String.format("物流运单 %s 已导入生成对账单，不允许重复导入！", tbNo));

        // ar_status_ 0 and is_receipt_ 1 each block the import.
        if (ds.getInt("ar_status_") == 0)
            throw new WorkingException(String.format("物流运单 %s 未收款，不允许进行应付对账！", tbNo));

        if (ds.getInt("is_receipt_") == 1)
            throw new WorkingException(String.format("物流运单 %s 未收单，不允许进行应付对账！", tbNo));

        return true;
    }

    // 修改应付对账单单头
    public IPage changeCPHead() {
        // Header change page opened by modify's change button: shows the stored header read-only
        // except Remark_, with a reason box and a change button that posts to changeDataHead.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("FrmTranCPBill.modify", "修改对账单");
        header.setPageTitle("变更单头");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更应付对账单单头");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");
            // modify redirects here with the number as TBNo_, so that is the key read.
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到对账单单号！");
                return jspPage;
            }
            // 下载对账单
            ServiceSign callHandle = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (callHandle.isFail()) {
                jspPage.setMessage(callHandle.dataOut().message());
                return jspPage;
            }

            // 显示表单头数据
            DataSet dataOut = callHandle.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            // The form shows the downloaded head. Only Remark_ can be edited; the date is shown
            // read-only.
            form.setRecord(dataOut.head());
            new StringField(form, "对账单号", "TBNo_").setReadonly(true);
            new StringField(form, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            new StringField(form, "供应商简称", "SupName_").setReadonly(true);
            new StringField(form, "预估付款日", "DueDate_").setReadonly(true);
            new DoubleField(form, "本期应付", "Amount_").setReadonly(true);
            new DoubleField(form, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(form, "冲账金额", "BillAmount_").setReadonly(true);
            new StringField(form, "应付类型", "CpBillTypeName_").setReadonly(true);
            new StringField(form, "备注", "Remark_");

            // 底部显示变更原因文本框和按钮
            UIFooter footer = jspPage.getFooter();
            UIDiv uiDiv = new UIDiv(footer);
            // 变更原因
            UIText text = new UIText(uiDiv).setText("变更原因：");
            // Reason text box with id Reason. changeDataHead reads the reason from the request
            // parameter opera.
            UITextBox memo = new UITextBox(text);
            memo.setId("Reason");
            footer.addButton("变更", String.format("javascript:changeHead('%s', '%s')", form.getId(),
                    "FrmTranCPBill.changeDataHead"));
            // Shows a failure message left by changeDataHead once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 变更应付对账单单头数据
    public IPage changeDataHead() throws IOException {
        // Submits a header change: the new date and remark as new data, the downloaded head as old
        // data, through SvrCpChange.change. On success it opens the resulting change document with
        // a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCpChange.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");
            // The new values form a one-row DataSet; only that row's JSON is sent.
            DataSet newSet = new DataSet();
            newSet.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

            // 下载对账单
            ServiceSign callHandle = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (callHandle.isFail()) {
                buff.setValue("msg", callHandle.message());
                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }
            DataSet oldSet = callHandle.dataOut();
            // 通过服务发起变更
            DataRow headIn = new DataRow();
            // The change request takes its number, bank name and original date from the stored
            // head, not from the request.
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            headIn.setValue("bankName", oldSet.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.head().json());
            headIn.setValue("tb", TBType.CP.name());
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            // Marks the change as a header change (单据头) for the change service.
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

            ServiceSign svr = FinanceServices.SvrCpChange.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }
            DataSet dataOut = svr.dataOut();
            // The success message goes to the change document's buffer, the page the redirect
            // opens.
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this,
                    String.format("FrmCpChange.modify?tbNo=%s", dataOut.head().getString("tbNo")));
        }
    }

    /**
     * Print gate: a draft prints only when report security is off and the CP document options
     * allow draft printing. A print class must be given; then the number, class and return URL are
     * handed to FrmSendPrint through its buffer.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmTranCPBill.modify");) {
            // Status is the ordinal string sent by modify's print link; only the 未生效 value
            // triggers the draft checks.
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCPBill.modify?tbNo=%s", tbNo);
            // 判断该单是否生效，若未生效，则判断打印权限中是否允许未生效打印，若允许，则传递单号进行打印，反之则弹出提示
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                } else {
                    // Asks the document options service whether CP drafts may be printed; a failed
                    // call also blocks printing.
                    ServiceSign ssPrint = AdminServices.TAppTBOptions.GetAllowDraftPrint.
                            callLocal(this, DataRow.of("TB_", TBType.CP.name()));
                    if (ssPrint.isFail()) {
                        buff1.setValue("msg", ssPrint.message());
                        return new RedirectPage(this, url);
                    } else {
                        if (!ssPrint.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }
            // lastUrl lets the print page return to this statement's modify page.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }
        // 页面跳转在缓存关闭之后
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Sign-off action posted from modify's hidden fields: validates the remark and, when signing
     * is enabled, the signature settings, then calls SvrMyWorkFlow.check for the statement line.
     * It returns to modify with the result.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify");) {
            // Hidden fields filled on the modify page: remark, agree flag, statement number and
            // workflow line.
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            //欲被签核的单据编号
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranCPBill.modify";
            //当单据被拒绝且备注为空时，不执行签核操作
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // Refusing ("0") requires a remark; a null or empty remark sends the user back
                // with flowIt, so the sign-off buttons stay.
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            //设定参数
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // Only "0" counts as refusal; "1", any other value or a missing flag count as
            // agreement. TB_ is the number's first two characters, so a number starting with CP
            // gives CP.
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // 启用工作流签名
            if (EnableWorkFlowSign.isOn(this)) {
                // With workflow signatures on, the signature fields are read and checked.
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs the number of days it stays valid; agreeing needs a
                // signature.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                // The signature options travel in the head with the agree flag and remark.
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // The input has one row with the number and line, plus the head built above.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            // Success stores work_flow_ in the modify buffer and returns without flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    /**
     * Sign-off record popup: hides the page header, loads the workflow record for TBNo and lists
     * subject, remark and record text. An empty head shows "暂无签核记录" instead.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        // The number arrives as request parameter TBNo; missing or empty stops the page.
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入对账单号！");
            return jspPage;
        }
        // 从MyWorkFlow中下载
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download
                .callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataRow cdsTranH = dataOut.head();
        // A head with no fields means the statement has no sign-off history.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("对账单号：%s", tbNo));
        UIComponent line2 = new UIComponent(section);
        // Subject_ and Remark_ are HTML-escaped with escapeHtml4 before display.
        new UIText(line2).setText(String.format("%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        // The Remark field, distinct from Remark_, holds the sign-off record text and is placed
        // between two horizontal rules.
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

}
