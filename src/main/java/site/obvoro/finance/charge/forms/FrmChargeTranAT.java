/*
 * Serves the pages and Ajax endpoints for item return documents (还库单): a search list, creation of
 * a new draft, an edit/view page with status buttons, a picker of issue-document (领用单) rows, and
 * handlers that save edits, delete detail rows, append picked rows and print a PDF. Every read or
 * write of document data goes through FinanceServices calls, and requests pass state through
 * per-user MemoryBuffer entries. The list page and appendHead share the "msg" key under
 * "FrmChargeTranAT". modify, saveData, deleteBody and copyBUToAT share "tbNo" and "msg" under
 * "FrmChargeTranAT.modify", and saveData and copyBUToAT read "tbNo" straight from that buffer.
 * Status 0 marks an editable draft; any other status makes the edit page read-only and removes the
 * document's shopping-cart entry.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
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

import site.obvoro.common.ObvoroCommon;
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
import site.obvoro.finance.charge.report.TranATReport;

//物品还库单
@Webform(module = "FrmChargeManage", name = "物品还库单", group = MenuGroupEnum.日常操作)
@Description("对已领用的物品进行还库处理")
@Permission("acc.tran.charge.at")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-16")
public class FrmChargeTranAT extends CustomForm {

    /**
     * Builds the list page: search defaults, then request values, feed SvrChargeTranAT.search, and
     * the result is rendered as cards on phones or as a grid elsewhere; a pending one-shot message
     * is shown at the end.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 右侧菜单设置
        UIToolbar right = jspPage.getToolBar();

        UISheetHelp section = new UISheetHelp(right);
        section.addLine("物品还库单维护");

        // 底部按钮
        UIFooter bottom = jspPage.getFooter();
        // The add button leads to appendHead, which creates a draft and redirects to its edit
        // page, or back here with a message on failure.
        bottom.addButton("增加", "FrmChargeTranAT.appendHead");

        // Same buffer name as appendHead, so a failure message stored there is read and shown at
        // the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT")) {

            jspPage.addScriptCode(
                    html -> html.println("clearNearHidden();"));
            // 搜索条件
            DataRow current = new DataRow();
            // Defaults used until readAll replaces them with submitted values: dates from the
            // first day of the current month to today, number pattern "AT*" and status "-2".
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "AT*");
            current.setValue("Status_", "-2");

            // The form edits the row built above and keeps its values in the page buffer between
            // visits.
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranAT");
            search.dataRow(current);
            search.buffer(buff);


            // 标准模板 id
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones start with optional search fields hidden (默认隐藏) and use the plain template
            // id; other clients show them as selectable (选择显示) and use the "_pc" id, e.g.
            // "FrmChargeTranAT_execute_search_pc".
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            var style = search.defaultStyle();
            search.addBlock(
                    style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("还库单号", "TBNo_"))
                    .display(display);
            // The date range is required and must match yyyy-MM-dd; it stays fixed on the form
            // instead of following the display setting.
            search.addBlock(style.getDateRange("还库时间", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true))
                    .fixed(search);
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            // QF device operators filter by plate number (car_num_) instead of returning worker
            // (HCode_); the same split recurs in the list columns, the edit page and the import
            // page.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                search.addBlock(style.getCodeName("车牌号", "car_num_", new String[]{"showNumberPlateHrCodeDialog"}))
                        .display(display);
            } else {
                search.addBlock(style.getCodeName("还库人", "HCode_", new String[]{"showWorker"}))
                        .display(display);
            }
            // Status filter on Status_, which starts at the "-2" default set above.
            search.addBlock(StatusField.get("Status_"));
            // Config is loaded after all blocks exist, and readAll runs after it, so submitted
            // values win over both the defaults and the config.
            search.loadConfig(this);
            // 调取服务获取查询结果
            search.readAll(getRequest(), "submit");
            // The service gets the form row as filled by readAll; on failure only the message is
            // shown and no list is built.
            var svr = FinanceServices.SvrChargeTranAT.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get stacked card blocks; other clients get a column grid with the same
            // fields.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {//移动端
                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    // The lambda reads the current row of dataOut when each card renders, so a row
                    // whose TBNo_ is X links to FrmChargeTranAT.modify with tbNo=X.
                    block1.slot1(chunkCommonStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmChargeTranAT.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    var block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowString2("还库时间", "TBDate_"));
                    if (ObvoroCommon.isQFDeviceOperator(this)){
                        block3.slot1(chunkStyle.getRowString2("车牌号", "TransferCode_"));
                    }else {
                        block3.slot1(chunkStyle.getRowString2("还库人", "HrName_"));
                    }
                    var block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowString2("部门", "DeptName_"));
                    // The amount is printed with String.valueOf on a double, so 10 shows as "10.0"
                    // and 12.5 as "12.5".
                    block4.slot1(chunkCommonStyle.getCustomRowString("金额", "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                    var block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                }

            } else {
                // Desktop grid; the number column links to the edit page the same way as the phone
                // cards.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();
                {
                    SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                    grid.addBlock(gridStyle.getIt());
                    grid.addBlock(gridCommonStyle.getTBNo(dataOut, "还库单号", "TBNo_", "Status_", 6, () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmChargeTranAT.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(gridStyle.getDate("还库时间", "TBDate_"));
                    grid.addBlock(gridStyle.getString("部门", "DeptName_", 4));
                    if (ObvoroCommon.isQFDeviceOperator(this)){
                        grid.addBlock(gridStyle.getString("车牌号", "TransferCode_", 4));
                    }else {
                        grid.addBlock(gridStyle.getString("领用人", "HrName_", 4));
                    }
                    grid.addBlock(gridStyle.getString("金额", "TOriAmount_", 4));
                    grid.addBlock(gridStyle.getString("备注", "Remark_", 10));
                    grid.loadConfig(this);
                }
            }

            // One-shot message: it is shown once and then cleared in the buffer, so a refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加+
    public IPage appendHead() {
        // Uses the list page's buffer name so that a failure message appears on the list after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT")) {
            // 调取服务
            var svr = FinanceServices.SvrChargeTranAT.append.callLocal(this, new DataRow());
            // The append service gets an empty row and the new number is read from its result
            // head; on failure the message is buffered and the user goes back to the list.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranAT");
            }
            // Redirects with tbNo in the query, which modify reads through jspPage.getValue on its
            // own buffer.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmChargeTranAT.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Renders one document for editing or viewing and also handles the status buttons, whose form
     * posts back to this same method.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 左侧菜单设置
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranAT", "还库单");
        // 右侧菜单设置
        UIToolbar right = jspPage.getToolBar();

        // This buffer name is shared with saveData, deleteBody and copyBUToAT, which rely on it
        // holding the document number shown here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT.modify")) {
            // With no number in the request or buffer the page stops with a message before any
            // service is called.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 头部主信息
            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle("查询");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Status is kept as a hidden field so the page scripts can read it.
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            // QF operators see a read-only plate picker and a read-only department with its own
            // dialog; others pick a worker and get a read-only department without a dialog.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                var fdcar = new CodeNameField(search, "车牌号", "car_no_");
                fdcar.setShowStar(true);
                fdcar.setReadonly(true);
                fdcar.setNameField("car_num_");
                fdcar.setPlaceholder("请点击获取车牌号");
                fdcar.setDialog("showNumberPlateHrCodeDialog");
                new CodeNameField(search, "还库部门", "DeptCode_")
                        .setNameField("DeptName_")
                        .setDialog("showDepartmentDialog")
                        .setReadonly(true);
            } else {
                new CodeNameField(search, "还库人员", "HCode_")
                        .setNameField("HrName_")
                        .setDialog("showWorker")
                        .setPlaceholder("请点击选择获取员工");
                new CodeNameField(search, "还库部门", "DeptCode_")
                        .setNameField("DeptName_")
                        .setReadonly(true);
            }
            new DoubleField(search, "总金额", "TOriAmount_")
                    .setReadonly(true);
            new StringField(search, "备注", "Remark_");
            // 创建/修改人
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_")
                    .setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_")
                    .setReadonly(true);
            // 设置底部按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Each button's data is the status it requests: "1" takes effect, "-1" cancels, "0"
            // revokes; save is a plain button whose script posts to saveData instead of submitting
            // this form.
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranAT.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 调取服务获取单头和单身的值
            var svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // The first download checks that the document exists before any submitted status
            // change is applied.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // readAll returns the clicked status button, or null on a plain page load, in which
            // case nothing is changed.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button data is parsed as an integer status, e.g. "1" becomes 1 for the
                // effect button.
                int updateStatus = Integer.valueOf(submit.getData());
                // Revoking (0) is always refused here: the message is buffered and the redirect
                // reloads this page, where the message is shown near the end.
                if (updateStatus == 0) {
                    buff.setValue("msg", "物品还库单不允许撤销，请重新登记领用单进行领用");
                    return new RedirectPage(this, "FrmChargeTranAT.modify");
                }
                // Success or failure is reported with the button caption in the message, e.g.
                // "单据生效成功！" for the effect button.
                var svr2 = FinanceServices.SvrChargeTranAT.update_status.callLocal(this,
                        DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                if (svr2.isFail()) {
                    jspPage.setMessage(
                            String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            //再发起一次查询，以便后续展示单据时可以更新UI
            var svr3 = FinanceServices.SvrChargeTranAT.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // A second download picks up the new status and any values the service changed, and
            // this result is what the page shows.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            // Passes the status to the page script, e.g. "page_main(0);" for a draft, and the
            // auto-save interval from TranAutoSave to initTran.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');",
                        TranAutoSave.getSecond(this));
            });
            // Button set by status: 0 keeps save, effect and cancel and drops revoke; -1 keeps
            // none; any other status keeps only revoke.
            if (status == 0) {
                header.setPageTitle("修改物品还库单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看物品还库单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 单身信息
            UIForm acform = new UIForm(jspPage.getContent());
            // Form used when deleting detail rows; its action is deleteBody.
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranAT.deleteBody");
            var grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // Page size 10000 keeps all rows of a document on one page, so the totals and row
            // scripts see every row.
            grid.getPages().setPageSize(10000);

            new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");
            var it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            var col1 = new StringField(grid, "名称", "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            var col2 = new StringField(grid, "规格", "WareSpec_", 6);
            col2.setReadonly(true);
            var col4 = new DoubleField(grid, "数量", "Num_");
            // Quantity, warehouse and remark are editable only for drafts; they match the three
            // fields saveData copies from the client.
            col4.setReadonly(status != 0);
            var col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);
            var col5 = new DoubleField(grid, "单价", "Price_");
            col5.setReadonly(true);
            var col6 = new DoubleField(grid, "金额", "OriAmount_");
            col6.setReadonly(true);
            var col7 = new StringField(grid, "仓别", "CWCode_", 4);
            col7.setAlign("center")
                    .setReadonly(status != 0);
            // The warehouse cell passes its own field name "CWCode_" to the selection script.
            col7.setOnclick(String.format("selectPartCWCode(this,'%s')", col7.getField()));

            //单据为草稿(0)时可以进行删除操作
            OperaField fdDelete = null;
            // Delete links exist only for drafts; each passes its row's It_ to deleteAlter, which
            // targets deleteBody, e.g. row 3 gives
            // deleteAlter('FrmChargeTranAT.deleteBody',3,'',deleteCall).
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("刪除").setShortName("");
                fdDelete.createUrl((record, link) -> link.setSite(String.format(
                        "javascript:deleteAlter('FrmChargeTranAT.deleteBody',%s,'',deleteCall)", record.getInt("It_"))));
            }

            //备注详情
            var opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The remark toggle uses the record number, so record 3 calls
            // displaySwitchID('tr3_1').
            opera2.createUrl((ds, link) -> {
                link.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            var col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);
            // The remark cell spans every master column except the one taken by the blank cell,
            // e.g. 12 master fields give a span of 11.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones columns are regrouped into stacked lines; fdDelete is null unless status
            // is 0, hence the two variants. Other clients hide the remark line of rows whose
            // remark is empty.
            if (this.getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 底部新增按钮
            UIFooter bottom = jspPage.getFooter();
            var section1 = new UISheetHelp(right);
            section1.addLine("维护还库单的内容");
            // Totals appear only when the document has rows; SumRecord adds Num_ and OriAmount_
            // over all of them.
            if (dataOut.size() > 0) {
                // 右侧合计信息
                var section3 = new UISheetLine(right);
                section3.setCaption("合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_"))
                        .setId("totalNum");
                new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_"))
                        .setId("totalAmount");
            }
            // For drafts the import link carries the department and the object code, which is the
            // plate for QF operators and the worker code otherwise; impFromBU reads both back.
            if (status == 0) {
                String objCode = ObvoroCommon.isQFDeviceOperator(this) ? dataOut.head().getString("car_num_")
                        : dataOut.head().getString("HCode_");
                String cosUrl = UrlRecord.builder("FrmChargeTranAT.impFromBU")
                        .put("deptCode", dataOut.head().getString("DeptCode_"))
                        .put("objCode", objCode).build().getUrl();
                bottom.addButton("导入领用单", cosUrl);
            }
            //当前单据已生效，则展示相关功能
            if (status == 1) {
                // The print link appears only for status 1 and passes tbNo as a request parameter,
                // which printPDF reads directly.
                UISheetUrl section3 = new UISheetUrl(right);
                section3.setCaption("相关操作");
                UrlRecord url = section3.addUrl();
                url.setName("打印还库单");
                url.setSite("FrmChargeTranAT.printPDF");
                url.putParam("tbNo", tbNo);
            }

            // Shows and clears a message buffered by the revoke refusal above or by copyBUToAT.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Drafts are written to the cart with their row count; any other status removes the
            // document from the cart.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.AT, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.AT, tbNo);
            }
        }
        return jspPage;
    }

    //跳转生成PDF
    public void printPDF() throws IOException, DocumentException {
        // The number comes from the request parameter, not from the buffer. On success the report
        // writes the PDF to the response; on failure a PDF holding the service message is written
        // instead.
        String tbNo = this.getRequest().getParameter("tbNo");
        var svr = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            //调用pdf打印代码
            TranATReport export = new TranATReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.dataOut().message());
        }
    }

    // 导入明细
    public IPage impFromBU() throws Exception {
        // Picker page that lists issue-document rows for the department and object passed from
        // modify, each with a checkbox, and sends the checked ones onward through the page script.
        UICustomPage jspPage = new UICustomPage(this);
        // 左侧菜单设置
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranAT", "物品还库单");
        header.addLeftMenu("FrmChargeTranAT.modify", "修改还库单");
        header.setPageTitle("从领用单导入");

        UIFooter footer = jspPage.getFooter();
        // Check-all targets the chkPartCode boxes; the footer script collects them with the BU and
        // AT type names and sets chargeUrl to the edit page.
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption("全选");
        footer.addButton("加入单据明细", String.format(
                "javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranAT.modify')[0])",
                TBType.BU.name(), TBType.AT.name()));

        UIToolbar right = jspPage.getToolBar();
        // 设置说明信息
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("从领用单导入");

        // Own buffer, so deptCode and objCode from the first visit's URL are still available on
        // later search submits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT.impFromBU")) {

            // 设置前端脚本
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // 设置查询信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("查询");
            search.setAction("FrmChargeTranAT.impFromBU");
            // 通过查询获取部门
            String deptCode = jspPage.getValue(buff, "deptCode");
            // The department name is looked up by code through a batch entity cache and shown
            // read-only.
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deplName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            String objCode = jspPage.getValue(buff, "objCode");
            // 通过查询获取人员
            String hrName = "";
            // The worker name is looked up only for non-QF users; QF users see the object code
            // (the plate) as it is.
            if (!ObvoroCommon.isQFDeviceOperator(this)) {
                hrName = EntityQuery.findBatch(this, PhrEntity.class).getOrDefault(PhrEntity::getName_, objCode);
            }
            AbstractField fdSupName = new StringField(search, "部门", "DeptName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), deplName);
            buff.setValue(fdSupName.getField(), deplName);
            DateField fdDateFrom = new DateField(search, "领用起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true); // 必填
            // Default range runs from the first to the last day of the current month, e.g. day 1
            // to day 30 in a 30-day month.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());
            DateField fdDateTo = new DateField(search, "领用截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());

            StringField fdTBNo_DA = new StringField(search, "领用单号", "TBNo_");
            // Default number pattern "BU*", the issue-document counterpart of the list page's
            // "AT*".
            search.current().setValue(fdTBNo_DA.getField(), "BU*");
            // 物品搜寻
            var fdSearchText = new StringField(search, "物品搜寻", "SearchText_");
            fdSearchText.setAutofocus(true);
            if (ObvoroCommon.isQFDeviceOperator(this)){
                var hCodeName = new StringField(search, "车牌号", "HCodeName_").setReadonly(true);
                hCodeName.setValue(objCode);
            } else {
                var hCodeName = new StringField(search, "领用人员", "HCodeName_").setReadonly(true);
                hCodeName.setValue(hrName);
            }
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // Default load limit of 500 rows, changeable in the form.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            jspPage.add("search", search);
            // 读取页面参数
            search.readAll();
            // 设置查询单据条件
            DataRow head = new DataRow();
            // readAll runs before this copy, so the submitted values replace the defaults; TB_
            // "AT" and ObjCode_ are added after the copy, so the form cannot override them.
            head.copyValues(search.current());
            head.setValue("TB_", TBType.AT.name());
            head.setValue("ObjCode_", objCode);

            // 调取服务读取服务结果
            var svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");

            select.setValue("selectField");
            select.createText(((ds, html) -> {
                // Checkbox value is "TBNo_`It_", e.g. document B1 row 2 gives "B1`2"; copyBUToAT
                // splits it on the backtick.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", ds.getString("TBNo_"),
                        ds.getInt("It_"));
            }));

            var col1 = new StringField(grid, "领用单号", "TBNo_", 6);
            var col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            var col3 = new StringField(grid, "名称", "Code_", 8);
            col3.setShortName("").createText(((record, html) -> {
                // The name column shows "WareName_,WareSpec_" in one cell.
                html.println(record.getString("WareName_") + "," + record.getString("WareSpec_"));
            }));
            var col6 = new DoubleField(grid, "领用数量", "Num_");
            var col10 = new DoubleField(grid, "单价", "Price_");
            var col11 = new DoubleField(grid, "金额", "OriAmount_");
            var col12 = new StringField(grid, "仓别", "CWCode_", 4);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 12);
            // Here the remark cell spans as many columns as the master line has fields.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (this.getClient().isPhone()) {
                // 合并行
                grid.addLine().addItem(it, select, col3);
                // On phones the checkbox shares the first line with the row number and name; other
                // clients hide empty remark lines.
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col12).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

        }
        return jspPage;
    }

    // 保存还库单
    public Object saveData() throws IOException {
        // Ajax save of the edit grid: the JSON in parameter "data" is merged into a fresh download
        // of the document and sent to the modify service. Early failures print a ResultMessage
        // directly and return null; the service result is returned as a JsonPage.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Header values sent by the client overwrite the downloaded header.
            dataOut.head().copyValues(dataSet.head());
            // Only these three fields are taken from each client row; everything else, including
            // Price_, keeps the server values.
            String[] defs = new String[]{"Remark_", "Num_", "CWCode_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are matched by It_; a row the server does not have aborts the whole save
                // before the service is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recomputed from the merged quantity and the server price, e.g. 3 ×
                // 2.5 = 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            // 调用服务
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // On success "reload" is returned as data along with the success message.
            var svr = FinanceServices.SvrChargeTranAT.modify.callLocal(this, dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                rm.setData("reload");
            } else
                rm.setMessage(svr.dataOut().message());
            return new JsonPage(this).setData(rm);
        }
    }

    // 单身刪除
    public IPage deleteBody() throws IOException {
        // Deletes the detail rows named by the "it" parameters and saves what remains through the
        // modify service. Numbers not found are skipped, and with no "it" parameter the document
        // is saved unchanged.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            var svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            // Several "it" values may be sent at once; each is located and deleted from the
            // downloaded set.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            // 调用修改服务保存单头和单身
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);

            // A service failure is returned as a dialog page; success prints a ResultMessage with
            // result true and returns null.
            var svr2 = FinanceServices.SvrChargeTranAT.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;

    }

    // 写入还库单单身
    public IPage copyBUToAT() throws IOException {
        // Appends the picked issue rows to the current document and saves it; every outcome is
        // written as a JSON map whose "msg" is empty only on success.
        JspPageDialog jspPage = new JspPageDialog(this);

        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAT.modify")) {
            String tbNo = buff.getString("tbNo");
            var svr1 = FinanceServices.SvrChargeTranAT.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.dataOut().message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet ds = svr1.dataOut();
            // Each value is a checkbox value from impFromBU in the form "TBNo`It".
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            for (String item : products) {
                // The first part is the issue document number and the second its row number.
                String tbNoBU = item.split("`")[0];
                String tbNoBU_it = item.split("`")[1];

                DataRow head = new DataRow();
                head.setValue("TBNo_", tbNoBU);
                head.setValue("It_", tbNoBU_it);
                // Fetches the single issue row by number and row; its values are read from the
                // current record of the result.
                var svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                DataSet data = svr.dataOut();
                String wareCode = data.getString("WareCode_");
                String cWCode = data.getString("CWCode_");
                // Looks up the item class to learn whether it is serial-numbered.
                var svr2 = FinanceServices.SvrChargeClass.search.callLocal(this,
                        DataRow.of("ClassCode_", data.getString("ClassCode_")));
                if (svr2.isFail()) {
                    map.put("msg", svr2.dataOut().message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // Source and target field lists are identical, so values are copied field for
                // field.
                String[] sourceFields = new String[]{"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_",
                        "Remark_",
                        "Num_", "OriAmount_", "CWCode_"};
                String[] targetFields = new String[]{"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_",
                        "Remark_",
                        "Num_", "OriAmount_", "CWCode_"};
                // A ware and warehouse pair already on the document, including rows appended
                // earlier in this loop, aborts the whole request before anything is saved.
                if (ds.locate("WareCode_;CWCode_", wareCode, cWCode)) {
                    map.put("msg", String.format("物品【 %s,%s】%s 仓别: %s 已存在！", data.getString("WareName_"),
                            data.getString("WareSpec_"), wareCode, cWCode));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                ds.append();
                ds.copyRecord(data.current(), sourceFields, targetFields);
                ds.setValue("BUNo_", tbNoBU).setValue("BUIt_", tbNoBU_it);
                ds.setValue("TBNo_", tbNo);
                // It_ is the new row's position, e.g. the fifth row gets It_ 5; BUNo_ and BUIt_
                // keep the link to the source row.
                ds.setValue("It_", ds.recNo());
                ds.setValue("Final_", false);
                // Items not tracked by serial number take the issued quantity UseNum_;
                // serial-numbered items get quantity 1.
                if (!svr2.dataOut().getBoolean("IsSerialNumber_"))
                    ds.setValue("Num_", svr.dataOut().getDouble("UseNum_"));
                else
                    ds.setValue("Num_", 1);
                // Amount is quantity times price, e.g. UseNum_ 4 at price 2 gives 8.
                ds.setValue("OriAmount_", ds.getDouble("Num_") * ds.getDouble("Price_"));
            }

            // 调用修改服务保存单头和单身
            DataSet dataIn = new DataSet();
            // The header is copied as downloaded, since this request carries no header changes.
            dataIn.head().copyValues(ds.head());
            // ds is rewound first, so every row, old and new, is copied into dataIn.
            ds.first();
            while (ds.fetch()) {
                dataIn.append();
                dataIn.copyRecord(ds.current());
            }
            // The modify service receives the old rows together with the appended ones.
            var svr2 = FinanceServices.SvrChargeTranAT.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                map.put("msg", svr2.dataOut().message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            // 购物车写入
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // The cart count is refreshed with the new row total.
            shop.write(TBType.AT, tbNo, ds.size());
            // An empty msg marks success for the caller; the buffered "添加成功" is shown the next
            // time modify renders, and the rebuilt menu bar is sent along.
            map.put("msg", "");
            map.put("num", ds.size());
            buff.setValue("msg", "添加成功");
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
        return jspPage;
    }

    /**
     * Every function code is passed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
