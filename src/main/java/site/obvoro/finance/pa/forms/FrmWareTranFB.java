/*
 * Web pages for asset purchase requisitions: they list the orders that match a filter, create a
 * new order once a department is picked, and edit its head and lines. They also move the order
 * between statuses or through workflow sign-off, print a PDF, and turn chosen lines into an asset
 * purchase order. Almost every method only builds a page, JSON reply or redirect around
 * SvrWareTranFB, SvrWareClass, SvrWareTranDC or SvrMyWorkFlow calls. The order being worked on is
 * read through the per-user MemoryBuffer named "FrmWareTranFB.modify", so saveData, appendBody,
 * deleteBody and check act on whatever order modify last showed. Messages for the next page travel
 * as a "msg" buffer value that the target page shows once and then clears.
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
import cn.cerc.ui.core.UIComponent;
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

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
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
import site.obvoro.finance.pa.report.TranFBReport;

/**
 * Spring prototype bean, so each lookup gets a new form instance; the permission code here is the
 * same one PassportRecord checks in execute before offering the add button, and implementing
 * ShoppingForm is what makes appendBody the receiver of items added from selectProduct.
 */
@Webform(module = "pa", name = "资产请购单", group = MenuGroupEnum.日常操作)
@Description("资产请购单维护,可进行请购进度查询")
@Permission("ware.tran.af")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-26")
public class FrmWareTranFB extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form bound to the "FrmWareTranFB" buffer feeds
     * SvrWareTranFB.search, and the result is drawn as one card per order on phones or as a grid
     * elsewhere; every order number links to modify.
     */
    @Override
    public IPage execute() throws Exception {
        // 创建 jsp 页面对象
        UICustomPage jspPage = new UICustomPage(this);

        // 创建消息小助手
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产请购单");

        // 菜单工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 维护产品主表附加说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产请购单维护");

        // 功能菜单
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("请购进度查询").setSite("FrmWarePlanFB");

        // 页尾操作栏新增单据
        PassportRecord ps = new PassportRecord(this, "ware.tran.af");
        // The "add order" footer button only appears when the passport for ware.tran.af allows
        // appending; it starts the create chain appendStep1, then the department page, then
        // appendHead, then modify.
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranFB.appendStep1");
        }

        // This buffer is also where appendHead leaves its failure message, which the end of this
        // method shows and clears.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Default filters: order numbers matching "FB*", dates from the first day of the
            // current month to today (on the 17th, From is the 1st and To the 17th), and Status_
            // set to -2 for the status field.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", "FB*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            // 查询项
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranFB");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // On phones the department field is hidden by default and the phone template is used;
            // elsewhere the field can be shown on demand and a separate "_pc" template id keeps
            // the PC layout apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("请购单号", "TBNo_")).fixed(form);
            form.addBlock(style.getDate("起始日期", "TBDate_From")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);
            form.addBlock(style.getDate("截止日期", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);

            form.addBlock(style.getCodeName("部门", "DeptCode_", "showDepartmentDialog"))
                    .display(display);

            form.addBlock(StatusField.get("Status_"));
            form.loadConfig(this);
            // Values are read from the request only after loadConfig, so submitted filters
            // override the configured and default ones in the row that goes to the service.
            form.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrWareTranFB.search");
            // The whole form row, including SearchText_, DeptCode_ and Status_, becomes the
            // service head, so a new search field needs no extra copying here.
            svr.dataIn().head().copyValues(form.dataRow());
            // On a failed search the page is returned with only the message and the search form,
            // without any result list.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();


            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style2 = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style2.getIt());
                // The URL supplier runs while each record is drawn, so dataOut.getString reads the
                // order of the card being rendered, not the first row.
                block11.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranFB.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(style2.getString2("部门", "DeptName_"));
                block21.slot1(style2.getString2("请购人", "UserName_"));
                block21.slot2(style2.getString2("金额", "TOriAmount_"));

                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(style2.getRowString2("请购日期", "TBDate_"));

                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.slot0(style2.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");

                grid.dataSet(dataOut);

                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon gridStyle = new SsrGridStyleCommon();

                grid.addBlock(style2.getIt());
                // Same modify link as the phone card, here in a grid column of width 6 that also
                // shows the status taken from Status_.
                grid.addBlock(gridStyle.getTBNo(dataOut, "请购单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranFB.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate("请购日期", "TBDate_"));
                grid.addBlock(style2.getString("部门", "DeptName_", 4));
                grid.addBlock(style2.getString("请购人", "UserName_", 4));
                grid.addBlock(style2.getDouble("金额", "TOriAmount_"));
                grid.addBlock(style2.getString("备注", "Remark_", 10));

                grid.loadConfig(this);
            }

            // 显示服务执行过程中的消息
            String msg = jspPage.getValue(buff, "msg");
            // An empty value means no pending message; after showing one it is blanked so a
            // refresh does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of creating an order: it tells the shared department picker its title, the page
     * to go back to and the target action, and that picker is expected to call appendHead with a
     * deptCode parameter.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectDeptInfo")) {
            buff.setValue("selectTitle", "第1步：选择部门");
            buff.setValue("proirPage", "FrmWareTranFB");
            buff.setValue("selectTarget", "FrmWareTranFB.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates the order through SvrWareTranFB.append for the chosen department and sends the user
     * to modify with the new TBNo_; on failure the message is parked in the list page buffer and
     * the user goes back to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB")) {
            String deptCode = this.getRequest().getParameter("deptCode");

            LocalService svr = new LocalService(this, "SvrWareTranFB.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranFB");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranFB.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit/view page for one order: it loads the order, applies any status button that was
     * submitted, reloads, and then builds the head form, the line grid, totals and links according
     * to the resulting status.
     */
    public IPage modify() {
        // 创建 jsp 页面对象
        UICustomPage jspPage = new UICustomPage(this);

        // 创建消息小助手
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB", "资产请购单");

        // 菜单工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmWareTranFB.modify")) {
            // tbNo为空提示
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number nothing can be loaded, so only the message is shown.
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 读取请购单信息
            LocalService svr1 = new LocalService(this, "SvrWareTranFB.download");
            DataRow headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 请购单抬头信息表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);

            CodeNameField fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");

            CodeNameField fdAppUser = new CodeNameField(search, "请购人", "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder("请点击选取请购人");
            fdAppUser.setDialog("showWorker");
            fdAppUser.setRequired(true);
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");

            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // Button data is the requested status; the save button is a plain button whose onclick
            // script posts to saveData instead of submitting this form.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranFB.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // For an order in status 2 the revoke button submits 2, which goes through the
            // SvrWareTranFB.updateFlowH_B branch below; for any other status it submits 0, which
            // goes through update_status.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null when the page is just
            // being opened.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // 状态为2时走签核流程
                int updateStatus = Integer.parseInt(submit.getData());
                // The value 2 only sends the order number to updateFlowH_B; every other value is
                // written as the new Status_ through update_status.
                if (updateStatus == 2) {
                    LocalService svr2 = new LocalService(this, "SvrWareTranFB.updateFlowH_B");
                    svr2.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    LocalService svr2 = new LocalService(this, "SvrWareTranFB.update_status");
                    DataRow headIn2 = svr2.dataIn().head();
                    headIn2.setValue("Status_", updateStatus);
                    headIn2.setValue("TBNo_", tbNo);
                    if (!svr2.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        // The local head is updated only on success; the reload below overwrites
                        // it anyway with the stored state.
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // The order is downloaded again after any status change so that the buttons,
            // editability and lines reflect what the service actually stored.
            LocalService svr3 = new LocalService(this, "SvrWareTranFB.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // From here on this status decides titles, which buttons stay, which cells are
            // editable and which links appear.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranFB_modify.js");
            jspPage.addScriptCode(html -> {
                // The client script receives the status and the user's autosave interval in
                // seconds from TranAutoSave.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 签核备注弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmWareTranFB.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 签核提示
            UICustomPage result = ObvoroCommon.workFlowAltert(jspPage, buff);
            // When the workflow helper returns a page, for example after check set work_flow_ in
            // this buffer, that page is shown instead and the rest of this page is not built.
            if (result != null) {
                return result;
            }

            // Status 0 keeps save, confirm and void and drops revoke; any other status is
            // view-only and drops those three, and status -1 also drops revoke, which leaves no
            // status buttons.
            if (status == 0) {
                header.setPageTitle("修改资产请购单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看资产请购单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 请购单明细表体表单
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranFB.deleteBody");

            // 签核用隐藏字段
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            // 请购单明细表体表格
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of an order on a single grid page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, "型号", "WareSpec_", 6);
            // Spec, quantity and price can only be edited while the order is at status 0; their
            // onUpdate hook lets the page script recalculate after an edit.
            col2.setReadonly(status != 0);
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setReadonly(true);
            StringField col10 = new StringField(grid, "折旧类别", "AssetType_", 3);
            col10.setReadonly(true);
            StringField col11 = new StringField(grid, "折旧方法", "DeprecationMethod_", 3);
            col11.setReadonly(true);
            DoubleField col4 = new DoubleField(grid, "请购数量", "Num_");
            col4.setReadonly(status != 0);
            col4.getEditor().setOnUpdate("onGridEdit()");
            // Purchased and received quantities are shown only once the order has left status 0.
            if (status != 0) {
                DoubleField col7 = new DoubleField(grid, "采购数量", "BuyNum_");
                col7.setReadonly(true);
                DoubleField col8 = new DoubleField(grid, "进货数量", "InNum_");
                col8.setReadonly(true);
            }
            DoubleField col5 = new DoubleField(grid, "单价", "Price_");
            col5.setReadonly(status != 0);
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
            // 该帐套允许直接修改金额
            if ("224023".equals(getCorpNo())) {
                col6.setReadonly(status != 0);
                col6.getEditor().setOnUpdate("onGridEdit()");
            }

            // 单据状态为0时可以进行删除、修改操作
            OperaField fdModify = null;
            if (status == 0) {
                // 处理删除按钮
                OperaField fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                // The delete link passes the line's It_ to the page script deleteAlter, which
                // targets deleteBody.
                fdDelete.createUrl((record, url) -> url
                        .setSite(String.format("javascript:deleteAlter('FrmWareTranFB.deleteBody',%s)", record.getInt("It_"))));
            }
            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The link toggles the row with id tr{recNo}_1, the hidden second grid line that holds
            // the remark for that record.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                    record.dataSet().recNo())));
            // 处理修改按钮
            if (status == 0) {
                fdModify = new OperaField(grid);
                fdModify.setField("dfModify").setValue("修改").setShortName("");
                // Each modify link carries the order number and It_ of its own line to modifyBody.
                fdModify.createUrl((record, url) -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("FrmWareTranFB.modifyBody");
                    urlRecord.putParam("tbNo", record.getString("TBNo_"));
                    urlRecord.putParam("it", record.getString("It_"));
                    url.setSite(urlRecord.getUrl());
                });
            }

            // 隐藏行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                // fdModify is only created at status 0, so only then is it put on the phone
                // layout.
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdModify);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                // On PC the remark line is shown only for records whose Remark_ is not empty.
                grid.setBeforeOutput(line -> {
                    // 判断备注中是否有数据
                    if (!"".equals(line.dataSet().getString("Remark_"))) {
                        line.setVisible(true);
                    } else {
                        line.setVisible(false);
                    }
                });
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护资产资产请购单的内容");

            // 合计区
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                // 合计数量
                new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_"))
                        .setId("totalNum");
                // 合计金额
                new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_"))
                        .setId("totalAmount");
            }

            // 表格后面的按钮 - 增加
            if (status == 0) {
                // New lines can be added only at status 0, through selectProduct for this order
                // number.
                footer.addButton("增加", "FrmWareTranFB.selectProduct?tbNo=" + tbNo);
            }

            // flowIt comes back from check on its error redirects and is passed on to the workflow
            // buttons.
            String flowIt = getRequest().getParameter("flowIt");
            // 表格后面的按钮 - 审批/追加/撤回
            if (status == 2) {
                // 引入依赖
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmWareTranFB.check");
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Effective orders (status 1) get a print link that opens in a new window and a link
            // to make an asset purchase order from their lines.
            if (status == 1) {
                UrlRecord url = section3.addUrl();
                url.setName("打印请购单");
                url.setSite("FrmWareTranFB.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");

                section3.addUrl().setName("生成资产采购单").setSite("FrmWareTranFB.createDC").putParam("tbNo",
                        tbNo);
            }

            // 签核记录
            if (status == 2) {
                section3.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // 显示服务执行过程中的消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 保存转供销购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Only an order at status 0 is registered in the shopping cart together with its line
            // count, so that items from selectProduct can be added; any other status removes it
            // from the cart.
            if (status == 0) {
                shop.write(TBType.FB, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.FB, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Writes the order as a PDF straight into the response: with the detail data from
     * SvrWareTranFB.getDetailData on success, or a PDF that holds the service's error message on
     * failure.
     */
    public void printPDF() throws IOException, DocumentException {
        // 设置请购单号:用于存储请购单表头信息
        String tbNo = getRequest().getParameter("tbNo");
        // 生成资产报表导出到pdf
        LocalService svr = new LocalService(this, "SvrWareTranFB.getDetailData");
        if (svr.exec("TBNo_", tbNo)) {
            TranFBReport export = new TranFBReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }

    }

    /**
     * Saves edits posted as JSON in the "data" parameter. It loads the stored order, copies the
     * posted head onto it, and copies selected columns of each posted line onto the stored line
     * with the same It_. It then sends the whole set to SvrWareTranFB.modify; early errors are
     * printed raw and return null, and the modify result is returned as JSON.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB.modify")) {
            // The order number comes from the modify page buffer and not from the request, so the
            // save always targets the order that modify last showed.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, "SvrWareTranFB.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();

            // 处理抬头
            dataOut.head().copyValues(dataSet.head());

            // 处理表体
            FieldDefs defs = new FieldDefs();

            // 定义复制的列
            List<String> list = null;
            // 该帐套直接使用页面填写的金额，其余帐套按数量与单价计算
            boolean is224023 = "224023".equals(getCorpNo());
            if (is224023) {
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_",
                        "OriAmount_");
            } else {
                list = Arrays.asList("Num_", "Price_", "WareSpec_", "Remark_", "InDate_");
            }
            for (String code : list) {
                defs.add(code);
            }

            // Walks the posted lines one by one; lines that were not posted stay as they were
            // stored.
            dataSet.first();
            while (dataSet.fetch()) {
                // locate moves dataOut's cursor to the matching stored line, so copyRecord and
                // setValue below change that line; one unknown It_ stops the whole save before
                // anything is sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", (dataSet.getInt("It_"))));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                if (!is224023) {
                    // 修改金额的值
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
                }
            }

            ServiceSign svr = FinanceServices.SvrWareTranFB.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Picker page for asset classes: it searches SvrWareClass by name and category, and offers one
     * checkbox per class plus a quantity box that the footer button posts as shopping items of
     * type FB.
     */
    public IPage selectProduct() {
        // 创建 jsp 页面对象
        UICustomPage jspPage = new UICustomPage(this);

        // 创建消息小助手
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB", "资产请购单");
        header.addLeftMenu("FrmWareTranFB.modify", "修改资产请购单");
        header.setPageTitle("选择资产资料");

        // 菜单工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 查词的文字小助手
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产资料添加资产请购单");

        // 页尾操作栏
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");

        new UIText(footer.getOperation()).setText("&nbsp;数量：");
        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.FB.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmWareTranFB.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            // 查询项
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranFB.selectProduct").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    // 搜寻栏
                    formStyle.getString("资产名称", "WareName_").autofocus(true)));
            // The empty key stands for "all categories" and is listed before the category names
            // that come from WareClassTool.
            search.addBlock(formStyle.getString("资产类别", "ClassName_")
                    .toMap("", "所有类别")
                    .toMap(WareClassTool.getClassNameMap(this)));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The search row is copied from the form and then given Disable_ = false as an extra
            // condition for SvrWareClass.search.
            headIn.setValue("Disable_", false);
            ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 查询结果
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 复选框
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName(
                    "");
            select.setField("select");
            // The checkbox value is the ClassCode_, which appendBody later reads back as each
            // item's part code.
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                    record.getString("ClassCode_")));

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "资产类别", "ClassName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "资产名称", "WareName_", 4);
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            StringField col4 = new StringField(grid, "默认资产类别", "AssetType_", 3);
            StringField col5 = new StringField(grid, "默认折旧方式", "DeprecationMethod_", 3);

            // Only phones get this three-line card layout; elsewhere the grid keeps its default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Receives items from the shopping flow and adds one line per item to the current order, then
     * saves the whole order in one modify call; an empty item list returns without any message.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException {
        if (items.size() == 0) {
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB.modify")) {
            // The target order is taken from the modify page buffer, so items go to the order that
            // modify last registered in the cart.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 判断是否异常
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的资产请购单号！");
                return;
            }

            // 读取资产请购单单身
            ServiceSign svr1 = FinanceServices.SvrWareTranFB.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }

            // 读取请购单资产信息表
            DataSet dsFB = svr1.dataOut();

            // Any failed class lookup returns before the save, so either all items are added or
            // none are.
            for (ShopRecord item : items) {
                String classCode = item.getPartCode();
                ServiceSign svr = FinanceServices.SvrWareClass.search.callLocal(this,
                        DataRow.of("ClassCode_", classCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                dsFB.append();
                dsFB.setValue("TBNo_", tbNo);
                // It_ is the new row's position after append, so an order with 3 lines gets It_ 4
                // for the first new item.
                dsFB.setValue("It_", dsFB.recNo());
                // data.getString reads the current row of the class search result, which is the
                // row for this class code.
                dsFB.setValue("ClassCode_", data.getString("ClassCode_"));
                dsFB.setValue("Unit_", data.getString("Unit_"));
                dsFB.setValue("Num_", item.getNum());
                // Price and amount start at zero and are meant to be filled in later on the modify
                // page.
                dsFB.setValue("Price_", 0);
                dsFB.setValue("Final_", false);
                dsFB.setValue("Remark_", "");
                dsFB.setValue("OriAmount_", 0);
            }

            // 保存
            ServiceSign svr2 = FinanceServices.SvrWareTranFB.modify.callLocal(this, dsFB);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // The cart count is set to the order's total line count after saving, not to the
            // number of items just added.
            sh.setNum(dsFB.size());
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.FB, tbNo, dsFB.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Single-line edit page: it loads one line through SvrWareTranFB.downloadItem, shows it in a
     * vertical form, and on save sends the form values with TBNo_ and It_ to
     * SvrWareTranFB.modifyBody before redirecting back to modify.
     */
    public IPage modifyBody() {
        // 创建 jsp 页面对象
        UICustomPage jspPage = new UICustomPage(this);

        // 创建消息小助手
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB", "资产请购单");
        header.addLeftMenu("FrmWareTranFB.modify", "修改资产请购单");
        header.setPageTitle("修改明细");

        // 菜单工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 查词的文字小助手
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改资产请购单明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareClass.modifyBody")) {
            // tbNo为空提示
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            // Both the order number and the line number are needed to load the line; each missing
            // value gets its own message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空， 请重新进入该页面！");
                return jspPage;
            }
            if ("".equals(it)) {
                jspPage.setMessage("序为空， 请重新进入该页面！");
                return jspPage;
            }

            ServiceSign svr = FinanceServices.SvrWareTranFB.downloadItem
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("FrmWareTranFB.modifyBody");
            form1.setRecord(record);
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));

            new StringField(form1, "品名", "WareName_").setReadonly(true);
            new StringField(form1, "规格", "WareSpec_");
            new StringField(form1, "单位", "Unit_").setReadonly(true);

            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField assetTypeField = new OptionField(form1, "资产类别", "AssetType_");
            assetTypeField.copyValues(wareType);

            // 处理折旧方法
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField deprecationMethodField = new OptionField(form1, "折旧方法",
                    "DeprecationMethod_");
            // The empty key labelled as none is put in before the configured methods are copied,
            // so a line with no depreciation method can still be shown and saved.
            deprecationMethodField.put("", "无");
            deprecationMethodField.copyValues(deprecationMethod);

            new DoubleField(form1, "数量", "Num_");
            new DoubleField(form1, "单价", "Price_");
            new StringField(form1, "备注", "Remark_");

            // The form is filled from the request before the save check, so form1.current() holds
            // the values the user posted.
            form1.readAll();
            String submit = getRequest().getParameter("opera");
            // The "opera" parameter is only present when the footer save button submits the form,
            // so a plain visit just shows the line.
            if (submit != null) {
                LocalService svr2 = new LocalService(this, "SvrWareTranFB.modifyBody");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("TBNo_", tbNo);
                headIn2.setValue("It_", it);
                // Form values are copied after TBNo_ and It_ are set, so a posted field with the
                // same name would override them.
                headIn2.copyValues(form1.current());

                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, String.format("FrmWareTranFB.modify?TBNo_=%s", tbNo));
            }

            // 显示服务执行过程中的消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the lines whose It_ values arrive as repeated "it" parameters, then saves the
     * remaining set through SvrWareTranFB.modify. The result is printed straight into the response
     * as a ResultMessage, and null is returned so no page is rendered.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 读取请购单单身
            ServiceSign svr1 = FinanceServices.SvrWareTranFB.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();

            // 获取需要删除的项次信息
            String[] its = getRequest().getParameterValues("it");
            // Values that match no line are skipped; with no "it" parameter at all the unchanged
            // order is still sent to modify.
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            ServiceSign svr2 = FinanceServices.SvrWareTranFB.modify.callLocal(this, dsAF);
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
     * Page that shows an order's sign-off history; it hides the page header through script, and
     * the order number comes from the "TBNo" parameter.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入请购单号！");
            return jspPage;
        }

        // 下载签核记录
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // An empty head from SvrMyWorkFlow.download means the order has no sign-off records yet.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        // 显示签核信息
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        // Order number, subject and remark go through escapeHtml before being placed in the text.
        new UIText(line1).setText(String.format("请购单号：%s", escapeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        // The record list comes from the "Remark" field, which is separate from the Remark_ shown
        // above.
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return jspPage;
    }

    /**
     * Submits a sign-off decision for one workflow step and always answers with a redirect to
     * modify. The order number, step and decision come from the hidden fields of the modify page.
     * Errors are parked as "msg" in the modify buffer, with flowIt kept in the redirect URL.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // Only a rejection ("0") needs a remark; approval can be sent without one.
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this,
                            String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // IsAgree_ is true for any value other than "0", including a missing parameter; TB_ is
            // the first two characters of the order number, so "FB0001" gives "FB".
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // With the corp's signature option on, reusing a signature needs a number of days, and
            // an approval ("1") needs a signature; the signature values are then added to the
            // head.
            if (EnableWorkFlowSign.isOn(this)) {
                // 添加签名数据
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("FrmWareTranFB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 重定向至对应页面
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmWareTranFB.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Line picker for making an asset purchase order: it shows the order head read-only and one
     * checkbox per line, and the footer button posts the checked lines to createFBToDC.
     */
    public IPage createDC() {
        // 创建 jsp 页面对象
        UICustomPage jspPage = new UICustomPage(this);
        // 创建消息小助手
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranFB.modify", "修改");
        // 页尾按钮
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB.createDC")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 如果tbNo为空，则提示
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 获取请购单表头信息
            ServiceSign svr = FinanceServices.SvrWareTranFB.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                // 如果服务执行失败，则返回错误信息
                buff.setValue("msg", svr.message());
                // The failure message is stored in this page's own buffer, but the redirect goes
                // to modify with the order number.
                return new RedirectPage(this, "FrmWareTranFB.modify").put("tbNo", tbNo);
            }
            // 请购单表单
            UIFormVertical search = jspPage.createForm();
            new StringField(search, "单号", "TBNo_").setReadonly(true);
            new StringField(search, "单据日期", "TBDate_").setReadonly(true);
            new StringField(search, "请购部门", "DeptName_").setReadonly(true);
            new StringField(search, "请购人员", "UserName_").setReadonly(true);
            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // 请购单明细表单
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            // 请购单明细表格，复选框的值为“单号-序”
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName(
                    "");
            select.setField("select");
            // Each checkbox value joins order number and line number with a hyphen, for example
            // "FB001-3", which createFBToDC splits again.
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"items\" value=\"%s-%s\"/>",
                    record.getString("TBNo_"),
                    record.getString("It_")));
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_", "It_");
            StringField col3 = new StringField(grid, "资产名称", "WareName_", 4);
            StringField col4 = new StringField(grid, "型号", "WareSpec_", 4);
            StringField col5 = new StringField(grid, "单位", "Unit_", 4);
            StringField col6 = new StringField(grid, "折旧类别", "AssetType_", 3);
            StringField col7 = new StringField(grid, "折旧方法", "DeprecationMethod_", 3);
            DoubleField col8 = new DoubleField(grid, "请购数量", "Num_");
            DoubleField col9 = new DoubleField(grid, "采购数量", "BuyNum_");
            DoubleField col11 = new DoubleField(grid, "单价", "Price_");
            DoubleField col10 = new DoubleField(grid, "金额", "OriAmount_");
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it);
                grid.addLine().addItem(col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col11).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
            }
            // 全选对应的复选框
            footer.setCheckAllTargetId("items");
            // 生成资产采购单按钮
            footer.addButton("生成资产采购单", "javascript:submitForm('form2','','FrmWareTranFB.createFBToDC')");

            // 显示服务执行过程中的消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage createFBToDC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWareTranFB.createDC")) {
            // With no box checked the user goes back to the picker with a message.
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length <= 0) {
                buff.setValue("msg", "请选择要导入的请购单明细");
                return new RedirectPage(this, "FrmWareTranFB.createDC");
            }
            // 拿到表头信息
            String tbNo = items[0].split("-")[0];
            // 处理表体信息
            String its = "";
            // Line numbers are joined with commas and the last comma is cut off, so items
            // "FB001-1" and "FB001-3" become TBNo_ "FB001" and Its_ "1,3".
            for (String item : items) {
                String[] parts = item.split("-");
                its += parts[1] + ",";
            }
            ServiceSign svr = FinanceServices.SvrWareTranDC.createFBToDC.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "Its_", its.substring(0, its.length() - 1)));
            if (svr.isFail()) {
                // 如果服务执行失败，则返回错误信息
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranFB.createDC");
            }
            // The success message is written into the buffer of the new purchase order's modify
            // page, which then opens on the order number returned by SvrWareTranDC.createFBToDC.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmWareTranDC.modify")) {
                buff2.setValue("msg", "生成资产采购单成功！");
                return new RedirectPage(this, "FrmWareTranDC.modify").put("tbNo",
                        svr.dataOut().head().getString("TBNo_"));
            }
        }
    }

    /**
     * Turns HTML special characters into entities and null into an empty string; "&" is replaced
     * first so the entities made by the later replacements are not escaped again, so "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Hands every function id to the parent's default dispatch, so the public methods above are
     * reached by name through CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
