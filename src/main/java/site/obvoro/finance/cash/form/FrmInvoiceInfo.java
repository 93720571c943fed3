/*
 * Maintains purchase (VP) and sales (VR) invoices through several pages: a filtered list, a create
 * page, an edit page for one invoice and its detail rows, two pickers that import unbilled
 * statement rows, and endpoints for status changes, row saves, row deletes, attachments and
 * workflow sign-off. Data comes from FinanceServices and TradeServices calls made with callLocal,
 * plus EntityQuery lookups of supplier and customer records. The edit, picker, import, save,
 * delete and sign-off methods share one per-user MemoryBuffer named FrmInvoiceInfo.modify. It
 * carries the invoice number, a one-shot msg, the selectSource JSON snapshot and a workflow flag.
 * A picker must run before its import action, because the import matches ticked checkboxes only
 * against the snapshot that picker stored.
 */
package site.obvoro.finance.cash.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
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
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIBottom;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Registered as a web form of the FrmCashManage module and gated by the acc.base.manage
 * permission. Prototype scope makes Spring build a new instance for each lookup, so per-request
 * values are never shared between requests.
 */
@LastModified(name = "张三", date = "2024-01-23")
@Webform(module = "FrmCashManage", name = "发票资料维护", group = MenuGroupEnum.选购菜单)
@Permission("acc.base.manage")
@Component
@Scope("prototype")
public class FrmInvoiceInfo extends CustomForm {

    /**
     * Builds the invoice list page. The search form is filled from defaults, the per-user buffer
     * and the request, in that order. The resulting row goes to SvrInvoiceInfo.search, and the
     * returned DataSet feeds the grid, the totals on the toolbar and the footer buttons for
     * creating a purchase or sales invoice.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("发票资料维护");
        }
        // The same ready-handler snippet appears in modify(). It turns off readonly on every input
        // named ObjName_ once the document has loaded, so a counterpart name can be typed by hand.
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptCode((html) -> {
            String func = "$(\"input[name='ObjName_']\").attr(\"readonly\", false);";
            html.println("$(document).ready(function(){%s});", func);
        });

        String target = "FrmInvoiceInfo";
        // The buffer is keyed by user code and the plain form name. It is separate from the
        // FrmInvoiceInfo.modify buffer, so the msg read later on this page comes from a different
        // store than the one used by the edit pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            DataRow headIn = new DataRow();
            // Default filter: from the first day of the current month to today, with Status_
            // preset to the string -2. These values stay in place only until the form reads stored
            // and submitted values over them.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(target);
            form.buffer(buff);
            form.dataRow(headIn);
            // Blocks must be added before loadConfig and readAll further down, so that those calls
            // can see and fill every field.
            form.strict(false);

            // A phone shows the optional filters hidden by default and uses template
            // FrmInvoiceInfo_execute_search. Any other client shows them as selectable and uses
            // FrmInvoiceInfo_execute_search_pc, the simple class name plus the suffix.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            form.addBlock(style.getString("发票批号", "TBNo_")).display(display);
            // The date range is the one block that is required and pinned with fixed(form). Both
            // ends must match four digits, dash, two digits, dash, two digits.
            form.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName("销售方", "SaleCode_", DialogConfig.showSupDialog())).display(display);
            form.addBlock(style.getCodeName("购买方", "BuyCode_", DialogConfig.showCusDialog())).display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // An empty TB_ means all types; VP selects purchase invoices and VR selects sales
            // invoices. The same codes drive the seller and buyer columns below.
            form.addBlock(style.getString("发票类型", "TB_").toMap("", "全部").toMap(TBType.VP.name(), "进项").toMap(TBType.VR.name(), "销项")).display(display);
            form.addBlock(style.getString("发票编号", "InvoiceNo_")).display(display);

            form.loadConfig(this);

            form.readAll(getRequest(), "submit");

            String corpName = OurInfoList.getShortName(this.getCorpNo());

            // The whole filter row, after readAll, is the service input. getDataOutElseThrow
            // raises an exception when the service fails, so no grid is built from a failed
            // search.
            DataSet dataOut = FinanceServices.SvrInvoiceInfo.search.callLocal(this, form.dataRow()).getDataOutElseThrow();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField fdIt = new ItField(grid);
            {
                TBNoFieldNew fdTBNo = new TBNoFieldNew(grid, "发票批号", "TBNo_", "Status_");
                fdTBNo.setShortName("");
                // Each batch number links to the edit page with its own TBNo_ as the tbNo
                // parameter.
                fdTBNo.createUrl((record, url) -> {
                    url.setSite("FrmInvoiceInfo.modify").putParam("tbNo", record.getString("TBNo_"));
                });
                StringField fdIvNo = new StringField(grid, "发票编号", "InvoiceNo_", 5);
                DateField fdIvDate = new DateField(grid, "发票日期", "TBDate_");
                StringField fdTB = new StringField(grid, "发票类型", "TB_", 2);
                // Any TB_ value other than VP, including an empty one, is labelled as a sales
                // invoice.
                fdTB.createText((record, html) -> {
                    html.print("VP".equals(record.getString("TB_")) ? "进项" : "销项");
                });
                fdTB.setAlign("center");
                StringField fdSup = new StringField(grid, "销售方", "ObjName_", 4);
                // Seller column. For any non-VP row the seller is this company, shown by its short
                // name. For a VP row with ObjCode_ the supplier name links to SupInfo in a new
                // tab; without a code the stored ObjName_ is printed. Both columns read ObjName_,
                // and only the TB_ value decides which side it shows on.
                fdSup.createText((record, html) -> {
                    String tb = record.getString("TB_");
                    if (!tb.equals(TBType.VP.name())) {
                        html.print(corpName);
                    } else if (record.hasValue("ObjCode_")) {
                        UIUrl url = new UIUrl();
                        url.setSite("SupInfo").putParam("code", record.getString("ObjCode_"));
                        url.setText(record.getString("ObjName_")).setTarget("_blank");
                        html.print(url.toString());
                    } else {
                        html.print(record.getString("ObjName_"));
                    }
                }).setAlign("center");
                StringField fdCus = new StringField(grid, "购买方", "ObjName_", 4);
                // Buyer column, the mirror of the seller column. Non-VR rows show this company. VR
                // rows link the customer name to CusInfo when ObjCode_ is set, and otherwise print
                // ObjName_.
                fdCus.createText((record, html) -> {
                    String tb = record.getString("TB_");
                    if (!tb.equals(TBType.VR.name())) {
                        html.print(corpName);
                    } else if (record.hasValue("ObjCode_")) {
                        UIUrl url = new UIUrl();
                        url.setSite("CusInfo").putParam("code", record.getString("ObjCode_"));
                        url.setText(record.getString("ObjName_")).setTarget("_blank");
                        html.print(url.toString());
                    } else {
                        html.print(record.getString("ObjName_"));
                    }
                }).setAlign("center");
                DoubleField fdAmount = new DoubleField(grid, "发票总额", "Amount_");
                DoubleField fdTaxAmount = new DoubleField(grid, "税金", "Tax_");
                StringField fdManageNo = new StringField(grid, "管理编号", "ManageNo_", 4);

                AbstractGridLine line2 = grid.getLine(1);
                new StringField(line2, "", "blank");
                new StringField(line2, "备注", "Remark_", 4);
                AbstractGridLine line3 = grid.getLine(2);
                new StringField(line3, "", "blank");
                new StringField(line3, "签核进度", "CheckRecord", 2).setReadonly(true);

            }
            // On phones an SSR block template replaces the column layout. The computed fields are
            // registered only when dataOut has at least one row.
            if (this.getClient().isPhone()) {
                SsrBlock template = new SsrBlock(this.getClass(), "excute_grid");
                if (!dataOut.eof()) {
                    // Status_ text is replaced by the markup that SsrTemplateUtils produces from
                    // the whole source row.
                    dataOut.fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                    // Computed Sup field. It returns the company short name for non-VP rows and
                    // ObjName_ for VP rows without an object code. For VP rows that have a code it
                    // returns the string "0". Cus below follows the same rule for VR rows.
                    dataOut.fields().add("Sup").onGetText(data -> {
                        String tb = data.source().getString("TB_");
                        if (!tb.equals(TBType.VP.name())) {
                            return corpName;
                        }
                        if (!data.source().hasValue("ObjCode_")) {
                            return data.source().getString("ObjName_");

                        }
                        return "0";
                    });
                    dataOut.fields().add("Cus").onGetText(data -> {
                        String tb = data.source().getString("TB_");
                        if (!tb.equals(TBType.VR.name())) {
                            return corpName;
                        }
                        if (!data.source().hasValue("ObjCode_")) {
                            return data.source().getString("ObjName_");
                        }
                        return "0";
                    });
                }
                grid.setBlock(template);
            } else {
                // Each grid line whose field list mentions Remark_ is shown only when that row's
                // Remark_ is non-empty. Any other line is shown only when CheckRecord is
                // non-empty. A row with neither value therefore prints no extra lines.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });
                // 跨列
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.getLine(2).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // One-shot message: it is shown once and then blanked in the buffer, so a refresh does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 总计信息
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();

            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(sum.getDouble("Amount_"));
            new StrongItem(section).setName("总税金").setValue(sum.getDouble("Tax_"));

            UIFooter footer = jspPage.getFooter();
            {
                // One UrlRecord serves both buttons. getUrl is taken right after each putParam, so
                // each button's link captures the tb value set just before it.
                UrlRecord url = new UrlRecord("FrmInvoiceInfo.appendInvoice", "");
                footer.addButton("登记进项发票", url.putParam("tb", TBType.VP.name()).getUrl());
                footer.addButton("登记销项发票", url.putParam("tb", TBType.VR.name()).getUrl());
            }
        }
        return jspPage;
    }

    /**
     * Two-phase create page. A plain request renders the form. A request carrying opera creates
     * the invoice head through SvrInvoiceInfo.append. If the chosen counterpart is confirmed, the
     * user goes to selectDetail to pick statement rows. Otherwise one detail row is built from the
     * entered header values and the user goes to the edit page.
     */
    public IPage appendInvoice() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("发票资料建立");

        String target = "FrmInvoiceInfo.appendInvoice";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPInvoice.modify")) {
            // tb is the invoice type from the footer buttons of the list page. Without it the page
            // cannot tell whose side this company is on, so it stops with a WorkingException.
            String tb = jspPage.getValue(buff, "tb");
            if (Utils.isEmpty(tb)) {
                throw new WorkingException("发票类型不允许为空!");
            }
            UIFooter footer = jspPage.getFooter();
            {
                // The next-step button runs the page's submitForm script on the form whose id is
                // append, set on the search form below. The opera parameter read later is what
                // marks the request as a submission.
                String js = String.format("javascript:submitForm('append', '1')", tb);
                footer.addButton("下一步", js);
            }
            boolean isCP = tb.equals(TBType.VP.name());

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format("新增%s发票", isCP ? "进项" : "销项"));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction(target);
            search.setId("append");

            String shorName = OurInfoList.getShortName(this.getCorpNo());
            // One code/name field holds the counterpart. It is labelled buyer and uses the
            // customer dialog for sales invoices, and is relabelled seller and uses the supplier
            // dialog for purchase invoices. This company fills the other side as a read-only
            // field: BuyName_ for VP, SaleName_ for VR.
            CodeNameField fdObjCode = new CodeNameField(search, "购买方", "ObjCode_");
            fdObjCode.setNameField("ObjName_");
            if (isCP) {
                StringField fdBuyName = new StringField(search, "购买方", "BuyName_");
                fdBuyName.setReadonly(true);
                fdObjCode.setName("销售方");
            } else {
                new StringField(search, "销售方", "SaleName_").setReadonly(true);
            }
            search.current().setValue(isCP ? "BuyName_" : "SaleName_", shorName);
            fdObjCode.setDialog(isCP ? DialogConfig.showSupDialog() : DialogConfig.showCusDialog());

            new StringField(search, "发票编号", "InvoiceNo_");

            new DoubleField(search, "发票金额", "Amount_");
            new DoubleField(search, "税率", "TaxRate_");
            new StringField(search, "摘要", "Subject_");
            new StringField(search, "备注", "Remark_");
            // readAll runs after every field is declared, so the submitted values land in
            // search.current(), the row later sent to the service.
            search.readAll();

            String opera = getRequest().getParameter("opera");
            if (!Utils.isEmpty(opera)) {
                DataRow in = search.current();
                // TB_ is not a form field, so it is added to the row only after readAll.
                in.setValue("TB_", tb);

                // Must run before the append call. It can blank ObjCode_ when the typed name does
                // not match the code, and it can fill TaxRate_ from the counterpart record, and
                // both changes must reach the service.
                boolean isAppendBody = verifyObjCode(in, isCP);

                ServiceSign svr = FinanceServices.SvrInvoiceInfo.append.callLocal(this, in);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // The new invoice number is taken from the head of the service output and passed
                // to both follow-up paths.
                String tbNo = svr.dataOut().head().getString("TBNo_");

                if (isAppendBody) {
                    // A confirmed counterpart lets selectDetail list that counterpart's open
                    // statement rows. The entered amount goes along as the amount parameter, and
                    // the picker uses it to pre-tick rows.
                    return new RedirectPage(this, "FrmInvoiceInfo.selectDetail")
                            .put("tbNo", tbNo)
                            .put("objCode", in.getString("ObjCode_"))
                            .put("amount", in.getString("Amount_"))
                            .put("tb", tb);
                } else {
                    // Without a confirmed counterpart, the same input row, now carrying TBNo_, is
                    // sent to appendBody, which adds one detail row from it before the redirect to
                    // the edit page.
                    in.setValue("TBNo_", tbNo);
                    svr = FinanceServices.SvrInvoiceInfo.appendBody.callLocal(this, in);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
                }
            }
        }
        return jspPage;
    }

    /**
     * Returns true only when ObjCode_ is set and ObjName_ equals the looked-up short name.
     * Example: code S1 whose supplier short name is North, with ObjName_ North, returns true. If
     * ObjName_ is Nord, ObjCode_ is blanked and false is returned. If no record exists for the
     * code, the code itself becomes the comparison name. An empty ObjCode_ returns false and
     * leaves the row untouched. TaxRate_ is filled from the record only when the row has no value
     * for it.
     */
    private boolean verifyObjCode(DataRow in, boolean isCP) {
        boolean isAppenBody = false;
        if (in.hasValue("ObjCode_")) {
            String code = in.getString("ObjCode_");
            String objName = code;
            if (isCP) {
                // Purchase invoices look the code up among suppliers; sales invoices look it up
                // among customers.
                Optional<SupInfoEntity> optional = EntityQuery.findBatch(this, SupInfoEntity.class).get(code);
                if (optional.isPresent()) {
                    objName = optional.get().getShortName_();
                    if (!in.hasValue("TaxRate_")) {
                        in.setValue("TaxRate_", optional.get().getTaxRate_());
                    }
                }
            } else {
                Optional<CusInfoEntity> optional = EntityQuery.findBatch(this, CusInfoEntity.class).get(code);
                if (optional.isPresent()) {
                    objName = optional.get().getShortName_();
                    if (!in.hasValue("TaxRate_")) {
                        in.setValue("TaxRate_", optional.get().getTaxRate_());
                    }
                }
            }
            if (objName.equals(in.getString("ObjName_"))) {
                isAppenBody = true;
            } else {
                in.setValue("ObjCode_", "");
            }
        }
        return isAppenBody;
    }

    /**
     * Lists the counterpart's unbilled statement rows up to a cut-off date and stores the result
     * as the selectSource snapshot. It can pre-tick rows to match an amount, and it posts the
     * ticked rows to importCRCP. It works like selectDetail but matches on two keys per row
     * instead of four.
     */
    public IPage selectBody() throws ServiceExecuteException {
        UICustomPage pageBody = new UICustomPage(this);

        UIHeader headerBody = pageBody.getHeader();
        headerBody.setPageTitle("选择明细");

        UIToolbar toolBar = pageBody.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("查询没有开立发票的对账单明细");

        UIFooter footer = pageBody.getFooter();
        // The footer's check-all control targets inputs with id checkBoxName. The smart-select
        // button calls the page's showSummary script, and save submits form2.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");

        // Uses the edit-page buffer, the one importCRCP reads selectSource and msg from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            pageBody.addScriptCode(html -> html.println("trCheck();"));
            pageBody.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = pageBody.createSearch(buff);
            search.setAction("FrmInvoiceInfo.selectBody");

            // tbNo, objCode and tb are each required. Any missing one stops the page with a
            // message before any service call.
            String tbNo = pageBody.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                pageBody.setMessage("单号为空，请重新进入此页面");
                return pageBody;
            }

            String objCode = pageBody.getValue(buff, "objCode");
            if (Utils.isEmpty(objCode)) {
                pageBody.setMessage("对象代码为空，请重新进入此页面");
                return pageBody;
            }

            String tb = pageBody.getValue(buff, "tb");
            if (Utils.isEmpty(tb)) {
                pageBody.setMessage("单别为空，请重新进入此页面");
                return pageBody;
            }
            boolean isCP = tb.equals(TBType.VP.name());

            // The code must exist as a supplier for VP or as a customer otherwise. Its short name
            // fills the read-only name part of the search field.
            String objName = "";
            if (tb.equals(TBType.VP.name())) {
                SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElse(null);
                if (entity == null) {
                    pageBody.setMessage("供应商代码不存在！");
                    return pageBody;
                }
                objName = entity.getShortName_();
            } else {
                CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, objCode).orElse(null);
                if (cusInfo == null) {
                    pageBody.setMessage("客户代码不存在！");
                    return pageBody;
                }
                objName = cusInfo.getShortName_();
            }

            CodeNameField fdObjCode = new CodeNameField(search, isCP ? "销售方" : "购买方", "ObjCode_");
            fdObjCode.setNameField("ObjName_");

            // Each value is written both to the current row and to the form buffer, so a later
            // search submission keeps the same counterpart.
            search.current().setValue("ObjCode_", objCode);
            search.getBuffer().setValue("ObjCode_", objCode);
            search.current().setValue("ObjName_", objName);
            search.getBuffer().setValue("ObjName_", objName);

            DateField fdDateFrom = new DateField(search, "截止日期", "TBDate_To");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The cut-off date defaults to today. The field reads TBDate_To even though its
            // variable is named fdDateFrom.
            search.current().setValue(fdDateFrom.getField(), new FastDate());

            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // Defaults are set before readAll, and the submitted search values are then read into
            // the same row.
            search.readAll();

            // IVNo_ is set after readAll, so the invoice number sent to the service comes from
            // tbNo and not from the request.
            search.current().setValue("IVNo_", tbNo);
            DataSet dataOut = null;
            if (tb.equals(TBType.VP.name())) {
                dataOut = FinanceServices.SvrTranCPInvoice.selectCP.callLocal(this, search.current()).getDataOutElseThrow();
            } else {
                dataOut = FinanceServices.SvrTranCRInvoice.selectCR.callLocal(this, search.current()).getDataOutElseThrow();
            }

            // form2 wraps the grid, so each row's checkbox is posted to importCRCP together with
            // the hidden tbNo and tb.
            UIForm form2 = new UIForm(pageBody.getContent());
            {
                form2.setId("form2");
                form2.setAction("FrmInvoiceInfo.importCRCP");
                // The JSON snapshot is stored before the pre-tick loop below changes Check_.
                // importCRCP later resolves ticked keys against this stored copy.
                buff.setValue("selectSource", dataOut.json());
                form2.addHidden("tbNo", tbNo);
                form2.addHidden("tb", tb);
            }

            // Greedy pre-tick in row order. A row is ticked when the remaining amount still covers
            // it, and the remainder is then reduced and passed through Utils.roundTo. Example:
            // amount 300 with rows 120, 200, 150 ticks 120 (180 left), skips 200, ticks 150 (30
            // left), giving a checkAmount of 270. A non-numeric amount makes Double.valueOf throw
            // NumberFormatException.
            String amountStr = getRequest().getParameter("amount");
            double checkAmount = 0;
            if (!Utils.isEmpty(amountStr)) {
                double amount = Double.valueOf(amountStr);
                dataOut.first();
                while (dataOut.fetch()) {
                    if (amount >= dataOut.getDouble("Amount_")) {
                        dataOut.setValue("Check_", true);
                        amount = Utils.roundTo(amount - dataOut.getDouble("Amount_"), -2);
                        checkAmount += dataOut.getDouble("Amount_");
                    }
                }
            }

            DataGrid grid = pageBody.createGrid(form2, dataOut);
            ItField fdIt = new ItField(grid);
            {
                AbstractField fdCheck = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                fdCheck.createText((record, html) -> {
                    // The checkbox value joins TBNo_ and It_ with a backtick, for example X1`3.
                    // importCRCP splits on the backtick to find the row again.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"", record.getString("TBNo_"), record.getInt("It_"));
                    if (record.getBoolean("Check_")) {
                        html.print("checked=checked");
                    }
                    html.print("/>");
                });
                TBLinkField fdTBNo = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                fdTBNo.setShortName("");

                DateField fdTBDate = new DateField(grid, "单据日期", "TBDate_");
                TBLinkField fdSrcNo = new TBLinkField(grid, "业务单号", "SrcNo_");

                StringField fdManageNo = new StringField(grid, "管理编号", "ManageNo_", 5);
                StringField fdSubject = new StringField(grid, "摘要", "Subject_", 7);
                DoubleField fdAmount = new DoubleField(grid, "发票金额", "Amount_");
                // Amounts are printed inside an i element with role amount, formatted with the
                // #.## pattern.
                fdAmount.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });
                StringField fdRemark = new StringField(grid, "备注", "Remark_", 7);

                // Phone layout stacks the fields into five lines; other clients use the grid's
                // default columns.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(fdCheck, fdIt, fdTBNo);
                    grid.addLine().addItem(fdTBDate, fdSrcNo).setTable(true);
                    grid.addLine().addItem(fdAmount, fdManageNo).setTable(true);
                    grid.addLine().addItem(fdSubject);
                    grid.addLine().addItem(fdRemark);
                }
            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // The footer total starts at checkAmount from the pre-tick pass and sits in the
            // element with id summary.
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmount));
        }
        return pageBody;
    }

    /**
     * Import action for selectBody. It keeps the snapshot rows whose TBNo_ and It_ match a ticked
     * checkbox and sends them as JSON to the purchase or sales import service. It then redirects
     * to the edit page, or back to the picker with a buffered message on failure.
     */
    public IPage importCRCP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            boolean isCP = TBType.VP.name().equals(getRequest().getParameter("tb"));

            String[] items = getRequest().getParameterValues("checkBoxName");
            // Nothing ticked means nothing to import; the user goes straight back to the invoice.
            if (items == null || items.length == 0) {
                return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
            }

            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);

            // If the stored snapshot yields no rows, the import cannot match anything, so the user
            // is sent back to the picker with a message asking for a new search.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmInvoiceInfo.selectBody");
            }

            DataSet newData = new DataSet();
            // Each ticked value splits into TBNo_ and It_, for example X1`3 into X1 and 3. A value
            // that matches no snapshot row is skipped without notice.
            for (String item : items) {
                String[] arr = item.split("`");
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            ServiceSign svr = null;
            if (isCP) {
                svr = FinanceServices.SvrTranCPInvoice.importCP;
            } else {
                svr = FinanceServices.SvrTranCRInvoice.importCR;
            }
            // The service input carries only the invoice number and the selected rows as JSON in
            // SelectSource.
            svr = svr.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            if (svr.isFail()) {
                // The failure text is buffered and not shown directly, because the redirected
                // picker shows and clears msg when it renders.
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmInvoiceInfo.selectBody");
            }

            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
        }
    }


    /**
     * Edit and detail page for one invoice. It reads tbNo, handles a submitted status button, and
     * reloads the invoice through SvrInvoiceInfo.download. From the loaded status it decides which
     * buttons, editable columns, dialogs, links and workflow controls appear. It is the landing
     * page for almost every other action in this form.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // The search form's id doubles as the element the page waits on while a submission is
            // processing.
            jspPage.setSearchWaitingId(search.getId());

            //发票批号
            StringField fdTBNo = new StringField(search, "发票批号", "TBNo_");
            fdTBNo.setReadonly(true);
            //单据状态
            new StringField(search, "单据状态", "Status_").setHidden(true);
            //发票类型
            new StringField(search, "单别", "TB_").setHidden(true);
            //销售方
            CodeNameField custNo = new CodeNameField(search, "销售方", "ObjCode_");
            // Two code/name fields both bind ObjCode_, labelled seller and buyer. After loading,
            // the one on this company's side is switched to show CorpName_.
            custNo.setNameField("ObjName_");
            //购买方
            CodeNameField fdCustCode = new CodeNameField(search, "购买方", "ObjCode_");
            fdCustCode.setNameField("ObjName_");
            //单据日期
            DateField invoiceDate = new DateField(search, "单据日期", "TBDate_");
            invoiceDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            //发票编号
            new StringField(search, "发票编号", "InvoiceNo_");
            //发票金额
            new DoubleField(search, "发票金额", "Amount_").setReadonly(true);
            //税率
            new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
            //税金
            new DoubleField(search, "税金", "Tax_").setReadonly(true);
            //申请单号
            StringField IFNo = new StringField(search, "申请单号", "IFNo_");
            IFNo.setReadonly(true);
            //管理编号
            new StringField(search, "管理编号", "ManageNo_");
            //备注
            new StringField(search, "备注", "Remark_");
            new StringField(search, "", "TB_").setHidden(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            //保存
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Save is a plain button. It calls the page's saveTran script, which targets saveData,
            // instead of submitting the form.
            bt0.setType("button").setOnclick("saveTran('FrmInvoiceInfo.saveData',this)");
            //生效
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            //作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            //撤销
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            // Revoke normally carries the ordinal for the not-yet-effective state. When the
            // request's status parameter equals the sent-for-signing ordinal, revoke carries that
            // ordinal instead. This has to happen before readAll, so the clicked button reports
            // the value that routes to the flow service.
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr)) {
                if (String.valueOf(TBStatusEnum.已送签.ordinal()).equals(statusStr)) {
                    bt3.setData(statusStr);
                }
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            //按钮点击事件
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The invoice type is read through getValue from the buffer key TB_, because the
                // reload that sets the current row comes later.
                boolean isCP = jspPage.getValue(buff, "TB_").equals(TBType.VP.name());
                int updateStatus = Integer.parseInt(submit.getData());

                ServiceSign svr = null;
                // The sent-for-signing ordinal goes to SvrInvoiceInfo.updateFlowH_B with only the
                // invoice number. Every other ordinal goes to the type-specific updateStatus with
                // the new status.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    svr = FinanceServices.SvrInvoiceInfo.updateFlowH_B;
                    svr = svr.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    if (isCP) {
                        svr = FinanceServices.SvrTranCPInvoice.updateStatus;
                    } else {
                        svr = FinanceServices.SvrTranCRInvoice.updateStatus;
                    }
                    svr = svr.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        // A head value WorkFlow_ in the updateStatus result means the document
                        // entered a workflow. The message is then buffered and the page redirects
                        // to itself, so the next render picks up the workflow state.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                }
            }

            // The invoice is reloaded after any status change, so the form, grid and button
            // choices reflect the state the service just saved.
            DataSet dataOut = FinanceServices.SvrInvoiceInfo.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            search.setRecord(dataOut.head());

            String tb = search.current().getString("TB_");
            boolean isCP = tb.equals(TBType.VP.name());
            // For VP this company is the buyer, so the buyer field shows CorpName_. For VR the
            // seller field shows it. The counterpart side keeps ObjName_.
            if (isCP) {
                fdCustCode.setNameField("CorpName_");
            } else {
                custNo.setNameField("CorpName_");
            }

            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // A loaded status of sent-for-signing also sets revoke's data to that ordinal, so a
            // later revoke click routes to the flow service.
            if (status == TBStatusEnum.已送签) {
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));
            }

            // IFNo_ is the request number. It is hidden when empty, and when set it locks the
            // quantity and amount columns and can block row deletes.
            boolean hasIFNo = dataOut.head().hasValue("IFNo_");
            if (!hasIFNo) {
                IFNo.setHidden(true);
            }

            // A draft invoice without a counterpart code gets its ObjName_ input unlocked at
            // document ready, so a name can be typed by hand.
            boolean hasObjCode = dataOut.head().hasValue("ObjCode_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            jspPage.addScriptCode((html) -> {
                // page_main receives the status ordinal, and initTran receives the per-user
                // auto-save interval from TranAutoSave.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (!hasObjCode && status == TBStatusEnum.未生效) {
                    String func = "$(\"input[name='ObjName_']\").attr(\"readonly\", false);";
                    html.println("$(document).ready(function(){%s});", func);
                }
            });
            // The append() script copies the hidden #append markup into a MessageDialog sized to
            // it plus 70 pixels, hides the dialog buttons and focuses the subject input.
            jspPage.addScriptFunction((html) -> {
                html.println("function append() {var box = new MessageDialog(\"添加单身：\");");
                html.println("var box = new MessageDialog(\"添加单身：\");box.content = $(\"#append\").html();");
                html.println("box.height = $(\"#append\").height() + 70;box.showButton = false;");
                html.println("box.showButton = false;box.show();box.focus(\"subject\");}");
            });

            //新增对话框
            jspPage.appendContent((html) -> {
                // The hidden add-row form posts subject, oriUP, num and remark to appendBody. It
                // has no amount input, so appendBody's amount falls back to 0.
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmInvoiceInfo.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject'></div>");
                html.println("<div>单价：<input type='text' name='oriUP' required='required'></div>");
                html.println("<div>数量：<input type='text' name='num' required='required'></div>");
                html.println("<div>备注：<input type='text' name='remark'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            //审核
            jspPage.appendContent((html) -> {
                // Hidden sign-off markup for the workflow dialog. Its confirm button calls
                // submitCheck with FrmInvoiceInfo.check as the target.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmInvoiceInfo.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 当前单据如果存在流程中，则弹出相关信息后，此页面后续代码都不用再执行
            UICustomPage alert = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (alert != null) {
                return alert;
            }

            // Button rules by status. A draft keeps save, make-effective and void, and loses
            // revoke. Any other status loses those three, and a voided invoice also loses revoke.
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

            // The grid is placed in form deleteBody. Its hidden isAgree, flowRemark, flowIt and
            // flowTBNo fields carry the names check() reads, and the form is passed to the
            // workflow buttons below.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmInvoiceInfo.deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size of 10000 keeps every detail row of an invoice, up to that many, on a
            // single page.
            grid.getPages().setPageSize(10000);
            {
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");
                TBLinkField crno = new TBLinkField(grid, "对账单号", "CRNo_", "CRIt_");
                TBLinkField srcno = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                srcno.setShortName("");
                StringField subject = new StringField(grid, "摘要", "Subject_", 8);
                // Subject, tax and remark can be edited only in draft. Quantity and amount are
                // also locked whenever IFNo_ is set. Edits to quantity, amount and tax call the
                // page's onGridEdit.
                subject.setReadonly(status != TBStatusEnum.未生效);
                DescSpecField partNo = new DescSpecField(grid, "品名规格", "PartCode_");
                StringField unit = new StringField(grid, "单位", "Unit_", 4);
                DoubleField num = new DoubleField(grid, "数量", "Num_");
                num.getEditor().setOnUpdate("onGridEdit()");
                num.setReadonly(status != TBStatusEnum.未生效 || hasIFNo);
                DoubleField oriup = new DoubleField(grid, "单价", "OriUP_");
                DoubleField amount = new DoubleField(grid, "金额", "Amount_");
                amount.getEditor().setOnUpdate("onGridEdit()");
                amount.setReadonly(status != TBStatusEnum.未生效 || hasIFNo);
                DoubleField taxamount = new DoubleField(grid, "税金", "Tax_");
                taxamount.getEditor().setOnUpdate("onGridEdit()");
                taxamount.setReadonly(status != TBStatusEnum.未生效);
                StringField remark = new StringField(grid, "备注", "Remark_", 6);
                remark.setReadonly(status != TBStatusEnum.未生效);
                OperaField fdDelete = null;
                // Delete links appear only for drafts. When IFNo_ is set, only VP invoices keep
                // them; for example, a VR draft with a request number shows no delete column.
                boolean canDel = true;
                if (dataOut.head().hasValue("IFNo_")) {
                    canDel = isCP;
                }
                if (status == TBStatusEnum.未生效 && canDel) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        // Each delete link calls the page's deleteAlter with deleteBody and the
                        // row's It_.
                        url.setSite(String.format("javascript:deleteAlter('FrmInvoiceInfo.deleteBody',%s)", record.getInt("It_")));
                    });
                }
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, srcno, fdDelete);
                    grid.addLine().addItem(subject).setTable(true);
                    grid.addLine().addItem(partNo).setTable(true);
                    grid.addLine().addItem(amount, crno).setTable(true);
                    grid.addLine().addItem(taxamount, unit).setTable(true);
                    grid.addLine().addItem(num, oriup).setTable(true);
                    grid.addLine().addItem(remark);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("维护发票资料，点击增加按钮添加发票明细，点击导入则导入对账明细生成发票明细");
            help.addLine("发票编号不允许为空");

            UISheetUrl url2 = new UISheetUrl(toolbar);
            // The attachment link opens uploadFile in a new tab with the invoice number, the
            // status ordinal and the type.
            url2.addUrl().setSite("FrmInvoiceInfo.uploadFile")
                    .setName("夹带附档")
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal()))
                    .putParam("tb", tb)
                    .setTarget("_blank");


            if (status == TBStatusEnum.已送签) {
                url2.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // Only drafts offer manual add and import-by-detail. The import link is hidden when
            // the invoice has no ObjCode_, since selectDetail refuses to run without objCode.
            if (status == TBStatusEnum.未生效) {
                footer.addButton("增加", "javascript:append()");

                UrlRecord url = new UrlRecord();
                url.putParam("tbNo", tbNo);
                url.putParam("tb", tb);
                url.putParam("objCode", dataOut.head().getString("ObjCode_"));
                url.setSite("FrmInvoiceInfo.selectDetail");
                UIBottom b3 = footer.addButton().setCaption("按明细导入").setUrl(url.getUrl());
                if (!dataOut.head().hasValue("ObjCode_")) {
                    b3.setCssStyle("display: none");
                }
            }

            // When the invoice is out for signing, flowIt from the request identifies the flow
            // step for the sign-off buttons that WorkflowConfig adds to the footer and acForm.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmInvoiceInfo.check");
            }

            // Shows once, and then clears, any message left by a redirecting action.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds one detail row to the buffered invoice from the dialog's request fields and returns to
     * the edit page. A missing or non-numeric amount, unit price or quantity becomes 0 through
     * strToDoubleDef. A missing tbNo stops the method through DataValidateException.stopRun, and a
     * failed append throws through isOkElseThrow.
     */
    public IPage appendBody() throws DataValidateException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到单号！", Utils.isEmpty(tbNo));

            DataRow in = new DataRow();
            in.setValue("TBNo_", tbNo);
            in.setValue("Subject_", getRequest().getParameter("subject"));
            in.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
            in.setValue("OriUP_", Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0));
            in.setValue("Num_", Utils.strToDoubleDef(getRequest().getParameter("num"), 0));
            in.setValue("Remark_", getRequest().getParameter("remark"));

            FinanceServices.SvrInvoiceInfo.appendBody.callLocal(this, in).isOkElseThrow();
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Removes detail rows by It_ and answers with a ResultMessage written straight to the response
     * instead of a page. It loads the full invoice, deletes each row whose It_ is listed in the it
     * parameters, and sends the remaining set to the type-specific modify service. Any exception
     * is caught and its message returned with result false.
     */
    public void deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet ds = FinanceServices.SvrInvoiceInfo.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();

            // Values that match no row are ignored. With no it parameters nothing is removed, but
            // the unchanged set is still sent to modify.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            // The service is chosen from the loaded head's TB_ and not from the request, so it
            // matches the stored invoice.
            boolean isCP = ds.head().getString("TB_").equals(TBType.VP.name());
            ServiceSign svr = null;
            if (isCP) {
                svr = FinanceServices.SvrTranCPInvoice.modify;
            } else {
                svr = FinanceServices.SvrTranCRInvoice.modify;
            }
            svr.callLocal(this, ds).isOkElseThrow();

            rm.setMessage("删除成功！");
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(false);
            getResponse().getWriter().print(rm);
        }
    }


    /**
     * Saves edits posted by the page's save script as JSON in the data parameter. The posted head
     * is copied onto the freshly loaded invoice head. Each posted row is matched by It_, and only
     * Remark_, Subject_, Amount_, Tax_ and Num_ are copied onto it before the whole set goes to
     * SvrInvoiceInfo.modify. The outcome returns as a JsonPage holding the ResultMessage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty invoice number is reported by writing the message to the response and
            // returning null, not through the JsonPage used elsewhere.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = FinanceServices.SvrInvoiceInfo.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            dataOut.head().copyValues(dataSet.head());
            String fields[] = {"Remark_", "Subject_", "Amount_", "Tax_", "Num_"};

            dataSet.first();
            while (dataSet.fetch()) {
                // A posted row with an unknown It_ stops the whole save. The WorkingException is
                // caught below, so no row is saved and its message is returned.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    throw new WorkingException(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                }
                dataOut.copyRecord(dataSet.current(), fields);
            }

            FinanceServices.SvrInvoiceInfo.modify.callLocal(this, dataOut).isOkElseThrow();
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage uploadFile() {
        // Each attachment endpoint gets a fresh FrmUploadFile bean and sets the form id
        // FrmInvoiceInfo before delegating. This one also adds the breadcrumb back to the list and
        // edit pages.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmInvoiceInfo", "发票资料维护");
        build.addMenuPath("FrmInvoiceInfo.modify", "修改发票资料");
        build.setFormId("FrmInvoiceInfo");
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws FileUploadException, IOException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmInvoiceInfo");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmInvoiceInfo");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * Records a workflow decision for one flow step and returns to the edit page. Request fields
     * become a one-row DataSet for SvrMyWorkFlow.check. On any validation or service failure the
     * message is buffered and the redirect keeps flowIt so the step can be retried. On success
     * work_flow_ is set in the buffer and the redirect drops flowIt.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A refusal, isAgree equal to "0", needs a remark. Any isAgree value other than "0" is
            // stored below as agreement.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The type sent to the service is the first two characters of the invoice number, for
            // example VP from VP0012. A null tbNo, or one shorter than two characters, throws
            // here.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            // 系统主选项有开启电子签名时才执行此逻辑
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // Reusing a signature requires a number of days. An explicit agree, "1", requires
                // signature data, so an isAgree value other than "0" or "1" passes this step
                // without a signature.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmInvoiceInfo.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ is stored in the buffer that modify hands to ObvoroCommon.workFlowAltert.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmInvoiceInfo.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows the sign-off history of one document in a page with the header hidden. The document
     * number comes from the TBNo parameter, with a capital N and no underscore, and an empty head
     * from SvrMyWorkFlow.download produces a no-records message.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入发票单号！");
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();

        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        } else {
            section.setCaption("签核信息");
            //单号
            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(
                    String.format("发票单号：%s", tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));

            //摘要
            UIComponent line2 = new UIComponent(section);
            // Subject_ and Remark_ are escaped with escapeHtml4 before being placed on the page.
            new UIText(line2).setText(
                    String.format("%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Subject_"))));

            //备注
            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", StringEscapeUtils.escapeHtml4(cdsTranH.getString("Remark_"))));

            //签核记录
            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
        }
        return jspPage;
    }

    /**
     * Lists the counterpart's unbilled statement rows in a date range, stores them as the
     * selectSource snapshot and posts ticked rows to importDetailCRCP. Unlike selectBody, it
     * matches rows on four keys, adds item and pay-date columns, and offers a link back to the
     * edit page in the header.
     */
    public IPage selectDetail() throws ServiceExecuteException {
        UICustomPage pageBody = new UICustomPage(this);

        UIHeader headerBody = pageBody.getHeader();
        headerBody.addLeftMenu("FrmInvoiceInfo.modify", "修改");
        headerBody.setPageTitle("选择明细");

        UIToolbar toolBar = pageBody.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("查询没有开立发票的对账单明细");

        UIFooter footer = pageBody.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            pageBody.addScriptCode(html -> html.println("trCheck();"));
            pageBody.addScriptFile("js/FrmPaidAP.js");

            UIFormHorizontal search = pageBody.createSearch(buff);
            search.setAction("FrmInvoiceInfo.selectDetail");

            String tbNo = pageBody.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                pageBody.setMessage("单号为空，请重新进入此页面");
                return pageBody;
            }

            String objCode = pageBody.getValue(buff, "objCode");
            if (Utils.isEmpty(objCode)) {
                pageBody.setMessage("对象代码为空，请重新进入此页面");
                return pageBody;
            }

            String tb = pageBody.getValue(buff, "tb");
            if (Utils.isEmpty(tb)) {
                pageBody.setMessage("单别为空，请重新进入此页面");
                return pageBody;
            }
            boolean isCP = tb.equals(TBType.VP.name());

            String objName = "";
            if (tb.equals(TBType.VP.name())) {
                SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElse(null);
                if (entity == null) {
                    pageBody.setMessage("供应商代码不存在！");
                    return pageBody;
                }
                objName = entity.getShortName_();
            } else {
                CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, objCode).orElse(null);
                if (cusInfo == null) {
                    pageBody.setMessage("客户代码不存在！");
                    return pageBody;
                }
                objName = cusInfo.getShortName_();
            }

            CodeNameField fdObjCode = new CodeNameField(search, isCP ? "销售方" : "购买方", "ObjCode_");
            fdObjCode.setNameField("ObjName_");

            search.current().setValue("ObjCode_", objCode);
            search.getBuffer().setValue("ObjCode_", objCode);
            search.current().setValue("ObjName_", objName);
            search.getBuffer().setValue("ObjName_", objName);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range defaults to one month before today through today. Both ends are required
            // and must match the yyyy-MM-dd pattern.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1));

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // IVNo_ is set after readAll, so the current invoice number always reaches the detail
            // service whatever the request holds.
            search.current().setValue("IVNo_", tbNo);
            DataSet dataOut = null;
            if (tb.equals(TBType.VP.name())) {
                dataOut = FinanceServices.SvrTranCPInvoice.selectDetailCP.callLocal(this, search.current()).getDataOutElseThrow();
            } else {
                dataOut = FinanceServices.SvrTranCRInvoice.selectDetailCR.callLocal(this, search.current()).getDataOutElseThrow();
            }

            UIForm form2 = new UIForm(pageBody.getContent());
            {
                form2.setId("form2");
                form2.setAction("FrmInvoiceInfo.importDetailCRCP");
                // The snapshot is taken before pre-ticking and overwrites any snapshot a previous
                // picker left in the shared buffer.
                buff.setValue("selectSource", dataOut.json());
                form2.addHidden("tbNo", tbNo);
                form2.addHidden("tb", tb);
            }

            // Same greedy pre-tick as selectBody. The amount comes from the request, which
            // appendInvoice fills with the amount entered for the new invoice.
            String amountStr = getRequest().getParameter("amount");
            double checkAmount = 0;
            if (!Utils.isEmpty(amountStr)) {
                double amount = Double.valueOf(amountStr);
                dataOut.first();
                while (dataOut.fetch()) {
                    if (amount >= dataOut.getDouble("Amount_")) {
                        dataOut.setValue("Check_", true);
                        amount = Utils.roundTo(amount - dataOut.getDouble("Amount_"), -2);
                        checkAmount += dataOut.getDouble("Amount_");
                    }
                }
            }

            DataGrid grid = pageBody.createGrid(form2, dataOut);
            ItField fdIt = new ItField(grid);
            {
                AbstractField fdCheck = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                fdCheck.createText((record, html) -> {
                    // The value joins TBNo_, It_, SrcNo_ and SrcIt_ with backticks, for example
                    // X1`3`S9`2. All four are needed because importDetailCRCP locates rows by this
                    // full key.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"",
                            record.getString("TBNo_"), record.getInt("It_"), record.getString("SrcNo_"), record.getInt("SrcIt_"));
                    if (record.getBoolean("Check_")) {
                        html.print("checked=checked");
                    }
                    html.print("/>");
                });

                TBLinkField fdTBNo = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                fdTBNo.setShortName("");
                DateField fdTBDate = new DateField(grid, "对账日期", "TBDate_");
                DateField fdPayDate;
                // Sales (VR) rows show the receipt date ARDate_. Any other type shows the payment
                // date APDate_.
                if (TBType.VR.name().equals(tb)) {
                    fdPayDate = new DateField(grid, "收款日期", "ARDate_");
                } else {
                    fdPayDate = new DateField(grid, "付款日期", "APDate_");
                }

                TBLinkField fdSrcNo = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                StringField fdManageNo = new StringField(grid, "管理编号", "ManageNo_", 5);
                StringField fdSubject = new StringField(grid, "摘要", "Subject_", 7);

                DescSpecField partNo = new DescSpecField(grid, "品名规格", "PartCode_");
                StringField unit = new StringField(grid, "单位", "Unit_", 4);
                DoubleField fdNum = new DoubleField(grid, "数量", "Num_");
                DoubleField fdOriUP = new DoubleField(grid, "单价", "OriUP_");
                DoubleField fdAmount = new DoubleField(grid, "金额", "Amount_");
                fdAmount.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });

                StringField fdRemark = new StringField(grid, "备注", "Remark_", 7);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(fdCheck, fdIt, fdTBNo);
                    grid.addLine().addItem(fdTBDate, fdSrcNo).setTable(true);
                    grid.addLine().addItem(fdPayDate, fdManageNo).setTable(true);
                    grid.addLine().addItem(fdSubject, partNo).setTable(true);
                    grid.addLine().addItem(unit, fdNum).setTable(true);
                    grid.addLine().addItem(fdOriUP, fdAmount).setTable(true);
                    grid.addLine().addItem(fdRemark);
                }
            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmount));
        }
        return pageBody;
    }

    /**
     * Import action for selectDetail. It has the same flow as importCRCP, but each ticked value
     * splits into four keys, and the rows go to the importDetailCP or importDetailCR service. A
     * failure returns to selectDetail with the buffered message.
     */
    public IPage importDetailCRCP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            boolean isCP = TBType.VP.name().equals(getRequest().getParameter("tb"));

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
            }

            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);

            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmInvoiceInfo.selectDetail");
            }

            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // A value with fewer than four backtick parts makes the array access throw
                // ArrayIndexOutOfBoundsException instead of being skipped.
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }

            }
            ServiceSign svr = null;
            if (isCP) {
                svr = FinanceServices.SvrTranCPInvoice.importDetailCP;
            } else {
                svr = FinanceServices.SvrTranCRInvoice.importDetailCR;
            }
            svr = svr.callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmInvoiceInfo.selectDetail");
            }

            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Delegates a function code to the base form's callDefault and returns its result unchanged.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
