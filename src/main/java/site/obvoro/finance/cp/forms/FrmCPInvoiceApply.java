/*
 * Manages purchase-invoice applications that a buyer sends to its suppliers. It covers a filtered
 * list with totals, creating an application after a supplier is picked, editing its header and
 * lines, changing its status, importing payable-statement lines, attachments, and generating
 * purchase invoices from one or several applications. Most data work is handed to FinanceServices
 * calls run locally. Handlers pass state through per-user MemoryBuffers. The list and its
 * redirects share the "FrmCPInvoiceApply" buffer, and the edit page and its sub-actions share
 * "FrmCPInvoiceApply.modify", which holds the current tbNo and supCode and a one-shot "msg" shown
 * on the next render. A typical path runs execute, appendStep1, appendHead, modify,
 * selectDetailCP, importDetailCP and then createVP.
 */
package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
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

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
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
import site.obvoro.finance.entity.InvoiceApplyHEntity;

/**
 * Registered as a web form under the FrmAPManage module and guarded by the acc.ap.manage
 * permission. The Spring prototype scope gives each lookup of the bean its own instance.
 */
@Webform(module = "FrmAPManage", name = "进项发票申请", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-03-26")
public class FrmCPInvoiceApply extends CustomForm {

    /**
     * Builds the list page: a search form whose values feed the search service, a grid of the
     * returned applications inside form2, and toolbar totals. The footer's 'form2' submit posts
     * the checked rows to createVPList. Any message left by appendHead or createVPList is shown at
     * the end.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sh = new UISheetHelp(toolbar);
        sh.addLine("查看向上游供应商发起的发票申请列表");
        UIFooter footer = page.getFooter();
        footer.addButton("增加", "FrmCPInvoiceApply.appendStep1");
        footer.addButton("登记进项发票", "javascript:submitForm('form2')");
        UISheetUrl sheet = new UISheetUrl(toolbar);
        sheet.addUrl().setSite("FrmTranCPBill").setName("应付对账单");

        // Opened with the same user code and key as appendHead and createVPList, which write "msg"
        // here before redirecting back. The buffer closes when the try block ends, after the
        // message has been read and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply")) {
            page.addScriptCode(html -> {
                html.println("trCheck();");
            });
            //设置条件默认值
            DataRow headRecord = new DataRow();
            // The default range runs from the first day of the current month to today. For
            // example, on the 20th the list covers the 1st through the 20th unless the user
            // changes it. Status_ starts at "-2", which is what the search service receives when
            // that filter is left alone.
            headRecord.setValue("TBDate_From", new FastDate().toMonthBof());
            headRecord.setValue("TBDate_To", new FastDate());
            headRecord.setValue("Status_", "-2");

            VuiForm form = new VuiForm(page.getContent());
            form.action("FrmCPInvoiceApply");
            form.buffer(buff);
            form.dataRow(headRecord);
            form.strict(false);
            int display;
            // Phones get the optional filters hidden by default and their own template id. On PC
            // the same filters use the 选择显示 mode. Only the date range is forced visible on both.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("申请单号", "TBNo_")).display(display);
            form.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());
            form.addBlock(style.getCodeName("供应商简称", "ObjCode_", new String[]{DialogConfig.showSupDialog()})).display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // The apply-status filter maps the codes "0" to "4" to the names of the ApplyStatus
            // constants, and an empty code means no choice. The grid below shows the same status
            // through the enum name.
            form.addBlock(style.getString("申请状态", "ApplyStatus_")
                    .toMap("", "请选择")
                    .toMap("0", InvoiceApplyHEntity.ApplyStatus.未接收.name())
                    .toMap("1", InvoiceApplyHEntity.ApplyStatus.已接收.name())
                    .toMap("2", InvoiceApplyHEntity.ApplyStatus.审核中.name())
                    .toMap("3", InvoiceApplyHEntity.ApplyStatus.已开票.name())
                    .toMap("4", InvoiceApplyHEntity.ApplyStatus.已拒绝.name())
            ).display(display);
            // All blocks are added before readAll. The data row it fills, holding the defaults
            // above plus whatever the request submitted, is the whole input of the search service.
            form.loadConfig(this);
            form.readAll(this.getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.search.callLocal(this, form.dataRow());
            // When the search fails, only the message and the search form are returned, so no grid
            // or totals are built.
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            //form
            UIForm form2 = new UIForm(page.getContent());
            // form2 is the target of the footer's 'form2' submit. createVPList reads the checked
            // boxes from the checkBoxName parameter, whose values are the application numbers
            // written by the checkbox column below.
            form2.setAction("FrmCPInvoiceApply.createVPList");
            form2.setId("form2");
            //grid
            DataGrid grid = page.createGrid(form2, dataOut);
            //  选择框
            AbstractField column0 = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each checkbox's value is the row's TBNo_, so checking two rows posts two application
            // numbers to createVPList.
            column0.createText((row, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\" />",
                    row.getString("TBNo_")));
            //  序号列
            new ItField(grid);
            //  申请单号
            TBNoFieldNew column2 = new TBNoFieldNew(grid, "申请单号", "TBNo_", "Status_");
            // The application number links to modify with a tbNo parameter, which modify reads
            // through page.getValue together with its buffer.
            column2.setShortName("").createUrl((row, url) -> {
                url.setSite("FrmCPInvoiceApply.modify");
                url.putParam("tbNo", row.getString("TBNo_"));
            });
            //  发票编号
            new StringField(grid, "发票编号", "InvoiceNo_", 6);
            //  供应商简称
            new SupField(grid, "供应商简称", "ObjCode_", "ObjName_");
            //  申请状态
            StringField column5 = new StringField(grid, "申请状态", "ApplyStatus_", 3);
            // The stored ApplyStatus_ is shown as the name of the matching ApplyStatus constant,
            // not as its raw value.
            column5.createText((row, html) -> html.print(
                    row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name()));
            column5.setAlign("center");
            //  申请日期
            new DateField(grid, "申请日期", "TBDate_");
            //  申请金额
            new DoubleField(grid, "申请总额", "Amount_");
            //  进项税
            new DoubleField(grid, "进项税", "Tax_");
            //  发票单号
            StringField column2x = new StringField(grid, "发票单号", "IVNo_", 4);
            // The invoice-number link opens FrmInvoiceInfo.modify in a new tab for the row's
            // IVNo_, which createVP fills in after it generates an invoice.
            column2x.setShortName("").createUrl((row, url) -> {
                url.setSite("FrmInvoiceInfo.modify").putParam("tbNo", row.getString("IVNo_"));
                url.putParam("tbNo", row.getString("IVNo_")).setTarget("_blank");
            });
            column2x.setAlign("center");
            //  管理编号
            new StringField(grid, "管理编号", "ManageNo_", 4);

            // A second line under each row carries the remark: an empty first cell followed by the
            // Remark_ cell.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");
            // Phones render the grid through the "excute_grid" template, with Status_ text
            // produced by SsrTemplateUtils when at least one row came back. The remark-line
            // handling in the else branch applies to PC only.
            if (this.getClient().isPhone()) {
                if (!svr.dataOut().eof()) {
                    svr.dataOut().fields().get("Status_").onGetText(ds -> {
                        return SsrTemplateUtils.getTBNoFieldStatusNew(ds.source());
                    });
                }
                grid.setBlock(new SsrBlock(getClass(), "excute_grid"));
            } else {
                // On PC a row's remark line is output only when Remark_ is not empty. The remark
                // cell spans every master column except the one taken by the blank cell, so 11
                // master fields give a span of 10.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            { //  数据合计
                // SumRecord totals Amount_ and Tax_ over every row of dataOut. For example, rows
                // of 100 and 50.5 show a total amount of 150.5.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_");
                sum.addField("Tax_");
                sum.run();

                UISheetLine sheetLine = new UISheetLine(toolbar);
                sheetLine.setCaption("数据合计");
                new StrongItem(sheetLine).setName("总金额").setValue(sum.getDouble("Amount_"));
                new StrongItem(sheetLine).setName("总税金").setValue(sum.getDouble("Tax_"));
            }

            //显示服务返回的信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    //选择供应商
    public IPage appendStep1() {
        // Fills the SelectSupInfo page's buffer with three values: where to go after a supplier is
        // chosen (appendHead), where to go back (the list), and a title. It then redirects there.
        // appendHead expects the chosen supplier in the "code" request parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmCPInvoiceApply.appendHead");  //选择供应商以后接着的页面
            buff.setValue("proirPage", "FrmCPInvoiceApply");                //返回的页面
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    //增加单据
    public IPage appendHead() {
        // Creates a new application for the supplier in the "code" parameter and opens it in
        // modify. If the code is empty or the append service fails, the reason goes into the list
        // buffer's "msg" and the user returns to the list, where execute shows it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply")) {
            String supCode = this.getRequest().getParameter("code");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空！");
                return new RedirectPage(this, "FrmCPInvoiceApply");
            }
            DataRow dataIn = DataRow.of("ObjCode_", supCode);
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCPInvoiceApply");
            }

            // The service's result head carries the new TBNo_. It is passed on as tbNo so modify
            // loads the document just created.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmCPInvoiceApply.modify").put("tbNo", tbNo);
        }
    }

    //表头的修改操作
    public IPage modify() {
        // Builds the edit or detail page for one application. A status button press is handled
        // first through the updateStatus service, and only then is the document downloaded. The
        // form, buttons and scripts therefore reflect the status after any change, and they all
        // depend on the downloaded Status_ and ApplyStatus_.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        // This buffer key is shared with saveData, selectCP, importCP, deleteBody, createVP,
        // selectDetailCP and importDetailCP. Several of them read tbNo or supCode from it, and
        // several leave their messages under "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCPInvoiceApply.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            // Without a number nothing can be loaded, so only the message is shown.
            if ("".equals(tbNo)) {
                page.setMessage("单号为空，请重新进入该页面！");
                return page;
            }
            //search
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());
            //  申请单号
            new StringField(search, "申请单号", "TBNo_").setReadonly(true);
            //  申请状态
            StringField fdTB = new StringField(search, "申请状态", "ApplyStatus_");
            fdTB.createText((row, html) -> html.print(
                    row.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class).name()));
            fdTB.setReadonly(true);
            //  供应商简称
            new CodeNameField(search, "供应商简称", "ObjCode_").setNameField("ObjName_").setReadonly(true);
            //  单据日期
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            //  申请总金额
            new DoubleField(search, "申请金额", "Amount_").setReadonly(true);
            //  发票编号
            new StringField(search, "发票编号", "InvoiceNo_").setReadonly(true);
            //  税率
            new DoubleField(search, "税率", "TaxRate_").setReadonly(true);
            //  税金
            new DoubleField(search, "税金", "Tax_").setReadonly(true);
            //  发票单号
            new StringField(search, "发票单号", "IVNo_").setReadonly(true);
            //  备注
            new StringField(search, "备注", "Remark_");
            //  更新人员
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            //  建档人员
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            //  保存
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Save does not submit the form. Its onclick runs saveTran with the saveData action,
            // and saveData then reads the edited document from the JSON "data" parameter.
            bt0.setType("button").setOnclick("saveTran('FrmCPInvoiceApply.saveData',this)");
            //  生效
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            //  作废
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            //  撤销
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the pressed button, or null on a plain display, in which case no
            // status change is attempted.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The parsed number is the target status. For 生效 it equals
                // TBStatusEnum.已生效.ordinal(), which also decides whether the success message names
                // the supplier.
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr = FinanceServices.SvrCPInvoiceApply.updateStatus.callLocal(this,
                        DataRow.of("Status_", updateStatus,
                                "TBNo_", tbNo));
                if (svr.isFail()) {
                    page.setMessage(String.format("单据%s失败，原因：%s",
                            submit.getName(), svr.message()));
                } else {
                    // Only a successful change to 已生效 adds the note that the application was sent
                    // to the supplier, using the ObjName_ the header form currently holds.
                    String sub = String.format(",并向供应商 %s 发送了开票申请！", search.current().getString("ObjName_"));
                    page.setMessage(String.format("单据%s成功%s",
                            submit.getName(),
                            updateStatus == TBStatusEnum.已生效.ordinal() ? sub : ""));
                }
            }
            //load
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // Status_ decides editability and the button set. ApplyStatus_ decides whether invoice
            // registration is offered.
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            InvoiceApplyHEntity.ApplyStatus apStatus = dataOut.head().getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class);
            //已送签时撤销按钮提交已送签状态
            if (status == TBStatusEnum.已送签) {
                bt3.setData(String.valueOf(TBStatusEnum.已送签.ordinal()));
            }

            //script
            page.addScriptFile("js/modifyDocument-7.js");
            // Every page gets trPosition and initTran with the user's auto-save interval. For any
            // status other than 未生效, the script also makes inputs read-only, disables selects and
            // checkboxes, and removes images inside spans, turning the page into a view.
            page.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != TBStatusEnum.未生效) {
                    html.print("$(\"form input\").attr(\"readonly\", true);");
                    html.print("$(\"form select\").attr(\"disabled\", true);");
                    html.print("$(\"[type='checkbox']\").attr(\"disabled\", true);");
                    html.print("$(\"form span img\").remove();");
                }
            });
            // Drafts keep save, 生效 and 作废 but lose revoke. Any other status keeps only revoke, and
            // a voided document loses that too, leaving no buttons.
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

            // The lines sit in a form that posts to deleteBody. The delete links call deleteAlter
            // with this action and the line's It_.
            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmCPInvoiceApply.deleteBody");
            // Phones get a card layout built from blocks, and PC gets a grid over the same
            // downloaded lines.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_");
                }));
                if (status == TBStatusEnum.未生效) {
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmCPInvoiceApply.deleteBody',%s)", dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">删除</a>", url.getUrl());
                    }));
                }
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomString("税金", "Tax_", () -> {
                    return dataOut.getDouble("Tax_", -2) + "";
                }));
                block2.slot1(chunkStyle2.getCustomString("申请金额", "Amount_", () -> {
                    return dataOut.getDouble("Amount_", -2) + "";
                }));
                block2.slot2(chunkStyle2.getCustomString("数量", "Num_", () -> {
                    return dataOut.getDouble("Num_", -2) + "";
                }));
                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                block6.slot0(chunkStyle2.getCustomString("单价", "OriUP_", () -> {
                    return dataOut.getDouble("OriUP_", -2) + "";
                }));
                block6.slot1(chunkStyle.getString2("单位", "Unit_"));
                block6.ratio(1, 2);
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle2.getCustomRowString("对账单号", "CPNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "CPNo_", "CPIt_");
                }));
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle.getRowString2("对方结账单号", "CRNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                //grid
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps every line of a document with up to 10000 lines on
                // one page.
                grid.getPages().setPageSize(10000);
                //序列号   列表会显示序列号
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");
                //  来源业务单号
                TBLinkField col2 = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                col2.setShortName("");
                //  摘要
                StringField col3 = new StringField(grid, "摘要", "Subject_", 8);
                // Subject_ is editable only in a draft. It is one of the four line fields saveData
                // copies back, with Remark_, Amount_ and Tax_.
                col3.setReadonly(status != TBStatusEnum.未生效);
                //  品名规格
                new DescSpecField(grid, "品名规格", "PartCode_");
                //  数量
                new DoubleField(grid, "数量", "Num_");
                //  单价
                new DoubleField(grid, "单价", "OriUP_");
                //  申请金额
                new DoubleField(grid, "申请金额", "Amount_");
                //  对账单号
                new TBLinkField(grid, "对账单号", "CPNo_", "CPIt_");
                //  对方结账单号
                new StringField(grid, "对方结账单号", "CRNo_", 4);
                //  单位
                new StringField(grid, "单位", "Unit_", 3);
                //  税金
                new DoubleField(grid, "税金", "Tax_");
                // 删除按钮列
                OperaField fdDelete = null;
                // The delete column exists only for drafts, so in any other state lines can't be
                // removed from this grid.
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((source, url)-> {
                        url.setSite(String.format("javascript:deleteAlter('FrmCPInvoiceApply.deleteBody',%s)", source.getInt("It_")));
                    });
                }
                //  备注列
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue("备注").setName("备注");
                opera2.createUrl((source, url)-> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", source.dataSet().recNo()));
                });
                // 备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, "备注", "Remark_", 4);
                col12.setReadonly(status != TBStatusEnum.未生效);
                // The remark cell spans all master columns except the blank first cell. Remark
                // lines with an empty Remark_ are not output at all.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput( line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            //toolbar
            UIToolbar toolbar = page.getToolBar(this);
            UIFooter footer = page.getFooter();
            UISheetHelp sh = new UISheetHelp(toolbar);
            sh.addLine("生效将向上游供应商发起开票申请 申请状态为开票进度");
            sh.addLine("已接收、已审核、已开票状态不可撤销单据！");
            sh.addLine("点击生成发票可生成进项发票草稿");
            sh.addLine("已拒绝的单据不可重复操作，请重新新增单据进行申请！");
            //工具按钮
            UISheetUrl sheet = new UISheetUrl(toolbar);
            // The attachment link opens uploadFile in a new tab and carries both tbNo and the
            // status ordinal.
            sheet.addUrl().setSite("FrmCPInvoiceApply.uploadFile").setName("夹带附档")
                    .putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal()))
                    .setTarget("_blank");
            //按明细导入（只允许使用在草稿阶段）
            if (status == TBStatusEnum.未生效) {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmCPInvoiceApply.selectDetailCP");
                url.putParam("tbNo", tbNo);
                url.putParam("supCode", dataOut.head().getString("ObjCode_"));
                footer.addButton("按明细导入", url.getUrl());
            }
            //生成发票
            if (apStatus == InvoiceApplyHEntity.ApplyStatus.已开票) {
                if (!dataOut.head().hasValue("IVNo_")) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCPInvoiceApply.createVP").setTarget("_blank");
                    footer.addButton("登记进项发票", url.getUrl());
                } else {
                    sheet.addUrl().setSite("FrmInvoiceInfo.modify").putParam("tbNo", dataOut.head().getString("IVNo_"))
                            .setName("查看发票").setTarget("_blank");
                }
            }
            //显示服务返回的信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    //保存表格里输入的信息
    public Object saveData() throws IOException {
        // Saves edits posted as JSON in the "data" parameter. It reloads the stored document and
        // copies the posted head onto it. For each posted line it copies only Remark_, Subject_,
        // Amount_ and Tax_ into the stored line with the same It_, then sends the merged document
        // to the modify service. Early failures are printed straight to the response as a
        // ResultMessage with null returned. The final outcome comes back as a JsonPage.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty head TBNo_ stops the save before any service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign downloadSvr = FinanceServices.SvrCPInvoiceApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // Merging onto the stored copy means lines and fields the client did not post keep
            // their saved values.
            if (downloadSvr.isFail()) {
                rm.setMessage(downloadSvr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = downloadSvr.dataOut();
            // copyValues puts the posted head's values onto the stored head, so header edits such
            // as TBDate_ or Remark_ reach the modify service.
            dataOut.head().copyValues(dataSet.head());
            // Only these four line fields are taken from the client. A posted Num_ or OriUP_, for
            // example, is ignored.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("Remark_", "Subject_", "Amount_", "Tax_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // One unknown It_ aborts the whole save before the modify call. For example, a
                // posted line with It_ 7 that the stored document lacks produces "找不到序号为 7 的记录"
                // and nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                // copyRecord with defs copies only the listed fields onto the line located above.
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // The modify service gets the whole merged document. On failure, its message is
            // returned with the result flag left unset.
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    //选择进项的应付对账单明细
    public IPage selectCP() {
        // Lists payable-statement lines of the document's supplier for selection. tbNo and supCode
        // come from the modify buffer, and the supplier must exist as a SupInfoEntity. The chosen
        // rows are posted to importCP together with the full result set in a hidden field.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmCPInvoiceApply.modify", "修改开票申请");
        header.setPageTitle("选择明细");
        //工具栏
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("查询没有开立发票的应付对账单明细");
        //页脚
        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {
            page.addScriptCode(html -> {
                html.println("trCheck();");
            });
            page.addScriptFile("js/FrmPaidAP.js");
            //条件
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("FrmCPInvoiceApply.selectCP");
            String tbNo = page.getValue(buff, "tbNo");
            // Both values must be present; if either is missing, a message is shown and no grid is
            // built.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("单号为空，请重新进入此页面");
                return page;
            }
            String supCode = page.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                page.setMessage("供应商代码为空，请重新进入此页面");
                return page;
            }
            // The supplier record supplies the short name shown read-only, and an unknown code
            // stops here.
            SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElse(null);
            if (entity == null) {
                page.setMessage("供应商代码不存在！");
                return page;
            }

            //  供应商简称
            String cusName = entity.getShortName_();
            new StringField(search, "供应商简称", "ObjName_").setReadonly(true);
            // The name is written into both the form row and the buffer.
            search.current().setValue("ObjName_", cusName);
            search.getBuffer().setValue("ObjName_", cusName);
            //  截止日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // Today's date is set as the required end date before readAll reads the request.
            search.current().setValue(fdDateTo.getField(), new FastDate());
            //  查询条件
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            //  查询
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Supplier code and tbNo are added after readAll, taken from the buffer. tbNo travels
            // to the selectCP service as IVNo_.
            search.current().setValue("ObjCode_", supCode);
            search.current().setValue("IVNo_", tbNo);
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.selectCP.callLocal(this, search.current());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            //form
            UIForm selectForm = new UIForm(page.getContent());
            selectForm.setId("form2");
            selectForm.setAction("FrmCPInvoiceApply.importCP");
            // The hidden selectSource holds the complete result as JSON. importCP picks the
            // checked rows out of exactly what was displayed instead of querying again.
            selectForm.addHidden("selectSource", dataOut.json());
            selectForm.addHidden("tbNo", tbNo);
            //grid
            DataGrid grid = page.createGrid(selectForm, dataOut);
            //  序号列
            ItField it = new ItField(grid);
            //  选择框
            AbstractField column0 = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Checkbox values join statement number and line as "TBNo_`It_", for example "A1`3",
            // which importCP splits on the backtick.
            column0.createText((row, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                    row.getString("TBNo_"), row.getInt("It_")));
            //  对账单号
            TBLinkField col0 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col0.setShortName("");
            //  单据日期
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            //  业务单号
            TBLinkField col1 = new TBLinkField(grid, "业务单号", "SrcNo_");
            //  管理编号
            StringField col6 = new StringField(grid, "管理编号", "ManageNo_", 5);
            //  摘要
            StringField col4 = new StringField(grid, "摘要", "Subject_", 7);
            //  申请金额
            DoubleField col5 = new DoubleField(grid, "申请金额", "Amount_");
            // Amounts are printed inside an element with role 'amount' using the "#.##" pattern.
            // The footer's element with id 'summary' starts at 0 in the same format.
            col5.createText((row, html) -> html.println("<i role='amount'>%s</i>",
                    Utils.formatFloat("#.##", row.getDouble("Amount_"))));
            //  备注
            StringField col7 = new StringField(grid, "备注", "Remark_", 7);

            //手机显示，pc端为原网格
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(column0, it, col0);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4);
                grid.addLine().addItem(col7);
            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", 0.0));
        }

        return page;
    }

    //保存选择的进项应付对账单
    public IPage importCP() {
        // Imports the statement lines checked on selectCP into the application in the tbNo
        // parameter. Each checked "TBNo_`It_" value is looked up in the posted selectSource JSON.
        // Matched rows are copied into a new data set, which is sent as JSON to the importCP
        // service.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // If nothing is checked, the user returns to modify with a message and the service is
            // not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmCPInvoiceApply.modify");
            }
            //数据源
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty selectSource sends the user back to selectCP to query again.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmCPInvoiceApply.selectCP");
            }
            //选择的数据
            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // A value such as "A1`3" splits into "A1" and "3" and is matched on TBNo_ and It_
                // together. A value with no matching row is skipped without notice.
                if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }
            //service
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.importCP.callLocal(this, DataRow.of("TBNo_", tbNo,
                    "SelectSource", newData.json()));
            // Failure returns to selectCP with the service message; success returns to modify with
            // 导入完成.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCPInvoiceApply.selectCP");
            }
            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmCPInvoiceApply.modify");
        }
    }

    //删除单身
    public IPage deleteBody() throws IOException {
        // Deletes lines by It_ and saves the rest. The document is downloaded with
        // getDataOutElseThrow, and every line whose It_ matches one of the "it" parameters is
        // removed. The remaining set goes to the modify service, the result is printed to the
        // response as a ResultMessage, and null is returned.
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            DataSet ds = FinanceServices.SvrCPInvoiceApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo))
                    .getDataOutElseThrow();
            String[] its = this.getRequest().getParameterValues("it");
            // Without "it" parameters nothing is removed, but the unchanged document is still
            // passed to modify. Values with no matching line are ignored.
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) ds.delete();
                }
            }

            // Every path, including a thrown exception, marks the result true and reports the
            // outcome only in the message text.
            ServiceSign modifySvr = FinanceServices.SvrCPInvoiceApply.modify.callLocal(this, ds);
            if (modifySvr.isFail()) rm.setMessage(modifySvr.message());
            else rm.setMessage("删除成功！");
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * 打开附件上传页面
     */
    public IPage uploadFile() {
        // Attachment handling is delegated to the FrmUploadFile bean. The form id ties files to
        // this form, and the menu path leads back to the list and the edit page.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmCPInvoiceApply", "发票申请");
        build.addMenuPath("FrmCPInvoiceApply.modify", "修改发票申请");
        build.setFormId("FrmCPInvoiceApply");
        build.isNewStatusEnum();
        return build.execute();
    }

    /**
     * 上传文件
     */
    public IPage upload() throws FileUploadException, IOException {
        // Sets the same form id and makes the same isNewStatusEnum call as uploadFile before
        // handing the upload to FrmUploadFile. No menu path is added here.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmCPInvoiceApply");
        build.isNewStatusEnum();
        return build.upload();
    }

    /**
     * 删除文件
     */
    public IPage deleteFile() {
        // Deletion uses the same setup as upload before delegating to FrmUploadFile.deleteFile.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmCPInvoiceApply");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    //登记单张进项发票
    public IPage createVP() throws IOException {
        // Registers one purchase invoice from the application named in the modify buffer. The
        // downloaded head supplies supplier, tax rate, remark and invoice number. TB_ is set to VP
        // and IFNo_ to the application number, and all lines are appended before createVRVP is
        // called. The new invoice number is written back to the application's IVNo_, and the user
        // lands on the invoice page with a message left in that page's buffer.
        JspPageDialog page = new JspPageDialog(this);
        // Two buffers are open at once: this form's, for error messages, and the invoice page's,
        // for the success message shown after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify");
             MemoryBuffer invoiceBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmInvoiceInfo.modify")) {
            //  下载
            String tbNo = page.getValue(buff, "tbNo");
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // A failed download, like a failed create below, returns to modify with the reason
            // under "msg".
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCPInvoiceApply.modify");
            }
            //  上传
            DataSet ds = svr.dataOut();
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head(), "ObjCode_", "ObjName_", "TaxRate_", "Remark_",
                    "InvoiceNo_");
            // IFNo_ links the new invoice to this application.
            dataIn.head().setValue("TB_", TBType.VP.name()).setValue("IFNo_", tbNo);
            // appendDataSet adds the downloaded lines as the invoice's lines.
            dataIn.appendDataSet(ds);
            //  服务
            ServiceSign createSvr = FinanceServices.SvrInvoiceInfo.createVRVP.callLocal(this, dataIn);
            if (createSvr.isFail()) {
                buff.setValue("msg", createSvr.message());
                return new RedirectPage(this, "FrmCPInvoiceApply.modify");
            }
            //回写发票申请的发票单号
            String vpNo = createSvr.dataOut().head().getString("TBNo_");
            // Writing IVNo_ here makes modify show "查看发票" instead of the create button on its next
            // load.
            EntityOne<InvoiceApplyHEntity> open = EntityOne.open(this, InvoiceApplyHEntity.class, tbNo);
            open.update(item->{
                item.setIVNo_(vpNo);
            });

            invoiceBuff.setValue("msg", String.format("生成进项发票：[%s]", vpNo));
            // The redirect passes the new number as tbNo, so FrmInvoiceInfo.modify opens the
            // invoice just created.
            return new RedirectPage(this, "FrmInvoiceInfo.modify").put("tbNo", vpNo);
        }
    }

    //批量登记进项发票
    public IPage createVPList() {
        // Creates purchase invoices for the applications checked on the list page. Each checked
        // value is a TBNo_, sent one per row to createVPList. The numbers in the reply become
        // links in the message, which execute shows after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the service is not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要登记进项发票的单据！");
                return new RedirectPage(this, "FrmCPInvoiceApply");
            }
            //上传
            DataSet dataIn = new DataSet();
            // dataIn gets one row per checked box; for example, two boxes give two rows, each with
            // its TBNo_.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", item);
            }
            //  服务
            ServiceSign svr = FinanceServices.SvrInvoiceInfo.createVPList.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                DataSet dataOut = svr.dataOut();
                StringBuilder msg = new StringBuilder();
                dataOut.first();
                // The heading is added only when rows came back. An empty reply leaves an empty
                // message, which execute does not display. For two invoices N1 and N2, the text
                // ends with two links, each followed by a space.
                if (!dataOut.eof()) msg.append("生成进项发票成功，单号为：");
                while (dataOut.fetch()) {
                    String tbNo = dataOut.getString("TBNo_");
                    msg.append(String.format("<a href=\"FrmInvoiceInfo.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "FrmCPInvoiceApply");
        }
    }

    /**
     * Lists statement lines for the document's supplier so they can be imported line by line. Like
     * selectCP, it needs tbNo and supCode from the modify buffer and an existing supplier. It
     * differs in three ways: it searches a date range, uses the selectDetail service, and tags
     * each checkbox with four keys, TBNo_`It_`SrcNo_`SrcIt_. The checked rows go to importDetailCP
     * with the full result in selectSource.
     */
    public IPage selectDetailCP() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmNewSearch.css");
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmCPInvoiceApply.modify", "修改开票申请");
        header.setPageTitle("选择明细");
        //工具栏
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("查询没有开立发票的应付对账单明细");
        //页脚
        UIFooter footer = page.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("保存", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCPInvoiceApply.modify")) {
            page.addScriptCode(html -> {
                html.println("trCheck();");
                // When a checkbox changes on a row whose TB_ cell text contains "TC", the script
                // takes the third part of its value, for example "S9" from "A1`3`S9`2". It then
                // checks or unchecks every row whose checkbox value contains that key, adding or
                // removing trColor to match. Values with fewer than four parts give an empty key.
                html.print("$(\"input[type='checkbox']\").on(\"change\", function(e){\n" +
                        "    let TBValue = $(e.target).closest(\"tr\").find(\"td[role='TB_'] span\").text();\n" +
                        "    if(TBValue.indexOf(\"TC\") > -1) {\n" +
                        "        let checked = e.target.checked;\n" +
                        "        let arr = $(e.target).val().split('`');\n" +
                        "        let tbNo = \"\";\n" +
                        "        if(arr.length>=4){\n" +
                        "            tbNo = arr[2];\n" +
                        "        }\n" +
                        "        $(\"tr\").each((index, tr)=>{\n" +
                        "            if($(tr).find(\"input[type='checkbox']\").length > 0 && $(tr).find(\"input[type='checkbox']\").val().indexOf(tbNo) > -1 ){\n" +
                        "                $(tr).find(\"input[type='checkbox']\").prop(\"checked\", checked);\n" +
                        "                if(checked){\n" +
                        "                    $(tr).addClass(\"trColor\");\n" +
                        "                } else {\n" +
                        "                    $(tr).removeClass(\"trColor\");\n" +
                        "                }\n" +
                        "            }\n" +
                        "        })\n" +
                        "    }\n" +
                        "});\n");
            });
            page.addScriptFile("js/FrmPaidAP.js");
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("单号为空，请重新进入此页面");
                return page;
            }
            String supCode = page.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                page.setMessage("供应商代码为空，请重新进入此页面");
                return page;
            }
            SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElse(null);
            if (entity == null) {
                page.setMessage("供应商代码不存在！");
                return page;
            }

            //条件
            DataRow current = new DataRow();
            // The search defaults to the whole current month, from its first to its last day.
            current.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            current.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            current.setValue("ObjName_", entity.getShortName_());
            current.setValue("ObjCode_", supCode);
            // tbNo goes to the service as IFNo_, alongside the supplier code and name.
            current.setValue("IFNo_", tbNo);

            VuiForm search = new VuiForm(page.getContent());
            search.action("FrmCPInvoiceApply.selectDetailCP");
            search.dataRow(current);
            search.buffer(buff);
            search.strict(false);
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectDetailCP_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectDetailCP_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            // The supplier name block is read-only and fixed. The date blocks use display mode 0,
            // and the search text follows the device's display mode.
            search.addBlock(style.getString("供应商简称", "ObjName_").readonly(true)).fixed(search);
            search.addBlock(style.getDate("起始日期", "TBDate_From")).display(0);
            search.addBlock(style.getDate("截止日期", "TBDate_To")).display(0);
            search.addBlock(style.getString("查询条件", "SearchText_").autofocus(true)).display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The data row passed on holds the defaults above plus what readAll took from the
            // request.
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.selectDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            //form
            UIForm detailForm = new UIForm(page.getContent());
            detailForm.setId("form2");
            detailForm.setAction("FrmCPInvoiceApply.importDetailCP");
            // As in selectCP, the whole result travels as JSON, so importDetailCP picks the
            // checked rows from what was displayed.
            detailForm.addHidden("selectSource", dataOut.json());
            detailForm.addHidden("tbNo", tbNo);
            //grid
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(detailForm);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The phone checkbox uses the same four-part value as the PC grid, so
                // importDetailCP can split either.
                block2.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
                    return String.format("%s`%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getInt("It_"),
                            dataOut.getString("SrcNo_"), dataOut.getInt("SrcIt_"));
                }));
                block2.slot1(chunkStyle2.getCustomRowString("对账单号", "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block11.slot1(chunkStyle2.getCustomString("业务单号", "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_", "SrcIt_");
                }));
                block11.slot2(chunkStyle2.getCustomString("申请金额", "Amount_", () -> {
                    return dataOut.getDouble("Amount_", -2) + "";
                }));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                block21.slot1(chunkStyle.getString2("单位", "Unit_"));
                block21.slot2(chunkStyle.getString2("数量", "Num_"));
                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle2.getCustomString("单价", "OriUP_", () -> {
                    return dataOut.getDouble("OriUP_", -2) + "";
                }));
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_").row());
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = page.createGrid(detailForm, dataOut);
                //  序号列
                new ItField(grid);
                //  选择框
                AbstractField column0 = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                column0.createText((row, html) -> html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\" />",
                        row.getString("TBNo_"), row.getInt("It_"), row.getString("SrcNo_"), row.getInt("SrcIt_")));
                //  对账单号
                new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                //  单据日期
                new DateField(grid, "单据日期", "TBDate_");
                //  业务单号
                new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                //  管理编号
                new StringField(grid, "管理编号", "ManageNo_", 5);
                //  摘要
                new StringField(grid, "摘要", "Subject_", 7);
                //  品名规格
                new DescSpecField(grid, "品名规格", "PartCode_");
                //  单位
                new StringField(grid, "单位", "Unit_", 4);
                //  数量
                new DoubleField(grid, "数量", "Num_");
                //  单价
                new DoubleField(grid, "单价", "OriUP_");
                new StringField(grid, "单据类型", "TB_", 0);
                //  申请金额
                DoubleField col9 = new DoubleField(grid, "申请金额", "Amount_");
                // Amounts use the same role 'amount' element and "#.##" pattern as selectCP, next
                // to the footer summary that starts at 0.
                col9.createText((row, html) -> html.println("<i role='amount'>%s</i>",
                        Utils.formatFloat("#.##", row.getDouble("Amount_"))));
                //  备注
                new StringField(grid, "备注", "Remark_", 7);
            }

            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", 0.0));
        }

        return page;
    }

    //保存选择的进项应付对账单明细
    public IPage importDetailCP() {
        // Imports the statement lines checked on selectDetailCP. Each checked value is split on
        // the backtick and matched on all four keys in the posted selectSource JSON. Matched rows
        // go to the importDetailCP service with tbNo and the supplier code, which is read directly
        // from the modify buffer, not from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCPInvoiceApply.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmCPInvoiceApply.modify");
            }
            //数据源
            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // Same guard as importCP: an empty source sends the user back to selectDetailCP.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmCPInvoiceApply.selectDetailCP");
            }
            //选择的数据
            DataSet newData = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                // "A1`3`S9`2" must match TBNo_ A1, It_ 3, SrcNo_ S9 and SrcIt_ 2 on the same row.
                // Unmatched values are skipped.
                if (ds.locate("TBNo_;It_;SrcNo_;SrcIt_", arr[0], arr[1], arr[2], arr[3])) {
                    newData.append();
                    newData.copyRecord(ds.current());
                }
            }

            //service
            ServiceSign svr = FinanceServices.SvrCPInvoiceApply.importDetailCP.callLocal(this, DataRow.of("TBNo_", tbNo,
                    "SelectSource", newData.json(), "supCode", buff.getString("supCode")));
            // On success or failure the user returns to modify, where the message under "msg" is
            // shown.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());

            } else {
                buff.setValue("msg", "导入完成！");
            }
            return new RedirectPage(this, "FrmCPInvoiceApply.modify");
        }
    }

    /**
     * Hands the function id to CustomForm's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
