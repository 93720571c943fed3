/*
 * Web form for output (sales) invoices. It serves a search list with totals, and creates an
 * invoice through a customer pick that comes back to appendHead. The edit page changes status,
 * shows detail lines, and leads to adding, saving, deleting and importing receivable-statement
 * lines, plus attachments and workflow sign-off. Methods pass state through per-user MemoryBuffer
 * entries rather than fields, mainly the "FrmTranCRInvoice.modify" buffer holding tbNo, cusCode
 * and msg. Action methods usually store a message in msg and redirect, and the page they reach
 * shows that message once and then blanks it. All reads and writes of invoice data go through
 * FinanceServices calls; the workflow check goes through TradeServices.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.fileupload.FileUploadException;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.entity.InvoiceEntityH;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered as a web form in module FrmARManage behind permission acc.ar.manage; the Spring
 * prototype scope gives a new instance on every bean lookup.
 */
@Webform(module = "FrmARManage", name = "销项发票管理", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵一鸣", date = "2024-04-18")
public class FrmTranCRInvoice extends CustomForm {

    /**
     * List page: builds the search form, sends its row to the search service, renders one grid row
     * per invoice with remark and sign-progress sub-lines, totals amount and tax in the toolbar,
     * and shows any message left in the list buffer. If the service fails, the page comes back
     * with only the message and no grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        var toolbar = page.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        help.addLine("销项发票管理");

        page.addCssFile("css/FrmMyWorkFlow.css");

        // 新增发票
        var footer = page.getFooter();
        // Creation starts at appendStep1, which hands off to customer selection and then to
        // appendHead.
        footer.addButton("新增发票", "FrmTranCRInvoice.appendStep1");

        // 应收对账单
        UISheetUrl urls = new UISheetUrl(toolbar);
        urls.addUrl().setSite("FrmTranCRBill").setName("应收对账单");

        // The list buffer is also where appendHead stores its failure message, which is shown and
        // cleared at the bottom of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice")) {
            DataRow headIn = new DataRow();
            // Default criteria: from the first day of the current month to today, with Status_ set
            // to -2.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");

            var form = new VuiForm(page.getContent());
            form.action("FrmTranCRInvoice");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Both branches below call templateId again with a device-specific id after this
            // general one.
            form.templateId(FrmTranCRInvoice.class.getSimpleName() + "_execute");
            int display;
            // Criteria blocks other than the search text are hidden by default on phones and shown
            // by choice on other clients, using the ViewDisplay ordinal.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // 搜索
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // 发票批号
            form.addBlock(style.getString("发票批号", "TBNo_")).display(display);
            // 日期条件
            form.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(display);
            form.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(display);
            // 客户条件
            form.addBlock(
                    style.getCodeName("客户简称", "ObjCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            // 单据状态
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);

            // 加载配置并读取查询条件
            form.loadConfig(this);
            // Request values for the submit button are read into the form row, and that row is
            // then passed unchanged as the search input.
            form.readAll(getRequest(), "submit");

            // 服务调用
            var svr = FinanceServices.SvrTranCRInvoice.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            var dataOut = svr.dataOut();
            // The no-data placeholder is added only on phones; other clients get an empty grid.
            if (dataOut.eof() && isPhone()) {
                // 找不到资料的时候
                new UINoData(page.getContent());
            }
            var grid = page.createGrid(page.getContent(), dataOut);
            new ItField(grid);
            // Batch-number cells link to the modify action with the row's TBNo_ as tbNo; Status_
            // is handed to the field along with the number.
            var fdTBNo = new TBNoFieldNew(grid, "发票批号", "TBNo_", "Status_");
            fdTBNo.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranCRInvoice.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new StringField(grid, "发票编号", "InvoiceNo_", 6);
            new DateField(grid, "发票日期", "TBDate_");
            new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
            new DoubleField(grid, "发票总额", "Amount_");
            new DoubleField(grid, "销项税", "Tax_");
            new StringField(grid, "管理编号", "ManageNo_", 4);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
            if (getClient().isPhone()) {
                if (!dataOut.eof()) {
                    // The status display hook is attached only when rows exist, and renders each
                    // row's Status_ through SsrTemplateUtils.
                    dataOut.fields().get("Status_")
                            .onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                }

                // Phone rendering is taken over by the execute_grid SSR block of this class.
                grid.setBlock(new SsrBlock(getClass(), "execute_grid"));
            } else {
                // A line whose field list text contains Remark_ is visible only when the current
                // row has a non-empty remark; every other line passed here is visible only when
                // CheckRecord is non-empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // 设置备注列宽
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 条件小计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");

            sum.run();
            var line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            new StrongItem(line).setName("总金额").setValue(sum.getDouble("Amount_"));
            new StrongItem(line).setName("总税金").setValue(sum.getDouble("Tax_"));

            // 异常消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Configures the shared SelectCusInfo buffer and redirects there. selectTarget names
     * appendHead, which expects the chosen customer in the code parameter, and proirPage names
     * this list page.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "-2");
            buff.setValue("selectTarget", "FrmTranCRInvoice.appendHead");
            buff.setValue("proirPage", "FrmTranCRInvoice");
            buff.setValue("selectTitle", "选择客户");

            return new RedirectPage(this, "SelectCusInfo");
        }
    }

    /**
     * Creates an empty invoice for the customer in the code parameter and opens it in modify by
     * the new TBNo_. A missing code or a failed append stores the reason in the list buffer and
     * redirects to the list, which shows it.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRInvoice")) {
            String cusCode = getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, "FrmTranCRInvoice");
            }

            var svr = FinanceServices.SvrTranCRInvoice.append
                    .callLocal(this, new DataRow().setValue("ObjCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRInvoice");
            }
            var tbNo = svr.dataOut().head().getString("TBNo_");
            // The number comes from the head of the append service result, and modify receives it
            // as tbNo.
            return new RedirectPage(this, "FrmTranCRInvoice.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Edit and detail page for one invoice. In order: it resolves tbNo, builds header fields and
     * status buttons, and runs any submitted status change. Only then does it download the
     * invoice, so status-based choices use fresh data. It then renders the detail lines, with a
     * chunk layout on phones and a configurable grid elsewhere, and adds toolbar links and
     * workflow buttons. It ends by showing any buffered message.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        var header = page.getHeader();
        header.addLeftMenu("FrmTranCRInvoice", "销项发票管理");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            // The key tbNo in the modify buffer is the same one appendBody, deleteBody, selectCR
            // and selectDetail read, so this page and those actions work on the same invoice.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage("单号为空，请重新进入该页面！");
                return page;
            }

            // Header fields are bound to the modify buffer; most are read-only because the
            // services maintain them.
            UIFormHorizontal form = page.createSearch(buff);
            form.setCssClass("modify");
            form.setId("search");
            page.setSearchWaitingId(form.getId());
            {
                StringField field = new StringField(form, "发票批号", "TBNo_");
                field.setReadonly(true);
            }
            {
                StringField field = new StringField(form, "单据状态", "Status_");
                field.setHidden(true);
            }
            {
                // TB_ is posted as a hidden value holding the VR document type name.
                StringField field = new StringField(form, "单别", "TB_");
                field.setValue(TBType.VR.name());
                field.setHidden(true);
            }
            {
                CodeNameField field = new CodeNameField(form, "客户名称", "ObjCode_");
                field.setNameField("ObjName_");
                field.setReadonly(true);
            }
            {
                DateField field = new DateField(form, "发票日期", "TBDate_");
                field.setDialog(DialogConfig.showDateDialog());
                field.setPlaceholder("yyyy-MM-dd");
                field.setPattern("\\d{4}-\\d{2}-\\d{2}");
            }
            {
                DoubleField field = new DoubleField(form, "发票金额", "Amount_");
                field.setReadonly(true);
            }
            {
                StringField field = new StringField(form, "发票编号", "InvoiceNo_");
            }
            {
                // Invoice type options come from all values of InvoiceEntityH.InvoiceTypeEnum.
                OptionField field = new OptionField(form, "发票种类", "InvoiceType_");
                field.copyValues(InvoiceEntityH.InvoiceTypeEnum.values());
            }
            {// 税率(%)
                DoubleField field = new DoubleField(form, "税率", "TaxRate_");
                // Editing the tax rate calls onThEdit from the script files added further down;
                // Tax_ itself stays read-only.
                field.setOninput("onThEdit(this)");
            }
            {// 税额
                DoubleField field = new DoubleField(form, "税金", "Tax_");
                field.setReadonly(true);
            }
            {
                StringField field = new StringField(form, "税号", "TaxNo_");
                field.setReadonly(true);
            }

            {
                StringField field = new StringField(form, "管理编号", "ManageNo_");
            }
            {
                StringField field = new StringField(form, "备注", "Remark_");
            }
            {
                var field = new UserField(form, "更新人员", "UpdateUser_", "UpdateName_");
                field.setReadonly(true);
            }
            {
                var field = new UserField(form, "建档人员", "AppUser_", "AppName_");
                field.setReadonly(true);
            }
            // 保存
            ButtonField bt0 = new ButtonField(form.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranCRInvoice.saveData',this)");

            // 生效
            ButtonField bt1 = new ButtonField(form.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");

            // 作废
            ButtonField bt2 = new ButtonField(form.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            // Void is a plain button handled by cancelAlter on the client.
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // 撤销
            ButtonField bt3 = new ButtonField(form.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            // Revoke normally carries the 未生效 ordinal. When the request's status parameter equals
            // the 已送签 ordinal, it carries that value instead, which sends it down the
            // updateFlowH_B branch.
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr) &&  String.valueOf(TBStatusEnum.已送签.ordinal()).equals(statusStr)) {
                bt3.setData(statusStr);
            }
            bt3.setOnclick("updateStatus()");
            // Phone-only CSS class for the revoke button.
            bt3.setCSSClass_phone("revoke");

            // 保存、生效、作废、撤销
            var submit = form.readAll();
            if (submit != null) {
                // 当前状态
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = null;
                // The 已送签 ordinal is not sent to updateStatus. It goes to
                // SvrInvoiceInfo.updateFlowH_B with only the invoice number, and the result is
                // reported on this page.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    svr = FinanceServices.SvrInvoiceInfo.updateFlowH_B.callLocal(this, new DataRow().setValue("TBNo_", tbNo));
                    if (svr.isFail()) {
                        page.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        page.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    // All other ordinals are sent as the target Status_ together with the invoice
                    // number.
                    svr = FinanceServices.SvrTranCRInvoice.updateStatus
                            .callLocal(this, new DataRow().setValue("Status_", updateStatus).setValue("TBNo_", tbNo));
                    if (svr.isFail()) {
                        page.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        var head = svr.dataOut().head();
                        // A WorkFlow_ value in the result head means the change went into a
                        // sign-off flow. The message is buffered, and the redirect reloads modify
                        // so the page reflects the new state; the message is shown at the end of
                        // that request.
                        if (head.hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranCRInvoice.modify").put("tbNo", tbNo);
                        } else {
                            page.setMessage(String.format("单据%s成功！", submit.getName()));
                        }
                    }
                }
            }

            // 数据读取
            var svr = FinanceServices.SvrTranCRInvoice.download
                    .callLocal(this, new DataRow().setValue("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            var head = dataOut.head();
            // Fills the header fields from the downloaded head row.
            form.setRecord(head);
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            if (status == TBStatusEnum.已送签) {
                // Once the invoice is in 已送签, revoke always carries that ordinal, whatever the
                // request parameter said.
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));
            }

            //modify 页面js
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");

            page.addScriptCode(html -> {
                // The client script receives the status ordinal, and initTran receives the user's
                // auto-save interval from the TranAutoSave option.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                // 自动保存
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 签核备注
            page.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCRInvoice.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 新增明细弹框
            page.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCRInvoice.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'>" + "</div>");
                html.println("<div style=\"margin-bottom: 0.5rem;\">单位：<input type='text' name='unit' required='required'></div>");
                html.println("<div style=\"margin-bottom: 0.5rem\">数量：<input type='text' name='num' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // Button sets by status: 未生效 keeps save, take-effect and void; 已作废 keeps none; any
            // other status keeps only revoke.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                form.getButtons().remove(bt3);
            } else {
                header.setPageTitle("详请");
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    form.getButtons().remove(bt3);
                }
            }

            // Detail container posting to deleteBody. Its hidden fields isAgree, flowRemark,
            // flowIt and flowTBNo have the names check reads, and WorkflowConfig later attaches
            // its buttons to this form.
            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCRInvoice.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");
            // Phone layout: one chunk per detail row, with blocks for the source link, subject,
            // part spec, amounts, statement link, unit, quantity, price, tags and remark.
            if (isPhone()) {
                var chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                {
                    var block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());

                    // The supplier reads dataOut.current() each time it is called, so it relies on
                    // the chunk having moved the cursor to the row being rendered.
                    Supplier<String> callback = () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_");
                    block.slot1(chunkStyle.getCustomString("", "SrcNo_", callback));

                    // 构建跳转到DeleteBody的 a 标签字符串
                    if (status == TBStatusEnum.未生效) {
                        Supplier<String> callback1 = () -> {
                            UIUrl url = new UIUrl();
                            url.setSite(String.format("javascript:deleteAlter('FrmTranCRInvoice.deleteBody',%s)",
                                    dataOut.getInt("It_")));
                            url.setText("删除");
                            return url.toString();
                        };
                        block.slot2(chunkStyle.getCustomString("", "fdDelete", callback1));
                    }
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString2("摘要", "Subject_"));
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getDescSpecField(dataOut, "品名规格：", "descSpec", "PartCode_"));
                }
                {
                    var block = new VuiBlock3201(chunk);

                    block.slot0(blockStyle.getNumber("金额", "Amount_"));
                    block.slot1(blockStyle.getNumber("税金", "Tax_"));

                    // 对账单号链接
                    Supplier<String> callback1 = () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_");
                    block.slot2(chunkStyle.getCustomString("对账单号", "CRNo_", callback1));
                }
                {
                    var block = new VuiBlock3201(chunk);

                    block.slot0(blockStyle.getString2("单位", "Unit_"));
                    block.slot1(blockStyle.getNumber("数量", "Num_"));
                    block.slot2(blockStyle.getNumber("单价", "OriUP_"));
                }
                {
                    // Tag rows appear only when the head defines the tag; the head's tag value
                    // becomes the caption for the row's field of the same name.
                    if (head.hasValue("Tag1_")) {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(blockStyle.getRowString2(head.getString("Tag1_"), "Tag1_"));
                    }
                    if (head.hasValue("Tag2_")) {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(blockStyle.getRowString2(head.getString("Tag2_"), "Tag2_"));
                    }
                    if (head.hasValue("Tag3_")) {
                        var block = new VuiBlock1101(chunk);
                        block.slot0(blockStyle.getRowString2(head.getString("Tag3_"), "Tag3_"));
                    }
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                // Non-phone layout: a VuiGrid whose column list comes from the modify_grid
                // template options and can be trimmed before loadConfig.
                var grid = new VuiGrid(acForm, FrmTranCRInvoice.class, "modify_grid");
                grid.dataSet(dataOut);
                var columns = grid.getDefaultOptions();
                // 非未生效或明细已对接时，去掉操作列
                if ((status != TBStatusEnum.未生效 || dataOut.head().hasValue("IFNo_"))) {
                    if (columns.locate("column_name_", "操作")) {
                        columns.delete();
                    }
                }
                //没有标签就相关列删除
                if (!head.hasValue("Tag1_")) {
                    if (columns.locate("column_name_", "标识1")) {
                        columns.delete();
                    }
                }
                if (!head.hasValue("Tag2_")) {
                    if (columns.locate("column_name_", "标识2")) {
                        columns.delete();
                    }
                }
                if (!head.hasValue("Tag3_")) {
                    if (columns.locate("column_name_", "标识3")) {
                        columns.delete();
                    }
                }
                // Configuration is loaded after the columns are trimmed.
                grid.loadConfig(this);
                grid.strict(false);
                grid.template().forEach(ssr -> ssr.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.getBlock("head.标识1").ifPresent(ssr -> ssr.toMap("TagName1_", head.getString("Tag1_")));
                grid.getBlock("head.标识2").ifPresent(ssr -> ssr.toMap("TagName2_", head.getString("Tag2_")));
                grid.getBlock("head.标识3").ifPresent(ssr -> ssr.toMap("TagName3_", head.getString("Tag3_")));
                // Statement and source numbers of the current row become links through getTBNoUrl.
                grid.onGetBodyHtml("对账单号", ssr -> ssr.toMap("site", getTBNoUrl(dataOut.getString("CRNo_"))));
                grid.onGetBodyHtml("业务单号", ssr -> ssr.toMap("site", getTBNoUrl(dataOut.getString("SrcNo_"))));
            }

            var toolbar = page.getToolBar(this);
            var footer = page.getFooter();
            {
                var help = new UISheetHelp(toolbar);
                help.addLine("维护销项发票，导入应收对账明细生成发票明细");
                help.addLine("发票编号不允许为空");
            }
            // 夹带附档
            UISheetUrl urls = new UISheetUrl(toolbar);
            // The attachment page opens in a new window with the invoice number and status
            // ordinal.
            urls.addUrl().setSite("FrmTranCRInvoice.uploadFile").setName("夹带附档")
                    .putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (status == TBStatusEnum.已送签) {
                urls.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            // Adding and importing are offered only while 未生效. The import URL carries tbNo and
            // cusCode, which selectDetail reads back through page.getValue with the modify buffer.
            if (status == TBStatusEnum.未生效) {
                footer.addButton("增加", "javascript:appendIV()");
                var url = new UrlRecord();
                url.putParam("tbNo", tbNo);
                url.putParam("cusCode", dataOut.head().getString("ObjCode_"));
                url.setSite("FrmTranCRInvoice.selectDetail");
                footer.addButton().setCaption("按明细导入").setUrl(url.getUrl());
            }
            // flowIt from the request goes to the workflow buttons; check redirects back with it
            // after a failed or rejected submission.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                page.addCssFile("css/FrmMyWorkFlow.css");
                page.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCRInvoice.check");
            }
            // 消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 数据保存 append
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Adds one detail line from the add dialog. It builds a one-row DataSet, sends it to the
        // save service, stores the outcome in msg and redirects to modify with the same tbNo.
        // Quantity and amount fall back to 0 when they cannot be parsed, so an input such as "abc"
        // is saved as 0.
        JspPageDialog page = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            // Stops with a DataValidateException when the modify buffer holds no invoice number.
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));

            DataSet dataOut = new DataSet();
            // The save service gets the invoice number in the head under the key tbNo and the new
            // line as the only row.
            dataOut.head().setValue("tbNo", tbNo);

            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            dataOut.setValue("Unit_", getRequest().getParameter("unit"));
            dataOut.setValue("Num_", Utils.strToDoubleDef(getRequest().getParameter("num"), 0D));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));

            ServiceSign svr = FinanceServices.SvrTranCRInvoice.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "新增成功！");
            }
            return new RedirectPage(this, String.format("FrmTranCRInvoice.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Builds a link for a statement or source number. The type is the two characters from
     * Utils.copy(crNo, 1, 2), then overridden in order: OD numbers containing "-" become MK, AC
     * becomes FY, and numbers passing FinanceTools.checkTC become TC, with the TC check winning
     * last. A link target is set only when the result is letters only, so a number with a
     * non-letter in that position produces no target.
     */
    @NotNull
    private static String getTBNoUrl(String crNo) {
        UIUrl url = new UIUrl();
        String tb = Utils.copy(crNo, 1, 2);
        // OD 开头且含 - 的单号按 MK 处理
        if (crNo.startsWith(TBType.OD.name()) && crNo.contains("-")) {
            tb = TBType.MK.name();
        }
        if (tb.equals(TBType.AC.name())) {
            tb = TBType.FY.name();
        }
        if (FinanceTools.checkTC(crNo)) {
            tb = TBType.TC.name();
        }
        // 判断是否全为字母
        if (tb.matches("[a-zA-Z]+")) {
            TBLinkField.buildUrl(url, TBType.of(tb));
            url.putParam("tbNo", crNo);
            url.setTarget("_blank");
        }
        return url.getHref();
    }

    /**
     * JSON save from the client's saveTran call. It downloads the stored invoice and overlays the
     * submitted head. For each submitted row matched by It_, it copies only whitelisted fields,
     * then sends the full set to the modify service. Early failures write a ResultMessage straight
     * to the response and return null. The normal path returns it as a JsonPage with result true
     * only on success.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // 查询出当前的信息
            var svr1 = new LocalService(this, FinanceServices.SvrTranCRInvoice.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svr1.dataOut();
            // Submitted head values overwrite the stored ones, while fields the client did not
            // send keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // Only these row fields are taken from the client; every other detail field, such as
            // unit or source links, keeps its stored value.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_", "Amount_", "Tax_", "Num_"
                    , "Tag1_", "Tag2_", "Tag3_")) {
                defs.add(code);
            }
            // Moves the cursor back to the start so the fetch loop visits every submitted row.
            dataSet.first();
            while (dataSet.fetch()) {
                // A single unknown It_ aborts the whole save before the modify service is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            var svr = FinanceServices.SvrTranCRInvoice.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 选择对账单明细
    public IPage selectCR() {
        // Lists receivable-statement lines not yet invoiced for the invoice's customer, with
        // checkboxes. tbNo and cusCode come from the modify buffer, and the customer must exist as
        // CusInfoEntity. Checked lines and the full result are posted to importCR.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCRInvoice.modify", "修改销项发票");
        header.setPageTitle("选择明细");

        var toolBar = page.getToolBar(this);
        var help = new UISheetHelp(toolBar);
        help.addLine("查询没有开立发票的应收对账单明细");

        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            page.addScriptCode(html -> html.println("trCheck();"));
            // 注意导入路径
            page.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("FrmTranCRInvoice.selectCR");

            // 单号
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("单号为空，请重新进入此页面");
                return page;
            }

            // 客户代码
            String cusCode = page.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                page.setMessage("客户代码为空，请重新进入此页面");
                return page;
            }
            var entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (entity == null) {
                page.setMessage("客户代码不存在！");
                return page;
            }
            String cusName = entity.getShortName_();
            {// 客户简称
                StringField field = new StringField(form, "客户简称", "ObjName_");
                field.setReadonly(true);
                // The short name is put into both the form row and its buffer so it shows
                // read-only on later submits.
                form.current().setValue("ObjName_", cusName);
                form.getBuffer().setValue("ObjName_", cusName);
            }
            {
                DateField field = new DateField(form, "截止日期", "TBDate_To");
                field.setPlaceholder("yyyy-MM-dd");
                field.setPattern("\\d{4}-\\d{2}-\\d{2}");
                field.setRequired(true);

                // The end date defaults to today.
                form.current().setValue(field.getField(), new FastDate());
            }
            {// 查询条件
                StringField field = new StringField(form, "查询条件", "SearchText_");
                field.setAutofocus(true);
            }
            {
                ButtonField field = new ButtonField(form.getButtons(), "查询", "submit", "search");
            }

            form.readAll();
            // Customer and invoice number are set after readAll, so the request cannot override
            // them.
            form.current().setValue("ObjCode_", cusCode);
            form.current().setValue("IVNo_", tbNo);

            // The form row, now including ObjCode_ and IVNo_, is the service input; a failure
            // shows the service message.
            var svr = FinanceServices.SvrTranCRInvoice.selectCR.callLocal(this, form.current());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            var dataOut = svr.dataOut();

            UIForm form1 = new UIForm(page.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRInvoice.importCR");
            // The whole result goes along as JSON so importCR can pick the checked rows from it
            // without querying again.
            form1.addHidden("selectSource", dataOut.json());// 保存查询出来的数据
            form1.addHidden("tbNo", tbNo);

            var grid = page.createGrid(form1, dataOut);

            ItField fdIt = new ItField(grid);
            // 选择
            AbstractField fdSelect = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Checkbox value is TBNo_ and It_ joined by a backtick; for example, row 3 of
            // statement X posts "X`3".
            fdSelect.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                    record.getString("TBNo_"), record.getInt("It_")
            ));
            TBLinkField fdTBNo = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            fdTBNo.setShortName("");
            DateField fdTBDate = new DateField(grid, "单据日期", "TBDate_");
            TBLinkField fdSrcNo = new TBLinkField(grid, "业务单号", "SrcNo_");
            StringField fdManageNo = new StringField(grid, "管理编号", "ManageNo_", 5);
            StringField fdSubject = new StringField(grid, "摘要", "Subject_", 7);
            DoubleField fdAmount = new DoubleField(grid, "发票金额", "Amount_");
            fdAmount.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                    Utils.formatFloat("#.##", record.getDouble("Amount_"))));
            StringField fdRemark = new StringField(grid, "备注", "Remark_", 7);

            // On phones the fields are regrouped into stacked lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, fdIt, fdTBNo);
                grid.addLine().addItem(fdTBDate, fdSrcNo).setTable(true);
                grid.addLine().addItem(fdAmount, fdManageNo).setTable(true);
                grid.addLine().addItem(fdSubject);
                grid.addLine().addItem(fdRemark);
            }
            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // The summary element starts at 0 formatted with #.##; amount cells are wrapped in
            // role='amount' elements.
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", 0D));
        }
        return page;
    }

    /**
     * Imports the checked statement lines into the invoice. Each checked value is split on the
     * backtick and matched by TBNo_ and It_ against the posted selectSource rows. Matches are
     * copied into a new set, and values with no match are skipped without notice. No checked
     * boxes, or an empty source, store a message and redirect without calling the service.
     */
    public IPage importCR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            final String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCRInvoice.modify");
            }
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCRInvoice.selectCR");
            }
            DataSet newData = new DataSet();
            for (final String item : items) {
                // A value with no backtick leaves arr with one element, and arr[1] then throws
                // ArrayIndexOutOfBoundsException.
                String[] arr = item.split("`");
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            // 调用服务
            var svr = FinanceServices.SvrTranCRInvoice.importCR.callLocal(this,
                    new DataRow().setValue("TBNo_", tbNo).setValue("SelectSource", newData.json()));
            // On failure the user returns to selectCR; on success the modify page shows the
            // completion message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRInvoice.selectCR");
            } else {
                buff.setValue("msg", "导入完成！");
            }
            return new RedirectPage(this, "FrmTranCRInvoice.modify");
        }
    }

    //删除明细
    public IPage deleteBody() throws IOException {
        // Deletes detail lines chosen by their It_ in the repeated it parameter. It downloads the
        // invoice, removes the matching rows, sends the rest to the modify service and writes a
        // JSON ResultMessage to the response. Any exception, including a failed download from
        // getDataOutElseThrow, is caught and its message written the same way. It returns null
        // because the response is already written.
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            // 获得数据主体
            var svr1 = FinanceServices.SvrTranCRInvoice.download.callLocal(this,
                    new DataRow().setValue("TBNo_", tbNo));
            DataSet ds = svr1.getDataOutElseThrow();

            // 删除指定明细
            String[] its = getRequest().getParameterValues("it");
            // With no it parameters nothing is removed, but the unchanged set is still sent to the
            // modify service.
            if (its != null) {
                for (String it : its) {
                    // Values not found as It_ are ignored.
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            // 调用服务，提交后端
            var svr2 = FinanceServices.SvrTranCRInvoice.modify.callLocal(this, ds);

            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            // result is set to true on both outcomes; only the message tells success from failure.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Attachment list delegated to the FrmUploadFile bean with this form's id and menu path;
     * upload and deleteFile use the same form id, so files stay tied to this form.
     */
    public IPage uploadFile() {
        var build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmTranCRInvoice", "销售发票");
        build.addMenuPath("FrmTranCRInvoice.modify", "修改销售发票");
        build.setFormId("FrmTranCRInvoice");
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        var build = (FrmUploadFile) Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCRInvoice");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        var build = (FrmUploadFile) Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCRInvoice");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    //发票明细
    public IPage showIVDetail() throws ServiceExecuteException {
        // Shows invoiced lines for a statement. It needs CRNo_ or IVNo_ in the form row and uses
        // its own buffer named after this action, with crNo taken from it. The page adds a
        // subtotal and shows up to 500 rows per page.
        UICustomPage page = new UICustomPage(this);
        var header = page.getHeader();
        header.setPageTitle("销售发票明细");

        var toolBar = page.getToolBar(this);
        var help = new UISheetHelp(toolBar);
        help.addLine("查询客户当前对账单已开票明细");

        String target = "FrmTranCRInvoice.showIVDetail";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            UIFormHorizontal form = page.createSearch(buff);
            form.setAction(target);
            String crNo = page.getValue(buff, "crNo");
            {// 对账批号
                StringField fdCRNo = new StringField(form, "对账批号", "CRNo_");
                fdCRNo.setReadonly(true);
                form.current().setValue(fdCRNo.getField(), crNo);
                form.getBuffer().setValue(fdCRNo.getField(), crNo);
            }
            form.readAll();
            DataRow headIn = form.current();
            // With neither number the page only prompts and never calls the service.
            if (!headIn.hasValue("CRNo_") && !headIn.hasValue("IVNo_")) {
                page.setMessage("请输入对账单号或发票编号进行查询");
                return page;
            }
            // getDataOutElseThrow raises the service failure, and the method declares
            // ServiceExecuteException.
            DataSet dataOut = FinanceServices.SvrTranCRInvoice.getIVDetailByCR.callLocal(this, headIn)
                    .getDataOutElseThrow();

            // 小计
            var sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");

            // After run(true), Subject_ of the current row is set to the subtotal label, and
            // first() then moves the cursor back before the grid reads the rows.
            sum.run(true);
            dataOut.setValue("Subject_", "小计");

            dataOut.first();
            var grid = page.createGrid(page.getContent(), dataOut);
            grid.getPages().setPageSize(500);
            StringField fdIt = new StringField(grid, "序", "It_", 2);
            fdIt.setAlign("center");
            StringField fdInvoiceNo = new StringField(grid, "发票编号", "InvoiceNo_", 5);
            TBLinkField fdSrcNo = new TBLinkField(grid, "业务单号", "SrcNo_");
            fdSrcNo.setShortName("");
            StringField fdSubject = new StringField(grid, "摘要", "Subject_", 6);
            DoubleField fdAmount = new DoubleField(grid, "发票金额", "Amount_");
            DoubleField fdTax = new DoubleField(grid, "销项税", "Tax_");
            TBLinkField fdCRNo = new TBLinkField(grid, "对账单号", "CRNo_", "CRIt_");
            //备注
            StringField fdRemark = new StringField(grid, "备注", "Remark_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdIt, fdInvoiceNo);
                grid.addLine().addItem(fdSubject);
                grid.addLine().addItem(fdAmount, fdTax).setTable(true);
                grid.addLine().addItem(fdCRNo, fdSrcNo).setTable(true);
                grid.addLine().addItem(fdRemark);
            }
        }
        return page;
    }

    /**
     * Like selectCR, but at line level: the date range defaults to one month before today through
     * today, plugins can add criteria, and each checkbox carries four keys. Checked lines post to
     * importDetailCR. A service failure is thrown from getDataOutElseThrow instead of being shown
     * as a page message.
     */
    public IPage selectDetail() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCRInvoice.modify", "修改销售发票");
        header.setPageTitle("选择明细");

        var toolBar = page.getToolBar(this);
        var help = new UISheetHelp(toolBar);
        help.addLine("查询没有开立发票的应收对账单明细");

        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript:showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");


        // 查询条件插件
        List<FrmTranCRInvoice_selectDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                FrmTranCRInvoice_selectDetailImpl.class);

        // 对账单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            page.addScriptCode(html -> html.println("trCheck();"));
            // 注意导入路径
            page.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal form = page.createSearch(buff);
            form.setAction("FrmTranCRInvoice.selectDetail");

            // 单号
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("单号为空，请重新进入此页面");
                return page;
            }

            // 客户代码
            String cusCode = page.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                page.setMessage("客户代码为空，请重新进入此页面");
                return page;
            }
            var entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            if (entity == null) {
                page.setMessage("客户代码不存在！");
                return page;
            }
            String cusName = entity.getShortName_();

            // 客户简称
            {
                StringField field = new StringField(form, "客户简称", "ObjName_");
                field.setReadonly(true);
                form.current().setValue("ObjName_", cusName);
                form.getBuffer().setValue("ObjName_", cusName);
            }

            // 起始日期
            {
                DateField field = new DateField(form, "起始日期", "TBDate_From");
                field.setPlaceholder("yyyy-MM-dd");
                field.setPattern("\\d{4}-\\d{2}-\\d{2}");
                field.setRequired(true);

                // From date defaults to one month before today.
                form.current().setValue(field.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
            }
            // 截至日期
            {
                DateField field = new DateField(form, "截止日期", "TBDate_To");
                field.setPlaceholder("yyyy-MM-dd");
                field.setPattern("\\d{4}-\\d{2}-\\d{2}");
                field.setRequired(true);

                form.current().setValue(field.getField(), new FastDate());
            }
            // 查询条件
            {
                StringField field = new StringField(form, "查询条件", "SearchText_");
                field.setAutofocus(true);
            }
            // 插入查询条件
            pluginsList.forEach(item ->
                    item.selectDetail_attachSearch(form)
            );

            {
                ButtonField field = new ButtonField(form.getButtons(), "查询", "submit", "search");
            }

            form.readAll();
            // Customer and invoice number are forced after readAll, as in selectCR.
            form.current().setValue("ObjCode_", cusCode);
            form.current().setValue("IVNo_", tbNo);

            var svr = FinanceServices.SvrTranCRInvoice.selectDetailCR.callLocal(this,
                    form.current());
            DataSet dataOut = svr.getDataOutElseThrow();

            UIForm form1 = new UIForm(page.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCRInvoice.importDetailCR");
            form1.addHidden("selectSource", dataOut.json());// 保存查询出来的数据
            form1.addHidden("tbNo", tbNo);

            var grid = page.createGrid(form1, dataOut);

            ItField fdIt = new ItField(grid);
            // 选择
            AbstractField fdSelect = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Checkbox value joins TBNo_, It_, SrcNo_ and SrcIt_ with backticks, in the order
            // importDetailCR splits them.
            fdSelect.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />",
                    record.getString("TBNo_"), record.getInt("It_"), record.getString("SrcNo_"), record.getInt("SrcIt_")));
            // 对账单号
            TBLinkField fdTBNo = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            fdTBNo.setShortName("");
            // 对账日期
            DateField fdTBDate = new DateField(grid, "对账日期", "TBDate_");
            // 收款日期
            DateField fdARDate = new DateField(grid, "收款日期", "ARDate_");
            // 管理编号
            StringField fdManageNo = new StringField(grid, "管理编号", "ManageNo_", 5);
            // 业务单号
            TBLinkField fdSrcNo = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
            // 摘要
            StringField fdSubject = new StringField(grid, "摘要", "Subject_", 12);
            // 品名规格
            DescSpecField fdDescSpec = new DescSpecField(grid, "品名规格", "PartCode_");
            // 单位
            StringField fdUnit = new StringField(grid, "单位", "Unit_", 4);
            // 数量
            DoubleField fdNum = new DoubleField(grid, "数量", "Num_");
            // 单价
            DoubleField fdOriUP = new DoubleField(grid, "单价", "OriUP_");
            // 金额
            DoubleField fdAmount = new DoubleField(grid, "金额", "Amount_");
            fdAmount.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                    Utils.formatFloat("#.##", record.getDouble("Amount_")))
            );
            //备注
            StringField fdRemark = new StringField(grid, "备注", "Remark_", 7);

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, fdIt, fdTBNo);
                grid.addLine().addItem(fdTBDate, fdSrcNo).setTable(true);
                grid.addLine().addItem(fdARDate, fdManageNo).setTable(true);
                grid.addLine().addItem(fdSubject, fdDescSpec).setTable(true);
                grid.addLine().addItem(fdUnit, fdNum).setTable(true);
                grid.addLine().addItem(fdOriUP, fdAmount).setTable(true);
                grid.addLine().addItem(fdRemark);
            }
            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", 0D));
        }
        return page;
    }

    /**
     * Same flow as importCR, but rows are matched on four keys and sent to importDetailCR; both
     * success and failure return to modify with the message.
     */
    public IPage importDetailCR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            final String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCRInvoice.modify");
            }
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCRInvoice.importDetailCR");
            }
            DataSet newData = new DataSet();
            for (final String item : items) {
                String[] arr = item.split("`");
                // Each value needs four backtick-separated parts, or arr[2] or arr[3] throws
                // ArrayIndexOutOfBoundsException.
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            // 调用服务
            var svr = FinanceServices.SvrTranCRInvoice.importDetailCR.callLocal(this,
                    new DataRow().setValue("TBNo_", tbNo).setValue("SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "导入完成！");
            }
            return new RedirectPage(this, "FrmTranCRInvoice.modify");
        }
    }

    /**
     * Handles a sign-off submitted from the deleteBody form's hidden fields. A rejection must have
     * a remark. When the EnableWorkFlowSign option is on, signature reuse needs a day count and an
     * approval needs a signature. The service gets one row with the invoice number and flow step,
     * plus head flags. Failures return to modify with the same flowIt; success returns with only
     * tbNo.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCRInvoice.modify");) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 判断拒签时，备注是否为空
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this,
                        String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 调用服务
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head();
            // Any value other than "0", including a missing parameter, counts as agree.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the invoice number; a shorter number throws
            // StringIndexOutOfBoundsException.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // 当选择重复使用签名时，使用天数不能为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 签名不允许为空
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // Sign-off is processed by the shared SvrMyWorkFlow.check service rather than a
            // finance service.
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("FrmTranCRInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("msg", "签核处理完成！");
            return new RedirectPage(this, "FrmTranCRInvoice.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Dispatch of action names is left entirely to callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugin hook for selectDetail; each implementation may add fields to the search form.
     */
    public interface FrmTranCRInvoice_selectDetailImpl extends PluginsImpl {

        void selectDetail_attachSearch(UIFormHorizontal search);
    }
}
