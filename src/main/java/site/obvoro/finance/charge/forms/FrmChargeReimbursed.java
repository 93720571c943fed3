/*
 * Runs the expense reimbursement form: execute lists documents, and the other public methods
 * create, edit, delete lines, change status, sign off, and manage attachments. execute and
 * appendHead share the per-user memory buffer named FrmChargeReimbursed. The other actions share
 * the buffer named FrmChargeReimbursed.modify, which holds the current tbNo and a one-shot msg.
 * Actions that change data call a FinanceServices.SvrChargeReimbursed or
 * TradeServices.SvrMyWorkFlow service, store the outcome under msg, and redirect. The next render
 * of execute, modify or modifyBody shows that message once and then clears it.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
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
import cn.cerc.ui.core.UIComponent;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.FrmUploadAnnex;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the request-bound state
 * used by the methods below is not shared between requests.
 */
@Webform(module = "FrmChargeManage", name = "费用报销单", group = MenuGroupEnum.日常操作)
@Description("费用报销单:可用于登记、查询、费用报销单信息")
@Permission("acc.tran.charge.er")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-15")
public class FrmChargeReimbursed extends CustomForm {

    /**
     * Builds the search form from defaults plus request values and runs the search service. It
     * renders phone cards or a desktop grid, then shows any message left in the list buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1、费用报销单：可用于登记、查询、费用报销单信息");
        section.addLine("2、金额阈值：默认为0，不生效。当报销金额大于等于金额阈值时，显示为红色");
        section.addLine("例如：当金额阈值为20时候，报销金额大于等于20的全部显示为红色");

        // 增加底部功能按扭
        UIFooter footer = jspPage.getFooter();
        // The footer button calls appendHead, which creates an empty document and jumps to its
        // edit page.
        footer.addButton("增加单据", "FrmChargeReimbursed.appendHead");
        // 打开缓存进行处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed")) {
            // These are the starting values of the search row: the current month as the date
            // range, a number filter of ER*, and a limit of 500 records. readAll later overwrites
            // them from the request.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            current.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            current.setValue("Status_", "-2");
            current.setValue("TBNo_", "ER*");
            current.setValue("SearchText_", "");
            // A threshold of 0 switches off red highlighting, because the grid check at money_max
            // != 0 never passes for zero.
            current.setValue("money_max_", 0);
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeReimbursed");
            search.buffer(buff);
            search.dataRow(current);

            // 搜索栏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString("单据编号", "TBNo_")).display(display);
            // The report date range is required and must match the yyyy-MM-dd shape, such as
            // 2024-01-31 for the end of a month.
            search.addBlock(style.getDateRange("报销日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(search);

            // A LinkedHashMap keeps insertion order, so the "all" entry with an empty key comes
            // first and the pay types follow in enum order. Each key is the ordinal as a string,
            // so the first constant gets "0".
            Map<String, String> payTypeMap = new LinkedHashMap<>();
            payTypeMap.put("", "全部");
            for (APCashApplyHEntity.PayTypeEnum item : APCashApplyHEntity.PayTypeEnum.values()) {
                String key = String.valueOf(item.ordinal());
                String value = item.name();
                payTypeMap.put(key, value);
            }
            search.addBlock(style.getString("付款类型", "PayType_").toMap(payTypeMap)).display(display);

            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            // The status filter offers the extra value "2" only when workflow is switched on for
            // the ER document type.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.ER.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                fdStatus.toMap("2", "签核状态");
            }
            search.addBlock(style.getString("付款状态", "PayStatus_").toMap("", "全部").toMap("0", "已付款").toMap("1", "未付款"))
                    .display(display);
            search.addBlock(style.getString("管理编号", "ManageNo_")).display(display);
            search.addBlock(style.getCodeName("报销人", "HCode_", "showWorker")).display(display);
            search.addBlock(style.getCodeName("报销部门", "DeptCode_", "showDepartmentDialog")).display(display);
            search.addBlock(style.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())).display(display);
            search.addBlock(style.getCodeName("收款人", "ReceiveHCode_", "showWorker")).display(display);
            search.addBlock(style.getCodeName("收款部门", "ReceiveDept_", "showDepartmentDialog")).display(display);
            search.addBlock(style.getString("金额阈值", "money_max_")).display(display);
            search.addBlock(style.getString("是否自动生成", "AutoGenerate_").toMap("", "全部").toMap("0", "手动").toMap("1", "自动"))
                    .display(display);

            // loadConfig runs before readAll, so saved form settings are in place before the
            // submitted values are read.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 业务处理
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked card blocks. Every other client gets a grid with extra lines for
            // remark and sign-off progress.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                // 第一行(序、报销单号)
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style4.getIt());
                // The link builder reads TBNo_ from the data set's current record, so it yields
                // each card's own number only when the chunk calls it while positioned on that
                // row.
                block11.slot1(style5.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeReimbursed.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // 付款日期，报销日期，报销人
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style4.getString2("付款日期", "PayDate_"));
                block3.slot1(style4.getString2("报销日期", "TBDate_"));
                block3.slot2(style4.getString2("报销人", "WorkerName_"));

                // 收款人，报销部门，收款部门
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style4.getString2("收款人", "ReceiveName_"));
                block4.slot1(style4.getString2("报销部门", "DeptCodeName_"));
                block4.slot2(style4.getString2("收款部门", "ReceiveDeptName_"));

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style4.getString2("供应商简称", "SupName_"));
                // The amount is shown with Java's double formatting, so 20 appears as 20.0.
                block5.slot1(style5.getCustomString("报销金额", "Amount_",
                        () -> String.valueOf(dataOut.getDouble("Amount_"))));
                block5.slot2(
                        style5.getCustomString("付款状态", "PayStatus_", () -> dataOut.getBoolean("PayStatus_") ? "已付款" : "未付款"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style4.getRowString2("管理编号", "ManageNo_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(style4.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField col1 = new TBNoField(grid, "报销单号", "TBNo_", "Status_");
                // Each document number links to the modify action, with the number passed as the
                // tbNo parameter.
                col1.setWidth(5).setShortName("").createUrl((record, url) -> url.setSite("FrmChargeReimbursed.modify")
                        .putParam("tbNo", record.getString("TBNo_")));
                new DateField(grid, "报销日期", "TBDate_", 5);
                new DateField(grid, "付款日期", "PayDate_", 5);
                RadioField col4 = new RadioField(grid, "付款类型", "PayType_", 3);
                // The radio column shows pay types from the same enum used for the search filter,
                // so stored values line up with the enum order.
                col4.add(APCashApplyHEntity.PayTypeEnum.values());
                new StringField(grid, "供应商简称", "SupName_", 3);
                new StringField(grid, "报销人", "WorkerName_", 3);
                new StringField(grid, "报销部门", "DeptCodeName_", 3);
                new StringField(grid, "收款人", "ReceiveName_", 3);
                new StringField(grid, "收款部门", "ReceiveDeptName_", 3);
                new StringField(grid, "管理编号", "ManageNo_", 3);
                DoubleField col11 = new DoubleField(grid, "报销金额", "Amount_", 3);
                new BooleanField(grid, "付款状态", "PayStatus_", 3).setBooleanText("已付款", "未付款");
                // The threshold is read once, after readAll has applied the request, and the
                // renderer below captures it for every row.
                double money_max = search.dataRow().getDouble("money_max_");
                col11.createText((record, html) -> {
                    double amount = record.getDouble("Amount_");
                    // With a threshold of 20, an amount of 25 or 20 renders red and 19.5 renders
                    // plain. With a threshold of 0, nothing is red, even an amount of 0.
                    if (amount >= money_max && money_max != 0) {
                        html.println("<span style='color: red;'>%s</span>", amount);
                    } else {
                        html.println("<span>%s</span>", amount);
                    }
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                // 显示签核进度
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);

                // The test matches on the text of the line's field list. A line that mentions
                // Remark_ hides when the remark is empty, and every other line passed here hides
                // when CheckRecord is empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // Cell 0 of each extra line is a blank spacer. The remark cell spans the master
                // field count minus one, so with 13 master fields it spans 12 columns. The
                // progress cell spans the full count.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 显示提示语句
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加一行单据
    public IPage appendHead() {
        // tbNo is declared outside the try block so the success redirect can be built after the
        // buffer has closed.
        String tbNo = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed")) {
            // 业务处理
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.append.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeReimbursed");
            }
            // 调用成功，跳转到修改页面
            tbNo = svr.dataOut().head().getString("TBNo_");
        }
        return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s", tbNo));
    }

    // 增加一行明细
    public IPage appendBody() {
        // 取得缓存内的报销单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeReimbursed.modify")) {
            // If the buffer has no tbNo, this is empty and the service receives an empty document
            // number.
            String tbNo = buff.getString("tbNo");
            // 从请求中获取信息
            String expenseCode = getRequest().getParameter("ExpenseCode");
            String subject = getRequest().getParameter("Subject");
            String amount = getRequest().getParameter("Amount");
            String remark = getRequest().getParameter("Remark");

            // 数据处理
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", tbNo);
            dataRow.setValue("ExpenseCode_", expenseCode);
            dataRow.setValue("Subject_", subject);
            // Amount is passed as the raw request string, so any parsing or range check is left to
            // the appendBody service.
            dataRow.setValue("Amount_", amount);
            dataRow.setValue("Remark_", remark);
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.appendBody.callLocal(this, dataRow);
            // Success or failure is reported through msg in the modify buffer. The redirect below
            // always goes back to the same document, where modify shows that message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "添加成功！");
            }
            return new RedirectPage(this,
                    UrlRecord.builder("FrmChargeReimbursed.modify").put("tbNo", tbNo).build().getUrl());
        }
    }

    /** 费用报销单单头修改页面 */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeReimbursed", "费用报销单");
        header.setPageTitle("修改费用报销单");
        UIToolbar toolbar = jspPage.getToolBar();

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(
                "付款日期自动生成不可修改，报销金额为单身金额累加之和，报销部门为报销人所在的部门，付款方式不可更改，可作废单据重新新建单据。付款方式为个人的，收款人默认为报销人，如有需要请自行修改");
        section.addLine("可在夹带附档上传附件,保修单、发票等");

        // This buffer is not opened in try-with-resources. The finally block below closes it on
        // every return path, including the early message returns and redirects.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeReimbursed.modify");
        try {
            // tbNo is read through getValue against the modify buffer. An empty value ends the
            // page with an error before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的报销单单号！");
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // download returns the head fields in head() and the body lines as records. Both the
            // form and the grid below are built from this one data set.
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // When AutoGenerate_ is set and StdCommon.isQFAccounting returns true, only a refusal
            // message is shown.
            if (dataOut.head().getBoolean("AutoGenerate_") && StdCommon.isQFAccounting(this)) {
                jspPage.setMessage("您无法查看此费用报销单");
                return jspPage;
            }

            // 单头参数
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "报销单号", "TBNo_").setReadonly(true);
            new DateField(search, "报销日期", "TBDate_").setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true).setDialog(DialogConfig.showDateDialog());
            new StringField(search, "付款日期", "PayDate_").setReadonly(true);
            new CodeNameField(search, "报销人", "HCode_").setNameField("HrName_").setDialog("showWorker")
                    .setPlaceholder("请点击选择获取员工");
            new CodeNameField(search, "报销部门", "DeptCode_").setNameField("DeptCodeName_").setReadonly(true);

            new CodeNameField(search, "收款人", "ReceiveHCode_").setNameField("ReceiveName_").setDialog("showWorker")
                    .setPlaceholder("请点击选择获取员工");
            new CodeNameField(search, "收款部门", "ReceiveDept_").setNameField("ReceiveDeptName_").setReadonly(true);

            OptionField payType = new OptionField(search, "付款类型", "PayType_");
            payType.copyValues(APCashApplyHEntity.PayTypeEnum.values());
            new CodeNameField(search, "供应商简称", "SupCode_").setNameField("SupName_")
                    .setDialog(DialogConfig.showSupDialog()).setPlaceholder("请点击获取供应商");

            new StringField(search, "管理编号", "ManageNo_").setAutofocus(true);
            new StringField(search, "报销金额", "Amount_").setReadonly(true);
            new StringField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
            new StringField(search, "税金", "TaxAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            RadioField fdAuto = new RadioField(search, "是否自动生成", "AutoGenerate_", 4);
            fdAuto.add("手动").add("自动");
            fdAuto.setReadonly(true);

            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // Save does not submit the form. saveTran sends the data to saveData, which answers
            // with JSON.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeReimbursed.saveData',this)");
            // Effect posts status 1 and void posts -1. Revoke below posts either 2 or 0. Which of
            // these buttons stay on the page is decided after the workflow check.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;// 撤销 专用按扭

            // 依据当前单据的状态，显示对应的按扭名称
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button, or null when nothing was submitted. Its data is
            // the status value, so pressing void gives the string "-1" and the int -1.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // On success both branches store msg and redirect back to modify, so the page
                // reloads the document in its new state, and refreshing the browser does not
                // resubmit the change. On failure the page keeps rendering with the error message.
                if (updateStatus == 2) {
                    svr = FinanceServices.SvrChargeReimbursed.updateFlowH_B.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        buff.setValue("msg", String.format("单据%s成功！", submit.getName()));
                        return new RedirectPage(this, "FrmChargeReimbursed.modify").put("tbNo", tbNo);
                    }
                } else {
                    svr = FinanceServices.SvrChargeReimbursed.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.dataOut().message()));
                    } else {
                        // When the service result carries WorkFlow_, the status change was routed
                        // into sign-off, so the message says the document was sent for signing
                        // instead of naming the button.
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                        } else {
                            buff.setValue("msg", String.format("单据%s成功！", submit.getName()));
                        }
                        dataOut.head().setValue("Status_", updateStatus);
                        return new RedirectPage(this, "FrmChargeReimbursed.modify").put("tbNo", tbNo);
                    }
                }
            }

            // The form gets the loaded head only after submit handling, so the fields show stored
            // values rather than what was just posted.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmExpenseReimbursed_modify.js");
            // The page script receives the status, and initTran gets the auto-save interval from
            // the TranAutoSave user option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // updateTax copies a TaxAmount_ value found in returned HTML into the page's
            // TaxAmount_ input. The delete link in the grid passes it as a callback.
            jspPage.addScriptFunction(html -> {
                String f = "if ($(html).find(\"#TaxAmount_\").length > 0) $(\"#TaxAmount_\").val($(html).find(\"#TaxAmount_\").val());";
                html.println("function updateTax(html, it) {%s}", f);
            });
            // 审核备注
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmChargeReimbursed.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 增加单身的内容
            jspPage.appendContent(html -> {
                html.println("<div id='appendBodyHtml' style='display: none;'>");
                html.println("<ul>");
                html.println("<li>");
                html.println("<input id='expenseCode' name='expenseCode' type='hidden'/>");
                html.println(
                        "<label style='display: inline-block;min-width: 5.1em;text-align: right;'>类别：</label>");
                html.println(
                        "<input style='width:15em;' type='text' id='expenseName' name='expenseName' readonly='readonly'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showChargeDialog('expenseCode,expenseName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span><font style='color:red;'>*</font>");
                html.println("</li>");
                html.println("<li>");
                html.println("摘要：<input style='width:15em;' type='text' id='subject' name='subject'/>");
                html.println("<br/>");
                html.println("</li>");
                html.println("<li>");
                html.println(
                        "<label style='display: inline-block;min-width: 3.5em;text-align: right;'>金额：</label>");
                html.println(
                        "<input style='width:15em;' type='number' id='amount' name='amount'/><font style='color:red;'>*</font>");
                html.println("<br/>");
                html.println("</li>");
                html.println("<li>");
                html.println("备注：<input style='width:15em;' type='text' id='remark' name='remark'/>");
                html.println("</li>");
                html.println("<li>");
                html.println("<button onclick='submitAppendBody()'>确认</button>");
                html.println("</li>");
                html.println("</ul>");
                html.println("</div>");
            });

            // 生成工作流提示信息(此为审核前与审核中界面显示)
            IPage page = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (page != null) {
                return page;
            }

            // 生成附档链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Voided documents (status -1) get no attachment link. Otherwise the link opens in a
            // new tab and passes the number and status.
            if (status != -1) {
                section2.addUrl().setName("夹带附档")
                        .setSite("FrmChargeReimbursed.uploadFile")
                        .putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status))
                        .setTarget("_blank");
            }

            // 根据单据状态，显示不同的按扭或页面标题名称
            if (status == 0) {
                header.setPageTitle("修改报销单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看报销单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 单据状态为作废时 不显示“撤销”按钮
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 业务查询处理
            UIForm acForm = new UIForm(jspPage.getContent());// 删除单身的form
            acForm.setId("deleteBody");
            acForm.setAction("FrmChargeReimbursed.deleteBody");

            // These hidden names match the parameters check reads: isAgree, flowRemark, flowIt and
            // flowTBNo.
            if (status == 2) {
                acForm.addHidden("isAgree", "");
                acForm.addHidden("flowRemark", "");
                acForm.addHidden("flowIt", "");
                acForm.addHidden("flowTBNo", "");
            }

            if (status == 0) {
                // 标记每行明细信息的四个hidden值
                acForm.addHidden("ExpenseCode", "");
                acForm.addHidden("Subject", "");
                acForm.addHidden("Amount", "");
                acForm.addHidden("Remark", "");
            }

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size of 10000 keeps all body lines on one page, so row numbers and deletes
            // are never split across pages.
            grid.getPages().setPageSize(10000);

            StringField col5 = new StringField(grid, "序", "It_", 2);
            col5.setReadonly(true).setAlign("center");
            // The code column has zero width. It still gives selectCharge a field to fill next to
            // the visible category name.
            AbstractField col4 = new StringField(grid, "费用类别代码", "ExpenseCode_", 0);
            // Every editable column uses the same status != 0 test, so lines can be edited only
            // while the document is in status 0.
            col4.setReadonly(status != 0);
            col4.setShortName("");
            StringField col1 = new StringField(grid, "费用类别", "ExpenseName_", 5);
            col1.setOnclick(String.format("selectCharge(this,'%s')", col4.getField()));
            col1.setReadonly(status != 0);
            StringField col9 = new StringField(grid, "摘要", "Subject_", 6);
            col9.getEditor().setOnUpdate("onGridEdit()");
            col9.setReadonly(status != 0);
            DoubleField col2 = new DoubleField(grid, "报销金额", "Amount_", 4);
            col2.setReadonly(status != 0);
            // 增加一列税金信息
            DoubleField col8 = new DoubleField(grid, "税金", "TaxAmount_", 2);
            col8.getEditor().setOnUpdate("onGridEdit()");
            col8.setReadonly(status != 0);
            StringField col10 = new StringField(grid, "凭证单号", "VoucherNo_", 4);
            col10.setReadonly(status != 0);
            TBLinkField col6 = new TBLinkField(grid, "付款申请单号", "KPNo_");
            TBLinkField col7 = new TBLinkField(grid, "付款单号", "APNo_");

            // 使用插件来创建额外的栏目
            Optional<FrmChargeReimbursed_TCNoImpl> pluginsOne = PluginsFactory.getPluginsOne(FrmChargeReimbursed.this,
                    FrmChargeReimbursed_TCNoImpl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().modify(grid, status);
            }

            OperaField opera2 = new OperaField(grid);// 备注
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The remark link toggles an element id built from the record number, so record 3
            // toggles tr3_1.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                    record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            // 备注
            StringField fdMemo = new StringField(line1, "备注", "Remark_", 6);
            fdMemo.setReadonly(status != 0);
            // The span is computed when the master line has no view column yet, so that column and
            // any added later are not counted in it.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField opera = new OperaField(grid);// 查看
            opera.setName("查看").setField("opera");
            // Every row links to modifyBody with its number and line number. The delete link is
            // added only in status 0 and passes updateTax as its callback.
            opera.createText((record, html) -> {
                html.println("<a href=\"FrmChargeReimbursed.modifyBody?tbNo=%s&it=%s\">内容</a>",
                        record.getString("TBNo_"), record.getString("It_"));
                if (status == 0) {
                    html.println("|");
                    html.println(
                            "<a href=\"javascript:deleteAlter('FrmChargeReimbursed.deleteBody',%s,'',updateTax)\">删除</a>",
                            record.getInt("It_"));
                }
            });

            // Phones get explicit line groupings of the same fields. On the desktop, lines whose
            // Remark_ is empty are hidden before output.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col5, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8);
                grid.addLine().addItem(fdMemo);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 底部按扭
            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                footer.addButton("增加", "javascript:appendBody()");
            }

            // flowIt comes from the request, as in the redirects from check, and is handed to the
            // workflow buttons in status 2.
            String flowIt = getRequest().getParameter("flowIt");
            // 单据状态为2时，显示签核功能
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmChargeReimbursed.check");
            }

            // 存在签核流程时，显示签核记录链接
            if (dataOut.head().getBoolean("ExistWorkFlow_")) {
                section2.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    // 报销单单身修改页面
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeReimbursed.modify", "修改报销单");
        header.setPageTitle("修改报销单单身");
        // 建立工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改单身");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();

        // 从请求中取得需要的数据
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");

        // Both parameters are required. Without them the page shows an error before any buffer or
        // service work.
        if (Utils.isEmpty(tbNo) || Utils.isEmpty(it)) {
            jspPage.setMessage("报销单号和序不能为空");
            return jspPage;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeReimbursed.modify")) {
            // 取得单身信息
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.downloadBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            // A failed load is reported on the document page, not here, by storing msg in the
            // modify buffer and redirecting.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeReimbursed.modify");
            }
            DataSet dataOut = svr.dataOut();

            // The save button appears only when the loaded data's Status_ is 0, so other statuses
            // render read-only.
            if (dataOut.head().getInt("Status_") == 0) { // 单据状态为0时，才显示保存按钮
                footer.addButton("保存", String.format("javascript:submitForm('%s','modifyBody')", form.getId()));
            }
            form.setRecord(dataOut.current());
            // tbNo and it are stored on the form row, so readAll and the modifyBody service
            // receive them together with the edited fields.
            form.current().setValue("tbNo", tbNo);
            form.current().setValue("it", it);
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("基本信息");
            // 表单里面的内容显示
            new CodeNameField(form, "费用类别", "ExpenseCode_").setNameField("ExpenseName_").setReadonly(true)
                    .setDialog("showChargeDialog");
            new StringField(form, "摘要", "Subject_");
            new StringField(form, "报销金额", "Amount_").setRequired(true).setPlaceholder("不允许为空！")
                    .setShowStar(true);
            new StringField(form, "备注", "Remark_");

            // 读取表单值
            form.readAll();
            String submit = getRequest().getParameter("opera");
            // Any non-empty opera value triggers the save. A plain GET only displays the line.
            if (submit != null && !"".equals(submit)) {// 判断表单值是否有效
                // 修改单身的处理
                svr = FinanceServices.SvrChargeReimbursed.modifyBody.callLocal(this, form.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // A pending buffer message, checked below, is shown after this one and so replaces
                // it.
                jspPage.setMessage(String.format("保存成功！"));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 点击保存按钮后触发的方法，更新单头内容
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 将字符串存储为json格式的DataSet类型
        String val = getRequest().getParameter("data");
        DataSet dataOut = new DataSet();
        dataOut.setJson(val);
        // 数据来回传递的处理
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeReimbursed.modify")) {
            String tbNo = dataOut.head().getString("TBNo_");
            // An empty TBNo_ is answered by writing the message straight to the response and
            // returning null, so no JsonPage is built.
            if ("".equals(tbNo)) {// 报销单单号：判断是否为空
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // 业务处理
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.modify.callLocal(this, dataOut);
            if (!svr.isFail()) {// 保存成功
                rm.setResult(true);
                rm.setMessage("保存成功！");
                rm.setData("reload"); // 保存后，调用前端代码来重新刷新页面
            } else {
                rm.setMessage(svr.dataOut().message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /*** 删除单身内容 ***/
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeReimbursed.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 业务处理
            ServiceSign svr = FinanceServices.SvrChargeReimbursed.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // 取出请求，取出要删除单身的序号
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it)) {
                        // 业务处理
                        svr = FinanceServices.SvrChargeReimbursed.deleteBody.callLocal(this,
                                DataRow.of("TBNo_", tbNo, "It_", it));
                        if (svr.isFail()) {
                            rm.setMessage(svr.dataOut().message());
                        } else {
                            rm.setMessage("删除成功！");
                            rm.setResult(true);
                        }
                        getResponse().getWriter().print(rm);
                    }
                }
            }
        }
        // null is returned because any result has already been written to the response.
        return null;
    }

    /** 跳转到夹带附档页面 */
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("FrmChargeManage", "费用管理");
        build.addMenuPath("FrmChargeReimbursed", "报销单");
        build.addMenuPath("FrmChargeReimbursed.modify", "修改报销单");
        build.setFormId("FrmChargeReimbursed");
        build.setPhotograph(true);
        return build.execute();
    }

    /** 上传附档 */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmChargeReimbursed");
        return build.upload();
    }

    /** 删除附档 */
    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmChargeReimbursed");
        return build.deleteFile();
    }

    /** 上传图片 */
    public void photographUpload() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("FrmChargeReimbursed");
        build.photographUpload();
    }

    /** 签核与重新送签功能实现 */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmChargeReimbursed.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // An isAgree of "0" means refusal and requires a remark. Any other value, including a
            // missing one, counts as approval at IsAgree_.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {// 表示拒签
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is the first two characters of the number, so a flowTBNo of "ER0001" gives "ER".
            // The number must be at least two characters long.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // 增加电子签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmChargeReimbursed.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ is set in the modify buffer, which modify later passes to
            // ObvoroCommon.workFlowAltert. The redirect drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmChargeReimbursed.modify?tbNo=" + tbNo);
        }
    }

    /** 显示签核流程及抄送人 */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入费用报销单号！");
            return jspPage;
        }
        ServiceSign svr = FinanceServices.SvrChargeReimbursed.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        int status = svr.dataOut().head().getInt("Status_");
        boolean autoGenerate = svr.dataOut().head().getBoolean("AutoGenerate_");
        String manageNo = svr.dataOut().head().getString("ManageNo_");
        if (autoGenerate && manageNo.startsWith(TBType.BX.name())) {
            tbNo = manageNo;
        }

        // 需要从服务上得到此张报销单的签核内容
        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this,
                DataRow.of("TBNo_", tbNo, "tbstatus", 1));
        if (svr1.isFail()) {
            return jspPage.setMessage(svr1.message());
        }
        DataSet dataOut = svr1.dataOut();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText("<b>签核流程</b>：");
        UIComponent line2 = new UIComponent(section);
        // 显示签核内容
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");

        UIComponent line3 = new UIComponent(section);
        // In status 2 the recipients are shown as pending. Any other status shows them as already
        // copied, but only when notice is non-empty and not the "未设置" marker.
        if (status == 2) {// 签核中，显示待抄送
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            // 左侧
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    ImageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");

            // 右侧部份
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText("<b>抄送人</b>(签核结束后消息通知)");
            // 抄送内容
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        } else if (!Utils.isEmpty(dataOut.getString("notice")) && !"未设置".equals(dataOut.getString("notice"))) {
            // The recipient count is the number of &emsp;-separated entries. For example,
            // "A&emsp;B" counts as 2.
            int size = dataOut.getString("notice").split("&emsp;").length;
            // 显示已抄送
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            // 左侧
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    ImageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");
            // 右侧部份
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText(String.format("抄送人员：(已抄送%s人)", size))
                    .setCssStyle("display: flex;align-items: center;");
            // 抄送内容
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        return jspPage;
    }

    /**
     * Routes function ids to the parent's callDefault dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Plugin contract found through PluginsFactory in modify. The implementation gets the body
     * grid and the document status so it can add status-dependent columns.
     */
    public interface FrmChargeReimbursed_TCNoImpl extends PluginsImpl {

        void modify(DataGrid grid, int status);
    }
}
