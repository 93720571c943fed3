/*
 * Runs the web pages for purchase (input) invoices: a filtered list, creating an invoice after a
 * supplier is picked, editing one invoice's head and lines, importing lines from payable
 * reconciliation statements, red reversal, attachments and workflow approval. Each action calls a
 * FinanceServices.SvrTranCPInvoice service (plus workflow services) and either renders a page or
 * redirects. The pages share per-user MemoryBuffer entries. The list page uses the key
 * "FrmTranCPInvoice". The edit flow uses "FrmTranCPInvoice.modify", where the current document
 * number, the supplier code, the last selectable lines ("selectSource") and a one-shot "msg" are
 * kept between requests. A select page has to run before its matching import action, because only
 * the select page writes "selectSource" into that buffer.
 */
package site.obvoro.finance.cp.forms;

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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Registers the class as a web form under a module and menu group, guarded by the acc.ap.manage
 * permission. Prototype scope makes Spring build a new instance for each lookup. The class keeps
 * no fields, so all state between requests lives in the request and the MemoryBuffer entries.
 */
@Webform(module = "FrmAPManage", name = "进项发票管理", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-03-25")
public class FrmTranCPInvoice extends CustomForm {

    /**
     * Builds the invoice list. It binds a search form to the user's buffer, passes the resulting
     * row to the search service and renders one grid row per invoice, plus Amount_ and Tax_ totals
     * in the toolbar. If the service fails, the page is returned with only the message and no
     * grid.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("进项发票管理");
        // css
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        // js
        jspPage.addScriptFile("js/finance/FrmTranCPInvoice.js");
        // Calls page_main, which is expected from the script file added just above. The script
        // file must stay included for this call to work.
        jspPage.addScriptCode(html -> html.print("page_main();"));
        // 尾部按钮
        UIFooter footer = jspPage.getFooter();
        // Starts the create flow: appendStep1 sends the user to supplier selection, which leads on
        // to appendHead.
        footer.addButton("新增发票", "FrmTranCPInvoice.appendStep1");
        // 相关菜单
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmTranCPBill").setName("应付对账单");

        // The same user-and-form key is where appendHead stores its error message. That message is
        // read and cleared at the end of this block, so it shows on the list page once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice"})) {
            // 建立查询头
            DataRow headIn = new DataRow();
            // 设置默认值
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            // The default status filter is kept as the string "-2" and passed through to the
            // search service unchanged.
            headIn.setValue("Status_", "-2");
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCPInvoice");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // 普通查询默认显示字段
            int display;
            // On phones the detail filters start hidden and a phone-specific template id is used;
            // on PC they use the selectable-display mode and the "_pc" template. Every block added
            // below receives the display value chosen here.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(FrmTranCPInvoice.class.getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(FrmTranCPInvoice.class.getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            // The free-text search field gets focus on load, so the user can type at once.
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getString("发票批号", "TBNo_")).display(display);
            form.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            form.addBlock(style.getCodeName("供应商简称", "ObjCode_", new String[]{DialogConfig.showSupDialog()})).display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            form.addBlock(style.getBoolean("红字冲销", "IsRed_")).display(display);
            form.addBlock(style.getString("原发票批号", "IVNo_")).display(display);
            // 将查询头与SSR组件绑定
            form.loadConfig(this);
            // Fills the form's data row from the request, using "submit" as the submit key.
            // Everything added with addBlock above is read here, so new filters must be added
            // before this call.
            form.readAll(getRequest(), "submit");
            // Rewrites IsRed_ as a real boolean whatever form it arrived in, so the service gets
            // true or false rather than raw submitted text.
            form.dataRow().setValue("IsRed_", form.dataRow().getBoolean("IsRed_"));

            // 创建服务：SvrTranCPInvoice.search
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            // The document-number column also takes Status_, and its link opens the edit page with
            // the row's TBNo_ as the tbNo parameter. modify picks that up through its buffer
            // lookup.
            TBNoFieldNew col1 = new TBNoFieldNew(grid, "发票批号", "TBNo_", "Status_");
            col1.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmTranCPInvoice.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new StringField(grid, "发票编号", "InvoiceNo_", 6);
            new DateField(grid, "发票日期", "TBDate_");
            new SupField(grid, "供应商简称", "ObjCode_", "ObjName_");
            new DoubleField(grid, "发票总额", "Amount_");
            new DoubleField(grid, "进项税", "Tax_");
            new StringField(grid, "管理编号", "ManageNo_", 4);

            // Adds two extra lines under each invoice row, for the remark and for the approval
            // progress. Each starts with a "blank" cell that acts as an indent under the master
            // columns.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");

            new StringField(line1, "备注", "Remark_");
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
            // On phones the grid is drawn by the SSR block template, and Status_ gets a text
            // renderer from the template utilities. An empty result instead adds a no-data
            // placeholder to the content.
            if (getClient().isPhone()) {
                if (!svr.dataOut().eof()) {
                    svr.dataOut().fields().get("Status_").onGetText(ds -> SsrTemplateUtils.getTBNoFieldStatusNew(ds.source()));
                } else {
                    new UINoData(jspPage.getContent());
                }
                grid.setBlock(new SsrBlock(this.getClass(), "excute_grid"));
            } else {
                // The callback tells the two extra lines apart by whether their field list
                // mentions Remark_. The remark line shows only when Remark_ is non-empty, and the
                // other line only when CheckRecord is non-empty. Invoices without a remark or
                // approval record then take a single row.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // Widens the second cell of each extra line to as many columns as the master line
                // has fields, so the remark or progress text runs across the row instead of
                // fitting under one column.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 总额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("Amount_"));
            new StrongItem(section3).setName("总税金").setValue(sum.getDouble("Tax_"));

            // One-shot message: a message left by a redirecting action is shown, then cleared, so
            // a later refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 选择供应商
    public IPage appendStep1() {
        // Writes into the supplier-selection page's own buffer where to go after a pick
        // (appendHead), which page to return to, and the dialog title. The redirect then opens
        // SelectSupInfo, and appendHead expects the chosen supplier in the "code" parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "SelectSupInfo"})) {
            buff.setValue("selectTarget", "FrmTranCPInvoice.appendHead");
            buff.setValue("proirPage", "FrmTranCPInvoice");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 新增发票
    public IPage appendHead() {
        // Creates an invoice head for the picked supplier. Both failures (no code, or the append
        // service failing) store a message in the list page's buffer and redirect there. The list
        // page shows that message once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice"})) {
            String supCode = getRequest().getParameter("code");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "FrmTranCPInvoice");
            }
            // The head sent to the append service carries only the supplier code. The service
            // returns the document number it assigned as TBNo_ in its output head.
            DataRow headIn = DataRow.of("ObjCode_", supCode);
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPInvoice");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // Sends the new document straight to the edit page, passing its number as tbNo.
            return new RedirectPage(this, "FrmTranCPInvoice.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Edit and detail page for one invoice. It reads the document number, downloads the invoice,
     * applies any status button that was submitted, then downloads again so the page shows the
     * state after the change. The buttons, editable columns and footer actions shown depend on the
     * downloaded status and the red-reversal flag.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPInvoice", "进项发票管理");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            // 获取发票单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 需要抬头数据
            ServiceSign svr1 = FinanceServices.SvrTranCPInvoice.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow headIn = svr1.dataOut().head();
            // A red (reversal) invoice keeps its tax rate read-only, shows original-invoice links
            // on its lines, and gets neither the add/import buttons nor the red-reversal button.
            boolean isRed = headIn.getBoolean("IsRed_");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // 设置动态加载的 ID
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, "发票批号", "TBNo_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            // A hidden field sends the document type VP with the form.
            new StringField(search, "单别", "TB_").setValue(TBType.VP.name()).setHidden(true);
            new CodeNameField(search, "供应商简称", "ObjCode_").setNameField("ObjName_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "发票金额", "Amount_").setReadonly(true);
            new StringField(search, "发票编号", "InvoiceNo_");
            // The tax rate is editable only on non-red invoices. Each keystroke calls onThEdit in
            // the page script.
            new DoubleField(search, "税率", "TaxRate_").setReadonly(isRed).setOninput("onThEdit(this)");
            new DoubleField(search, "税金", "Tax_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "备注", "Remark_");
            new BooleanField(search, "红字冲销", "IsRed_").setReadonly(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // Each status button carries a status ordinal as its data, which the readAll handling
            // below parses. Save is only a plain button that posts through saveTran to saveData,
            // so it never arrives here as a submitted button.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranCPInvoice.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // Revoke normally carries the 未生效 ordinal and goes through updateStatus. When the
            // request's status parameter equals the 已送签 ordinal, its data is switched to that
            // value, so a click goes to the workflow service instead.
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr)) {
                if (String.valueOf(TBStatusEnum.已送签.ordinal()).equals(statusStr)) {
                    bt3.setData(statusStr);
                }
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 点击保存时，此时提交既不是作废也不是生效按钮，则submit为null
            // 点击生效按钮时，提交生效按钮，则submit为点击按钮值
            // 点击作废按钮时，提交作废按钮，则submit为点击按钮值
            // 点击撤销按钮时，提交撤销按钮，则submit为点击按钮值
            ButtonField submit = search.readAll();
            // Integer.parseInt on the button data. Only the three buttons that submit the form can
            // reach here, and each carries a numeric ordinal.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = null;
                // 送审才单独提交服务
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    svr = FinanceServices.SvrInvoiceInfo.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    // Every other button asks the updateStatus service to move the document to the
                    // button's status.
                    svr = FinanceServices.SvrTranCPInvoice.updateStatus.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else if (svr.dataOut().head().hasValue("WorkFlow_")) {
                        buff.setValue("msg", "单据送签成功！");
                        return new RedirectPage(this, "FrmTranCPInvoice.modify").put("tbNo", tbNo);
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                }
            }
            // 创建服务：SvrTranCPInvoice.download
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // The status read here decides the page title, the buttons kept, which columns are
            // editable, and the footer actions.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            // When the document is already 已送签, revoke carries that ordinal, so pressing it goes
            // through updateFlowH_B in the branch above.
            if (status == TBStatusEnum.已送签) {
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));
            }
            // page js
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // Passes the status ordinal to page_main and the user's auto-save interval
            // (TranAutoSave) to initTran. Both functions come from the two script files added just
            // before.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                // 初始化页面
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 签核备注
            jspPage.appendContent(html -> {
                // Hidden dialog for an approval remark. Its confirm button calls submitCheck with
                // the check action, which reads the approval fields in check.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCPInvoice.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 增加发票明细
            jspPage.appendContent(html -> {
                // Hidden dialog form posting to appendBody. The input names subject, unit, num and
                // amount are exactly the parameters appendBody reads, so renaming one breaks
                // adding lines.
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCPInvoice.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div style=\"margin-bottom: 0.5rem;\">单位：<input type='text' name='unit' required='required'></div>");
                html.println("<div style=\"margin-bottom: 0.5rem\">数量：<input type='text' name='num' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // ObvoroCommon.workFlowAltert may return a different page built from this one and the
            // buffer. If it does, that page is returned at once and nothing below runs.
            UICustomPage page = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (page != null) {
                return page;
            }

            // 只有未生效可以修改，其他状态只能查看，所以移除编辑按钮
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("详请");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            // 发票内容列表
            UIForm acForm = new UIForm(jspPage.getContent());
            // The line form posts to deleteBody. It also holds the hidden approval fields that
            // WorkflowConfig.addWorkflowButton uses, with the names check reads: isAgree,
            // flowRemark, flowIt and flowTBNo.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCPInvoice.deleteBody");

            // 签核参数
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // On phones the lines are drawn as blocks. The suppliers used in each block are
            // evaluated while each record is rendered, so dataOut.current() and getInt refer to
            // the line being drawn.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));
                if (status == TBStatusEnum.未生效) {
                    // A per-line delete link appears only on an unposted (未生效) invoice. It calls
                    // deleteAlter with the deleteBody action and the line's It_, which deleteBody
                    // later receives as an "it" parameter.
                    block1.slot2(style2.getCustomString("", "fdDelete", () -> {
                        String site1 = "javascript:deleteAlter('FrmTranCPInvoice.deleteBody',%s)";
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite(String.format(site1, dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">删除</a>", url1.getUrl());
                    }));
                }

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style1.getRowString2("摘要", "Subject_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style2.getDescSpecField(dataOut, "品名规格：", "descSpec", "PartCode_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style1.getNumber("金额", "Amount_"));
                block4.slot1(style1.getNumber("税金", "Tax_"));
                block4.slot2(style2.getCustomString("对账单号", "CRNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getString2("单位", "Unit_"));
                block5.slot1(style1.getNumber("数量", "Num_"));
                block5.slot2(style1.getNumber("单价", "OriUP_"));

                // Red invoices also show which original invoice line each line reverses
                // (IVNo_/IVIt_).
                if (isRed) {
                    VuiBlock1201 block6 = new VuiBlock1201(chunk);
                    block6.slot0(style2.getCustomString("原发票单号", "IVNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "IVNo_", "IVIt_")));
                }

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                // PC layout: an editable grid of the invoice lines inside the delete form, with id
                // "grid", which the page scripts can target.
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 puts every line on one page, unless an invoice has more
                // lines than that.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");
                new TBLinkField(grid, "对账单号", "CRNo_", "CRIt_");
                TBLinkField col2 = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "摘要", "Subject_", 8);
                // Subject, quantity, amount and tax are editable only while the document is 未生效.
                // The three numeric columns call onGridEdit on change. These are among the five
                // fields saveData copies back.
                col3.setReadonly(status != TBStatusEnum.未生效);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_");
                DoubleField col9 = new DoubleField(grid, "数量", "Num_");
                col9.getEditor().setOnUpdate("onGridEdit()");
                col9.setReadonly(status != TBStatusEnum.未生效);
                new DoubleField(grid, "单价", "OriUP_");
                DoubleField col6 = new DoubleField(grid, "金额", "Amount_");
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != TBStatusEnum.未生效);
                DoubleField col5 = new DoubleField(grid, "税金", "Tax_");
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != TBStatusEnum.未生效);
                if (isRed) {
                    new TBLinkField(grid, "原发票单号", "IVNo_", "IVIt_");
                }
                // The delete column exists only for 未生效 documents. Its link passes the line's It_
                // to deleteAlter.
                OperaField fdDelete = null;
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        String site = "javascript:deleteAlter('FrmTranCPInvoice.deleteBody',%s)";
                        url.setSite(String.format(site, record.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue("备注").setName("备注");
                opera2.createUrl((record, url) -> {
                    // The remark toggle targets an element id built from the record number, for
                    // example 'tr3_1' for the third record.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, "备注", "Remark_", 4);
                col12.setReadonly(status != TBStatusEnum.未生效);

                // The remark cell spans one column fewer than the master line because the blank
                // cell already takes the first column. For example, with 14 master fields the
                // blank cell plus 13 spanned columns fill the row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line of a record is shown only when its Remark_ is non-empty.
                // Otherwise it stays hidden until toggled by the 备注 link.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 功能项
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 底部菜单
            UIFooter footer = jspPage.getFooter();
            // 帮助
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护进项发票，导入应付对账明细生成发票明细");
            section1.addLine("发票编号不允许为空");
            // 相关菜单
            UISheetUrl section = new UISheetUrl(toolbar);
            // The attachment link opens uploadFile in a new window, passing the document number
            // and the status ordinal.
            section.addUrl().setSite("FrmTranCPInvoice.uploadFile").setName("夹带附档").putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // 底部按钮，仅未生效且非红字发票时展示
            if (status == TBStatusEnum.未生效 && !isRed) {
                footer.addButton("增加", "javascript:appendIV()");
                UrlRecord url = new UrlRecord();
                url.putParam("tbNo", tbNo);
                url.putParam("supCode", dataOut.head().getString("ObjCode_"));
                url.setSite("FrmTranCPInvoice.selectDetail");
                footer.addButton().setCaption("按明细导入").setUrl(url.getUrl());
            }

            // 红字冲销
            if (status == TBStatusEnum.已生效 && !isRed) {
                // Red reversal is offered only for a posted, non-red invoice. createRedIV takes
                // the document number from this page's buffer rather than from the URL.
                footer.addButton().setCaption("红字冲销").setUrl("FrmTranCPInvoice.createRedIV");
            }

            // 签核流程
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCPInvoice.check");
            }

            // One-shot message from redirecting actions (appendBody, importCP, createRedIV and
            // others): shown once, then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds one manual line from the hidden append dialog. It needs the document number in the
     * modify buffer and stops with a DataValidateException when that number is empty.
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));

            DataSet dataOut = new DataSet();
            // The save service takes the document number from the head key "tbNo" and the new line
            // from the dataset's single record.
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            dataOut.setValue("Unit_", getRequest().getParameter("unit"));
            // Non-numeric quantity or amount becomes 0 instead of failing. For example, "abc"
            // gives 0 and "12.5" gives 12.5.
            dataOut.setValue("Num_", Utils.strToDoubleDef(getRequest().getParameter("num"), 0));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "新增成功！");
            }
            // Success or failure, the outcome goes into the buffer and the edit page reloads with
            // the number in the URL, where the message shows once.
            return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s", tbNo));
        }
    }

    public IPage createRedIV() {
        // Creates a red reversal of the invoice whose number is in the modify buffer. Both the
        // missing-number case and the failure case redirect to the edit page with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "发票单号为空，请重新进入页面！");
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }
            // 生成红字发票
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.createRedIV.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }
            buff.setValue("msg", "生成红字发票成功");
            // The new red invoice's number comes from the current record of the service output,
            // not its head. The edit page then opens the new document.
            return new RedirectPage(this, "FrmTranCPInvoice.modify").put("tbNo", svr.dataOut().getString("TBNo_"));
        }
    }

    /**
     * Save handler for the edit page's JSON post. It downloads the stored invoice, lays the
     * client's head over it, replaces only five whitelisted fields on each matching line, and
     * sends the whole result to the modify service. Early failures write the ResultMessage
     * straight to the response and return null; the normal path returns it as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Opening the modify buffer here has no effect on the save; only the posted head's TBNo_
        // identifies the document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, FinanceServices.SvrTranCPInvoice.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // Every head value the client sent replaces the downloaded one. Fields the client left
            // out keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Whitelist of line fields the client may change. Everything else on a line, such as
            // statement links, source document and unit, stays as downloaded.
            for (String code : Arrays.asList("Remark_", "Subject_", "Amount_", "Tax_", "Num_")) {
                defs.add(code);
            }
            // Rewinds the posted lines and walks them with fetch, finding each one in the stored
            // lines by It_.
            dataSet.first();
            while (dataSet.fetch()) {
                // One unknown line number stops the whole save before anything is sent, so a
                // partial update never reaches the service.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.modify.callLocal(this, dataOut);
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
     * Lists the supplier's reconciliation lines that have no invoice yet, as checkbox rows posting
     * to importCP. The document number and supplier code must already be in the modify buffer, and
     * the supplier must exist.
     */
    public IPage selectCP() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPInvoice.modify", "修改进项发票");
        header.setPageTitle("选择明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询没有开立发票的应付对账单明细");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // The footer check-all control targets the checkBoxName checkboxes rendered below. The
        // footer total starts at zero in the "summary" element.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPInvoice.selectCP");
            // 获取缓存中单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入此页面");
                return jspPage;
            }
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面");
                return jspPage;
            }
            // Looks the supplier up only to show its short name read-only. The same name is also
            // written into the search buffer so it survives resubmits.
            SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElse(null);
            if (entity == null) {
                jspPage.setMessage("供应商代码不存在！");
                return jspPage;
            }
            String cusName = entity.getShortName_();

            StringField fdSupName = new StringField(search, "供应商简称", "ObjName_");
            fdSupName.setReadonly(true);
            search.current().setValue("ObjName_", cusName);
            search.getBuffer().setValue("ObjName_", cusName);

            DateField fdDateFrom = new DateField(search, "开始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Default range is one month back to today. For example, a search made on 15 May
            // starts from 15 April, unless readAll replaces either date.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Supplier and invoice number are set after readAll, so submitted values cannot
            // override them and the service always searches for this document's supplier.
            search.current().setValue("ObjCode_", supCode);
            search.current().setValue("IVNo_", tbNo);

            // 查询待开票明细
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The result is kept twice, in the buffer and as a hidden field. importCP reads only
            // the buffer copy and matches the ticked keys against it.
            buff.setValue("selectSource", dataOut.json());
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCPInvoice.importCP");
            form1.addHidden("selectSource", dataOut.json());

            form1.addHidden("tbNo", tbNo);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getCheckboxIt("checkBoxName", () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("It_"))));
                block1.slot1(style2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(style2.getCustomString("单据日期", "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                block2.slot1(style2.getCustomString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // Amounts are wrapped in elements with role='amount', which the selection total in
                // the footer can read.
                block3.slot0(style2.getCustomRowString("发票金额", "Amount_", () -> String.format("<span role='amount'>%s</span>", dataOut.getDouble("Amount_"))));
                block3.slot1(style1.getRowString2("管理编号", "ManageNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString2("摘要", "Subject_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                new ItField(grid);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />", record.getString("TBNo_"), record.getInt("It_"));
                });

                TBLinkField col0 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                col0.setShortName("");
                new DateField(grid, "单据日期", "TBDate_");
                new TBLinkField(grid, "业务单号", "SrcNo_");
                new StringField(grid, "管理编号", "ManageNo_", 5);
                new StringField(grid, "摘要", "Subject_", 7);
                DoubleField col5 = new DoubleField(grid, "发票金额", "Amount_");
                col5.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });
                new StringField(grid, "备注", "Remark_", 7);

            }
            if (getClient().isPhone()) {
                UISpan span0 = new UISpan(footer);
                span0.setText("<br/><i style='padding-left: 1rem'></i>");
            }
            UISpan span = new UISpan(footer);
            // The footer total starts as 0 formatted with "#.##".
            span.setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", 0d));

        }
        return jspPage;
    }

    // 导入明细
    public IPage importCP() {
        // Imports the ticked statement lines into the invoice. The document number comes from the
        // form's hidden field, not the buffer. The selection must still be in the buffer from
        // selectCP, otherwise the user is sent back to search again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            // 取请求中的单号
            String tbNo = getRequest().getParameter("tbNo");
            // 取选择明细
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }
            // With no stored selection the dataset is empty, and eof sends the user back to
            // selectCP.
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCPInvoice.selectCP");
            }

            DataSet newData = new DataSet();
            // Each ticked value is split on the backtick and looked up by TBNo_ and It_ in the
            // stored selection. A match is copied into newData; a value with no match is skipped
            // without a message.
            for (String item : items) {
                String[] arr = item.split("`");
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            // 创建服务：SvrTranCPInvoice.importCP
            DataRow svrHead = DataRow.of("TBNo_", tbNo, "SelectSource", newData.json());
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.importCP.callLocal(this, svrHead);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPInvoice.selectCP");
            }

            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmTranCPInvoice.modify");
        }
    }

    /**
     * JSON delete handler. It downloads the invoice, removes each line whose It_ appears among the
     * "it" parameters, and sends the remaining lines to the modify service. It writes the
     * ResultMessage to the response itself and returns null, so no page is rendered.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // getDataOutElseThrow throws when the download fails. The catch below turns that into
            // the message text of the response.
            DataSet ds = FinanceServices.SvrTranCPInvoice.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();

            // 删除行
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Line numbers that are not found are ignored, so stale or repeated numbers do
                    // not stop the delete.
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }
            // 创建服务：SvrTranCPInvoice.modify
            ServiceSign svr2 = FinanceServices.SvrTranCPInvoice.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 夹带附档
    public IPage uploadFile() {
        // Attachment page, handled by the shared upload form. The two menu paths build its
        // breadcrumb back to the list and the edit page.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmTranCPInvoice", "进项发票");
        build.addMenuPath("FrmTranCPInvoice.modify", "进项进项发票");
        build.setFormId("FrmTranCPInvoice");
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        // Upload and file deletion use the same form id as uploadFile, so files attach to and are
        // removed from the same invoice attachments.
        build.setFormId("FrmTranCPInvoice");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCPInvoice");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    // 发票细则
    public IPage showIVDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("进项发票明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询供应商当前对账单已开票明细");
        String target = "FrmTranCPInvoice.showIVDetail";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), target})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(target);
            String crNo = jspPage.getValue(buff, "crNo");
            StringField fdCRNo = new StringField(search, "对账批号", "CRNo_");
            fdCRNo.setReadonly(true);
            search.current().setValue(fdCRNo.getField(), crNo);
            search.getBuffer().setValue(fdCRNo.getField(), crNo);
            search.readAll();

            DataRow headIn = search.current();
            if (!headIn.hasValue("CRNo_") && !headIn.hasValue("IVNo_")) {
                jspPage.setMessage("请输入对账单号或发票单号进行查询");
                return jspPage;
            }

            // 创建服务：SvrTranCPInvoice.getIVDetailByCP
            DataSet dataOut = FinanceServices.SvrTranCPInvoice.getIVDetailByCP.callLocal(this, headIn)
                    .getDataOutElseThrow();
            // 总计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            // 汇总总额
            sum.run(true);
            dataOut.setValue("Subject_", "小计");
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getRowString2("发票编号", "InvoiceNo_"));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style1.getRowString2("摘要", "Subject_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("发票金额", "Amount_"));
                block3.slot1(style1.getRowNumber("进项税", "Tax_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(style2.getCustomRowString("对账单号", "CRNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));
                block4.slot1(style2.getCustomRowString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Shows up to 500 lines per grid page.
                grid.getPages().setPageSize(500);

                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");
                new StringField(grid, "发票编号", "InvoiceNo_", 5);
                TBLinkField col2 = new TBLinkField(grid, "业务单号", "SrcNo_");
                col2.setShortName("");
                new StringField(grid, "摘要", "Subject_", 8);
                new DoubleField(grid, "发票金额", "Amount_");
                new DoubleField(grid, "进项税", "Tax_");
                new TBLinkField(grid, "对账单号", "CRNo_", "CRIt_");
                new StringField(grid, "备注", "Remark_", 6);
            }
        }
        return jspPage;
    }

    // 选择明细
    public IPage selectDetail() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPInvoice.modify", "修改进项发票");
        header.setPageTitle("选择明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询没有开立发票的应收对账单明细");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript:showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");

        // Plugins are collected before the form is built so each can add its fields at the right
        // point below.
        List<FrmTranCPInvoice_selectDetailImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmTranCPInvoice_selectDetailImpl.class);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPInvoice.selectDetail");
            // 获取发票单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入此页面");
                return jspPage;
            }
            // 获取供应商编号查找对账单
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面");
                return jspPage;
            }
            SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElse(null);
            if (entity == null) {
                jspPage.setMessage("供应商代码不存在！");
                return jspPage;
            }
            String cusName = entity.getShortName_();

            StringField fdSupName = new StringField(search, "供应商简称", "ObjName_");
            fdSupName.setReadonly(true);
            search.current().setValue("ObjName_", cusName);
            search.getBuffer().setValue("ObjName_", cusName);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // Plugins add their fields before readAll, so their submitted values land in the
            // search row passed to selectDetailCP.
            pluginsList.forEach(plugin -> plugin.selectDetail_attachSearch(search));

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Set after readAll so the request cannot change which supplier and invoice the
            // service searches for.
            search.current().setValue("ObjCode_", supCode);
            search.current().setValue("IVNo_", tbNo);

            // 查询待开票明细
            // 创建服务：SvrTranCPInvoice.selectDetailCP
            DataSet dataOut = FinanceServices.SvrTranCPInvoice.selectDetailCP.callLocal(this, search.current())
                    .getDataOutElseThrow();
            // The buffer copy is what importDetailCP matches ticked rows against. Re-running the
            // search replaces it.
            buff.setValue("selectSource", dataOut.json());
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranCPInvoice.importDetailCP");
            form1.addHidden("selectSource", dataOut.json());

            form1.addHidden("tbNo", tbNo);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form1);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getCheckboxIt("checkBoxName", () -> String.format("%s`%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("It_"), dataOut.getString("SrcNo_"), dataOut.getInt("SrcIt_"))));
                block1.slot1(style2.getCustomString("", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock1101 block8 = new VuiBlock1101(chunk);
                block8.slot0(style2.getCustomRowString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(style2.getCustomString("对账日期", "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                block2.slot1(style2.getCustomString("付款日期", "APDate_", () -> dataOut.getDatetime("APDate_").getDate()));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(style1.getString2("管理编号", "ManageNo_"));
                block3.slot1((style2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_")));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString2("摘要", "Subject_"));

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getString2("单位", "Unit_"));
                block5.slot1(style1.getNumber("数量", "Num_"));
                block5.slot2(style1.getNumber("单价", "OriUP_"));


                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // Amounts are formatted with "#.##" and tagged role='amount' for the footer total.
                block6.slot0(style2.getCustomRowString("金额", "Amount_", () -> String.format("<span role='amount'>%s</span>", Utils.formatFloat("#.##", dataOut.getDouble("Amount_")))));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                new ItField(grid);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />",
                            record.getString("TBNo_"), record.getInt("It_"), record.getString("SrcNo_"), record.getInt("SrcIt_"));
                });

                TBLinkField col0 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                col0.setShortName("");
                new DateField(grid, "对账日期", "TBDate_");
                new DateField(grid, "付款日期", "APDate_");
                new StringField(grid, "管理编号", "ManageNo_", 5);
                new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                new StringField(grid, "摘要", "Subject_", 12);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_", 4);
                new DoubleField(grid, "数量", "Num_");
                new DoubleField(grid, "单价", "OriUP_");
                DoubleField col5 = new DoubleField(grid, "金额", "Amount_");
                col5.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });
                new StringField(grid, "备注", "Remark_", 7);
            }
            if (getClient().isPhone()) {
                UISpan span0 = new UISpan(footer);
                span0.setText("<br/><i style='padding-left: 1rem'></i>");
            }
            UISpan span = new UISpan(footer);
            span.setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", 0d));
        }
        return jspPage;
    }

    // 导入明细
    public IPage importDetailCP() {
        // Imports the ticked detail lines in the same way as importCP, but matches each one on all
        // four key fields. The outcome message goes into the buffer, and the edit page shows it
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            // 取请求中的单号
            String tbNo = getRequest().getParameter("tbNo");
            // 取选择明细
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCPInvoice.modify");
            }
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCPInvoice.importDetailCP");
            }

            DataSet newData = new DataSet();
            for (String item : items) {
                // Splits each ticked value into TBNo_, It_, SrcNo_ and SrcIt_ in the order
                // selectDetail wrote them. Values with no match in the stored selection are
                // skipped.
                String[] arr = item.split("`");
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            DataRow svrHead = DataRow.of("TBNo_", tbNo, "SelectSource", newData.json());
            ServiceSign svr = FinanceServices.SvrTranCPInvoice.importDetailCP.callLocal(this, svrHead);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "导入完成！");
            }
            return new RedirectPage(this, "FrmTranCPInvoice.modify");
        }
    }

    /**
     * Approves or rejects one workflow step for a document. Validation failures and service
     * failures redirect back to the edit page with tbNo and flowIt, so the approval buttons come
     * back for the same step.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmTranCPInvoice.modify"})) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A rejection ("0") needs a remark, whether it is missing or blank.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // The workflow service gets the document and step as a single record and the decision
            // details in the head.
            DataSet dataIn = new DataSet();
            dataIn.append()
                    .setValue("TBNo_", tbNo)
                    .setValue("It_", it);
            DataRow headIn = dataIn.head();
            // Any isAgree value other than "0" is sent as approval, including a missing one.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The document type is the first two characters of the number. For example, "VP0001"
            // gives "VP".
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // Signature rules apply only when the company option is on. Reusing a signature needs
            // a number of days, and an explicit "1" approval needs a signature. The values are
            // then passed to the service under its own field names.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranCPInvoice.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Success sets work_flow_ in the modify buffer and reloads the edit page without
            // flowIt, so that step's approval controls are not offered again.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranCPInvoice.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Passes the function code unchanged to the base form's callDefault and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Extension point for the detail-selection page. selectDetail finds every implementation
     * through PluginsFactory and calls it with the search form before readAll, so fields a plugin
     * adds are read and sent to the selectDetailCP search.
     */
    public interface FrmTranCPInvoice_selectDetailImpl extends PluginsImpl {
        void selectDetail_attachSearch(UIFormHorizontal form);
    }
}
