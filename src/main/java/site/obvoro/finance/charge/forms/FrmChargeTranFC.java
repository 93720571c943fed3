/*
 * Runs the web pages for item purchase requisitions: a searchable list, a supplier-first create
 * flow, an edit page, item picking, line save and delete, PDF print and attachments. Create runs
 * execute, then appendStep1 and the supplier picker, then appendHead, which opens modify. Items
 * are then added through selectProduct and appendBody. The pages share per-user MemoryBuffer
 * entries. The "FrmChargeTranFC" buffer carries a one-shot "msg" back to the list. The
 * "FrmChargeTranFC.modify" buffer is where saveData, deleteBody and appendBody read "tbNo", so
 * they act on the requisition resolved through it. Every read and write of the document goes
 * through the FinanceServices charge services, and a change always re-downloads the whole
 * document, edits it locally and sends head plus lines back to the modify service.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.charge.report.TranFCReport;

/**
 * Prototype scope makes Spring create a fresh instance for each lookup. Implementing ShoppingForm
 * lets the shopping flow hand selected items to appendBody, which merges them into the open
 * requisition.
 */
@Webform(module = "FrmChargeManage", name = "物品请购单", group = MenuGroupEnum.日常操作)
@Description("根据需要确定一种或几种物品生成请购单进行请购")
@Permission("acc.tran.charge.fc")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-16")
public class FrmChargeTranFC extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form seeded with defaults, the search service call, then a
     * card layout on phones or a grid on PC. It finally shows any pending one-shot message left in
     * the buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("物品请购单");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "FrmChargeTranFC.appendStep1");
        // This per-user buffer is the same one appendHead writes "msg" into on failure, which is
        // how that error reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC")) {
            DataRow current = new DataRow();
            // These values are only the initial search row. readAll later fills it from the
            // request and the buffer, so the defaults matter only when nothing was submitted or
            // kept.
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "FC*");
            current.setValue("PayType_", "");
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent()).action("FrmChargeTranFC");
            search.dataRow(current).buffer(buff);
            // Optional filters start hidden on phones. On PC they switch to selectable display and
            // use a separate template id, so the two layouts keep separate saved configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("请购单号", "TBNo_")).display(display);
            // The date range is the one fixed, required filter, and each end must match the
            // yyyy-MM-dd pattern.
            search.addBlock(style.getDateRange("请购日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getString("付款类别", "PayType_").toMap("", "全部").toMap("0", "个人").toMap("1", "企业"))
                    .display(display);
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", new String[]{"showDepartmentDialog"})).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getCodeName("请购人", "HCode_", new String[]{"showWorker"})).display(display);

            // The row passed to the search service is search.dataRow(), so whatever readAll loaded
            // here is exactly what gets filtered on.
            search.loadConfig(this).readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrChargeTranFC.search.callLocal(this, search.dataRow());
            // On failure the page returns before the buffered "msg" is read, so that message stays
            // stored until a later successful render.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonChunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 tbNoBlock = new VuiBlock2101(chunk);
                tbNoBlock.slot0(blockStyle.getIt());
                // The URL lambda reads the current record of dataOut when each row renders, so one
                // lambda yields a different tbNo link per row.
                tbNoBlock.slot1(commonChunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranFC.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(blockStyle.getString2("请购日期", "TBDate_"));
                dateBlock.slot1(commonChunkStyle.getCustomString("金额", "TOriAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("TOriAmount_"));
                }));
                dateBlock.slot2(blockStyle.getString2("供应商简称", "SupName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));

                VuiBlock3201 deptBlock = new VuiBlock3201(chunk);
                deptBlock.slot0(blockStyle.getString2("部门", "DeptName_"));
                deptBlock.slot1(commonChunkStyle.getCustomString("付款类别", "PayType_", () -> {
                    // Only 0 is shown as personal; any other stored value, not just 1, is shown as
                    // enterprise.
                    return dataOut.getInt("PayType_") == 0 ? "个人" : "企业";
                }));
                deptBlock.slot2(blockStyle.getString2("请购人", "HrName_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                // The PC grid shows the same fields as the phone cards in column form, and only
                // this grid loads saved user configuration.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon commonGridStyle = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(commonGridStyle.getTBNo(dataOut, "请购单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranFC.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("请购日期", "TBDate_"));
                grid.addBlock(gridStyle.getString("厂家简称", "SupName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                grid.addBlock(commonGridStyle.getCustomString("付款类别", "PayType_", () -> {
                    return dataOut.getInt("PayType_") == 0 ? "个人" : "企业";
                }, 4));
                grid.addBlock(gridStyle.getString("部门", "DeptName_", 4));
                grid.addBlock(gridStyle.getDouble("金额", "TOriAmount_"));
                grid.addBlock(gridStyle.getString("请购人", "HrName_", 4));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }
            // The message is shown once and then blanked in the buffer, so a refresh does not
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
     * First step of creating a requisition. It writes the picker's return target, back page and
     * title into the supplier picker's own buffer, then redirects there. appendHead later reads
     * the chosen supplier from the "code" request parameter.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmChargeTranFC.appendHead");
            buff.setValue("proirPage", "FrmChargeTranFC");
            buff.setValue("selectTitle", "第1步：选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates the requisition head for the chosen supplier and takes the new TBNo_ from the result
     * head. On success it redirects to modify with that number. On failure it parks the service
     * message in the list buffer and redirects to execute, which shows it once.
     */
    public IPage appendHead() {
        String tbNo = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC")) {
            String supCode = getRequest().getParameter("code");
            ServiceSign svr = FinanceServices.SvrChargeTranFC.appendHead.callLocal(this,
                    DataRow.of("SupCode_", supCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranFC");
            }
            tbNo = svr.dataOut().head().getString("TBNo_");
        }
        // modify picks this number up as the "tbNo" value.
        return new RedirectPage(this, String.format("FrmChargeTranFC.modify?tbNo=%s",
                tbNo));
    }

    /**
     * Edit/view page for one requisition. It resolves tbNo, applies any posted status change,
     * re-downloads the document and renders head fields plus detail lines. Buttons, editability,
     * links and the shopping-cart entry all follow the resulting Status_: 0 is editable, 1 is view
     * with printing, -1 is view with nothing actionable.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranFC", "物品请购单");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("物品请购单维护");
        section.addLine("可在夹带附档上传附件,保修单、发票等");

        // saveData, deleteBody and appendBody read "tbNo" from this same buffer, so they act on
        // the requisition this page last resolved.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a number there is nothing to load, so the page stops with a hint to
            // re-enter.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 查询begin
            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle("查询");
            search.setCssClass("modify");
            search.setId("search");
            // 将主动获取焦点设定到指定区域查询
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "单据状态", "Status_").setHidden(true);

            new StringField(search, "单据单号", "TBNo_").setReadonly(true);

            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // This first download only checks that the document can be loaded before any status
            // change is attempted. Its data is replaced by the second download below.
            ServiceSign svr = FinanceServices.SvrChargeTranFC.download.callLocal(header,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            new CodeNameField(search, "请购部门", "DeptCode_").setNameField("DeptName_").setReadonly(true);
            OptionField fdPayType = new OptionField(search, "付款类别", "PayType_");
            fdPayType.put("0", "个人");
            fdPayType.put("1", "企业");
            CodeNameField fdObjCode = new CodeNameField(search, "供应商简称", "SupCode_");
            fdObjCode.setNameField("SupName_");
            fdObjCode.setPlaceholder("请点击获取供应商");
            fdObjCode.setDialog(DialogConfig.showSupDialog());
            CodeNameField fdHraccount = new CodeNameField(search, "请购人", "HCode_");
            fdHraccount.setNameField("HrName_").setDialog("showWorker").setPlaceholder("请点击选择获取员工");
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // All four buttons share the name "status" and carry a value. "save" is a plain button
            // that posts through saveTran to saveData. 1, -1 and 0 are the target statuses that
            // readAll returns below as the pressed button's data.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranFC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            ButtonField submit = search.readAll();

            if (submit != null) {
                // Pressing the button with value 1 sends Status_ 1 with this tbNo to
                // update_status. The outcome message uses the pressed button's caption.
                int updateStatus = Integer.valueOf(submit.getData());
                ServiceSign svr2 = FinanceServices.SvrChargeTranFC.update_status.callLocal(this,
                        DataRow.of(
                                "Status_", updateStatus,
                                "TBNo_", tbNo
                        ));

                if (svr2.isFail()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage((String.format("单据%s成功！", submit.getName())));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloading again lets the form and grid show the state after any status change just
            // made, including fields the service changed.
            svr = FinanceServices.SvrChargeTranFC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // Status_ drives everything below: column editability, which buttons remain, the
            // delete column, the attachment and print links, and the cart entry.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // The page script gets the status and the user's auto-save interval from
                // TranAutoSave.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 keeps save, activate and void and drops revoke. Any other status drops
            // those three. -1 also drops revoke, so a voided document has no buttons, while 1 or
            // any other value keeps only revoke.
            if (status == 0) { // 未生效
                header.setPageTitle("修改物品请购单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看物品请购单");
                search.getButtons().remove(bt0); // 去掉保存按钮
                search.getButtons().remove(bt1);// 去掉生效按钮
                search.getButtons().remove(bt2);// 去掉作废按钮
                if (status == -1) { // 已作废
                    search.getButtons().remove(bt3);// 去掉撤销按钮
                }
            }
            // 查询end
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranFC.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines on one page, so every line is visible for
            // editing and remarks.
            grid.getPages().setPageSize(10000);

            new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");

            StringField col1 = new StringField(grid, "名称", "WareName_", 6);
            col1.setShortName("").setReadonly(true);

            StringField col2 = new StringField(grid, "规格", "WareSpec_", 8);
            // Spec, quantity, warehouse, price and line remark are editable only at status 0.
            // These are the same five fields saveData accepts from the client.
            col2.setReadonly(status != 0);

            DoubleField col4 = new DoubleField(grid, "数量", "Num_");
            col4.setReadonly(status != 0);

            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);

            StringField col7 = new StringField(grid, "仓别", "CWCode_", 4);
            col7.setOnclick("selectPartCWCode(this)");
            col7.setReadonly(status != 0);

            DoubleField col5 = new DoubleField(grid, "预估价", "Price_");
            col5.setReadonly(status != 0);
            // Amounts are not trusted from the client: saveData recomputes OriAmount_ as Num_
            // times Price_ for each posted line.
            col5.getEditor().setOnUpdate("onGridEdit()");

            DoubleField col6 = new DoubleField(grid, "预估金额", "OriAmount_");
            col6.setReadonly(true);
            // fdDelete stays null unless status is 0, and the phone layout below adds it only in
            // that same case.
            AbstractField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                ((OperaField) fdDelete).setField("fdDelete").setValue("删除").setShortName("");
                ((OperaField) fdDelete).createUrl((record, url) -> {
                    // The line's It_ is embedded in the link, and deleteBody matches posted "it"
                    // values against It_.
                    url.setSite(String.format("javascript:deleteAlter('FrmChargeTranFC.deleteBody',%s,'',deleteCall)", record.getInt("It_")));
                });
            }
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Voided documents get no attachment link. The link passes tbNo and status to
            // uploadFile in a new window.
            if (status != -1) {
                // 上传附档
                section2.addUrl().setName("夹带附档").setSite("FrmChargeTranFC.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).setTarget("_blank");
            }
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((ds, url) -> {
                // Each row's remark toggle targets element id tr<recNo>_1, the recNo being the
                // record's position in dataOut.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            // 明细备注
            AbstractGridLine remarkLine = grid.getLine(1);
            new StringField(remarkLine, "", "blank");
            StringField col12 = new StringField(remarkLine, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);
            remarkLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones regroup fields into four stacked lines. On PC the before-output hook sets a
            // line visible only when the current record's Remark_ is non-empty.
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

            UIFooter bottom = jspPage.getFooter();
            if (status == 0) {
                // 增加
                bottom.addButton("增加", "FrmChargeTranFC.selectProduct?tbNo=" + tbNo);
            }
            if (status == 1) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("相关操作");
                // 打印请购单
                UrlRecord url = section3.addUrl();
                url.setName("打印请购单");
                url.setSite("FrmChargeTranFC.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            // Picks up one-shot messages such as the success note appendBody stores, then clears
            // them.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 未生效时写入购物车，否则删除购物车相应的记录
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.FC, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.FC, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Writes straight to the response: the report for the document's detail data on success, or a
     * PDF holding the service error on failure. The "type" parameter is passed through to
     * TranFCReport unchanged.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");
        ServiceSign svr = FinanceServices.SvrChargeTranFC.getDetailData.callLocal(this,
                DataRow.of("TBNo_", tbNo));

        if (!svr.isFail()) {
            TranFCReport export = new TranFCReport(getResponse(), type);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.dataOut().message());
        }
    }

    /**
     * Saves grid edits posted as JSON in "data". It reloads the stored document and copies the
     * posted head values over it. Then it copies only whitelisted fields onto each matching stored
     * line and recomputes its amount before sending the whole document to modify. Early errors are
     * printed to the response and return null; otherwise the result comes back as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = FinanceServices.SvrChargeTranFC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // Every head field present in the posted JSON overwrites the stored head value.
            dataOut.head().copyValues(dataSet.head());
            // Only these line fields can change. ClassCode_, Unit_ and It_ keep their stored
            // values.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("WareSpec_");
            defs.add("Remark_");
            defs.add("Num_");
            defs.add("CWCode_");
            dataSet.first();
            while (dataSet.fetch()) {
                // locate moves the cursor to the matching stored line, which copyRecord and
                // setValue then modify. One unknown It_ aborts the whole save before anything is
                // sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // Amount is recomputed from the merged values: Num_ 3 and Price_ 2.5 give
                // OriAmount_ 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            // modify receives a fresh DataSet holding the merged head and all lines, including
            // lines the client did not post.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            ServiceSign svr = FinanceServices.SvrChargeTranFC.modify.callLocal(this, dataIn);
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

    /**
     * Item picker for the requisition. Checked rows carry ClassCode_ as their value, and the
     * footer adds a check-all over them, a quantity box defaulting to 1 and an add button posting
     * with TBType.FC. appendBody is where this form receives such selections as ShopRecord items.
     */
    public IPage selectProduct() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranFC", "物品请购单");
        header.addLeftMenu("FrmChargeTranFC.modify", "修改");
        header.setPageTitle("选择物品");

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("选择物品添加到物品请购单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption("全选");
        new UIText(footer.getOperation()).setText("&nbsp;数量：");
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.FC.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC" +
                ".selectProduct")) {

            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("查询");
            search.setAction("FrmChargeTranFC.selectProduct");
            // The empty key means no class filter; the remaining options come from getClassName.
            OptionField fdClassName = new OptionField(search, "类别", "ClassName_");
            fdClassName.put("", "所有类别");
            List<String> items = this.getClassName();
            for (String className : items) {
                fdClassName.put(className, className);
            }
            new StringField(search, "名称", "WareName_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll fills search.current(), which is the row sent to searchByFC.
            search.readAll();

            ServiceSign svr = FinanceServices.SvrChargeClass.searchByFC.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // An empty result still renders the empty grid, with a hint about class permissions or
            // visibility settings.
            if (dataOut.eof()) {
                jspPage.setMessage("查询数据为空,请检查物品类别权限,或所有用户可见是否开启");
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setValue("select");
            // The checkbox value is the class code, which appendBody reads back through
            // ShopRecord.getPartCode.
            select.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"" +
                    "/>", ds.getString("ClassCode_")));

            StringField col1 = new StringField(grid, "类别", "ClassName_", 4);
            StringField col2 = new StringField(grid, "名称", "WareName_", 7);
            StringField col3 = new StringField(grid, "单位", "Unit_", 2);
            col3.setAlign("center");
            StringField col7 = new StringField(grid, "仓别", "CWCode_", 4);
            DoubleField col4 = new DoubleField(grid, "库存", "Stock_", 3);
            DoubleField col5 = new DoubleField(grid, "使用", "UseNum_", 3);
            DoubleField col6 = new DoubleField(grid, "未用", "UnUseNum", 3);

            // Only phones regroup fields; on PC the columns stay in declaration order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Collects ClassName_ from every returned row, in service order and with duplicates kept. A
     * service failure throws WorkingException, which aborts selectProduct.
     */
    private List<String> getClassName() throws WorkingException {
        List<String> items = new ArrayList<>();
        ServiceSign svr = FinanceServices.SvrChargeClass.getClassName.callLocal(this,
                new DataRow());
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("ClassName_"));
        }
        return items;
    }

    /**
     * Merges cart selections into the requisition whose number is in the modify buffer.
     * Serial-numbered classes get one line per unit; other classes add to an existing line of the
     * same class or get a new one. The whole document is then saved through modify. On success it
     * marks the result, line count and redirect, stores a one-shot message and updates the cart.
     * Any exception only becomes a message on sh.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns without touching sh or the document.
        if (items.size() == 0) return;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC.modify")) {
            // 1、判断请购单号是否为空
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的物品请购单号");
                return;
            }
            ServiceSign svr1 = FinanceServices.SvrChargeTranFC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.dataOut().message());
                return;
            }
            DataSet dsFC = svr1.dataOut();
            for (ShopRecord item : items) {
                String classCode = item.getPartCode();
                // The quantity is truncated to int, so 2.7 becomes 2.
                int num = (int) item.getNum();
                ServiceSign svr = FinanceServices.SvrChargeClass.search
                        .callLocal(this, DataRow.of("ClassCode_", classCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();
                // The flag and the copied values come from the current row of the class search
                // result.
                if (data.getBoolean("IsSerialNumber_")) {
                    // 序列号产品单独增加
                    for (int i = 1; i <= num; i++) {
                        dsFC.append();
                        dsFC.setValue("TBNo_", tbNo);
                        // It_ is set to the record position right after append: with four existing
                        // lines the new line gets It_ 5.
                        dsFC.setValue("It_", dsFC.recNo());
                        dsFC.setValue("ClassCode_", data.getString("ClassCode_"));
                        dsFC.setValue("Unit_", data.getString("Unit_"));
                        dsFC.setValue("Num_", 1);
                        dsFC.setValue("Price_", 0);
                        dsFC.setValue("Final_", false);
                        dsFC.setValue("Remark_", "");
                        dsFC.setValue("OriAmount_", 0);
                        dsFC.setValue("CWCode_", data.getString("CWCode_"));
                    }
                    continue;
                }
                // locate scans all lines, including ones appended earlier in this loop, so a
                // second selection of the same class adds to that line: Num_ 2 plus 3 gives 5.
                if (dsFC.locate("ClassCode_", data.getString("ClassCode_"))) {
                    dsFC.setValue("Num_", dsFC.getDouble("Num_") + num);
                    continue;
                }
                dsFC.append();
                dsFC.setValue("TBNo_", tbNo);
                dsFC.setValue("It_", dsFC.recNo());
                dsFC.setValue("ClassCode_", data.getString("ClassCode_"));
                dsFC.setValue("Unit_", data.getString("Unit_"));
                dsFC.setValue("Num_", num);
                dsFC.setValue("Price_", 0);
                dsFC.setValue("Final_", false);
                dsFC.setValue("Remark_", "");
                dsFC.setValue("OriAmount_", 0);
                dsFC.setValue("CWCode_", data.getString("CWCode_"));
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsFC.head());
            dataIn.appendDataSet(dsFC);
            ServiceSign svr2 = FinanceServices.SvrChargeTranFC.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                sh.addMessage(svr2.dataOut().message());
                return;
            }

            // 返回成功与总笔数，结束购物
            sh.addMessage("");
            sh.setResult(true);
            // The reported count is the total number of lines after the merge, not the number
            // added.
            sh.setNum(dsFC.size());
            sh.setRedirectPage("FrmChargeTranFC.modify");
            buff.setValue("msg", "转入成功");

            // 更新购物车相应的单据记录
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Keeps the cart's line count in step with the saved document.
            shop.write(TBType.FC, tbNo, dsFC.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Removes the lines whose It_ matches any posted "it" value and saves the remaining document
     * through modify. Unknown values are skipped, and with no "it" parameter the unchanged
     * document is saved. The outcome is written to the response as a ResultMessage and the method
     * returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranFC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrChargeTranFC.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsFC = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // After delete, the loop moves on to the next posted value and locates it
                    // again from the remaining lines.
                    if (dsFC.locate("It_", it)) {
                        dsFC.delete();
                    }
                }
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsFC.head());
            dataIn.appendDataSet(dsFC);
            ServiceSign svr2 = FinanceServices.SvrChargeTranFC.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setMessage("删除成功!");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Delegates attachment pages to the shared FrmUploadFile bean with this form's breadcrumb
     * path. upload and deleteFile set the same form id, so all three act on the same attachment
     * group.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmChargeManage", "费用管理");
        build.addMenuPath("FrmChargeTranFC", "请购单");
        build.addMenuPath("FrmChargeTranFC.modify", "修改请购单");
        build.setFormId("FrmChargeTranFC");
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = (FrmUploadFile) Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmChargeTranFC");
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = (FrmUploadFile) Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmChargeTranFC");
        return build.deleteFile();
    }

    /**
     * Routes a function id through the base class default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
