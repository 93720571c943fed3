/*
 * Manages item handover documents, which pass items one employee had received on to another
 * employee. execute lists and filters documents through the SvrChargeTranRM search service. A new
 * document takes three requests: appendStep1, then appendStep2, then appendHead. They share the
 * staff picker page and carry the hand-over worker's code between requests in the per-user
 * "FrmChargeTranRM" memory buffer. modify stores the open document number under the
 * "FrmChargeTranRM.modify" buffer key, and saveData, copyBUToRM and deleteBody read it back before
 * rewriting the whole document through the modify service. impFromBU lists receipt lines for
 * import, printPDF renders a document, and a "msg" buffer value carries a result message to the
 * next page shown.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.charge.report.TranRMReport;

/**
 * A web form whose public methods are reached by name; the list page is the entry point, and the
 * other pages link to each other through "FrmChargeTranRM.method" site strings.
 */
@Webform(module = "FrmChargeManage", name = "物品交接单", group = MenuGroupEnum.日常操作)
@Description("将一位员工领用的物品交接给另一位员工")
@Permission("acc.tran.charge.rm")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-15")
public class FrmChargeTranRM extends CustomForm {

    /**
     * Builds the list page in four steps: fill search form defaults, call the search service with
     * the read-back row, render phone cards or a PC grid, then show and clear any pending buffer
     * message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        //右侧菜单栏
        UIToolbar right = jspPage.getToolBar();
        // The help section sits in the right-hand toolbar; modify and impFromBU add their own help
        // lines the same way.
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("物品交接单维护");

        //底部按钮栏
        UIFooter bottom = jspPage.getFooter();
        // The Add button starts the three-step creation chain at appendStep1.
        bottom.addButton("增加", "FrmChargeTranRM.appendStep1");

        // Same user-scoped buffer key that appendStep2 writes hCode into and appendHead writes a
        // failure msg into, so this page can show that message after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Filter defaults: from the first day of the current month to today, with the document
            // number pattern RM*.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "RM*");
            current.setValue("Status_", "-2");

            // The search form posts back to this same method, so submitting it reruns execute with
            // the new filters.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranRM");
            search.dataRow(current);
            search.buffer(buff);
            // Optional filters are hidden by default on phones and shown as selectable on PC; the
            // template id also differs, so each layout loads its own saved form configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("交接单号", "TBNo_")).display(display);
            // The date range is required, must match a yyyy-MM-dd pattern, and is attached with
            // fixed instead of following the display setting used by the other filters.
            search.addBlock(
                            style.getDateRange("交接时间", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                                    .placeholder("yyyy-MM-dd").required(true))
                    .fixed(search);
            // Each code/name filter opens the named dialog (department or worker picker) to fill
            // its code.
            search.addBlock(style.getCodeName("交接部门", "DeptCode_", new String[]{"showDepartmentDialog"})).display(display);
            search.addBlock(style.getCodeName("交接人", "HCode_", new String[]{"showWorker"})).display(display);
            search.addBlock(style.getCodeName("接收人", "TransferCode_", new String[]{"showWorker"})).display(display);
            search.addBlock(style.getCodeName("接收部门", "TransferDept_", new String[]{"showDepartmentDialog"})).display(display);
            // The status filter defaults to the "-2" value set on the data row above.
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            // Request values are read into the row only after the defaults and saved config are in
            // place, so the service sees the merged result.
            search.readAll(getRequest(), "submit");

            // On a failed search, the page carries only the service message and no list is built.
            ServiceSign svr = FinanceServices.SvrChargeTranRM.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a card per document built from block slots, and PC gets a column grid;
            // both read the same dataOut.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 numberBlock = new VuiBlock2101(chunk);
                numberBlock.slot0(blockStyle.getIt());
                // The link lambda reads TBNo_ from dataOut's current record when it is called, so
                // each card links to the modify page of the row being rendered.
                numberBlock.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranRM.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 deptBlock = new VuiBlock3201(chunk);
                deptBlock.slot0(blockStyle.getString2("交接部门", "DeptName_"));
                deptBlock.slot1(blockStyle.getString2("交接人", "HrName_"));
                deptBlock.slot2(blockStyle.getString2("接收部门", "TransferDeptName"));
                VuiBlock3201 transferBlock = new VuiBlock3201(chunk);
                transferBlock.slot0(blockStyle.getString2("接收人", "transferName"));
                transferBlock.slot1(blockStyle.getString2("交接时间", "TBDate_"));
                // The amount is shown with String.valueOf on the double, so 12.5 renders as "12.5"
                // and 100 as "100.0".
                transferBlock.slot2(chunkStyle.getCustomString("金额", "TOriAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("TOriAmount_"));
                }));
                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                //将数据写入grid控件
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // The grid template id gives the PC grid its own saved column configuration, which
                // loadConfig applies after the blocks are added.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // Same per-row link as the phone card: the document number column opens modify
                // with that row's tbNo.
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, "交接单号", "TBNo_", "Status_", 6,
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmChargeTranRM.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle.getDate("交接时间", "TBDate_"));
                grid.addBlock(gridStyle.getString("交接部门", "DeptName_", 4));
                grid.addBlock(gridStyle.getString("交接人", "HrName_", 4));
                grid.addBlock(gridStyle.getString("接收部门", "TransferDeptName", 4));
                grid.addBlock(gridStyle.getString("接收人", "transferName", 4));
                grid.addBlock(gridStyle.getString("金额", "TOriAmount_", 4));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }

            // A message left in the buffer, for example by a failed appendHead, is shown once and
            // then blanked so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 第1步：选择交接人
    public IPage appendStep1() {
        // Configures the shared staff picker through its own buffer: selectTarget is where the
        // picked workerCode is sent, proirPage is the page to go back to, and selectTitle labels
        // the step.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectStaff")) {
            buff.setValue("selectTarget", "FrmChargeTranRM.appendStep2");
            buff.setValue("proirPage", "FrmChargeTranRM");
            buff.setValue("selectTitle", "第1步：选择交接人");
        }
        // The picker page reads the buffer just written, so the buffer must be closed before this
        // redirect is followed.
        return new RedirectPage(this, "SelectStaff");
    }

    /**
     * Second request of the chain: receives the hand-over worker picked in step 1, then sends the
     * user to the picker again for the receiver.
     */
    public IPage appendStep2() {
        // The first pick only arrives as a request parameter of this request, so it is stored as
        // hCode for appendHead to read after the next picker round trip.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM")) {
            buff.setValue("hCode", this.getRequest().getParameter("workerCode"));
        }

        // Points the picker at appendHead this time, so the second pick's workerCode reaches the
        // method that creates the document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectStaff")) {
            buff.setValue("selectTarget", "FrmChargeTranRM.appendHead");
            buff.setValue("proirPage", "FrmChargeTranRM");
            buff.setValue("selectTitle", "第2步:选择接收人");
        }
        return new RedirectPage(this, "SelectStaff");
    }

    /**
     * Final step of the chain: creates the document head from the two picked workers and opens it
     * for editing.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM")) {
            // hCode was stored by appendStep2; if the chain was entered out of order, this is
            // whatever the buffer last held.
            String hCode = buff.getString("hCode");
            String transferCode = this.getRequest().getParameter("workerCode");

            // The service builds the new head from the hand-over worker and the receiver.
            ServiceSign svr = FinanceServices.SvrChargeTranRM.appendHead.callLocal(this,
                    DataRow.of("HCode_", hCode, "TransferCode_", transferCode));
            // The failure message goes to the buffer because the user is redirected; execute shows
            // it and then clears it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranRM");
            }

            // The new document number comes from the head of the service output and is passed to
            // modify as the tbNo parameter.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmChargeTranRM.modify?tbNo=" + tbNo);
        }
    }

    // 单据编辑页面
    public IPage modify() {
        // Edit and view page for one document: head form, status buttons, a lines grid with remark
        // rows, totals, and the import and print actions, all driven by the document's status.
        UICustomPage jspPage = new UICustomPage(this);

        // 左侧菜单栏
        UIHeader header = jspPage.getHeader();
        // Left menu link back to the list page.
        header.addLeftMenu("FrmChargeTranRM", "交接单");

        // 右侧菜单栏
        UIToolbar right = jspPage.getToolBar();

        // Holds tbNo under the "FrmChargeTranRM.modify" key; saveData, copyBUToRM and deleteBody
        // read the same key, so they act on the document last opened here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // Without a document number nothing can be loaded, so the page shows only a prompt to
            // re-enter.
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            //表头
            UIFormSearch search = jspPage.createSearch();
            // The head is built as a search-style form whose fields are filled from the loaded
            // document head further down.
            search.setSearchTitle("查询");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Status is carried as a hidden field so page scripts can read it.
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            new StringField(search, "交接部门", "DeptName_", 4).setReadonly(true);
            // The code fields open the worker picker and display the matching name field from the
            // head record.
            new CodeNameField(search, "交接人员", "HCode_")
                    .setNameField("HrName_")
                    .setDialog("showWorker")
                    .setPlaceholder("请点击选择获取员工");
            new StringField(search, "接收部门", "TransferDeptName", 4).setReadonly(true);
            DataSet dataOut = new DataSet();
            new CodeNameField(search, "接收人员", "TransferCode_")
                    .setNameField("TransferCodeName_")
                    .setDialog("showWorker")
                    .setPlaceholder("请点击选择获取员工");
            // The type option maps 0 to 3 onto miscellaneous, manufacturing, administrative and
            // selling expenses.
            new OptionField(search, "类别", "Type_")
                    .put("0", "杂项费用")
                    .put("1", "制造费用")
                    .put("2", "管理费用")
                    .put("3", "销售费用");

            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // All four buttons share the field name "status", and their data (save, 1, -1, 0)
            // tells which was used; Save and Void are plain buttons driven by scripts.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranRM.saveData',this)");
            // Make-effective (1) and Revoke (0) both run updateStatus() on click.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            //检索单头档数据
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // readAll returns the button the request was submitted with, or null on a plain page
            // load.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button data is the target status; for example, the make-effective button
                // gives 1.
                int updateStatus = Integer.valueOf(submit.getData());
                // Revoke (0) is always refused here; the message is parked in the buffer and the
                // redirect reloads this page, which then shows it.
                if (updateStatus == 0) {
                    buff.setValue("msg", "物品交接单不允许撤销，请重新登记领用单进行领用");
                    return new RedirectPage(this, "FrmChargeTranRM.modify");
                }
                // Asks the service to move the document to the chosen status; the result message
                // names the button, for example "单据生效成功！".
                ServiceSign svr2 = FinanceServices.SvrChargeTranRM.update_status.callLocal(this,
                        DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(),
                            svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // 数据刷新
            ServiceSign svr3 = FinanceServices.SvrChargeTranRM.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // Status drives the rest of the page: 0 is an editable draft, 1 has been made
            // effective, and -1 is the void button's value.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            // The status, row positioning and the user's auto-save interval are passed to the page
            // scripts at load time.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            //根据不同的模式显示/隐藏不同的功能按钮
            if (status == 0) {
                // A draft keeps Save, Effective and Void and drops Revoke; any other status keeps
                // only Revoke, so status 1 shows Revoke alone and -1 shows no buttons.
                header.setPageTitle("修改交接单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看交接单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // A voided document also loses Revoke, leaving it read-only.
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            // 对表身档的数据进行处理
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranRM.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The large page size keeps all lines of a document on one page, so totals and scripts
            // see every row.
            grid.getPages().setPageSize(10000);

            // The line number column is centred and has no short name, which leaves it unlabeled
            // in the phone layout.
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            StringField wareNameCol = new StringField(grid, "名称", "WareName_", 6);
            wareNameCol.setShortName("").setReadonly(true);
            StringField wareSpecCol = new StringField(grid, "规格", "WareSpec_", 6);
            wareSpecCol.setReadonly(true);
            DoubleField numCol = new DoubleField(grid, "数量", "Num_");
            numCol.setReadonly(true);
            StringField unitCol = new StringField(grid, "单位", "Unit_", 3);
            unitCol.setAlign("center");
            unitCol.setReadonly(true);
            DoubleField priceCol = new DoubleField(grid, "单价", "Price_");
            priceCol.setReadonly(true);
            DoubleField amountCol = new DoubleField(grid, "金额", "OriAmount_");
            amountCol.setReadonly(true);
            StringField buNoCol = new StringField(grid, "领用单号", "BUNo_", 6);
            buNoCol.createText((record, html) -> {
                String buNo = record.getString("BUNo_");
                html.println("<a href=\"FrmChargeTranBU.modify?tbNo=%s\">%s-%s</a>", buNo, buNo, record.getInt("It_"));
            });
            // The delete column exists only for drafts, so fdDelete stays null for other statuses;
            // each link calls deleteAlter with the row's It_.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("刪除").setShortName("");
                fdDelete.createUrl((record, urlRecord) -> {
                    urlRecord.setSite(
                            String.format("javascript:deleteAlter('FrmChargeTranRM.deleteBody',%s)", record.getInt("It_")));
                });
            }
            // Every row gets a remark toggle regardless of status.
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The toggle shows or hides the element with id tr<recNo>_1, the remark line of that
            // row.
            opera2.createUrl((ds, urlRecord) -> {
                urlRecord.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            // 添加备注行
            AbstractGridLine line1 = grid.getLine(1);
            // The remark line starts with an empty cell, so the remark lines up under the content
            // columns.
            new StringField(line1, "", "blank");
            StringField remarkCol = new StringField(line1, "备注", "Remark_", 2);
            remarkCol.setReadonly(status != 0);
            // The remark cell spans all master-line columns minus one, because the blank cell
            // takes the first; it is editable only on a draft.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 设置表身手机端显示格式
            if (getClient().isPhone()) {
                // On phones, each row is stacked into several lines; the delete link is only
                // placed on drafts because fdDelete is null otherwise.
                if (status == 0)
                    grid.addLine()
                            .addItem(new AbstractField[]{it, wareNameCol, fdDelete});
                else
                    grid.addLine().addItem(new AbstractField[]{it, wareNameCol});
                grid.addLine().addItem(new AbstractField[]{wareSpecCol, unitCol})
                        .setTable(true);
                grid.addLine().addItem(new AbstractField[]{numCol, priceCol})
                        .setTable(true);
                grid.addLine().addItem(new AbstractField[]{amountCol}).setTable(true);
            } else {
                // On PC, a row's remark line is hidden when its Remark_ is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(
                            !"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // The footer only gets a button later, for drafts.
            UIFooter bottom = jspPage.getFooter();
            // 添加操作说明
            UISheetHelp section1 = new UISheetHelp(right);
            section1.addLine("维护物品交接单的内容");

            // 添加汇总
            if (dataOut.size() > 0) {
                // Totals appear only when the document has lines.
                UISheetLine section3 = new UISheetLine(right);
                section3.setCaption("合计");
                // SumRecord adds Num_ and OriAmount_ over every row; for example, rows of 2 × 5.0
                // and 3 × 4.0 give a quantity of 5 and an amount of 22.0.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_"))
                        .setId("totalNum");
                new StrongItem(section3).setName("金额汇总")
                        .setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 工具栏管理
            if (status == 0) {
                // 导入按钮管理
                bottom.addButton("导入领用单", String.format("FrmChargeTranRM.impFromBU?deptCode=%s&hCode=%s",
                        dataOut.head().getString("DeptCode_"), dataOut.head().getString("HCode_")));
            }

            // 生效后提供打印按钮
            if (status == 1) {
                // A document made effective (status 1) gets a print link that opens printPDF in a
                // new window, passing tbNo as a request parameter.
                UISheetUrl section3 = new UISheetUrl(right);
                section3.setCaption("相关操作");
                UrlRecord url = section3.addUrl();
                url.setName("打印交接单");
                url.setSite("FrmChargeTranRM.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            // 显示执行结果
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // A draft is recorded in the shopping list under the RM type with its line count; any
            // other status removes that entry.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.RM, tbNo, dataOut.size());
            else
                shop.delete(TBType.RM, tbNo);
        }
        return jspPage;
    }

    // 从领用单导入
    public IPage impFromBU() {
        // Lists receipt (BU) lines for the document's department and hand-over worker, with
        // checkboxes, so chosen lines can be added to the handover document.
        UICustomPage jspPage = new UICustomPage(this);
        // 左侧菜单栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranRM", "物品交接单");
        header.addLeftMenu("FrmChargeTranRM.modify", "修改交接单");
        header.setPageTitle("从领用单导入");

        // 底部按钮栏
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the inputs named chkPartCode, the name used by the selection column
        // below.
        footer.setCheckAllTargetId("chkPartCode"); // 设置全选
        footer.getOperation().getCheckAll().setCaption("全选"); // 自定义全选的按钮名称
        // The footer script collects the checked chkPartCode values and passes the BU and RM type
        // names, with modify as the page to return to.
        footer.addButton("加入单据明细", String.format(
                "javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranRM.modify')[0])",
                TBType.BU.name(), TBType.RM.name()));

        // 右侧菜单栏
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("从领用单导入");

        // Search values persist in this page's own buffer, separate from the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranRM.impFromBU")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // Passing the buffer to createSearch ties the search form to these saved values.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("查询");
            search.setAction("FrmChargeTranRM.impFromBU");

            // deptCode and hCode arrive as query parameters of the import button on modify and are
            // read through this buffer.
            String deptCode = jspPage.getValue(buff, "deptCode");
            // Looks up display names by code through a batch cache; getOrDefault returns the name
            // for the given code.
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);

            String hCode = jspPage.getValue(buff, "hCode");
            String hrName = EntityQuery.findBatch(this, PhrEntity.class).getOrDefault(PhrEntity::getName_, hCode);

            // 交接部门
            AbstractField fdSupName = new StringField(search, "交接部门", "DeptName").setReadonly(true);
            // The department name is shown read-only and also saved to the buffer.
            search.current().setValue(fdSupName.getField(), deplName);
            buff.setValue(fdSupName.getField(), deplName);

            // 日期为当月1号到当月最后一天
            DateField fdDateFrom = new DateField(search, "领用起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(),
                    new Datetime().toMonthBof().toFastDate().toString());

            DateField fdDateTo = new DateField(search, "领用截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(),
                    new Datetime().toMonthEof().toFastDate().toString());

            StringField fdTBNo_DA = new StringField(search, "领用单号", "TBNo_");
            // Number pattern defaults to BU*, and up to 500 rows are loaded by default.
            search.current().setValue(fdTBNo_DA.getField(), "BU*");
            StringField fdSearchText = new StringField(search, "物品搜寻", "SearchText_");
            fdSearchText.setAutofocus(true);

            // 交接人员
            AbstractField hCodeName = new StringField(search, "交接人员", "HCodeName_").setReadonly(true);
            hCodeName.setValue(hrName);
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            jspPage.add("search", search);
            // Request values are read after the defaults are set, so submitted filters override
            // them.
            search.readAll();

            // The service row is the search values plus the hand-over worker code kept from the
            // query parameter.
            DataRow head = new DataRow();
            head.copyValues(search.current());
            head.setValue("HCode_", hCode);

            // On a failed receipt search, the page carries only the message.
            ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 将数据写入grid控件
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Adds a running row-number column as the grid's first column.
            ItField it = new ItField(grid);
            // 添加多选框架按钮
            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center")
                    .setShortName("");
            select.setValue("selectField");
            // Each checkbox value is "receiptNo`lineNo", for example "BU001`2"; copyBUToRM splits
            // it on the backtick.
            select.createText((ds, html) -> {
                html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                        ds.getString("TBNo_"), ds.getInt("It_"));
            });
            StringField col1 = new StringField(grid, "领用单号", "TBNo_", 6);
            AbstractField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "名称", "Code_", 8);
            // The name column prints the item name and spec joined by a comma.
            col3.setShortName("").createText(
                    (record, html) -> html.println(record.getString("WareName_") + "," + record.getString("WareSpec_")));
            AbstractField col6 = new DoubleField(grid, "领用数量", "Num_");
            AbstractField col10 = new DoubleField(grid, "单价", "Price_");
            AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");

            // 添加备注行
            AbstractGridLine line1 = grid.getLine(1);
            // A remark line with a leading blank cell follows each row.
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 12);
            // Here the remark cell spans the full master-line column count.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phones stack fields into lines; on PC, empty remark lines are hidden.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, select, col3});
                grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col11}).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(
                            !"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    // 保存数据
    public Object saveData() throws IOException {
        // Saves the head and the editable line fields (price and remark) of the open document,
        // replying with a JSON result; early failures are printed straight to the response and
        // return null.
        ResultMessage rm = new ResultMessage();

        // The client posts the document as JSON in the "data" parameter, with a head and lines
        // keyed by It_.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmChargeTranRM.modify")) {
            // The document number comes from the modify buffer, not from the posted data.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // The stored document is loaded first, so only chosen fields change; all submitted
            // head values are copied over the stored head.
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // From each posted line, only Price_ and Remark_ are copied; quantity and the other
            // fields keep their stored values.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("Remark_");
            dataSet.first();
            while (dataSet.fetch()) {
                // One unknown line number aborts the whole save before the service is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recomputed from the stored quantity and the new price; for
                // example, Num_ 3 and Price_ 2.5 give OriAmount_ 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // The full document, head plus every line, is sent to the modify service, which
            // receives the whole set rather than a change list.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            ServiceSign svr = FinanceServices.SvrChargeTranRM.modify.callLocal(this, dataIn);
            // On success, the data value "reload" goes back to the client.
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }

            return new JsonPage(this).setData(rm);
        }
    }

    // 从领用单导入
    public IPage copyBUToRM() throws IOException {
        // Appends chosen receipt lines to the open document and saves it, replying with a JSON map
        // whose empty msg means success.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmChargeTranRM.modify")) {

            // The target document is the one stored by modify in its buffer.
            String tbNo = buff.getString("tbNo");
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.dataOut().message());
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet ds = svr1.dataOut();
            // 获取选择的明细
            String[] products = this.getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // Tracks the previous item's receipt number, so all items in one request must come
            // from a single receipt; for example, BU001`1 then BU002`1 is rejected.
            String oldTbNoBU = "";
            for (String item : products) {
                // A value without a backtick has no second part, and its split cannot supply the
                // line number.
                String tbNoBU = item.split("`")[0];
                String tbNoBU_it = item.split("`")[1];
                // Any rejection returns before the modify call, so rows already appended in this
                // loop are not saved.
                if (!"".equals(oldTbNoBU) && !oldTbNoBU.equals(tbNoBU)) {
                    map.put("msg", "只允许导入同一个领用单的明细！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                DataRow head = new DataRow();
                head.setValue("TBNo_", tbNoBU);
                head.setValue("It_", tbNoBU_it);

                // Fetches the single receipt line by number and line, and its current record is
                // copied below.
                ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                // Fields are matched by position: the receipt's It_ and TBNo_ land in BUIt_ and
                // BUNo_, and the rest keep their names.
                DataSet data = svr.dataOut();
                // 目前ds是交接单，data是领用单，请求参数是领用单，所以需要将data的数据写入ds
                String[] sourceFields =
                        {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "It_", "TBNo_", "Num_",
                                "OriAmount_"};
                String[] targetFields =
                        {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "BUIt_", "BUNo_", "Num_",
                                "OriAmount_"};
                // When ds is not at its end, some existing line must carry the same receipt
                // number, so a document's lines all come from one receipt.
                if (!ds.eof() && !ds.locate("BUNo_", tbNoBU)) {
                    map.put("msg", "只允许导入同一个领用单的明细！");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                // The item code is the key for the duplicate check below.
                String wareCode = data.getString("WareCode_");

                // 表体明细不允许重复相同的物品
                if (ds.locate("WareCode_", wareCode)) {
                    // Duplicate items are rejected, including ones appended earlier in this same
                    // request, since they are already in ds.
                    map.put("msg", String.format("物品【 %s,%s】%s 已存在！", data.getString("WareName_"),
                            data.getString("WareSpec_"), wareCode));
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                // The row is appended to the downloaded document, and then the receipt's own
                // values are copied in.
                ds.append();
                ds.copyRecord(data.current(), sourceFields, targetFields);
                ds.setValue("TBNo_", tbNo); // 交接单号
                // The handover document number and a fresh line number replace the copied values;
                // It_ becomes the new row's position in ds.
                ds.setValue("It_", ds.recNo()); // 这里项次要重新更新下
                // Imported lines start with Final_ set to false.
                ds.setValue("Final_", false);
                oldTbNoBU = tbNoBU;
            }
            // The document is rebuilt as a new set, head plus rows, for the modify service.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            while (ds.fetch()) {
                dataIn.append();
                dataIn.copyRecord(ds.current());
            }
            // On a failed save, its message is returned and the shopping list is left unchanged.
            ServiceSign svr2 = FinanceServices.SvrChargeTranRM.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                map.put("msg", svr2.dataOut().message());
                this.getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            // 加入购物车扩展内容清单的功能
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping list entry is updated with the document's new line count.
            shop.write(TBType.RM, tbNo, ds.size());

            // The reply carries the line count and a rebuilt menu bar for the client; the buffer
            // note is shown when modify next loads.
            map.put("msg", "");
            map.put("num", ds.size());
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));

            buff.setValue("msg", "转入成功");
            this.getResponse().getWriter().print(new Gson().toJson(map));
        }
        return null;
    }

    // 打印单据的PDF文档
    public void printPDF() throws IOException, DocumentException {
        // Prints the document named by the tbNo request parameter, which the print link on modify
        // supplies.
        String tbNo = this.getRequest().getParameter("tbNo");
        ServiceSign svr = FinanceServices.SvrChargeTranRM.getDetailData.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        // On success, the detail data is rendered as an A4 handover report straight into the
        // response.
        if (!svr.isFail()) {
            TranRMReport export = new TranRMReport(this.getResponse(), "A4");
            export.export(svr.dataOut());
        } else {
            // On failure, the service message is still sent as a PDF, so the new window gets a
            // document either way.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.dataOut().message());
        }
    }

    // 删除表身
    public IPage deleteBody() throws IOException {
        // Removes the lines named by the "it" parameters from the open document and saves the
        // remainder.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmChargeTranRM.modify")) {
            // The document number is read from the modify buffer, shared with the other editing
            // requests.
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            // On a failed download, the service message is printed to the response as the result.
            ServiceSign svr1 = FinanceServices.SvrChargeTranRM.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet ds = svr1.dataOut();

            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            // The remaining lines overwrite the stored document through the modify service;
            // success is reported as a true result, and failure returns the dialog page with the
            // message.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);
            ServiceSign svr2 = FinanceServices.SvrChargeTranRM.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            } else {
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
            }
        }
        return null;
    }

    // 按方法名调用默认处理
    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches by method name, so a site such as "FrmChargeTranRM.modify" runs the modify
        // method.
        return super.callDefault(funcId);
    }
}
