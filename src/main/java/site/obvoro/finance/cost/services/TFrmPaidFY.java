/*
 * Web form for expense documents of type FY: it searches them, summarises them per expense object,
 * creates, edits, changes status, deletes lines, prints, imports from Excel, exports and signs
 * them in a workflow. Each page only builds a request row or DataSet, calls a local service and
 * renders what comes back; most document reads and writes go through FinanceServices.TAppTranFY
 * (search_FY, searchFYObj, download, modify, append, update_status, updateFlowH_B). Per-user
 * MemoryBuffer entries carry state between requests. The "TFrmPaidFY.modify" buffer holds the
 * current tbNo, which appendBody, deleteBody, saveData and check rely on, and a one-shot msg that
 * modify shows after a redirect. A new document is built in steps: appendStep1, the SelectDeptInfo
 * page, appendStep2, the SelectBankInfo page, appendHead, then modify.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.ColumnDefine;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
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
import site.obvoro.finance.cost.forms.TranFYReport;

/**
 * The annotations register the form under the FrmChargeManage module and the FrmChargeReimbursed
 * submenu, and require the acc.data.input permission. Prototype scope makes Spring create a new
 * instance for each bean lookup. Each public method that returns a page is reached by its function
 * id through _call, for example "TFrmPaidFY.modify" runs modify().
 */
@Webform(module = "FrmChargeManage", group = MenuGroupEnum.日常操作, name = "费用单登记")
@Submenu(order = 11, parent = "FrmChargeReimbursed", subname = "费用登记")
@Description("用于登记各个部门的费用情况")
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-15")
public class TFrmPaidFY extends CustomForm {
    // 查询界面
    @Override
    public IPage execute() throws ServiceExecuteException {
        // Builds the list page: a search form whose values go to search_FY, the result drawn as
        // SSR chunks on phones or as a configurable DataGrid elsewhere, then a total, action links
        // and export links built from the same service call.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        UIFooter footer = jspPage.getFooter();
        // The "增加单据" footer button is only offered when the user's passport for acc.data.input
        // allows append; it starts the three-step creation flow in appendStep1.
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        if (ps.isAppend())
            footer.addButton("增加单据", "TFrmPaidFY.appendStep1");

        UIToolbar toolbar = jspPage.getToolBar(this);
        { // 说明，帮助系统
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("用于登记各个部门的费用情况");
        }
        // This buffer, keyed by the user code and "TFrmPaidFY", is handed to the search form, so
        // submitted criteria can be kept between visits. It is also read for a one-shot msg near
        // the end of the method, and it closes when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // Start values for a first visit: both date ranges are set to today and Status_ to
            // "-2". search.readAll later reads the request and can replace these values.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("DueDate_From", new FastDate());
            current.setValue("DueDate_To", new FastDate());
            current.setValue("Status_", "-2");

            // 显示窗体
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidFY");
            search.dataRow(current);
            search.buffer(buff);

            // Phones get the phone template, and the amount, payee, account, creator and subject
            // blocks use ViewDisplay.默认隐藏. Other clients get the template id class name +
            // "_execute_search_pc" (for example "TFrmPaidFY_execute_search_pc") and
            // ViewDisplay.选择显示 for the same blocks.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getDateRange("付款日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).fixed(search);
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap));
            search.addBlock(style.getDateRange("应付日期", "DueDate_From", "DueDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).fixed(search);
            search.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);
            search.addBlock(style.getCodeName("收款对象", "DeptCode_", new String[]{"showDepartmentDialog"})).display(display);
            search.addBlock(style.getString("付款账户", "BankName_").dialog(new String[]{"showsaBankNameDialog"})).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getCodeName("会计科目", "AccCode_", new String[]{"showAccountEditDialog"})).display(display);

            // Blocks must all be added before loadConfig and readAll, so the stored configuration
            // and the submitted "submit" request can map onto fields that already exist.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search values are copied into a separate row so that TB_ and the amount bounds
            // are added to the service input and not to the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB_", TBType.FY.name());
            // The amount text is split on "~": "100 ~ 500" gives OriAmount_From "100" and
            // OriAmount_To "500". A single value "100" has no "~" and sets no bounds. "100~" also
            // gives one element, because split drops trailing empty strings. "~500" gives an empty
            // From and To "500".
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // On a failed search the page returns with only the service message, so no grid, total
            // or export links are built.
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                // ssr 模式
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // Phone rendering: each record becomes a chunk of three blocks. The first holds
                // the sequence number and a document number with a status mark linking to modify,
                // the second the dates and payee, the third the account, subject and amount.
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL supplier reads TBNo_ from dataOut's current record each time it is
                // called, so each chunk links to modify with its own document number.
                block1.slot1(chunkStyle.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidFY.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString2("付款日期", "TBDate_"));
                block3.slot1(blockStyle.getString2("应付日期", "DueDate_"));
                block3.slot2(blockStyle.getString2("收款对象", "DeptName"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(blockStyle.getString2("付款账户", "BankName_"));
                block4.slot1(blockStyle.getString2("会计科目", "AccName_"));
                block4.slot2(chunkStyle.getCustomString("金额", "OriAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("OriAmount_", -2));
                }));
            } else {
                // DataGrid 模式
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Desktop grid. col8 (update time) and col9 (management number) are kept in
                // variables because they are the optional columns handed to GridColumnsManager
                // below.
                new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidFY.modify");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                });
                new DateField(grid, "付款日期", "TBDate_");
                new DateField(grid, "应付日期", "DueDate_");
                new UserField(grid, "经手人", "SalesCode_", "SalesName_");
                new StringField(grid, "收款对象", "DeptName", 6);
                new StringField(grid, "付款账户", "BankName_", 6);
                new StringField(grid, "会计科目", "AccName_", 6);
                new DoubleField(grid, "金额", "OriAmount_", 4);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 5);
                // 打开备注信息显示
                OperaField opera = new OperaField(grid);
                // The remark column holds a script link that toggles the detail row with id "tr" +
                // recNo + "_1". For the third record the link is
                // javascript:displaySwitchID('tr3_1').
                opera.setWidth(3);
                opera.setField("opera");
                opera.setValue("备注");
                opera.setName("备注");
                opera.setShortName("");
                opera.createUrl((ds, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2);

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);

                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);

                // 根据配置输出表格
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the column layout saved under the key "TFrmPaidFY" (the same owner key
                // setCustomGrid uses) to the optional items passed here.
                gcm.loadFromMongo("TFrmPaidFY", items, true);
                // Lines whose field list, as a string, contains "Remark_" are shown only when the
                // remark is non-empty. Every other line passed here is shown only when CheckRecord
                // is non-empty, so empty sub-rows are not drawn.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    else
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });

                // 根据表头的数量调整备注栏的长度
                // 大屏默认会存在2个固定字段：序号、操作
                int hiddenCount = 2;
                // The remark span is the master field count minus the hidden ones. hiddenCount
                // starts at 2 for the fixed sequence and operation columns, and each column set
                // invisible in the saved layout adds one. With 12 master fields and 3 hidden
                // columns the remark spans 12 - 5 = 7 cells. The check-record line spans all
                // master fields.
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible())
                        hiddenCount++;
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - hiddenCount);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 统计
            { // 合计总金额
                // SumRecord adds OriAmount_ over every record of the returned DataSet, so the
                // total covers the whole search result and not only the rows drawn on the current
                // grid page.
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OriAmount_");
                sum.run();
                new StrongItem(section).setName("总金额").setValue(sum.getDouble("OriAmount_"));
            }

            // 操作所需链接
            {
                // Plugins.attachMenu can add entries for the "execute" function. The custom-grid
                // link is left out on phones, where the grid layout is not used.
                UISheetUrl section = new UISheetUrl(toolbar);
                Plugins.attachMenu(this, section, "execute");
                if (!getClient().isPhone())
                    section.addUrl().setName("表格自定义").setSite("TFrmPaidFY.setCustomGrid");
                {
                    UrlRecord url = section.addUrl();
                    url.setName("导入费用单");
                    url.setSite("TFrmPaidFY.importExcel");
                }
            }
            { // 导出列表
                // Each export link carries the service id and export key of this search call, so
                // the export functions work from the same query. The three entries differ only in
                // the function they call.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                {
                    UrlRecord url = section.addUrl();
                    url.setName("导出费用单").setSite("TFrmPaidFY.export");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
                {
                    UrlRecord url = section.addUrl();
                    url.setName("导出费用明细(旧)").setSite("TFrmPaidFY.exportDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
                { // 导出费用明细（新）
                    UrlRecord url = section.addUrl();
                    url.setName("导出费用明细(新)").setSite("TFrmPaidFY.exportTranDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
            }
            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 分类统计
    public IPage countObjName() {
        // Summary page: adds up FY amounts per expense object over a date range through
        // searchFYObj, and shows the total plus subtotals for suppliers, customers and staff.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidFY", "费用单");
        header.setPageTitle("费用对象统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("按时间范围统计费用单对应费用对象发生的金额");
        }
        // This buffer, "TFrmPaidFY.countObjName", keeps the chosen range; objDetail reads its
        // TBDate_From and TBDate_To so the detail page opens with the same dates.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.countObjName")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidFY.countObjName");
            { // 起始时间
                DateField fdDateFrom = new DateField(search, "起始时间", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The start value is the first day of the current month, and the end value below
                // is today; readAll can replace both with submitted or buffered values.
                search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            }
            { // 截止时间
                DateField fdDateTo = new DateField(search, "截止时间", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());
            }
            { // 费用类型选择
                // ObjType_ codes: an empty value means all types, "0" supplier, "1" customer, "2"
                // staff. The same codes choose the link targets and the subtotals further down.
                OptionField fdObjType = new OptionField(search, "费用类型", "ObjType_");
                fdObjType.put("", "所有");
                fdObjType.put("0", "供应商");
                fdObjType.put("1", "客户");
                fdObjType.put("2", "员工");
            }
            { // 搜索名称
                new StringField(search, "费用对象", "SearchText_");
            }
            { // 查询按钮
                new ButtonField(search.getButtons(), "查询", "submit", "search");
            }
            search.readAll();

            // 发起服务
            ServiceSign svr = FinanceServices.TAppTranFY.searchFYObj.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "费用对象", "ObjName", 5);
            // The object name links by type: 0 opens SupInfo, 1 opens CusInfo, and any other value
            // opens FrmStaffMan.modify. Each passes ObjCode_ as code.
            col1.setShortName("").createUrl((ds, url) -> {
                int objType = ds.getInt("ObjType_");
                switch (objType) {
                    case 0:
                        url.setSite("SupInfo");
                        break;
                    case 1:
                        url.setSite("CusInfo");
                        break;
                    default:
                        url.setSite("FrmStaffMan.modify");
                        break;
                }
                url.putParam("code", ds.getString("ObjCode_"));
            });
            // The radio labels are matched by position, so ObjType_ 0, 1 and 2 show as 供应商, 客户 and
            // 员工.
            RadioField col2 = new RadioField(grid, "费用类型", "ObjType_", 4);
            col2.add("供应商", "客户", "员工");
            DoubleField col3 = new DoubleField(grid, "金额", "OriAmount_");
            // The operation link passes the row's object code and type to objDetail, which uses
            // them to resolve the name and filter documents.
            OperaField opera = new OperaField(grid);
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPaidFY.objDetail");
                url.putParam("objCode", ds.getString("ObjCode_"));
                url.putParam("objType", ds.getString("ObjType_"));
            });

            // phone 横屏
            if (getClient().isPhone()) {
                // On phones the grid is drawn as two lines per record: sequence, name and link on
                // the first, then type and amount as a small table.
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // 统计
            double supAmount = 0;
            double cusAmount = 0;
            double staffAmount = 0;
            double total = 0;
            // first() resets the position so the fetch loop visits every record. Any ObjType_
            // other than 0 or 1 is counted as staff, so total always equals the three subtotals.
            // Rows (0, 100), (1, 50), (2, 30) give 180 = 100 + 50 + 30.
            dataOut.first();
            while (dataOut.fetch()) {
                total += dataOut.getDouble("OriAmount_");
                int objType = dataOut.getInt("ObjType_");
                switch (objType) {
                    case 0:
                        supAmount += dataOut.getDouble("OriAmount_");
                        break;
                    case 1:
                        cusAmount += dataOut.getDouble("OriAmount_");
                        break;
                    default:
                        staffAmount += dataOut.getDouble("OriAmount_");
                        break;
                }
            }
            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(total);
            new StrongItem(section).setName("供应商").setValue(supAmount);
            new StrongItem(section).setName("客户").setValue(cusAmount);
            new StrongItem(section).setName("员工").setValue(staffAmount);
        }

        return jspPage;
    }

    // 明细查询
    public IPage objDetail() {
        // Lists the FY documents of one expense object, found by code and type from the summary
        // link, within a date range and optionally for one document number.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidFY", "费用单");
        header.addLeftMenu("TFrmPaidFY.countObjName", "费用对象统计");
        header.setPageTitle("统计明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询费用对象所发生的费用单明细");
        }
        // The range comes from the summary page's buffer. A missing start falls back to the first
        // day of this month, a missing end to today.
        String beginDate = null;
        String endDate = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidFY.countObjName")) {
            beginDate = jspPage.getValue(buff, "TBDate_From");
            endDate = jspPage.getValue(buff, "TBDate_To");
            if (Utils.isEmpty(beginDate))
                beginDate = new FastDate().toMonthBof().getDate();
            if (Utils.isEmpty(endDate))
                endDate = new FastDate().getDate();
        }
        // This page keeps its own buffer, "TFrmPaidFY.objDetail"; objCode and objType are read
        // through jspPage.getValue with it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.objDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidFY.objDetail");
            { // 起始时间
                DateField fdDateFrom = new DateField(search, "起始时间", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                search.current().setValue(fdDateFrom.getField(), beginDate);
            }
            { // 截止时间
                DateField fdDateTo = new DateField(search, "截止时间", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), endDate);
            }
            // 费用对象
            String objCode = jspPage.getValue(buff, "objCode");
            // The display name is looked up in a batch cache for the object type: short name for
            // suppliers and customers, name for staff. An unmatched type leaves objName empty.
            String objType = jspPage.getValue(buff, "objType");
            String objName = "";
            switch (objType) {
                case "0": {// 供应商
                    BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                    objName = sl.getOrDefault(SupInfoEntity::getShortName_, objCode);
                    break;
                }
                case "1": {// 客户
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    objName = cl.getOrDefault(CusInfoEntity::getShortName_, objCode);
                    break;
                }
                case "2": { // 员工
                    BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
                    objName = phrBatch.getOrDefault(PhrEntity::getName_, objCode);
                    break;
                }
            }
            // When no name resolves, both code and name become "(空)", so the query below then
            // filters on ObjCode_ "(空)".
            if (Utils.isEmpty(objName)) {
                objCode = "(空)";
                objName = "(空)";
            }
            StringField fdObjName = new StringField(search, "费用对象", "ObjName");
            fdObjName.setReadonly(true);
            // The name field is read-only; its value is written to both the form row and this
            // page's buffer.
            search.current().setValue(fdObjName.getField(), objName);
            search.getBuffer().setValue(fdObjName.getField(), objName);
            { // 单据编号
                new StringField(search, "费用单号", "TBNo_").setAutofocus(true);
            }
            { // 查询按钮
                new ButtonField(search.getButtons(), "查询", "submit", "search");
            }
            search.readAll();

            // 发起服务
            DataRow headIn = new DataRow();
            // The service input is the form row plus type FY, Status_ TBStatusEnum.未生效 and the
            // object code, all sent to search_FY.
            headIn.copyValues(search.current());
            headIn.setValue("TB_", TBType.FY.name());
            headIn.setValue("Status_", TBStatusEnum.未生效);
            headIn.setValue("ObjCode_", objCode);
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((ds, url) -> {
                url.setSite("TFrmPaidFY.modify");
                url.putParam("tbNo", ds.getString("TBNo_"));
            });
            // 单据日期
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            // 经手人
            UserField col3 = new UserField(grid, "经手人", "SalesCode_", "SalesName_");
            StringField col4 = new StringField(grid, "收款对象", "DeptName", 6);
            StringField col5 = new StringField(grid, "付款账户", "BankName_", 6);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 2);

            // phone 横屏
            if (getClient().isPhone()) {
                // Phone layout spreads each record over four lines. Elsewhere the remark sub-row
                // is shown only for a non-empty remark and spans every master column.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // 调整备注位置
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
        }
        return jspPage;
    }

    // 修改
    public IPage modify() {
        // Edit or view page for one document. It loads the document, builds the head form and
        // status buttons, applies a submitted button, reloads, and then sets what can be edited
        // from the reloaded status.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidFY", "费用单");
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidFY.modify")) {
            // 取出缓存内容（单号）
            String tbNo = jspPage.getValue(buff, "tbNo");
            // tbNo is read through jspPage.getValue with the "TFrmPaidFY.modify" buffer, the same
            // buffer appendBody, deleteBody, saveData and check use to find the current document.
            // An empty value stops the page with a message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的费用单单号！");
                return jspPage;
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/TFrmPaidFY_modify.js");

            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 取出单头数据
            ServiceSign svr = FinanceServices.TAppTranFY.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
            // This first download must succeed: its status decides which value the revoke button
            // gets, and a save needs the full head and body to send back to modify.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            initHeadFields(search);

            // bt0 保存按钮单据状态：未生效（或者有提交结果时用于区分保存按钮被点击下）
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // All four buttons share the name "status" and differ in data. bt0 sends "save", bt1
            // and bt2 send the ordinals of 已生效 and 已作废, and bt3 sends the ordinal of 已送签 or 未生效.
            // bt0 and bt2 are plain buttons whose clicks go to page scripts.
            bt0.setType("button").setOnclick("saveTran('TFrmPaidFY.saveData',this)");
            // bt1 生效按钮单据状态：已生效
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            // bt2 作废按钮单据状态：已作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // bt3 撤销按钮单据状态：未生效（此按钮根据单据状态显示）
            ButtonField bt3;
            // For a document already 已送签, revoke carries that ordinal and takes the updateFlowH_B
            // branch below. In any other status it carries the 未生效 ordinal and goes through
            // update_status.
            if (dataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签)
                bt3 = new ButtonField(search.getButtons(), "撤销", "status",
                        String.valueOf(TBStatusEnum.已送签.ordinal()));
            else
                bt3 = new ButtonField(search.getButtons(), "撤销", "status",
                        String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            ButtonField submit = search.readAll();

            // 读取界面输入数据
            if (submit != null) {
                // readAll returns the clicked button, or null on a plain visit. For "save", the
                // head form values are copied onto the downloaded set and the whole set is sent to
                // modify; on success the returned head is merged back.
                if ("save".equals(submit.getData())) {
                    // 调用修改服务修改费用单单头
                    dataOut.head().copyValues(search.current());
                    ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
                    if (svr2.isFail())
                        jspPage.setMessage(svr2.message());
                    else {
                        jspPage.setMessage("保存成功!");
                        dataOut.head().copyValues(svr2.dataOut().head());
                    }
                } else {
                    // Every non-save value is an ordinal string made by the buttons above, so
                    // Integer.valueOf turns it back into a TBStatusEnum ordinal.
                    int updateStatus = Integer.valueOf(submit.getData());
                    // Withdrawing a submitted document calls updateFlowH_B with only TBNo_, and
                    // the result message names the clicked button.
                    if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                        LocalService svr2 = new LocalService(this, FinanceServices.TAppTranFY.updateFlowH_B.id());
                        svr2.dataIn().head().setValue("TBNo_", tbNo);
                        if (!svr2.exec()) {
                            updateStatus = dataOut.head().getInt("Status_");
                            jspPage.setMessage(
                                    String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                        } else
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    } else {
                        // Other status changes send Status_ and TBNo_ to update_status. If the
                        // result head has WorkFlow_, the document has gone into a workflow: the
                        // message goes into the buffer and the page redirects to itself with tbNo,
                        // so the reload below picks up the new state.
                        LocalService svr2 = new LocalService(this, FinanceServices.TAppTranFY.update_status.id());
                        DataRow headIn2 = svr2.dataIn().head();
                        headIn2.setValue("Status_", updateStatus);
                        headIn2.setValue("TBNo_", tbNo);
                        if (!svr2.exec())
                            jspPage.setMessage(
                                    String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                        else if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "TFrmPaidFY.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // 重新读取费用单单头
            LocalService svr2 = new LocalService(this, FinanceServices.TAppTranFY.download.id());
            // The document is always downloaded again after any action, successful or not, so the
            // form, grid and total show what the service stored and not the posted values.
            DataRow headIn2 = svr2.dataIn().head();
            headIn2.setValue("TBNo_", tbNo);
            headIn2.setValue("TB_", TBType.FY.name());
            if (!svr2.exec()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            dataOut = svr2.dataOut();
            // 更新 search 的显示
            search.setRecord(dataOut.head());
            // From here on, status comes from the reloaded head and decides the title, buttons,
            // editable columns, delete column, workflow parts and links.
            TBStatusEnum status = search.current().getEnum("Status_", TBStatusEnum.class);
            // The page script gets the status ordinal and, through initTran, the auto-save
            // interval that TranAutoSave returns for this user.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Lines can only be added while the document is 未生效; the footer button opens the
            // hidden append dialog built further down.
            if (status == TBStatusEnum.未生效)
                footer.addButton("增加", "javascript:appendFY()");

            // While 未生效 the page keeps save, effective and void and drops revoke. In any other
            // status only revoke stays, and 已作废 drops that too. A 已生效 document therefore shows
            // only 撤销, which sends the 未生效 ordinal.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改费用单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看费用单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废)
                    search.getButtons().remove(bt3);
            }

            // The grid sits inside a form posting to TFrmTranBC.deleteBody. When the document is
            // 已送签, the hidden isAgree, flowRemark, flowIt and flowTBNo fields are added; check()
            // reads these exact request parameters.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            if (status == TBStatusEnum.已送签) {
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
            }

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all body lines of a document on one page, so edits and
            // the total refer to the same rows.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            // Subject, amount and remark are editable only while the document is 未生效.
            StringField col1 = new StringField(grid, "摘要", "Subject_", 20);
            col1.setReadonly(status != TBStatusEnum.未生效);

            DoubleField col2 = new DoubleField(grid, "金额", "OriAmount_", 4);
            col2.setReadonly(status != TBStatusEnum.未生效);

            StringField col3 = new StringField(grid, "备注", "Remark_", 12);
            col3.setReadonly(status != TBStatusEnum.未生效);

            OperaField fdDelete = null;
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                // Each delete link passes the line's It_ to the page script with the deleteBody
                // function, for example deleteAlter('TFrmPaidFY.deleteBody',3).
                fdDelete.createUrl((ds, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmPaidFY.deleteBody',%s)", ds.getInt("It_")));
                });
            }

            if (getClient().isPhone()) {
                col1.createText((ds, html) -> {
                    // On phones the cells become raw input elements. Subject and remark go through
                    // encodeAttribute because they sit in single-quoted attributes. data-amount_
                    // holds Gson JSON such as {"It_":"3"}, which is safe inside single quotes. In
                    // the remark template %% becomes a literal 50% after formatting.
                    String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", ds.getString("It_"));
                    html.println(input, encodeAttribute(ds.getString("Subject_")), new Gson().toJson(map));
                });
                col2.createText((ds, html) -> {
                    String input = "<input type='text' role='OriAmount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", ds.getString("It_"));
                    html.println(input, ds.getDouble("OriAmount_"), new Gson().toJson(map));
                });
                col3.createText((ds, html) -> {
                    String input = "<input type='text' role='Remark_' style='width: 50%%' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", ds.getString("It_"));
                    html.println(input, encodeAttribute(ds.getString("Remark_")), new Gson().toJson(map));
                });

                // fdDelete exists only in the 未生效 case, so the first phone line includes it only
                // then.
                if (status == TBStatusEnum.未生效)
                    grid.addLine().addItem(it, col1, fdDelete);
                else
                    grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3);
            }

            // 流程签核
            String flowIt = getRequest().getParameter("flowIt");
            // 已送签时加入签核按钮
            if (status == TBStatusEnum.已送签) {
                // flowIt comes from the request. For a 已送签 document the signing CSS and scripts
                // are loaded, and WorkflowConfig adds the sign buttons aimed at TFrmPaidFY.check.
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmPaidFY.check");
            }

            { // 合计总金额
                UIToolbar toolbar = jspPage.getToolBar(this);
                // The total adds OriAmount_ over all body lines of the reloaded document. Its
                // element id totalAmount lets page scripts reach the value.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OriAmount_");
                sum.run();
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                new StrongItem(section).setName("总金额").setValue(sum.getDouble("OriAmount_"))
                        .setId("totalAmount");

                // 操作链接
                if (dataOut.size() > 0) {
                    // Links appear only when the document has body lines. The print link carries
                    // tbNo, status, type and the export and print class names that sendPrint
                    // forwards.
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    // 添加打印相关的操作链接
                    UrlRecord url = section2.addUrl();
                    url.setName("打印报表");
                    url.setSite("TFrmPaidFY.sendPrint");
                    url.putParam("tbNo", tbNo);
                    url.putParam("status", dataOut.head().getString("Status_"));
                    url.putParam("tb", TBType.FY.name());
                    url.putParam("class", "TExportPaidFY");
                    url.putParam("printClassName", "TRptPaidFY");

                    PassportRecord ps = new PassportRecord(this, "acc.data.input");
                    // Voucher links need 已生效 status and execute permission. With no ToAccNo_ yet,
                    // FinanceTools builds a link to the source records for this document and date.
                    // Otherwise the link opens the voucher numbered accNo + "-1", so "AB12"
                    // becomes "AB12-1".
                    if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                        String accNo = dataOut.head().getString("ToAccNo_");
                        if (Utils.isEmpty(accNo)) {
                            FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                            UrlRecord url2 = FinanceTools.FrmSourceRecordsUrl(TBType.FY.name(), tbNo, tbDate, tbDate);
                            section2.addUrl(url2);
                        } else {
                            url = section2.addUrl();
                            url.setName("查看会计凭证");
                            url.setSite("TFrmAccBook.modify");
                            url.putParam("tbNo", String.format("%s-1", accNo));
                            url.setTarget("TFrmAccBook.modify");
                        }
                    }
                    // For a 已送签 document a link calls showFlowRecord in the page with this tbNo.
                    if (status == TBStatusEnum.已送签) {
                        section2.addUrl().setName("查看签核记录").setSite(
                                String.format("javascript:showFlowRecord('%s')", tbNo));
                    }
                }
            }

            // 信息提示
            String msg = jspPage.getValue(buff, "msg");
            // msg holds messages left by update_status routing, sendPrint and check before they
            // redirect here. It is shown once and cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 追加弹出对话框
            jspPage.appendContent(html -> {
                // Hidden dialog for the 增加 button: it posts a required amount field to appendBody.
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='TFrmPaidFY.appendBody'>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            {// 加入签核弹出窗口
                // Hidden dialog for the sign remark; its confirm button calls submitCheck with
                // TFrmPaidFY.check.
                jspPage.appendContent(html -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmPaidFY.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // ObvoroCommon.workFlowAltert gets the page and this buffer, where check() stores
            // work_flow_ after a successful sign. When it returns a page, that page is shown
            // instead of this one.
            UICustomPage flowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (flowPage != null)
                return flowPage;
            // 保留在当前页
            return jspPage;
        }
    }

    public void exportPdf() throws DocumentException, IOException {
        // Writes a PDF straight to the response and returns nothing. getDetailData is called with
        // TBNo_ and FTB_ set to FY.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        // On success TranFYReport renders the service data. On failure ExportPdf writes the
        // service message into the PDF.
        if (svr.exec("TBNo_", tbNo, "FTB_", TBType.FY.name())) {
            TranFYReport export = new TranFYReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void initHeadFields(UIFormHorizontal search) {
        // TB_ and Status_ are hidden fields, so the type and status travel with every submit.
        // Number, payee, bank, item and amount are read-only. OriAmount_ reflects the body lines,
        // which modify edits in the grid.
        new StringField(search, "单别", "TB_").setValue(TBType.FY.name()).setHidden(true);
        new StringField(search, "单据状态", "Status_").setHidden(true);
        new StringField(search, "费用单号", "TBNo_").setReadonly(true);

        new DateField(search, "应付日期", "DueDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        new DateField(search, "付款日期", "TBDate_")
                .setDialog(DialogConfig.showDateDialog())
                .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        new CodeNameField(search, "收款对象", "DeptCode_")
                .setNameField("DeptName")
                .setDialog("showDepartmentDialog")
                .setReadonly(true);
        new StringField(search, "付款账户", "BankName_").setReadonly(true).setDialog("showsaBankNameDialog");
        new CodeNameField(search, "会计科目", "AccCode_")
                .setNameField("AccName_").setDialog("showAccountEditDialog");
        CodeNameField fdAccCodeEnter = new CodeNameField(search, "项目名称", "ItemCode_");
        fdAccCodeEnter.setNameField("ItemName_");
        fdAccCodeEnter.setDialog(DialogConfig.accountingItemDialog());
        fdAccCodeEnter.setReadonly(true);
        new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
        new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_")
                .setDialog(DialogConfig.showUserDialog());
        new StringField(search, "备注", "Remark_");

        new StringField(search, "管理编号", "ManageNo_");

        // The ObjType_ and ObjCode_ fields are added only when the company number equals "204012";
        // other companies never see or submit them.
        if ("204012".equals(getCorpNo())) {
            {// 费用类型（0：供应商；1：客户；2：员工）
                OptionField fdCredit_ = new OptionField(search, "费用类型", "ObjType_");
                fdCredit_.put("0", "供应商").put("1", "客户").put("2", "员工");
            }
            {// 费用对象
                new CodeNameField(search, "费用对象", "ObjCode_").setNameField("ObjName")
                        .setDialog(DialogConfig.showSupDialog()).setReadonly(true);
            }
        }

        { // 输入信息
            // Update and creation users are display-only; the service fills them.
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
        }
    }

    public IPage appendBody() throws DataValidateException {
        // Adds one body line with the posted amount to the document in the modify buffer, saves
        // the whole set through modify, and redirects back to modify.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidFY.modify")) {
            // 取出缓存内容（单号）
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws the DataValidateException when the buffer has no tbNo, so nothing is
            // downloaded or saved.
            DataValidateException.stopRun("缓存出错，找不到费用单号！", "".equals(tbNo));
            // 读取单据数据
            ServiceSign svr = FinanceServices.TAppTranFY.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 加入数据并保存
            dataOut.append();
            // The new line's It_ is its record number after append, which equals the row count:
            // with 3 existing lines it gets 4.
            dataOut.setValue("It_", dataOut.recNo());
            // The amount uses Utils.strToDoubleDef with 0 as default, so a missing or non-numeric
            // value such as "abc" adds a line of 0.
            dataOut.setValue("OriAmount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            dataOut.setValue("Final_", false);
            // 调用修改服务修改费用单
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            // A failed save throws, so the error surfaces as a DataValidateException and the
            // redirect back to modify is skipped.
            if (svr2.isFail()) {
                throw new DataValidateException(svr2.message());
            } else {
                jspPage.setMessage("保存成功!");
                dataOut.head().copyValues(svr2.dataOut().head());
            }
            return new RedirectPage(this, "TFrmPaidFY.modify");
        }
    }

    public IPage deleteBody() throws IOException, DataValidateException {
        // Endpoint for the page's delete script. It writes a ResultMessage to the response and
        // returns null, so no page is rendered on that path.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidFY.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The line is chosen by the request parameter it, matched against It_. When no line
            // matches, nothing is deleted but the set is still sent to modify.
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun("缓存出错，找不到费用单号！", "".equals(tbNo));
            // 读取单据数据
            ServiceSign svr = FinanceServices.TAppTranFY.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 定位并删除
            if (dataOut.locate("It_", it))
                dataOut.delete();
            // 调用修改服务修改费用单
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            // The message tells success and failure apart.
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功!");
            }
        }
        // The result flag is set true after both the success and the failure message.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    public String saveData() throws IOException {
        // Auto-save endpoint for the modify page. The script posts the head and edited lines as a
        // DataSet JSON in the data parameter, and the reply is a ResultMessage written to the
        // response.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidFY.modify")) {
            // Unlike the page methods, the number is read from the buffer only, so saving always
            // targets the document modify last opened.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 取出单头
        ServiceSign svr1 = FinanceServices.TAppTranFY.download
                .callLocal(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.FY.name()));
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        // Posted head values are copied over the downloaded head, and the downloaded body supplies
        // every body field the post does not carry.
        DataSet dataOut = svr1.dataOut();
        // 拷贝单头数据
        dataOut.head().copyValues(dataSet.head());

        // 拷贝单身数据
        FieldDefs defs = new FieldDefs();
        // Only It_, Subject_, OriAmount_ and Remark_ are copied into each line, so other body
        // fields keep the values from the download.
        for (String code : Arrays.asList("It_", "Subject_", "OriAmount_", "Remark_"))
            defs.add(code);
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        // Only a successful modify sets the result flag true.
        ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
        if (svr2.isFail()) {
            rm.setMessage(svr2.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // 追加费用单（第1步）
    public IPage appendStep1() {
        // Clears the "TFrmPaidFY.append" buffer so a dept or bank code from an earlier, unfinished
        // creation cannot carry into this one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectDeptInfo")) {
            // Configures the shared department picker: its title, the prior page, and appendStep2
            // as the next step.
            buff.setValue("selectTitle", "第1步：选择收款对象");
            buff.setValue("proirPage", "TFrmPaidFY");
            buff.setValue("selectTarget", "TFrmPaidFY.appendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    // 追加费用单（第2步）
    public IPage appendStep2() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.append")) {
            // The chosen department code is read with getValue and stored in the append buffer,
            // where appendHead reads it.
            buff.setValue("deptCode", jspPage.getValue(buff, "deptCode"));
        }

        // Configures the bank picker the same way, with appendHead as the next step.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectBankInfo")) {
            buff.setValue("selectTitle", "第2步：选择付款账户");
            buff.setValue("proirPage", "TFrmPaidFY.appendStep1");
            buff.setValue("selectTarget", "TFrmPaidFY.appendHead");
        }
        return new RedirectPage(this, "SelectBankInfo");
    }

    // 追加费用单（第3步：建立单头）
    public IPage appendHead() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // Creates the document head: bank name from the chosen code, the stored department, today
        // for both dates, the current user as sales code, rate 1, CNY, status 未生效, amount 0 and
        // the company's ACC_4100_1000 account.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.append")) {
            // 请求服务建立1笔费用单头
            DataRow headIn = new DataRow();
            // The bank picker's choice is read under the key "code"; getBankName throws
            // WorkingException when the bank lookup fails.
            String bankCode = jspPage.getValue(buff, "code");
            headIn.setValue("BankName_", getBankName(bankCode));

            String deptCode = jspPage.getValue(buff, "deptCode");
            headIn.setValue("DeptCode_", deptCode);

            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("DueDate_", new FastDate());
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TB_", TBType.FY.name());
            headIn.setValue("Status_", TBStatusEnum.未生效);
            headIn.setValue("Final_", false);
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("OriAmount_", 0);

            ServiceSign svr = FinanceServices.TAppTranFY.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 跳转到修改界面
            String tbNo = dataOut.head().getString("TBNo_");
            // The number the append service returns is put in the URL, so modify reads it through
            // getValue.
            return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s", tbNo));
        }
    }

    // 输出到 HTML 属性值时进行转义
    private static String encodeAttribute(String text) {
        // A null input returns null. & is replaced first so the entities added later are not
        // escaped again: "R&D <x>" becomes "R&amp;D &lt;x&gt;", and a single quote becomes &#39;.
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 获取账户名称
    private String getBankName(String bankCode) throws WorkingException {
        // The bank is looked up by Code_; a failed call throws WorkingException with the service
        // message, otherwise Name_ of the current result record is returned.
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, DataRow.of("Code_", (Object) bankCode));

        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        return dataOut.getString("Name_");
    }

    // 从Excel导入批量费用单
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Upload page for batch creation. The same page renders the file form, serves the template
        // download and runs the import, depending on which button value comes in with the request.
        UICustomPage jspPage = new UICustomPage(this);
        { // 表头
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmPaidFY", "费用单");
            header.setPageTitle("从Excel文件导入");
        }
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // multipart/form-data is needed so ImportExcel can read the uploaded file from the
        // request.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        { // 提示信息
            new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
            new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
            UITextBox input = new UITextBox(form);
            input.setType("file");
            input.setId("file1");
            input.setName("file1");
        }
        { // 按钮
            {// 获取模板按钮
                // Each button is made without an owner and then attached to the form. Its data
                // "true" and its id become the head fields exportTemplate and importFile that are
                // tested below.
                ButtonField btn1 = new ButtonField(null, null, null);
                btn1.setOwner(form);
                btn1.setData("true").setName("下载模版").setId("exportTemplate");
            }
            {// 导入处理按钮
                ButtonField btn2 = new ButtonField(null, null, null);
                btn2.setOwner(form);
                btn2.setData("true").setName("导入").setId("importFile");
            }
        }
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPaidFY.importExcel");
            imp.init();

            // The template request writes the template to the response and returns null, so no
            // page is drawn after it.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // 下载模板
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 读取导入信息
                DataSet dset = imp.dataSet();
                // An empty dataSet means no file came with the import request.
                if (dset.eof())
                    jspPage.setMessage("请先选择需要导入的文件！");
                else {
                    // Rows from every uploaded file are grouped by ManageNo_. The first row of a
                    // management number sets that group's head fields, and every row adds one body
                    // line. Rows M1, M1, M2 give two documents: M1 with two lines, M2 with one.
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "DueDate_", "TBDate_",
                                        "DeptCode_", "DeptName", "BankName_", "RemarkH_", "SalesCode_", "SellsName");
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();

                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("OriAmount_", data.getString("OriAmount_"));
                            // The Excel column RemarkB_ becomes the line's Remark_; RemarkH_ stays
                            // in the head for the document remark.
                            dataIn.setValue("Remark_", data.getString("RemarkB_"));
                            dataIn.post();
                        }
                    }
                    // Each group is created separately. A failure only adds a message naming its
                    // management number and does not stop the rest. HashMap iteration sets no
                    // fixed order for the groups.
                    for (String key : items.keySet()) {
                        try {
                            appendFY(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form)
                                    .setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", key, e.getMessage()));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // ColumnValidateException gives a zero-based column, shown plus one, so column 0
            // appears as 第1列.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 新增费用单
    private void appendFY(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            WorkingException, ServiceExecuteException {

        // Checks that the bank account exists by Name_. SearchText_ is added only when the name
        // has no "*". An empty result throws WorkingException, so the group is not created.
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        if (!data.head().getString("BankName_").contains("*"))
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        ServiceSign svr2 = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        if (svr2.dataOut().eof()) {
            throw new WorkingException(String.format("收款账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }

        // The department code must also resolve, or the group fails with a message naming the
        // code.
        ServiceSign svr3 = PdmServices.TAppDept.Download.callLocal(this,
                DataRow.of("Code_", data.head().getString("DeptCode_")));
        if (svr3.isFail()) {
            throw new WorkingException(svr3.message());
        }
        if (svr3.dataOut().eof()) {
            throw new WorkingException(String.format("部门代码：%s 不存在，请核查！", data.head().getString("DeptCode_")));
        }

        // The sales check fails only when SalesCode_ is filled, differs from the importing user,
        // and SellsName differs from the name UserList holds for that code. A blank code, the
        // user's own code, or a matching name passes.
        if (!Utils.isEmpty(data.head().getString("SalesCode_"))
                && !this.getUserCode().equals(data.head().getString("SalesCode_"))
                && !data.head().getString("SellsName").equals(UserList.getName(data.head().getString("SalesCode_"))))
            throw new WorkingException(String.format("经手人 %s 与系统经手人不一致，请核查！", data.head().getString("SellsName")));
        // The head gets fixed defaults (status 未生效, rate 1, CNY, the ACC_4100_1000 account with
        // its label, a new update key, the current user and company) plus the imported dates,
        // department, bank, sales person, management number and remark.
        DataSet body = new DataSet();
        DataRow head = body.head();
        head.setValue("TB_", TBType.FY.name());
        head.setValue("DeptCode_", data.head().getString("DeptCode_"));
        head.setValue("BankName_", data.head().getString("BankName_"));
        head.setValue("DueDate_", data.head().getFastDate("DueDate_"));
        head.setValue("SalesCode_", data.head().getString("SalesCode_"));
        head.setValue("SellsName_", data.head().getString("SellsName"));
        head.setValue("AppUser_", this.getUserCode());
        head.setValue("ExRate_", 1);
        head.setValue("TB_", TBType.FY.name());
        head.setValue("Status_", TBStatusEnum.未生效);
        head.setValue("AppDate_", new Datetime());
        head.setValue("Final_", false);
        head.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
        head.setValue("AccName_", "营业费用-未分类");
        head.setValue("UpdateKey_", Utils.newGuid());
        head.setValue("UpdateUser_", this.getUserCode());
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("UpdateDate_", new Datetime());
        head.setValue("TBDate_", data.head().getFastDate("TBDate_"));
        head.setValue("Currency_", "CNY");
        head.setValue("ManageNo_", data.head().getString("ManageNo_"));
        head.setValue("Remark_", data.head().getString("RemarkH_"));

        double oriAmount = 0;
        data.first();
        while (data.fetch()) {
            // Each imported row is copied whole into a line, then renumbered. It_ runs from 1 to n
            // in import order, and Final_ is false.
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            body.setValue("Final_", false);
            oriAmount += body.getDouble("OriAmount_");
            body.post();
        }

        // The head amount is the sum of the line amounts: lines of 100.5 and 20 give 120.5.
        head.setValue("OriAmount_", oriAmount);

        ServiceSign svr1 = FinanceServices.TAppTranFY.append.callLocal(this, body);

        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        // The new number from the append service is shown on the upload page.
        new UIText(form)
                .setText(String.format("<p>导入成功！单号为:%s</p>", svr1.dataOut().head().getString("TBNo_")));
    }

    // 表格自定义
    public IPage setCustomGrid() {
        // Opens the shared column editor for the owner key "TFrmPaidFY", the key execute uses when
        // it loads the saved layout.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPaidFY", "费用单");
        page.setOwnerPage("TFrmPaidFY");
        page.setAction("TFrmPaidFY.setCustomGrid");
        page.call();
        return page;
    }

    // 导出当前列表的费用单
    public IPage export() throws WorkingException {
        // Queues an Excel export of the list for function TFrmPaidFY.export; the links from
        // execute carry the service and exportKey parameters.
        return new ExportExcelQueue(this).export("TFrmPaidFY", "TFrmPaidFY.export");
    }

    // 导出费用明细（旧）
    public IPage exportDetail() throws WorkingException {
        // The old detail export also names TAppTranFY.download as the download service.
        return new ExportExcelQueue(this).setDownloadService(new ServiceSign("TAppTranFY.download"))
                .export("TFrmPaidFY", "TFrmPaidFY.exportDetail");
    }

    // 导出费用明细（新）
    public IPage exportTranDetail() throws WorkingException {
        // The new detail export uses the default queue setup with its own function name.
        return new ExportExcelQueue(this).export("TFrmPaidFY", "TFrmPaidFY.exportTranDetail");
    }

    // 打印
    public IPage sendPrint() {
        // Hands printing to FrmSendPrint through its buffer, after checking whether a document
        // that is not yet effective may be printed.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidFY.modify?tbNo=%s", tbNo);
            // Only status equal to the 未生效 ordinal is checked. EnableReportSecurity blocks
            // printing outright; otherwise GetAllowDraftPrint for FY decides. Each refusal leaves
            // msg in the modify buffer and redirects to modify with this tbNo.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidFY.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.FY.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    DataSet dataOut = svr.dataOut();
                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            // The print page reads its command, document, print class, type, source table APDeptH
            // and return page from this buffer.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", getRequest().getParameter("tb"));
            buff.setValue("tableName", "APDeptH");
            buff.setValue("lastUrl", "TFrmPaidFY.modify");

            // Request values are packed as JSON: service, key (stored as exportKey), tbno, tb,
            // status and class (stored as className), plus the print class name used as a key with
            // an empty value.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("tb", getRequest().getParameter("tb"));
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 签核
    public IPage check() {
        // Handles the sign form posted from modify's hidden fields: it validates the input, calls
        // SvrMyWorkFlow.check, and returns to modify with a message or the workflow flag in the
        // modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidFY.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A refusal (isAgree "0") needs a remark. Without one the user goes back to modify,
            // flowIt included, so the sign buttons appear again.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The service input has one row with the document number and flow step. In the head,
            // IsAgree_ is true for any value other than "0", and TB_ is the first two characters
            // of the number: "FY0001" gives "FY".
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));

            // 启用电子签名
            if (EnableWorkFlowSign.isOn(this)) {
                // With electronic signatures on, reuse needs a day count and an approval needs a
                // signature. The signature check applies only when isAgree is exactly "1".
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                // 存入DataSet中
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidFY.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                // A successful sign sets work_flow_ in the modify buffer, which workFlowAltert in
                // modify receives. A failure keeps flowIt in the redirect.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "TFrmPaidFY.modify?tbNo=" + tbNo);
            }
        }
    }

    // 流程签核记录
    public IPage showFlowRecord() {
        // Shows the sign history of one document on a page without its header; page scripts open
        // it by passing the number as TBNo.
        UICustomPage jspPage = new UICustomPage(this);
        // 隐藏头部页面
        jspPage.addScriptCode(html -> {
            // The header is hidden in the browser through jQuery after the page loads.
            html.print("$('header').hide();");
        });

        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入付款单号！");
            return jspPage;
        }
        // The record comes from SvrMyWorkFlow.download by TBNo_; its head holds the subject, the
        // remark and the sign record text.
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();

        // 详细列表
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // A head with no fields means no sign record, so only a message is shown.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        section.setCaption("签核信息");
        {
            UIComponent line = new UIComponent(section);
            new UIText(line).setText(String.format("费用单号：%s", tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));
        }
        {
            UIComponent line = new UIComponent(section);
            // Subject and remark are escaped with escapeHtml4 before they are placed into the page
            // text.
            new UIText(line).setText(String.format("%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Subject_"))));
        }
        {
            UIComponent line = new UIComponent(section);
            new UIText(line).setText(String.format("备注：%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Remark_"))));
        }
        {
            UIComponent line = new UIComponent(section);
            new UIText(line).setText("<hr>签核记录：");
            new UIText(line).setText(cdsTranH.getString("Remark"));
            new UIText(line).setText("<hr>");
        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Each function id, such as "modify" or "saveData", is handed to the inherited default
        // dispatch.
        return super.callDefault(funcId);
    }

}
