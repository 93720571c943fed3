package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnablePFControlAP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ARAPSearchCondition;

/**
 * 说明: 付款单录挂账明细时，默认日期一个月以内的数据
 */
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "陈明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    private Map<String, DataRow> items = new HashMap<String, DataRow>();

    /**
     * This builds the page for picking payable reconciliation lines. It is refused when payments
     * must come from payment requests. The supplier and amount come from formData in the
     * "TFrmPaidAP.append" buffer, or from the existing order when tbNo is set.
     */
    public IPage selectCP() {
        // With this option on, lines cannot be added by hand, so the user is sent back to modify
        // with a message.
        if (EnablePFControlAP.isOn(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
                buff.setValue("msg", String.format("已开启【%s】，不允许手动增加付款单明细", "付款单必须通过付款申请单建立"));
                return new RedirectPage(this, "TFrmPaidAP.modify");
            }
        }
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择应付对账明细");
        jspPage.addScriptFile("js/FrmPaidAP.js");
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择应付对账明细");
        section.addLine("查询条件中可以按收款户名、备注查询");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");

        try (TranAPRecord obj = new TranAPRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                jspPage.addScriptCode((html) -> {
                    html.println("trCheck();");

                    // Ticking a row whose TB_ contains "TC" also ticks or unticks every row with
                    // the same SrcNo_. Rows from one offset document are therefore always chosen
                    // together.
                    html.print("$(\"input[type='checkbox']\").on(\"change\", function(e){\n" +
                            "    let TBValue = $(e.target).closest(\"tr\").find(\"td[role='TB_'] span\").text();\n" +
                            "    if(TBValue.indexOf(\"TC\") > -1) {\n" +
                            "        let checked = e.target.checked;\n" +
                            "        let tbNo = $(e.target).closest(\"tr\").find(\"td[role='SrcNo_'] span\").text();\n" +
                            "        $(\"tr\").each((index, tr)=>{\n" +
                            "            if($(tr).find(\"input[type='checkbox']\").length > 0 && ($(tr).find(\"td[role='SrcNo_'] span\").text() == tbNo) ){\n" +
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

                String tbNo = jspPage.getValue(buff, "tbNo");
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAP.selectCP");
                DataSet data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, "供应商代码", "SupCode_").setHidden(true);
                search.current().setValue("SupCode_", data.head().getString("ObjCode_"));
                search.getBuffer().setValue("SupCode_", data.head().getString("ObjCode_"));
                new StringField(search, "付款供应商", "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));
                new DoubleField(search, "付款金额", "Amount_").setReadonly(true);
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));
                // Editing an existing order overrides the supplier and amount taken from formData
                // with the saved head, and the button label changes to save.
                if (!Utils.isEmpty(tbNo)) {
                    header.addLeftMenu("TFrmPaidAP", "付款单");
                    header.addLeftMenu("TFrmPaidAP.modify", "修改");
                    DataRow row = obj.open(tbNo).head();
                    search.current().setValue("SupCode_", row.getString("ObjCode_"));
                    search.getBuffer().setValue("SupCode_", row.getString("ObjCode_"));
                    search.current().setValue("objName", row.getString("ObjName_"));
                    search.getBuffer().setValue("objName", row.getString("ObjName_"));
                    search.current().setValue("Amount_", row.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", row.getDouble("OriAmount_"));
                    footer.addButton("保存", "javascript:submitForm('form2')");
                } else {
                    footer.addButton("下一步", "javascript:submitForm('form2')");
                }
                DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The default start date is one month before today. This matches the class note
                // that only the last month is shown by default.
                search.current().setValue(fdDateFrom.getField(), (new FastDate()).inc(Datetime.DateType.Month, -1));
                DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());
                new StringField(search, "收款户名", "SearchPayee_");
                new StringField(search, "应付单号", "TBNo_");
                new StringField(search, "冲账单号", "SrcNo_");
                new StringField(search, "查询条件", "SearchText_");
                new StringField(search, "载入笔数", "MaxRecord_");
                search.current().setValue("MaxRecord_", 500);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                // readAll runs after the defaults are set, so values the user entered in the
                // request or buffer take precedence over them.
                search.readAll();
                {
                    ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    DataSet dataOut = svr.dataOut();
                    // The footer total starts from the rows the service already marks as Check_.
                    // The page script updates it as boxes change.
                    double checkAmout = dataOut.records().stream()
                            .filter(x -> x.getBoolean("Check_"))
                            .mapToDouble(x -> x.getDouble("Amount_"))
                            .sum();
                    UIForm form1 = new UIForm(jspPage.getContent());
                    form1.setAction("TFrmPaidAP.appendFromCP");
                    form1.setId("form2");
                    form1.addHidden("tbNo", tbNo);

                    DataGrid grid = jspPage.createGrid(form1, dataOut);
                    // The page size matches the default load count of 500, so a default search
                    // fits on one page.
                    grid.getPages().setPageSize(500);
                    ItField it = new ItField(grid);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    // 复选框的值格式：单号`序号`金额
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ", record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                        if (record.getBoolean("Check_")) {
                            html.print("checked=checked");
                        }
                        html.print("/>");
                    });
                    TBLinkField col1 = new TBLinkField(grid, "应付单号", "TBNo_", "It_");
                    col1.setShortName("");
                    DateField col2 = new DateField(grid, "预估付款日", "DueDate_");
                    StringField col5 = new StringField(grid, "摘要", "Subject_", 10);

                    TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
                    DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
                    col4.createText((record, html) ->
                            html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")))
                    );

                    StringField col6 = new StringField(grid, "收款户名", "BankAccount_", 4);
                    // The management number column is shown only when an ARAPSearchCondition bean
                    // is registered.
                    if(Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                        // 管理编号
                        new StringField(grid, "管理编号", "ManageNo_", 4);
                    }

                    new StringField(grid, "单据类型", "TB_", 0);
                    StringField col7 = new StringField(grid, "备注", "HRemark_", 8);
                    // On phones the columns are laid out as explicit lines. Otherwise the grid
                    // uses its default column layout.
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(it, select, col1);
                        grid.addLine().addItem(col2, col6).setTable(true);
                        grid.addLine().addItem(col3, col4).setTable(true);
                        grid.addLine().addItem(col5);
                        grid.addLine().addItem(col7);

                    }
                    // The message left by appendFromCP is shown once and then cleared.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!Utils.isEmpty(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    if (getClient().isPhone()) {
                        UISpan span = new UISpan(footer);
                        span.setText("<br/><i style='padding-left: 1rem'></i>");
                    }
                    UISpan span = new UISpan(footer);
                    span.setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
                }
            }
            return jspPage;
        }
    }

    /**
     * This handles the submit from selectCP. It creates the payment order when needed, then
     * imports the ticked reconciliation lines into it, and finally redirects to modify. Any
     * failure stores its message under "msg" and redirects back to selectCP.
     */
    public IPage appendFromCP() throws WorkingException {
        try (TranAPRecord obj = new TranAPRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
                String formData = buff.getString("formData");
                DataSet data = new DataSet().setJson(formData);
                String[] items = getRequest().getParameterValues("checkBoxName");
                double payAmount = Utils.strToDoubleDef(getRequest().getParameter("payAmount"), 0);
                // OffsetStatus_ is read from formData as the text "是" and stored as a boolean for
                // importCP. A null value here makes trim throw.
                boolean offsetStatus = "是".equals(data.head().getString("OffsetStatus_").trim());
                DataSet dataCP = new DataSet();
                if (items != null && items.length > 0) {
                    double total = 0;
                    for (String item : items) {
                        dataCP.append();
                        dataCP.setValue("TBNo_", item.split("`")[0]);
                        // The checkbox value is split on the backquote into order number, line
                        // number and amount. A value with fewer than three parts throws an index
                        // exception here.
                        dataCP.setValue("It_", item.split("`")[1]);
                        total += Utils.strToDoubleDef(item.split("`")[2], 0);
                    }
                    // The selected total is rounded to two decimals before it is compared with the
                    // amount held in the buffer. When the total is larger, it replaces the posted
                    // payAmount. For example, buffer 1000 and ticked lines 600.004 + 500 give
                    // 1100.00, so payAmount becomes 1100.004.
                    if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                        payAmount = total;
                    }
                }
                String tbNo = buff.getString("tbNo");
                // With no tbNo in the buffer, the payment head is created first. This gives
                // importCP an APNo_ to attach the chosen lines to. The new number is written back
                // to the buffer, so a failed import followed by a retry reuses this order instead
                // of creating a second one.
                if (Utils.isEmpty(tbNo)) {
                    DataSet dataSet = obj.getDataSet2();
                    dataSet.appendDataSet(data);
                    // When formData holds no body rows, one row is added that carries payAmount.
                    // The order therefore always has at least one line before append.
                    if (dataSet.eof()) {
                        dataSet.append();
                        dataSet.setValue("Amount_", payAmount);
                        dataSet.setValue("Subject_", dataSet.head().getString("Subject_"));
                    }
                    // The head fields are taken from the saved formData, and then the offset and
                    // append flags are forced to true. This happens whatever OffsetStatus_ said in
                    // the form.
                    dataSet.head().copyValues(data.head());
                    dataSet.head().setValue("Offset_", true);
                    dataSet.head().setValue("OffsetStatus_", true);
                    dataSet.head().setValue("isAppend", true);
                    if (!obj.append()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    tbNo = obj.getDataSet2().head().getString("TBNo_");
                    buff.setValue("tbNo", tbNo);
                }

                if (!dataCP.eof()) {
                    dataCP.head().setValue("APNo_", tbNo);
                    dataCP.head().setValue("OffsetStatus_", offsetStatus);
                    // ChangeAmount and PayAmount_ are sent only when the final payAmount is larger
                    // than the buffered amount. A smaller or equal value leaves the head amount as
                    // entered.
                    if (payAmount > buff.getDouble("Amount_")) {
                        dataCP.head().setValue("ChangeAmount", true);
                        dataCP.head().setValue("PayAmount_", payAmount);
                    }
                    ServiceSign svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmPaidAP.selectCP");
                    }
                    // formData is cleared only after the lines import successfully. On failure it
                    // stays in the buffer so selectCP can rebuild the same search.
                    buff.setValue("formData", "");
                }
                return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * This imports payment orders from Excel. It is refused when payments must come from payment
     * requests. It also serves the template download, which writes the response directly and
     * returns null.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (EnablePFControlAP.isOn(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
                buff.setValue("msg", String.format("已开启【%s】，不允许导入付款单", "付款单必须通过付款申请单建立"));
                return new RedirectPage(this, "TFrmPaidAP");
            }
        }
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.setPageTitle("从Excel文件导入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("注：是否生效栏位中填入“是”，则导入付款单会自动生效");
        section.addLine("注：冲抵账款栏位中填入“是”，则导入付款单会冲抵供应商应付账款");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaidAP.importExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 取得要导入的数据集
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // 按管理编号归并导入的明细
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "ObjCode_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_");
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("Amount_", data.getString("Amount_"));
                            dataIn.post();
                        }
                    }

                    for (String key : items.keySet()) {
                        try {
                            // Each group is imported on its own. A failure is reported with its
                            // management number and does not stop the other groups.
                            appendAP(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", escapeHtml(key), escapeHtml(e.getMessage())));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column index is shown plus one so that it reads as a 1-based column number.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * This escapes the five HTML-special characters so file text and exception messages cannot
     * inject markup into the page. A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }


    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("TFrmPaidAP", "付款单");
        page.setOwnerPage("TFrmPaidAP");
        //修改 action
        page.setAction("TFrmPaidAP.setExecuteCustomGrid");
        page.call();
        return page;
    }
}
