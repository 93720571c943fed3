/*
 * Runs the asset purchase order pages: a filtered order list, creating an order after a supplier
 * is picked, editing the header and detail lines, adding lines from asset classes or requisition
 * lines, deleting lines, printing a PDF and starting an asset receiving order. Each action builds
 * its page or response from local service calls, mostly the SvrWareTranDC services for search,
 * append, download, modify and status updates. Requests pass state through per-user MemoryBuffer
 * entries keyed by form name. The order number sits under "tbNo" in the "FrmWareTranDC.modify"
 * buffer, which modify passes to getValue and which saveData, appendBody, appendFromFB and
 * deleteBody read back, so the order must be opened in modify first. A failed redirect leaves a
 * one-shot "msg" in a buffer; the target page shows it and then clears it.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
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

import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.finance.pa.report.TranDCReport;

/**
 * Prototype scope gives each request its own form instance. Access needs the ware.tran.af
 * permission. Implementing ShoppingForm lets the shared shopping flow add lines through
 * appendBody.
 */
@LastModified(name = "王小明", date = "2023-09-13")
@Webform(module = "pa", name = "资产采购单", group = MenuGroupEnum.日常操作)
@Description("选择资产请购单资料添加资产采购单,可进行采购进度查询")
@Permission("ware.tran.af")
@Component
@Scope("prototype")
public class FrmWareTranDC extends CustomForm implements ShoppingForm {
    /**
     * Used only by appendFromFB, to record requisition lookups that fail and write errors on the
     * JSON response.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmWareTranDC.class);

    /**
     * Builds the order list page: defaults for the search, the search form, one
     * SvrWareTranDC.search call, then either phone cards or a PC grid over the same result.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产采购单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产采购单维护");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("采购进度查询").setSite("FrmWarePlanDC");

        // The "add order" footer button appears only when the passport for ware.tran.af grants
        // append, so users without that right can still search and view.
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranDC.appendStep1");
        }

        // This buffer holds the list page's saved search values and the "msg" that appendHead
        // writes when creating an order fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC")) {
            // Runs clearNearHidden on the client every time the list renders.
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Default search: order numbers matching DC*, dates from the first day of the current
            // month to today, and -2 as the initial Status_ filter. readAll below can replace any
            // of these with submitted or buffered values.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", "DC*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranDC");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // The department block is hidden by default on phones and shown by choice on PC, and
            // each device type gets its own template id, so their saved layouts stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("采购单号", "TBNo_")).fixed(form);
            // Both dates are required and must match the yyyy-MM-dd pattern before the form
            // submits.
            form.addBlock(style.getDate("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName("部门", "DeptCode_", new String[]{"showDepartmentDialog"})).display(display);
            form.addBlock(StatusField.get("Status_"));
            // loadConfig and readAll run after every block is added, so all declared fields are
            // read from the request or buffer and replace the defaults set in headIn.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // The whole search row, including any filter the user left empty, is copied into the
            // service head. On failure the page returns with only the message and no list.
            LocalService svr = new LocalService(this, "SvrWareTranDC.search");
            svr.dataIn().head().copyValues(form.dataRow());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Phone users get card rows built from blocks and slots; other clients get the
            // configurable grid below.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getIt());
                // The URL supplier runs once per rendered row and reads dataOut's current record,
                // so each order number links to modify with its own tbNo.
                block11.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranDC.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block21 = new VuiBlock1101(chunk);
                block21.slot0(blockStyle.getRowString2("供应商", "SupName_"));

                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(blockStyle.getString2("日期", "TBDate_"));
                block31.slot1(blockStyle.getString2("金额", "TOriAmount_"));
                block31.slot2(blockStyle.getString2("部门", "DeptName_"));

                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.slot0(blockStyle.getRowString2("采购人", "UserName_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                // The grid template id is separate from the search template id, so column settings
                // loaded by loadConfig apply only to this list.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                // Same per-row link as the phone card, drawn as a column six units wide with the
                // status beside the number.
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, "单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranDC.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("日期", "TBDate_"));
                grid.addBlock(gridStyle.getString("供应商", "SupName_", 4));
                grid.addBlock(gridStyle.getString("部门", "DeptName_", 4));
                grid.addBlock(gridStyle.getString("采购人", "UserName_", 4));
                grid.addBlock(gridStyle.getDouble("金额", "TOriAmount_"));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }

            // Shows a message left by a failed appendHead once, then blanks it so a refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Starts creating an order by configuring the shared supplier picker through its own buffer:
     * its title, the action to return to (appendHead) and the page to go back to. It then
     * redirects to SelectSupInfo.
     */
    public IPage appendStep1() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectSupInfo")) {
            buff.setValue("selectTitle", "选择供应商");
            buff.setValue("selectTarget", "FrmWareTranDC.appendHead");
            buff.setValue("proirPage", "FrmWareTranDC");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Called back by the supplier picker. The chosen supplier arrives in the "code" request
     * parameter and is sent to SvrWareTranDC.append to create the order header.
     */
    public IPage appendHead() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC")) {
            String supCode = getRequest().getParameter("code");

            LocalService svr = new LocalService(this, "SvrWareTranDC.append");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SupCode_", supCode);
            // On failure the message goes into the list page's buffer and the user is sent back to
            // the list, which shows the message once.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranDC");
            }

            // The new order number comes from the service output head and is passed to modify as
            // tbNo, so the user lands on the new order's edit page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranDC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one order for viewing or editing, applies a status change if a status button was
     * submitted, and sets editability, buttons, links and cart state from the reloaded status.
     */
    public IPage modify() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranDC", "资产采购单");
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.modify")) {
            // tbNo comes through getValue with the modify buffer; the later handlers on this form
            // read the order number from that same buffer. An empty value stops the page with an
            // error.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // The header form shares the modify buffer, and its id is registered as the page's
            // search waiting element.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            CodeNameField fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");
            new CodeNameField(search, "采购人", "UserCode_").setNameField("UserName_").setDialog("showWorker").setPlaceholder("请点击获取采购人员");
            new CodeNameField(search, "供应商名称", "SupCode_").setNameField("SupName_").setDialog(DialogConfig.showSupDialog()).setPlaceholder("请点击获取供应商");
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // Each button carries a "status" value. Save is a plain button whose script posts to
            // saveData, and cancel runs a client-side prompt, while confirm (1) and revoke (0)
            // submit their values back to this page.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranDC.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // The first download checks that the order exists before any status change is applied;
            // its dataset is replaced by the reload below.
            LocalService svr1 = new LocalService(this, "SvrWareTranDC.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // readAll returns the pressed button, or null on a plain visit. Its data is the target
            // status, for example confirm sends "1", so update_status gets Status_ 1 for this
            // tbNo.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(this, "SvrWareTranDC.update_status");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);

                // The result message names the pressed button's caption on both success and
                // failure.
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Reloads the order after any status change so the header, the lines and the status
            // that drives the layout all reflect the stored state.
            LocalService svr3 = new LocalService(this, "SvrWareTranDC.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // This status feeds the page script (page_main), the title, the button set, editable
            // columns, footer and toolbar links, and the cart update at the end.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranDC_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // initTran gets the user's auto-save interval from TranAutoSave.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Draft (0) keeps save, confirm and cancel and drops revoke. Any other status keeps
            // only revoke, so status 1 shows revoke alone and -1 shows no buttons.
            if (status == 0) {
                header.setPageTitle("修改资产采购单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看资产采购单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) search.getButtons().remove(bt3);
            }

            // The lines grid sits inside a form that targets deleteBody; the delete links
            // themselves call deleteAlter in the page script.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranDC.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            // Shows the source requisition number and line (FBNo_/FBIt_) that appendFromFB fills
            // in for imported lines.
            TBLinkField col7 = new TBLinkField(grid, "请购单号", "FBNo_", "FBIt_");
            col7.setReadonly(true);

            StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, "型号", "WareSpec_", 6);
            col2.setReadonly(true);
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setReadonly(true);
            StringField col10 = new StringField(grid, "折旧类别", "AssetType_", 3);
            col10.setReadonly(true);
            StringField col11 = new StringField(grid, "折旧方法", "DeprecationMethod_", 3);
            col11.setReadonly(true);

            DoubleField col4 = new DoubleField(grid, "数量", "Num_");
            // Quantity and price can be edited only in draft, and each edit triggers onGridEdit in
            // the page script.
            col4.setReadonly(status != 0);
            col4.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col5 = new DoubleField(grid, "单价", "Price_");
            col5.setReadonly(status != 0);
            col5.getEditor().setOnUpdate("onGridEdit()");
            // Amount stays read-only unless the company number equals this literal. saveData uses
            // the same test to decide whether OriAmount_ is taken from the post or recomputed.
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
            // 该帐套允许直接编辑金额
            if ("224023".equals(this.getCorpNo())) {
                col6.setReadonly(status != 0);
                col6.getEditor().setOnUpdate("onGridEdit()");
            }


            // The delete column exists only for drafts. Each link passes the row's It_ to
            // deleteAlter, which targets deleteBody.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('FrmWareTranDC.deleteBody',%s)", record.getInt("It_"))));
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The remark link toggles the element with id tr<recNo>_1, the second grid line of
            // that record where the remark is drawn.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the grid is regrouped into stacked lines, and the delete link is only
            // included for drafts because fdDelete is null otherwise.
            if (this.getClient().isPhone()) {
                if (status == 0)
                    grid.addLine().addItem(it, col1, fdDelete);
                else
                    grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // On PC the remark line of a record is shown only when its Remark_ is not empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护资产采购单的内容");
            // Totals are shown only when the order has lines. SumRecord adds Num_ and OriAmount_
            // over all rows; for example, quantities 2 and 3 with amounts 100 and 150 show 5 and
            // 250.
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // Importing from requisitions is offered only while the order is a draft.
            if (status == 0) {
                footer.addButton("从请购单导入", "FrmWareTranDC.selectFromFB");
            }
            // Printing and creating a receiving order are offered only for confirmed orders
            // (status 1). Both links carry tbNo; the print opens in a new window.
            if (status == 1) {
                UISheetUrl section4 = new UISheetUrl(toolbar);
                UrlRecord url = section4.addUrl();
                url.setName("打印资产采购单");
                url.setSite("FrmWareTranDC.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
                section4.addUrl()
                        .setName("生成资产进库单")
                        .setSite("FrmWareTranDC.createAF")
                        .putParam("tbNo", tbNo);
            }

            // Shows and clears a one-shot message left in the modify buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Keeps the shopping cart in step with the order: a draft is recorded under type DC
            // with its line count, and any other status removes it from the cart.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.DC, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.DC, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Saves edits posted as JSON in the "data" parameter. Posted head values go over the stored
     * head, and posted lines go over the stored lines matched by It_, then the merged order is
     * sent to SvrWareTranDC.modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.modify")) {
            String tbNo = buff.getString("tbNo");
            // Early failures print the ResultMessage straight to the response and return null, so
            // no JsonPage is produced for them.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "SvrWareTranDC.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // Starting from the stored order keeps lines that were not posted and fields the page
            // does not send; the posted head values then replace matching head fields.
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // Only the fields in this list are copied from each posted line, so read-only columns
            // such as the asset name or unit cannot be changed through this request.
            FieldDefs defs = new FieldDefs();
            List<String> list = null;
            boolean is224023 = "224023".equals(getCorpNo());
            if (is224023)
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_", "OriAmount_");
            else
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_");
            for (String code : list) {
                defs.add(code);
            }
            // first() moves the cursor to the start so the fetch loop visits every posted line.
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted line number missing from the stored order stops the save before
                // anything is written, so no partial update reaches the service.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // Unless amounts are directly editable, the amount is recomputed from the merged
                // values. Quantity 3 at price 25.5 stores 76.5, whatever amount was posted.
                if (!is224023)
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            ServiceSign svr = FinanceServices.SvrWareTranDC.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else
                rm.setMessage(svr.message());
            JsonPage page = new JsonPage(this);
            return page.setData(rm);
        }
    }

    /**
     * Lists asset classes that are not disabled so the user can tick them. The footer's add button
     * sends the ticked class codes, the quantity box (default 1) and type DC to the page script
     * postPartCode.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranDC", "资产采购单");
        header.addLeftMenu("FrmWareTranDC.modify", "修改");
        header.setPageTitle("选择资产资料");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产资料添加资产采购单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer.getOperation()).setText("&nbsp;数量：");
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.DC.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // The search row starts empty, and strict(false) relaxes the form's field checking.
            // Criteria persist per user in the selectProduct buffer.
            search.action("FrmWareTranDC.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("资产名称", "WareName_").autofocus(true)));
            // The category filter offers an empty choice for all categories, then the names from
            // WareClassTool.
            search.addBlock(formStyle.getString("折旧类别", "ClassName_").toMap("", "所有类别").toMap(WareClassTool.getClassNameMap(this)));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //搜索商品资料
            DataRow headIn = new DataRow();
            // Submitted criteria are copied into a new row and Disable_ false is added, so
            // disabled classes never appear.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Disable_", false);
            ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //展示商品资料
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            // Each checkbox value is the class ClassCode_; appendBody later reads it back as the
            // part code of a shopping record.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("ClassCode_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "折旧类别", "ClassName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "资产名称", "WareName_", 4);
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, "库存", "Stock_");
            DoubleField col5 = new DoubleField(grid, "使用", "UseNum_");
            DoubleField col6 = new DoubleField(grid, "未用", "UnUseNum");
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Adds the shopping records to the order in the modify buffer as new lines, one per record,
     * each built from its asset class, and saves the whole order once.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns without setting any message or result on the handle.
        if (items.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmWareTranDC.modify")) {
            String tbNo = buff.getString("tbNo");
            // Without an order number in the modify buffer, nothing can be added, so only a
            // message is reported.
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的资产采购单号！");
                return;
            }

            ServiceSign svr1 = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            DataSet dsDC = svr1.dataOut();

            // Each record's part code is an asset class code. A failed class lookup returns before
            // the save call, so none of the selection is stored.
            for (ShopRecord item : items) {
                String classCode = item.getPartCode();
                ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this, DataRow.of("ClassCode_", classCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // The quantity is cut to a whole number, so 2.7 becomes 2.
                int num = (int) item.getNum();

                dsDC.append();
                dsDC.setValue("TBNo_", tbNo);
                dsDC.setValue("It_", dsDC.recNo());
                dsDC.setValue("ClassCode_", data.getString("ClassCode_"));
                dsDC.setValue("Unit_", data.getString("Unit_"));
                dsDC.setValue("Num_", num);
                // Price and amount start at zero and are filled in on the modify page.
                dsDC.setValue("Price_", 0);
                dsDC.setValue("Final_", false);
                dsDC.setValue("Remark_", "");
                dsDC.setValue("OriAmount_", 0);
            }
            // The whole order, old lines and new, is sent to modify in one call.
            ServiceSign svr2 = FinanceServices.SvrWareTranDC.modify.callLocal(this, dsDC);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // The handle and the cart both get the new total line count.
            sh.setNum(dsDC.size());
            // 缓存单据种类和数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.DC, tbNo, dsDC.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Lists requisition lines that can be imported. The footer button passes the ticked rows, with
     * source type FB and target type DC, to the page script shop_addTBNo.
     */
    public IPage selectFromFB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranDC", "资产采购单");
        header.addLeftMenu("FrmWareTranDC.modify", "修改资产采购单");
        header.setPageTitle("从资产请购单导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产请购单资料添加资产采购单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.FB.name(), TBType.DC.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.selectFromFB")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranDC.selectFromFB").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectFromFB_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("请购单号", "TBNo_").autofocus(true));
            // The defaults (FB*, first of month to today) are set after their blocks are added but
            // before readAll, so submitted or buffered values replace them.
            search.dataRow().setValue("TBNo_", "FB*");
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            //搜索商品资料
            ServiceSign svr = FinanceServices.SvrWareTranDC.selectFromFB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //展示商品资料
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s-%s\"/>", record.getString("TBNo_"), record.getString("It_")));
            ItField it = new ItField(grid);
            DateField col11 = new DateField(grid, "请购日期", "TBDate_");
            StringField col1 = new StringField(grid, "请购单号", "TBNo_", 5);
            col1.setShortName("");
            col1.setAlign("center");
            StringField col2 = new StringField(grid, "请购单序", "It_", 3);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "资产名称", "WareName_", 6);
            StringField col4 = new StringField(grid, "型号", "WareSpec_", 8);
            StringField col5 = new StringField(grid, "单位", "Unit_", 2);
            DoubleField col6 = new DoubleField(grid, "请购数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "待采购数量", "WaitBuyNum", 4);
            DoubleField col8 = new DoubleField(grid, "单价", "Price_", 2);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Imports the chosen requisition lines into the order in the modify buffer and answers with
     * JSON holding "msg" and, on success, "num" (the line count) and "menu" (the rebuilt menu
     * bar).
     */
    public void appendFromFB() {
        Map<String, Object> map = new HashMap<>();
        
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.modify")) {
                String[] products = getRequest().getParameterValues("products");

                // A missing or empty selection answers with a message and changes nothing.
                if (products == null || products.length <= 0) {
                    map.put("msg", "请选择要导入的请购单明细");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                String dcNo = buff.getString("tbNo");
                if (dcNo.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的资产采购单号！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                ServiceSign svrDC = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", dcNo));
                if (svrDC.isFail()) {
                    map.put("msg", svrDC.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dataDC = svrDC.dataOut();

                // 循环拼接数据
                for (String k : products) {
                    String[] temp = k.split("-");
                    String tbNo = temp[0];
                    String it = temp[1];

                    // 根据单号序查询单据资料
                    ServiceSign svr2 = FinanceServices.SvrWareTranDC.downloadFB.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
                    // A requisition line that cannot be loaded is only logged and skipped; the
                    // rest of the selection is still imported.
                    if (svr2.isFail()) {
                        log.error(svr2.message());
                    } else {
                        DataRow fb = svr2.dataOut().head();
                        // 判断是否存在上游单号重复的情况
                        if (dataDC.locate("FBNo_;FBIt_", tbNo, it)) {
                            map.put("msg", String.format("请购单 %s-%s 不允许重复导入资产采购单", tbNo, it));
                            getResponse().getWriter().print(new Gson().toJson(map));
                            return;
                        }

                        dataDC.append();
                        dataDC.setValue("CorpNo_", getCorpNo());
                        dataDC.setValue("TBNo_", dcNo);
                        // The new row's record number becomes its line number, continuing after
                        // the existing lines.
                        dataDC.setValue("It_", dataDC.recNo());
                        dataDC.setValue("ClassCode_", fb.getString("ClassCode_"));
                        dataDC.setValue("WareCode_", fb.getString("WareCode_"));
                        dataDC.setValue("WareSpec_", fb.getString("WareSpec_"));
                        dataDC.setValue("Unit_", fb.getString("Unit_"));
                        dataDC.setValue("AssetType_", fb.getString("AssetType_"));
                        dataDC.setValue("DeprecationMethod_", fb.getString("DeprecationMethod_"));
                        // The quantity is what remains to buy. A requisition line of 10 with 4
                        // already bought gives 6.
                        dataDC.setValue("Num_", fb.getDouble("Num_") - fb.getDouble("BuyNum_"));
                        dataDC.setValue("Price_", fb.getDouble("Price_"));
                        // The amount is copied from the requisition, not recomputed from the
                        // reduced quantity and the price.
                        dataDC.setValue("OriAmount_", fb.getDouble("OriAmount_"));
                        dataDC.setValue("Remark_", fb.getString("Remark_"));
                        dataDC.setValue("Final_", false);
                        // FBNo_ and FBIt_ link the new line to its source; the duplicate check
                        // above and the requisition column in modify both rely on them.
                        dataDC.setValue("FBNo_", tbNo);
                        dataDC.setValue("FBIt_", it);
                    }
                }

                // All imported lines are saved in one modify call with the existing lines.
                ServiceSign svr3 = FinanceServices.SvrWareTranDC.modify.callLocal(this, dataDC);
                if (svr3.isFail()) {
                    map.put("msg", svr3.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // 更新购物车数量
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.DC, dcNo, dataDC.size());
                
                map.put("msg", "单据明细导入成功");
                map.put("num", dataDC.size());
                IMenuBar menuBar = Application.getBean(IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes the lines whose numbers arrive as "it" parameters and saves the reduced order. It
     * answers with a ResultMessage written to the response and returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranDC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                // The result flag is set true in every branch; only the message differs between
                // success and a service error.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsDC = svr1.dataOut();

            // With no "it" parameters nothing is removed, but the unchanged order is still sent to
            // modify. Line numbers not found in the order are ignored.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsDC.locate("It_", it))
                        dsDC.delete();
                }
            }

            ServiceSign svr2 = FinanceServices.SvrWareTranDC.modify.callLocal(this, dsDC);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else
                rm.setMessage("删除成功！");
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Writes the order as a PDF. The order number comes straight from the request parameter, not
     * from a buffer.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "SvrWareTranDC.getPrintData");
        // On success TranDCReport renders the print data into the response. On failure ExportPdf
        // writes the service message into the response instead.
        if (svr.exec("TBNo_", tbNo)) {
            TranDCReport export = new TranDCReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Lists the lines of a confirmed order so the user can tick those to take into a new asset
     * receiving order, showing the quantity already received (AFNum_) next to the ordered
     * quantity.
     */
    public IPage createAF() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmWareTranDC.modify", "修改");
        UIFooter footer = page.getFooter();

        // This buffer holds the order number for createAF and the one-shot "msg" that createDCToAF
        // writes when it fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.createAF")) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage("单号为空，请重新进入该页面！");
                return page;
            }
            page.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            ServiceSign svr = FinanceServices.SvrWareTranDC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download stores the message in this buffer and redirects back to modify for
            // the same order.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranDC.modify").put("tbNo", tbNo);
            }

            UIFormVertical search = page.createForm();
            new StringField(search, "单号", "TBNo_").setReadonly(true);
            new StringField(search, "单据日期", "TBDate_").setReadonly(true);
            new StringField(search, "供应商", "SupName_").setReadonly(true);
            new StringField(search, "采购部门", "DeptName_").setReadonly(true);
            new StringField(search, "采购人员", "UserName_").setReadonly(true);

            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            UIForm acform = new UIForm(page.getContent());
            acform.setId("form2");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            // Checkbox values join order number and line with a dash, the format createDCToAF
            // parses; the check-all control targets the same "items" name.
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s-%s\"/>", record.getString("TBNo_"), record.getString("It_")));
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_", "It_");

            StringField col3 = new StringField(grid, "资产名称", "WareName_", 4);
            StringField col4 = new StringField(grid, "型号", "WareSpec_", 4);
            StringField col5 = new StringField(grid, "单位", "Unit_", 4);
            StringField col6 = new StringField(grid, "折旧类别", "AssetType_", 3);
            StringField col7 = new StringField(grid, "折旧方法", "DeprecationMethod_", 3);
            DoubleField col9 = new DoubleField(grid, "进库数量", "AFNum_");
            DoubleField col8 = new DoubleField(grid, "数量", "Num_");
            DoubleField col11 = new DoubleField(grid, "单价", "Price_");
            DoubleField col10 = new DoubleField(grid, "金额", "OriAmount_");
            // As in modify, the second grid line shows the remark across all master columns except
            // the blank one.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it);
                grid.addLine().addItem(col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col11).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
            }
            footer.setCheckAllTargetId("items");
            // The button submits form2, with the ticked "items", to createDCToAF.
            footer.addButton("生成资产进库单", "javascript:submitForm('form2','','FrmWareTranDC.createDCToAF')");

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Creates an asset receiving order from the ticked lines through SvrWareTranAF.createDCToAF
     * and opens it in its modify page.
     */
    public IPage createDCToAF() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranDC.createAF")) {
            String[] items = getRequest().getParameterValues("items");
            // No selection goes back to createAF with a message in its buffer.
            if (items == null || items.length <= 0) {
                buff.setValue("msg", "请选择要导入的采购单明细");
                return new RedirectPage(this, "FrmWareTranDC.createAF");
            }
            // The order number is taken from the first item only; the other items add only their
            // line numbers.
            String tbNo = items[0].split("-")[0];
            String its = "";
            // Line numbers are joined with commas. Items "DC01-1" and "DC01-3" build "1,3,", and
            // the substring below drops the last comma to send "1,3".
            for (String item : items) {
                String[] parts = item.split("-");

                its += parts[1] + ",";
            }

            ServiceSign svr = FinanceServices.SvrWareTranAF.createDCToAF.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Its_", its.substring(0, its.length() - 1)));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranDC.createAF");
            }
            // The success message is stored in the receiving order's modify buffer, so that page
            // shows it once after the redirect with the new TBNo_.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.modify")) {
                buff2.setValue("msg", "生成资产进库单成功！");
                return new RedirectPage(this, "FrmWareTranAF.modify").put("tbNo", svr.dataOut().head().getString("TBNo_"));
            }
        }
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
