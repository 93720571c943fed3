/*
 * Serves the asset warehouse-in document pages: a filtered list, a two-step create flow, an edit
 * and view page, line imports, saving, status changes, line deletion, asset-card generation and
 * PDF printing. All persistent work goes through SvrWareTranAF, SvrWareClass and related services,
 * and the form itself only shapes requests and renders results. Per-user MemoryBuffer entries
 * named after pages carry state between requests. The "FrmWareTranAF.modify" buffer supplies the
 * "tbNo" key that saveData, appendFromDC, appendBody and deleteBody read, so those handlers depend
 * on the edit page having been used first. Each handler that changes lines also refreshes the
 * shopping-cart line count through ShoppingImpl.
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
import cn.cerc.ui.fields.BooleanField;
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
import cn.cerc.ui.ssr.block.VuiBlock310101;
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
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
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
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.pa.report.TranAFReport;

/**
 * Prototype scope makes Spring build a new instance on each bean lookup, so no request state is
 * held in fields. Implementing ShoppingForm lets the product-selection flow hand picked items to
 * appendBody. The menu and permission annotations tie the page to the "ware.tran.af" right, which
 * execute also checks through PassportRecord.
 */
@LastModified(name = "张三", date = "2023-10-19")
@Webform(module = "pa", name = "资产进库单", group = MenuGroupEnum.日常操作)
@Description(value = "选择资产采购单资料添加资产进库单")
@Permission(value = "ware.tran.af")
@Component
@Scope("prototype")
public class FrmWareTranAF extends CustomForm implements ShoppingForm {
    /**
     * Used only by appendFromDC, to record purchase lines that fail to load and I/O errors raised
     * while writing the JSON reply.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmWareTranAF.class);

    /**
     * Builds the list page in three steps. It sets up a search form with default values, sends the
     * whole form row to SvrWareTranAF.search, and renders the result as stacked blocks on phones
     * or as a grid elsewhere. If the search service fails, the page shows only its message and no
     * list.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产进库单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产进库单维护");

        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // The "增加单据" footer button appears only for users with append rights on this document
        // type; it starts the create flow at appendStep1.
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranAF.appendStep1");
        }
        // appendHead writes a "msg" key into this same buffer when creating a document fails, so
        // the list page is where that error is finally shown.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 设置表单默认值
            DataRow headIn = new DataRow();
            // These defaults give a first-time visitor documents whose number matches the "AF*"
            // filter, dated from the first day of the current month to today. Values submitted
            // from the request replace them once readAll runs.
            headIn.setValue("TBNo_", "AF*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranAF");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // On phones the department block stays hidden by default and the search uses template
            // id "FrmWareTranAF_execute_search". Elsewhere it becomes user-selectable and the id
            // gains a "_pc" suffix, so the two layouts are told apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("进库单号", "TBNo_")).fixed(form);
            form.addBlock(style.getDate("起始日期", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getDate("截止日期", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            // The display mode computed above is applied only to the department block; the other
            // blocks are added without it.
            form.addBlock(style.getCodeName("部门", "DeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(StatusField.get("Status_"));
            // readAll comes after every block is added, so the form knows each field it should
            // read from the request before filling form.dataRow().
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 以下为列表
            LocalService svr = new LocalService(this, "SvrWareTranAF.search");
            // The whole search row, including SearchText_, the dates, DeptCode_ and Status_, is
            // copied into the service head as is.
            svr.dataIn().head().copyValues(form.dataRow());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //phone
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 tbNoBlock = new VuiBlock2101(chunk);
                tbNoBlock.slot0(blockStyle.getIt());
                // The URL supplier reads dataOut.getString("TBNo_") when it runs, so each row's
                // link uses the record the data set is positioned on during output, not a value
                // fixed here.
                tbNoBlock.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranAF.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock1101 supBlock = new VuiBlock1101(chunk);
                supBlock.slot0(blockStyle.getRowString2("供应商", "SupName_"));

                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(blockStyle.getString2("日期", "TBDate_"));
                dateBlock.slot1(blockStyle.getString2("金额", "TOriAmount_"));
                dateBlock.slot2(blockStyle.getString2("部门", "DeptName_"));

                VuiBlock1101 userBlock = new VuiBlock1101(chunk);
                userBlock.slot0(blockStyle.getRowString2("进库人", "UserName_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                // The desktop grid shows the same data as the phone chunk above, plus a sequence
                // column. Its column widths are passed as the trailing numbers, for example 10 for
                // the remark.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // The document-number column is rendered with Status_ alongside it and links to
                // the edit page for that row's number, with the same per-row evaluation as the
                // phone link.
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, "进库单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranAF.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("日期", "TBDate_"));
                grid.addBlock(gridStyle.getString("供应商", "SupName_", 4));
                grid.addBlock(gridStyle.getString("部门", "DeptName_", 4));
                grid.addBlock(gridStyle.getString("进库人", "UserName_", 4));
                grid.addBlock(gridStyle.getDouble("金额", "TOriAmount_"));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }
            // Shows a pending message once, then blanks the buffer entry so a reload of the list
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 添加单据第一步：选择供应商
    public IPage appendStep1() {
        // Hands off to the shared supplier picker by filling its buffer. The title shown, the
        // target action that receives the chosen supplier (appendHead reads it as the "code"
        // request parameter), and the page to return to on cancel are all set here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTitle", "选择供应商");
            buff.setValue("selectTarget", "FrmWareTranAF.appendHead");
            buff.setValue("proirPage", "FrmWareTranAF");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 添加单据第二步：生成单据头
    public IPage appendHead() {
        // The second create step calls SvrWareTranAF.append with only SupCode_ set and lets the
        // service build the new head. On failure the message goes into the list page's buffer and
        // the user is sent back to the list, where execute displays it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF")) {
            String supCode = getRequest().getParameter("code");
            // 以下生成新的资产进库单
            LocalService svr = new LocalService(this, "SvrWareTranAF.append");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SupCode_", supCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranAF");
            }

            // 将新单号返回到下一页面中，准备修改
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number from the service head is put on the query string, and modify reads it
            // as "tbNo" to open the fresh draft.
            return new RedirectPage(this, "FrmWareTranAF.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit and view page for one document. It validates the number, builds the head form and four
     * status buttons, and applies any submitted status change through update_status. It then
     * reloads the document and shows either an editable draft or a read-only view, depending on
     * Status_. It ends by adding totals, navigation links and a refresh of the shopping-cart
     * entry.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAF", "资产进库单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.modify")) {
            // 取出连接前一页面时所传递的交易号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
            // 基础表单信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            CodeNameField fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdAppUser = new CodeNameField(search, "进库人", "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder("请点击选取进库人员");
            fdAppUser.setDialog("showWorker");
            new CodeNameField(search, "供应商名称", "SupCode_").setNameField("SupName_").setDialog(DialogConfig.showSupDialog()).setPlaceholder("请点击获取供应商");
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // Each button carries a status string in its data. "save" goes through the client
            // script to saveData, and "1", "-1" and "0" come back through readAll as confirm,
            // cancel and revoke. Which buttons stay visible is decided after the status is
            // reloaded.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranAF.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");


            // Loads the document before any status change, so a missing or inaccessible number
            // stops the page with the service's message.
            LocalService downloadSvr = new LocalService(this, "SvrWareTranAF.download");
            DataRow downloadHead = downloadSvr.dataIn().head();
            downloadHead.setValue("TBNo_", tbNo);
            if (!downloadSvr.exec()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataSet dataOut = downloadSvr.dataOut();

            // 按钮处理
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService statusSvr = new LocalService(this, "SvrWareTranAF.update_status");
                DataRow statusHead = statusSvr.dataIn().head();
                statusHead.setValue("Status_", updateStatus);
                statusHead.setValue("TBNo_", tbNo);
                if (!statusSvr.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), statusSvr.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            //重新加载数据
            LocalService reloadSvr = new LocalService(this, "SvrWareTranAF.download");
            DataRow reloadHead = reloadSvr.dataIn().head();
            reloadHead.setValue("TBNo_", tbNo);
            if (!reloadSvr.exec()) {
                jspPage.setMessage(reloadSvr.message());
                return jspPage;
            }
            dataOut = reloadSvr.dataOut();
            search.setRecord(dataOut.head());
            // The reloaded status is also passed to the page script through page_main, and
            // initTran receives the user's autosave interval from TranAutoSave.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranAF_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Button matrix. With status 0 (draft), save, confirm and cancel remain and revoke is
            // removed. Any other status removes those three. Revoke stays only when the status is
            // not -1, so a status of 1 shows revoke alone and -1 shows no buttons.
            if (status == 0) {
                header.setPageTitle("修改资产进库单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看资产进库单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // Line deletion posts through this form's action. Each delete link calls the client's
            // deleteAlter with the row's It_, and deleteBody receives that value as the "it"
            // parameter.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranAF.deleteBody");
            //phone
            if (getClient().isPhone()) {
                // A second variable refers to the reloaded set because the row lambdas below need
                // an effectively final reference, and dataOut is reassigned above.
                DataSet dataOutFinal = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOutFinal);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

                VuiBlock310101 itemBlock = new VuiBlock310101(chunk);
                itemBlock.slot0(chunkStyle.getIt());
                itemBlock.slot1(chunkStyle.getString2("资产名称", "WareName_").hideTitle(true));
                if (status == 0) {
                    // The delete link is rendered only for drafts. It reads It_ from the current
                    // record when each row is output.
                    itemBlock.slot2(chunkStyleCommon.getCustomString("", "", () -> String.format("<a href=\"javascript:deleteAlter('FrmWareTranAF.deleteBody',%s)\">删除</a>", dataOutFinal.getInt("It_"))));
                }

                VuiBlock3201 specBlock = new VuiBlock3201(chunk);
                specBlock.slot0(chunkStyle.getString2("型号", "WareSpec_"));
                specBlock.slot1(chunkStyle.getString2("单位", "Unit_"));
                specBlock.slot2(chunkStyle.getString2("数量", "Num_"));

                VuiBlock3201 priceBlock = new VuiBlock3201(chunk);
                priceBlock.slot0(chunkStyleCommon.getCustomString("单价", "Price_", () -> dataOutFinal.getDouble("Price_", -2) + ""));
                priceBlock.slot1(chunkStyleCommon.getCustomString("金额", "OriAmount_", () -> dataOutFinal.getDouble("OriAmount_", -2) + ""));
                // The purchase-order cell renders a link built from the line's DCNo_ and DCIt_,
                // the source order number and line that appendFromDC stores.
                priceBlock.slot2(chunkStyleCommon.getCustomString("采购单号", "DCNo_", () -> SsrTemplateUtils.getTBlinkField(dataOutFinal.current(), "DCNo_", "DCIt_")));
            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps up to that many lines on one page, so every line is
                // in the edit form that the save script posts.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");
                TBLinkField col9 = new TBLinkField(grid, "采购单号", "DCNo_", "DCIt_");
                col9.setReadonly(true);
                StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
                col1.setShortName("").setReadonly(true);
                StringField col2 = new StringField(grid, "型号", "WareSpec_", 6);
                col2.setReadonly(true);
                StringField col3 = new StringField(grid, "单位", "Unit_", 3);
                col3.setReadonly(true);
                StringField col7 = new StringField(grid, "折旧类别", "AssetType_", 4);
                col7.setReadonly(true);
                StringField col8 = new StringField(grid, "折旧方法", "DeprecationMethod_", 4);
                col8.setReadonly(true);
                StringField col10 = new StringField(grid, "入库日期", "InDate_", 4);
                // An empty InDate_ prints an empty string instead of passing a blank value to
                // getFastDate; otherwise only the date part is shown.
                col10.createText((record, html) -> {
                    if (Utils.isEmpty(record.getString("InDate_"))) {
                        html.println("");
                    } else {
                        html.println(record.getFastDate("InDate_").getDate());
                    }
                });
                // Only the entry date, quantity and remark are editable, and only in draft status.
                // Price and amount stay read-only, and saveData recomputes the amount from
                // quantity and price for most companies.
                col10.setReadonly(status != 0);
                DoubleField col4 = new DoubleField(grid, "数量", "Num_");
                col4.setReadonly(status != 0);
                // onGridEdit is the client hook run when a quantity or price cell changes.
                col4.getEditor().setOnUpdate("onGridEdit()");
                DoubleField col5 = new DoubleField(grid, "单价", "Price_");
                col5.setReadonly(true);
                col5.getEditor().setOnUpdate("onGridEdit()");
                DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
                col6.setReadonly(true);
                OperaField fdDelete = null;
                // The delete column exists only for drafts, so the master line has one more field
                // in that case. This changes the colspan worked out below.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, rowUrl) -> {
                        rowUrl.setSite(String.format("javascript:deleteAlter('FrmWareTranAF.deleteBody',%s)", record.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                // The remark link toggles the element with id "tr<recNo>_1"; for the third record
                // it toggles "tr3_1", the row of the second grid line.
                opera2.createUrl((record, rowUrl) -> {
                    rowUrl.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // The second line per record holds a blank first cell and the remark. Its remark
                // cell spans every master column but one: 12 with the delete column in draft, 11
                // otherwise.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The callback sets each line it receives to visible only when that record's
                // Remark_ is non-empty, so lines without remarks take no space.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 帮助
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("维护资产进库单的内容");
            // 总合计
            if (dataOut.size() > 0) {
                UISheetLine totalSection = new UISheetLine(toolbar);
                totalSection.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(totalSection).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(totalSection).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // URL跳转
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // Importing from purchase orders is offered only for drafts. The document number,
            // supplier code and supplier name go on the URL, and selectFromDC reads them back as
            // AFTBNo_, SupCode_ and SupName_.
            if (status == 0) {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmWareTranAF.selectFromDC");
                url.putParam("AFTBNo_", tbNo);
                url.putParam("SupCode_", dataOut.head().getString("SupCode_"));
                url.putParam("SupName_", dataOut.head().getString("SupName_"));
                UIFooter footer = jspPage.getFooter();
                footer.addButton("从采购单导入", url.getUrl());
            }
            // Print links appear only once the document is confirmed (status 1). They pass "A4" or
            // "letter" as the type that printPDF hands to the report.
            if (status == 1) {
                UrlRecord printA4Url = urlSection.addUrl();
                printA4Url.setName("打印进库单（A4）");
                printA4Url.setSite("FrmWareTranAF.printPDF");
                printA4Url.putParam("tbNo", tbNo);
                printA4Url.putParam("type", "A4");
                printA4Url.setTarget("_blank");

                UrlRecord printLetterUrl = urlSection.addUrl();
                printLetterUrl.setName("打印进库单（1/2Letter）");
                printLetterUrl.setSite("FrmWareTranAF.printPDF");
                printLetterUrl.putParam("tbNo", tbNo);
                printLetterUrl.putParam("type", "letter");
                printLetterUrl.setTarget("_blank");

                // The voucher link needs execute rights on "acc.data.input". Without a ToAccNo_ it
                // opens source-record entry filtered to the document's own date as both start and
                // end. With one, it opens the voucher numbered accNo followed by "-1".
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        //凭证录入跳转
                        UrlRecord sourceUrl = FinanceTools.FrmSourceRecordsUrl(TBType.AF.name(), tbNo, tbDate, tbDate);
                        urlSection.addUrl(sourceUrl);
                    } else {
                        UrlRecord accUrl = urlSection.addUrl();
                        accUrl.setName("查看会计凭证");
                        accUrl.setSite("TFrmAccBook.modify");
                        accUrl.putParam("tbNo", String.format("%s-1", accNo));
                        accUrl.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            urlSection.addUrl().setName("资产领用单").setSite("FrmWareTranBD");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Keeps the shopping-cart entry in step with the status: a draft records its current
            // line count, and any other status removes the document's entry.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write((ITBConfig) (Object) TBType.AF, tbNo, dataOut.size());
            } else {
                shop.delete((ITBConfig) (Object) TBType.AF, tbNo);
            }

        }
        return jspPage;
    }

    /**
     * Page for turning the document's lines into asset records. Users can mark each line as a
     * fixed asset and set net salvage and total depreciation months. The number is read through
     * its own buffer, which saveWareInfo reads with the same key, and the footer button posts
     * form1 to saveWareInfo through the client updateData function.
     */
    public IPage transferWareInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAF", "资产进库单");
        header.addLeftMenu("FrmWareTranAF.modify", "查看资产进库单");
        header.setPageTitle("生成固定资料档");
        jspPage.addScriptFile("js/modifyDocument-7.js");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请注意，在此处修改资产的资产类别会同步到资产进库单的明细项");
        section.addLine("总折旧月份的初值为当前资产对应资产类别中的默认分摊月数");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("确认生成", "javascript:updateData('FrmWareTranAF.saveWareInfo', 'form1')");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.transferWareInfo")) {
            String afTbNo = jspPage.getValue(buff, "tbNo");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/ware/FrmWareTranAF-transferWareInfo.js");

            // A failed download leaves the page with only the service message and no grid.
            ServiceSign svr = FinanceServices.SvrWareTranAF.download.callLocal(this, DataRow.of("TBNo_", afTbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");
            form.setAction("FrmWareTranAF.transferWareInfo");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "资产名称", "WareName_", 4);
            col1.setReadonly(true);
            StringField col2 = new StringField(grid, "型号", "WareSpec_", 4);
            col2.setReadonly(true);
            StringField col3 = new StringField(grid, "单位", "Unit_", 4);
            col3.setReadonly(true);
            // Only the asset flag, net salvage and total depreciation months are editable; every
            // other column repeats the document line for reference.
            BooleanField col4 = new BooleanField(grid, "是否是固定资产", "IsAssetType", 4);
            col4.setReadonly(false);
            StringField col5 = new StringField(grid, "折旧方法", "DeprecationMethod_", 4);
            col5.setReadonly(true);
            StringField col6 = new StringField(grid, "数量", "Num_", 4);
            col6.setReadonly(true);
            StringField col7 = new StringField(grid, "单价", "Price_", 4);
            col7.setReadonly(true);
            StringField col8 = new StringField(grid, "金额", "OriAmount_", 4);
            col8.setReadonly(true);
            StringField col9 = new StringField(grid, "预计净残值", "NetSalvage_", 4);
            col9.setReadonly(false);
            StringField col10 = new StringField(grid, "总折旧月份", "TotalDeprecationMonth_", 4);
            col10.setReadonly(false);
            // On phones the columns are regrouped into seven stacked lines, pairing related values
            // in table layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 确认生成 of transferWareInfo: the lines posted as data (It_, IsAssetType) set the asset type of the lines of
     * the document of that page, which is then confirmed, so its asset cards are made.
     */
    public IPage saveWareInfo() {
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.transferWareInfo")) {
            String tbNo = buff.getString("tbNo");
            // The posted "data" JSON carries the edited lines. Each row gets its It_ copied into
            // "_it_", and the head gets the document number from the buffer, before the set is
            // sent to modifyBodyByTransferWI.
            DataSet dataIn = new DataSet().setJson(getRequest().getParameter("data"));
            dataIn.head().setValue("TBNo_", tbNo);
            for (DataRow row : dataIn)
                row.setValue("_it_", row.getInt("It_"));
            // A document whose downloaded Status_ is not 0 is refused with a message naming its
            // number. Otherwise the line update runs and then the status change to 1. Because svr
            // is reassigned inside the condition, the message reported comes from whichever call
            // failed first.
            ServiceSign svr = FinanceServices.SvrWareTranAF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isOk() && svr.dataOut().head().getInt("Status_") != 0)
                rm.setMessage(String.format("单据 %s 不是草稿，不允许生成", tbNo));
            else if ((svr = FinanceServices.SvrWareTranAF.modifyBodyByTransferWI.callLocal(this, dataIn)).isFail()
                    || (svr = FinanceServices.SvrWareTranAF.update_status.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "Status_", 1))).isFail())
                rm.setMessage(svr.message());
            else {
                // Both service calls succeeded, so the JSON reply carries result true and the
                // success text.
                rm.setResult(true);
                rm.setMessage("资产卡片生成成功！");
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Writes a PDF straight to the response instead of returning a page. The request's "tbNo"
     * selects the document and "type" picks the report layout.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");
        LocalService svr = new LocalService(this, "SvrWareTranAF.getDetailData");
        // On success the detail data is rendered by TranAFReport. On failure ExportPdf writes the
        // service message, so the browser still receives a document rather than an empty response.
        if (svr.exec("TBNo_", tbNo)) {
            TranAFReport export = new TranAFReport(getResponse(), type);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    //保存按钮
    public Object saveData() throws IOException {
        // Save handler behind the 保存 button. The posted JSON holds a head and edited lines, and
        // they are merged into the stored document before one modify call. The early error exits
        // print the ResultMessage directly and return null, while the normal path returns a
        // JsonPage.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, "SvrWareTranAF.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // Posted head values overwrite the downloaded head field by field; fields absent from
            // the post keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            List<String> list = null;
            // For the one company code tested here, OriAmount_ is in the copied field list and
            // taken from the post. For all others it is left out of the copy and recomputed below.
            boolean is224023 = "224023".equals(getCorpNo());
            if (is224023) {
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_", "OriAmount_");
            } else {
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_");
            }
            for (String code : list) {
                defs.add(code);
            }

            // The posted set is rewound before the walk, so fetch visits every posted line from
            // the first.
            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ that is not in the stored document aborts the whole save before
                // modify runs, so none of the other lines are written either.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Only the listed fields are copied onto the located stored line; the class, asset
                // code and source-order fields are never taken from the post.
                dataOut.copyRecord(dataSet.current(), defs);
                if (!is224023) {
                    // The amount is quantity times price on the merged line; for example, Num_ 3
                    // and Price_ 12.5 give OriAmount_ 37.5.
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
                }
            }

            ServiceSign svr = FinanceServices.SvrWareTranAF.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else
                rm.setMessage(svr.message());
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Asset-class picker for adding lines by class. It searches SvrWareClass with Disable_ set to
     * false, renders a checkbox per class carrying ClassCode_, and offers a quantity box
     * defaulting to 1. The 添加 button posts through postPartCode with the AF type, and the chosen
     * classes come back to appendBody as part codes.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAF", "资产进库单");
        header.addLeftMenu("FrmWareTranAF.modify", "修改");
        header.setPageTitle("选择资产资料");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产资料添加资产进库单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        new UIText(footer.getOperation()).setText("&nbsp;数量：");
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.AF.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranAF.selectProduct");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");
            // 基础表单信息
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("资产名称", "WareName_").autofocus(true)));
            // The class filter starts with an empty key labelled 所有类别, followed by the names from
            // WareClassTool, so leaving it empty searches every class.
            search.addBlock(formStyle.getString("折旧类别", "ClassName_").toMap("", "所有类别").toMap(WareClassTool.getClassNameMap(this)));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The filter values are copied into a fresh row so that Disable_ can be added without
            // changing the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("Disable_", false);
            ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 定义列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("ClassCode_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "折旧类别", "ClassName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "资产名称", "WareName_", 4);
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, "库存", "Stock_");
            DoubleField col5 = new DoubleField(grid, "使用", "UseNum_");
            DoubleField col6 = new DoubleField(grid, "未用", "UnUseNum");
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    // 从采购单导入
    public IPage selectFromDC() {
        // Purchase-line picker for importing into a draft. The supplier and target document come
        // from the URL parameters set by modify and are read through this page's buffer. Each
        // checkbox value joins the purchase number and line as "TBNo-It", which appendFromDC
        // splits on "-".
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAF", "资产进库单");
        header.addLeftMenu("FrmWareTranAF.modify", "修改资产进库单");
        header.setPageTitle("从资产采购单导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产采购单资料添加资产进库单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DC.name(), TBType.AF.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.selectFromDC")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranAF.selectFromDC");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectFromDC_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("请购单号", "TBNo_").autofocus(true));
            // The defaults set after the blocks are added and before readAll: a "DC*" number
            // filter and dates from the first of this month to today. Submitted values replace
            // them.
            search.dataRow().setValue("TBNo_", "DC*");
            search.addBlock(formStyle.getString("供应商名称", "SupName_").readonly(true).placeholder(" "));
            search.addBlock(formStyle.getDate("起始时间", "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.addBlock(formStyle.getDate("截止时间", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询
            DataRow headIn = DataRow.of("SupCode_", jspPage.getValue(buff, "SupCode_"), "AFTBNo_", jspPage.getValue(buff, "AFTBNo_"));
            headIn.copyValues(search.dataRow());
            ServiceSign svr = FinanceServices.SvrWareTranAF.selectFromDC.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 输出表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s-%s\"/>",
                            record.getString("TBNo_"), record.getString("It_")));
            ItField it = new ItField(grid);
            new DateField(grid, "采购日期", "TBDate_");
            StringField col1 = new StringField(grid, "采购单号", "TBNo_", 5);
            col1.setShortName("");
            col1.setAlign("center");
            StringField col2 = new StringField(grid, "采购单序", "It_", 3);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "资产名称", "WareName_", 4);
            StringField col4 = new StringField(grid, "型号", "WareSpec_", 6);
            StringField col5 = new StringField(grid, "单位", "Unit_", 1);
            DoubleField col6 = new DoubleField(grid, "采购数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "待入库", "WaitInNum", 4);
            DoubleField col8 = new DoubleField(grid, "单价", "Price_", 2);
            DoubleField col9 = null;
            // The amount column appears only for the same company code that saveData treats as
            // having posted amounts.
            if ("224023".equals(getCorpNo())) {
                col9 = new DoubleField(grid, "金额", "OriAmount_", 2);
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    // 从采购订单中获取数据添加单据明细
    public IPage appendFromDC() {
        // Import handler. It replies with a JSON map written directly to the response and returns
        // null on every path. Each selected purchase line is fetched through downloadDC and
        // appended to the stored document, which is then saved through one modify call.
        Map<String, Object> map = new HashMap<>();
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.modify")) {
                // 判断是否选择了采购单明细
                String[] products = getRequest().getParameterValues("products");
                // No selection stops with a prompt before anything is loaded.
                if (products == null || products.length <= 0) {
                    map.put("msg", "请选择要导入的采购单明细");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // 取出缓存的资产进库单号
                String afNo = buff.getString("tbNo");
                // A blank number in the edit page's buffer means modify has not supplied a
                // document for this session, so nothing can be imported.
                if (afNo.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的资产进库单号！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // 读取资产进库单
                ServiceSign svrAF = FinanceServices.SvrWareTranAF.download.callLocal(this, DataRow.of("TBNo_", afNo));
                if (svrAF.isFail()) {
                    map.put("msg", svrAF.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                DataSet dataAF = svrAF.dataOut();
                // 遍历外部采购单
                for (String k : products) {
                    // Each value has the form "<purchase number>-<line>" from the selectFromDC
                    // checkbox; part 0 is the number and part 1 the line.
                    String[] temp = k.split("-");
                    String tbNo = temp[0];
                    String it = temp[1];
                    ServiceSign downloadDcSvr = FinanceServices.SvrWareTranAF.downloadDC.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
                    // A purchase line that cannot be loaded is only logged and skipped, so the
                    // remaining selections are still imported and the user gets no message about
                    // it.
                    if (downloadDcSvr.isFail()) {
                        log.error(downloadDcSvr.message());
                    } else {
                        DataRow dc = downloadDcSvr.dataOut().head();
                        dataAF.append();
                        dataAF.setValue("TBNo_", afNo);
                        // The new line number is the record position after append; a document with
                        // 4 lines gets It_ 5, then 6 for the next import.
                        dataAF.setValue("It_", dataAF.recNo());     // 行序
                        dataAF.setValue("ClassCode_", dc.getString("ClassCode_"));  // 类别代码
                        dataAF.setValue("WareCode_", dc.getString("WareCode_"));  // 资产代码
                        dataAF.setValue("WareSpec_", dc.getString("WareSpec_"));  // 型号
                        dataAF.setValue("Unit_", dc.getString("Unit_")); //单位
                        dataAF.setValue("AssetType_", dc.getInt("AssetType_")); //折旧类别
                        dataAF.setValue("DeprecationMethod_", dc.getInt("DeprecationMethod_")); //折旧方法
                        // The quantity taken is the purchase line's WaitInNum, the amount still
                        // waiting to come in, not its ordered quantity.
                        dataAF.setValue("Num_", dc.getDouble("WaitInNum")); // 数量
                        dataAF.setValue("Price_", dc.getDouble("Price_")); //单价
                        dataAF.setValue("Remark_", dc.getString("Remark_"));
                        dataAF.setValue("OriAmount_", dc.getDouble("OriAmount_"));
                        dataAF.setValue("Final_", false);
                        dataAF.setValue("DCNo_", tbNo);
                        dataAF.setValue("DCIt_", it);
                    }
                }
                // The whole document, old and new lines together, is written in one modify call.
                // On failure the reply carries the service message and the cart is not updated.
                ServiceSign modifySvr = FinanceServices.SvrWareTranAF.modify.callLocal(this, dataAF);
                if (modifySvr.isFail()) {
                    map.put("msg", modifySvr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write((ITBConfig) (Object) TBType.AF, afNo, dataAF.size());

                // 成功导入
                map.put("msg", "单据明细导入成功");
                // The reply also returns the new line count and a rebuilt menu bar for the client
                // to refresh.
                map.put("num", dataAF.size());

                IMenuBar menuBar = Application.getBean(IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * ShoppingForm callback for classes picked in selectProduct. An empty list returns without a
     * message. For each item it looks up the class and appends one line per unit of quantity, then
     * saves the whole document once. Results and errors are reported through the ShoppingHandle
     * rather than a page.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) return;
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.modify")) {
                // 取出缓存的资产进库单号
                String tbNo = buff.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage("缓存出错，找不到您的资产进库单号！");
                    return;
                }

                ServiceSign downloadSvr = FinanceServices.SvrWareTranAF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (downloadSvr.isFail()) {
                    sh.addMessage(downloadSvr.message());
                    return;
                }
                DataSet dsAF = downloadSvr.dataOut();

                for (ShopRecord item : items) {
                    String classCode = item.getPartCode();
                    // The quantity is truncated to an int, so 2.7 yields 2 lines and anything
                    // below 1 yields none.
                    int num = (int) item.getNum();
                    ServiceSign classSvr = FinanceServices.SvrWareClass.search.callLocal(this, DataRow.of("ClassCode_", classCode));
                    // A failed class lookup returns at once, before modify, so lines built for
                    // earlier items in this call are not saved.
                    if (classSvr.isFail()) {
                        sh.addMessage(classSvr.message());
                        return;
                    }
                    DataSet data = classSvr.dataOut();
                    // Each unit becomes its own line with quantity 1, price 0 and amount 0; a
                    // quantity of 3 adds three separate lines with consecutive It_ values.
                    for (int i = 1; i <= num; i++) {
                        dsAF.append();
                        dsAF.setValue("TBNo_", tbNo);
                        dsAF.setValue("It_", dsAF.recNo());     // 行序
                        // Class code and unit come from the current record of the class search
                        // result, which is searched by the item's class code.
                        dsAF.setValue("ClassCode_", data.getString("ClassCode_"));  // 类别代码
                        dsAF.setValue("Unit_", data.getString("Unit_")); //单位
                        dsAF.setValue("Num_", 1); // 数量
                        dsAF.setValue("Price_", 0); //单价
                        dsAF.setValue("Final_", false);
                        dsAF.setValue("Remark_", "");
                        dsAF.setValue("OriAmount_", 0);
                    }
                }

                ServiceSign modifySvr = FinanceServices.SvrWareTranAF.modify.callLocal(this, dsAF);
                if (modifySvr.isFail()) {
                    sh.addMessage(modifySvr.message());
                    return;
                }
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                // The handle's count and the cart entry both get the document's total line count
                // after the append, not the number just added.
                sh.setNum(dsAF.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write((ITBConfig) (Object) TBType.AF, tbNo, dsAF.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    //删除资产进库单明细功能
    public IPage deleteBody() throws IOException {
        // Deletes lines by number. Every "it" request value is matched against It_ in the stored
        // document, matching lines are removed, and the remaining set goes to modify. The
        // ResultMessage is printed straight to the response and the method returns null.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranAF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign downloadSvr = FinanceServices.SvrWareTranAF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = downloadSvr.dataOut();
            String[] its = getRequest().getParameterValues("it");
            // Values that match no line are ignored. With no "it" parameter at all, modify still
            // runs with the document unchanged.
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            ServiceSign modifySvr = FinanceServices.SvrWareTranAF.modify.callLocal(this, dsAF);

            if (modifySvr.isFail()) {
                rm.setMessage(modifySvr.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Passes every function code to the parent's callDefault, so this form adds no dispatch rules
     * of its own.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
