/*
 * Runs the receiving side of customer invoice applications: a searchable list, a detail page, and
 * actions that accept, refuse, annotate or attach files to an application, or turn it into a sales
 * invoice. The list links to the detail page by tbNo. The detail page and the action methods share
 * a per-user MemoryBuffer under the key "FrmCRInvoiceApply.detail", which holds tbNo and a
 * one-shot msg. Most actions write msg there and redirect back to detail, which shows and clears
 * it. Reads and status changes go through FinanceServices calls, while the remark and the invoice
 * number are written straight to InvoiceApplyHEntity through EntityOne.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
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
import site.obvoro.finance.entity.InvoiceApplyHEntity;

/**
 * Web form under module FrmARManage, restricted to the acc.ar.manage permission; prototype scope
 * makes Spring build a fresh instance for each lookup.
 */
@Webform(module = "FrmARManage", name = "销项发票申请审核", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-03-26")
public class FrmCRInvoiceApply extends CustomForm {

    /**
     * Builds the list page in this order: toolbar help and links, then the search form, the search
     * service call, the grid of results, an amount total, and a pending message; if the service
     * fails, the page comes back with only the message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看下游客户发起的发票申请列表");

        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl()
                .setSite("FrmInvoiceInfo")
                .setName("发票资料维护");

        // The per-user buffer for the list form is handed to the search form and also carries the
        // one-shot msg read at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCRInvoiceApply")) {
            // Seed values for the search row: the date range runs from the first day of the
            // current month to today.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmCRInvoiceApply.class.getSimpleName());

            SsrFormStyleDefault style = search.defaultStyle();
            //页面时pc还是phone
            int display;
            // On a phone the optional criteria are hidden by default and a phone template is used;
            // on a PC they are shown as selectable with a PC template. The date range is forced
            // visible in both cases.
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "execute_search_pc");
            }

            //搜索字段
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("申请单号", "TBNo_"))
                    .display(display);
            //日期
            search.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            //客户简称
            search.addBlock(style.getCodeName("客户简称", "ObjCode_", DialogConfig.showCusDialog(), "true")
                            .readonly(true))
                    .display(display);

            // Maps the filter keys "0" to "4" to the ApplyStatus names, and the empty key to 全部,
            // so choosing 全部 sends an empty ApplyStatus_.
            search.addBlock(style
                            .getString("申请状态", "ApplyStatus_")
                            .toMap("", "全部")
                            .toMap("0", InvoiceApplyHEntity.ApplyStatus.未接收.name())
                            .toMap("1", InvoiceApplyHEntity.ApplyStatus.已接收.name())
                            .toMap("2", InvoiceApplyHEntity.ApplyStatus.审核中.name())
                            .toMap("3", InvoiceApplyHEntity.ApplyStatus.已开票.name())
                            .toMap("4", InvoiceApplyHEntity.ApplyStatus.已拒绝.name()))
                    .display(display);

            search.addBlock(style
                            .getString("单据状态", "Status_")
                            .toMap(TBStatusEnum.statusMap))
                    .display(display);

            // After readAll, search.dataRow() holds the criteria that are passed unchanged to the
            // search service.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            //发送请求
            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.search.callLocal(this, search.dataRow());
            // On failure the service's message replaces the whole list, so no grid or total is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);

            // The application number links to the detail action, passing the row's TBNo_ as tbNo.
            TBNoFieldNew col1 = new TBNoFieldNew(grid, "申请单号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmCRInvoiceApply.detail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            new StringField(grid, "发票编号", "InvoiceNo_", 6);
            CusField col5 = new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
            col5.setAlign("center");
            StringField col10 = new StringField(grid, "接收状态", "ApplyStatus_", 3);
            col10.createText((row, html) -> html.print(row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name()));
            // A voided document shows 已作废 instead of its apply status, unless that status is 已拒绝:
            // for example Status_ 已作废 with 已接收 prints 已作废, while 已作废 with 已拒绝 still prints 已拒绝.
            col10.createText((row, html) -> {
                String text = row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name();
                text = row.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废 ? text.equals(InvoiceApplyHEntity.ApplyStatus.已拒绝.name()) ? text : "已作废" : text;
                html.print(text);
            });
            col10.setAlign("center");
            new DateField(grid, "单据日期", "TBDate_");
            DoubleField col7 = new DoubleField(grid, "金额", "Amount_");
            col7.setAlign("center");
            // The invoice number column opens the invoice maintenance page in a new tab, keyed by
            // the row's IVNo_.
            StringField col8 = new StringField(grid, "发票单号", "IVNo_", 4);
            col8.setShortName("");
            col8.createUrl((record, url) -> {
                url.setSite("FrmInvoiceInfo.modify").putParam("tbNo", record.getString("IVNo_"));//参数
                url.putParam("tbNo", record.getString("IVNo_"))
                        .setTarget("_blank");
            });
            col8.setAlign("center");
            StringField col16 = new StringField(grid, "管理编号", "ManageNo_", 4);
            col16.setAlign("center");

            // Each record gets a second grid line holding the remark, with an empty cell in front
            // of it.
            AbstractGridLine line1 = grid.getLine(1);
            StringField blank = new StringField(line1, "", "blank");
            StringField remark = new StringField(line1, "备注", "Remark_");

            // Phones render the grid through the execute_grid SSR template. PCs render table
            // lines, and the remark line is shown only when it has text.
            if (this.getClient().isPhone()) {
                if (!dataOut.eof()) {
                    // The status text formatter is installed only when the result has rows, and it
                    // is routed through SsrTemplateUtils for the phone template.
                    dataOut.fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                }
                grid.setBlock(new SsrBlock(this.getClass(), "execute_grid"));
            } else {
                // Hides the second line for any record whose Remark_ is the empty string.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // The remark cell spans every master column but one, leaving the blank cell under
                // the first column. If the master line holds the nine columns added above, the
                // span is 9 - 1 = 8.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // Totals run over every returned row. Tax_ is summed too, but only Amount_ is shown;
            // for example two rows of 100 and 250.5 show 总金额 350.5.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.addField("Tax_");
            sum.run();

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            StrongItem strongItem1 = new StrongItem(section3);
            strongItem1.setName("总金额");
            strongItem1.setValue(sum.getDouble("Amount_"));

            // A message left in the buffer is shown once and then blanked so it does not appear
            // again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one application: its header as a read-only form, its lines as SSR blocks on phones or
     * a grid on PCs, and footer actions chosen by document status and apply status. It also emits
     * the hidden refuse form and its script.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("详请");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCRInvoiceApply.detail")) {
            // tbNo comes from the request or this buffer; without it nothing is downloaded and
            // only a prompt is shown.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
            //查询页面下载方法

            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // These two header values drive the red styling, the remark editability, the save
            // button and every footer action below.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            InvoiceApplyHEntity.ApplyStatus apStatus = dataOut.head().getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class);

            //详情页面构建
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 已作废则标red显内容示
            if (status == TBStatusEnum.已作废)
                search.setCssClass("modify");
            search.setId("search");

            //状态--隐藏
            StringField status_ = new StringField(search, "单据状态", "Status");
            status_.setHidden(true);

            //申请单号
            StringField tbNo_ = new StringField(search, "申请单号", "TBNo_");
            tbNo_.setReadonly(true);

            //接收状态
            StringField fdTB = new StringField(search, "接收状态", "ApplyStatus_");
            // Uses the same display rule as the list: a voided document reads 已作废 unless its apply
            // status is 已拒绝.
            fdTB.createText((row, html) -> {
                String text = apStatus.name();
                text = status == TBStatusEnum.已作废 ? text.equals(InvoiceApplyHEntity.ApplyStatus.已拒绝.name()) ? text : "已作废" : text;
                html.print(text);
            });
            fdTB.setReadonly(true);

            //客户简称
            CodeNameField fdObjCode = new CodeNameField(search, "申请客户", "ObjCode_");
            fdObjCode.setNameField("ObjName_");
            fdObjCode.setReadonly(true);

            //申请日期
            StringField tbDate_ = new StringField(search, "申请日期", "TBDate_");
            tbDate_.setReadonly(true);

            //申请金额
            DoubleField fdAmount = new DoubleField(search, "申请金额", "Amount_");
            fdAmount.setReadonly(true);

            //发票编号
            StringField invoiceNo_ = new StringField(search, "发票编号", "InvoiceNo_");
            invoiceNo_.setReadonly(true);

            DoubleField fdTaxRate = new DoubleField(search, "税率", "TaxRate_");
            fdTaxRate.setReadonly(true);
            DoubleField tax_ = new DoubleField(search, "税金", "Tax_");
            tax_.setReadonly(true);

            //发票单号
            StringField tbPMNo_ = new StringField(search, "发票单号", "IVNo_");
            tbPMNo_.setReadonly(true);

            //管理编号
            StringField manageNo_ = new StringField(search, "管理编号", "ManageNo_");
            manageNo_.setReadonly(true);

            // 备注
            StringField remark_ = new StringField(search, "备注", "Remark_");
            // The remark can be edited only while the application is 未接收.
            remark_.setReadonly(apStatus != InvoiceApplyHEntity.ApplyStatus.未接收);

            //保存按钮
            if (status != TBStatusEnum.已作废) {
                if (apStatus != InvoiceApplyHEntity.ApplyStatus.未接收) {
                    ButtonField buttonField = new ButtonField(search.getButtons(), "保存", "status", "save");
                    buttonField.setCSSClass_phone("revoke");
                } else {
                    ButtonField buttonField = new ButtonField(search.getButtons(), "保存", "status", "save");
                    buttonField.setType("button")
                            .setOnclick("saveTran('FrmCRInvoiceApply.updateRemark',this)");
                }
            }

            // The form is filled from the downloaded header row.
            search.readAll();
            search.setRecord(dataOut.head());

            jspPage.addScriptFile("js/modifyDocument-7.js");

            // On load the page runs trPosition() and starts initTran with the auto-save interval
            // taken from the user's TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // refuse() opens a MessageDialog filled with the hidden #refuse markup, 70 pixels
            // taller than that markup and with no default buttons, then focuses the subject field.
            jspPage.addScriptFunction(html -> {
                html.println("function refuse() {var box = new MessageDialog(\"申请拒绝：\");");
                html.println("var box = new MessageDialog(\"申请拒绝：\");box.content = $(\"#refuse\").html();");
                html.println("box.height = $(\"#refuse\").height() + 70;box.showButton = false;");
                html.println("box.showButton = false;box.show();box.focus(\"subject\");}");
            });

            // The hidden refuse form posts the 已拒绝 ordinal as status plus a free-text remark. It
            // sends no tbNo; updateApplyStatus opens the same detail buffer key to get the number.
            jspPage.appendContent(html -> {
                html.println("<div id='refuse' style='display: none;'>");
                html.println("<form method='post' action='%s'>", "FrmCRInvoiceApply.updateApplyStatus");
                html.println("<input type='hidden' id='status' name='status' value='%s'>", InvoiceApplyHEntity.ApplyStatus.已拒绝.ordinal());
                html.println("<div>备注：<input placeholder='在此输入拒绝备注' type='text' name='remark'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='refuse'>确定</button>");
                html.println("</div>");
                html.println("</form>");

                html.println("</div>");
            });

            //详情表结构布局
            UIForm acForm = new UIForm(jspPage.getContent());
            // Phones lay out each line as stacked SSR blocks; PCs get a flat grid with the same
            // fields.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The source document link is built from the current row's SrcNo_ and SrcIt_.
                block1.slot1(chunkStyle.getCustomString("", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_")));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(blockStyle.getRowString2("摘要", "Subject_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getDescSpecField(dataOut, "品名规格：", "descSpec", "PartCode_"));

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(blockStyle.getString2("单位", "Unit_"));
                block5.slot1(blockStyle.getNumber("数量", "Num_"));
                block5.slot2(blockStyle.getNumber("单价", "OriUP_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(blockStyle.getNumber("申请金额", "Amount_"));
                block4.slot1(blockStyle.getNumber("税金", "Tax_"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(chunkStyle.getCustomString("应收对账单号", "CRNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "CRNo_", "CRIt_")));
                block6.slot1(blockStyle.getString2("对方结账单号", "CPNo_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps all lines of an application on one page unless it has
                // more than that.
                grid.getPages().setPageSize(10000);
                new StringField(grid, "序", "It_", 3);
                TBLinkField col2 = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                col2.setShortName("");
                new StringField(grid, "摘要", "Subject_", 12);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new DoubleField(grid, "数量", "Num_");
                new DoubleField(grid, "单价", "OriUP_");
                new DoubleField(grid, "申请金额", "Amount_");

                new TBLinkField(grid, "应收对账单号", "CRNo_", "CRIt_");
                new StringField(grid, "对方结账单号", "CPNo_", 4);
                new StringField(grid, "单位", "Unit_", 3);

                new DoubleField(grid, "税金", "Tax_");
                new StringField(grid, "备注", "Remark_", 12);
            }

            //底部按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("查看下游客户发起的发票申请明细，接收状态为开票进度，点击生成发票可生成销项发票草稿");

            //文件归档按钮
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The attachment link opens in a new tab and passes the application number and the
            // ordinal of its document status.
            section2.addUrl()
                    .setSite("FrmCRInvoiceApply.uploadFile")
                    .setName("夹带附档")
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal()))
                    .setTarget("_blank");

            // 作废的单子不能进行操作
            if (status != TBStatusEnum.已作废) {
                if (apStatus == InvoiceApplyHEntity.ApplyStatus.未接收) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCRInvoiceApply.updateApplyStatus");
                    // Accepting sends the 已接收 ordinal as status; updateApplyStatus later turns
                    // that index back into the enum name for its message.
                    url.putParam("status", (InvoiceApplyHEntity.ApplyStatus.已接收.ordinal()) + "").putParam("tbNo", tbNo);
                    footer.addButton("接收申请", url.getUrl());
                }
                if (apStatus == InvoiceApplyHEntity.ApplyStatus.未接收) {
                    footer.addButton("拒绝申请", "javascript:refuse()");
                }
                if (apStatus != InvoiceApplyHEntity.ApplyStatus.未接收 && apStatus != InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                    if (!dataOut.head().hasValue("IVNo_")) {
                        UrlRecord url = new UrlRecord();
                        // The register link carries no tbNo; createVR reads the number from the
                        // detail buffer this page filled.
                        url.setSite("FrmCRInvoiceApply.createVR").setTarget("_blank");
                        footer.addButton("登记销项发票", url.getUrl());
                    } else {
                        section2.addUrl()
                                .setSite("FrmInvoiceInfo.modify")
                                .putParam("tbNo", dataOut.head().getString("IVNo_"))
                                .setName("查看发票")
                                .setTarget("_blank");
                    }
                }
            }

            // Shows, once, the message an action left before redirecting here, such as a status
            // change result or an error.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands the attachment page to the shared FrmUploadFile bean under this form's id, with a menu
     * path leading from the list through the detail page.
     */
    public IPage uploadFile() {
        FrmUploadFile uploader = Application.getBean(this, FrmUploadFile.class);
        uploader.addMenuPath("FrmCRInvoiceApply", "发票接收");
        uploader.addMenuPath("FrmCRInvoiceApply.detail", "修改发票接收");
        uploader.setFormId("FrmCRInvoiceApply");
        uploader.isNewStatusEnum();
        return uploader.execute();
    }

    /**
     * Receives an uploaded file through the shared uploader under this form's id.
     */
    public IPage upload() throws FileUploadException, IOException {
        FrmUploadFile uploader = Application.getBean(this, FrmUploadFile.class);
        uploader.setFormId("FrmCRInvoiceApply");
        uploader.isNewStatusEnum();
        return uploader.upload();
    }

    /**
     * Deletes an attachment through the shared uploader under this form's id.
     */
    public IPage deleteFile() {
        FrmUploadFile uploader = Application.getBean(this, FrmUploadFile.class);
        uploader.setFormId("FrmCRInvoiceApply");
        uploader.isNewStatusEnum();
        return uploader.deleteFile();
    }

    /**
     * Saves only the remark. It reads a JSON dataset from the data parameter, takes TBNo_ and
     * Remark_ from its head row, and answers with a JSON ResultMessage.
     */
    public IPage updateRemark() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCRInvoiceApply.detail")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // With no number, the ResultMessage is written straight to the response and null is
            // returned, so no page is rendered after it.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // Loads the application header by its number and writes the new remark directly,
            // without a FinanceServices call.
            EntityOne<InvoiceApplyHEntity> open = EntityOne.open(this, InvoiceApplyHEntity.class, tbNo);
            open.update(item -> item.setRemark_(dataSet.head().getString("Remark_")));
            //目标是更新数据库里备注的信息
            rm.setResult(true);
            rm.setMessage("保存成功！");
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Changes an application's apply status through the service, stores the result or error as
     * msg, and always redirects back to the detail page, which then shows that message.
     */
    public IPage updateApplyStatus() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCRInvoiceApply.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String status = jspPage.getValue(buff, "status");
            String remark = jspPage.getValue(buff, "remark");
            // The buffered remark is blanked right after it is read, so each remark is used once.
            buff.setValue("remark", "");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "单号不能为空");
                return new RedirectPage(this, "FrmCRInvoiceApply.detail");
            }

            DataRow in = DataRow.of("ApplyStatus_", status, "TBNo_", tbNo);
            // Remark_ is sent only when text was given; the accept link posts none, while the
            // refuse form usually does.
            if (!Utils.isEmpty(remark)) {
                in.setValue("Remark_", remark);
            }
            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.updateApplyStatus.callLocal(this, in);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // status must be a numeric index into ApplyStatus.values(); for example the refuse
                // form posts the 已拒绝 ordinal, so the message reads 已拒绝.
                buff.setValue("msg", InvoiceApplyHEntity.ApplyStatus.values()[Integer.valueOf(status)].name());
            }
            return new RedirectPage(this, "FrmCRInvoiceApply.detail");
        }
    }

    /**
     * Turns the application on the detail page into a sales invoice. It downloads the application,
     * creates the invoice through createVRVP, stores the new invoice number on the application,
     * and opens the invoice page.
     */
    public IPage createVR() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The detail buffer supplies tbNo and receives any error. The invoice page's buffer
        // receives the success message, because the redirect goes there rather than back to
        // detail.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCRInvoiceApply.detail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr = FinanceServices.SvrCRInvoiceApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCRInvoiceApply.detail");
            }
            DataSet ds = svr.dataOut();

            DataSet dataIn = new DataSet();
            // The invoice header takes customer, tax rate and remark from the application. It is
            // typed VR and keeps the application number in IFNo_.
            dataIn.head().copyValues(ds.head(), "ObjCode_", "ObjName_", "TaxRate_", "Remark_");
            dataIn.head().setValue("TB_", TBType.VR.name()).setValue("IFNo_", tbNo);
            // The application's lines are appended after the head as the invoice's source lines.
            dataIn.appendDataSet(ds);
            ServiceSign svr2 = FinanceServices.SvrInvoiceInfo.createVRVP.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmCRInvoiceApply.detail");
            }
            String vrNo = svr2.dataOut().head().getString("TBNo_");

            // Writing the new number into IVNo_ makes the detail page show 查看发票 instead of 登记销项发票
            // from now on.
            EntityOne<InvoiceApplyHEntity> open = EntityOne.open(this, InvoiceApplyHEntity.class, tbNo);
            open.update(item -> item.setIVNo_(vrNo));
            buff2.setValue("msg", String.format("生成销项发票：[%s]", vrNo));
            // Opens the newly created invoice for editing, where the buffered 生成销项发票 message is
            // waiting.
            return new RedirectPage(this, "FrmInvoiceInfo.modify")
                    .put("tbNo", vrNo);
        }
    }

    /**
     * Sends each function id to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
