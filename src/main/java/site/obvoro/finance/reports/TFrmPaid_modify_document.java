/*
 * Builds the edit page for a TFrmPaid payment or receipt document through the CustomModifyDocument
 * hooks: header form fields, body rows, page script, footer buttons, toolbar links, the amount
 * total and a print link. The owning TFrmPaid page supplies the document type (getTB), the corp
 * number and the field labels, so the same code serves RA/RB, PA/PB, EA/EB, OA/OB and other types.
 * The status value decides editability: only TBStatusEnum.未生效 leaves body fields editable and adds
 * append, delete and content actions. initHeadFields reads the IsBE_ flag from dataOut().head(),
 * so the header data must be loaded before it runs.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import site.obvoro.common.CustomerList;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnablePaymentAccount;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableReceivableAccount;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@LastModified(name = "张三", date = "2024-03-18")
public class TFrmPaid_modify_document extends CustomModifyDocument {
    /**
     * Same object as the page given to the super constructor, kept with its TFrmPaid type so the
     * hooks can call getTB, getCorpNo, getTFormName and the label getters.
     */
    private TFrmPaid owner;
    /**
     * Parent component for the mobile VuiChunk built in initBodyFields; the desktop grid path does
     * not use it.
     */
    private UIComponent document;

    public TFrmPaid_modify_document(TFrmPaid page, UICustomPage jspPage, UIComponent document) {
        super(page, jspPage);
        this.owner = page;
        this.document = document;
    }

    @Override
    public void initHeadFields(UIFormHorizontal search) {
        // TB_ and Status_ are kept as hidden fields; TB_ is seeded from the current form row's
        // value.
        new StringField(search, "单别", "TB_").setValue(search.current().getString("TB_")).setHidden(true);
        new StringField(search, "Status_", "Status_").setHidden(true);
        new StringField(search, "单据编号", "TBNo_").setReadonly(true);
        // The date label is the fixed "单据日期" for PA, and for PB only when the corp is in
        // CustomerList.langWangCsmCorpNos(); for example, PB in any other corp gets
        // owner.getDateLabel().
        if (TBType.PA.name().equals(owner.getTB())
                || (TBType.PB.name().equals(owner.getTB()) && CustomerList.langWangCsmCorpNos().contains(owner.getCorpNo()))) {
            new DateField(search, "单据日期", "TBDate_")
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setDialog(DialogConfig.showDateDialog());
        } else
            new DateField(search, owner.getDateLabel(), "TBDate_")
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setDialog(DialogConfig.showDateDialog());
        // Only corps in that list get the DueDate_ and ExpectedDate_ fields; PA and PB use the
        // fixed label "付款日期", and other types use owner.getDueDateLabel().
        if (CustomerList.langWangCsmCorpNos().contains(owner.getCorpNo())) {
            if (TBType.PA.name().equals(owner.getTB())
                    || TBType.PB.name().equals(owner.getTB()))
                new DateField(search, "付款日期", "DueDate_")
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setDialog(DialogConfig.showDateDialog());
            else
                new DateField(search, owner.getDueDateLabel(), "DueDate_")
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setDialog(DialogConfig.showDateDialog());
            new DateField(search, "预估日期", "ExpectedDate_")
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setDialog(DialogConfig.showDateDialog());
        }

        // The salesperson field is read-only as text, but it still has a user picker dialog
        // attached.
        CodeNameField fdSale = new CodeNameField(search, owner.getSaleLabel(), "SalesCode_");
        fdSale.setNameField("SellsName_").setReadonly(true).setDialog(DialogConfig.showUserDialog());
        //部门
        CodeNameField deptField = new CodeNameField(search, owner.getObjLabel(), "DeptCode_").setNameField("DeptName");
        // The department is read-only as text; which picker dialog it receives depends on the type
        // and IsBE_, and is set further down.
        deptField.setReadonly(true);

        // Only RA and RB documents show a member field and a sales category.
        if (TBType.RA.name().equals(owner.getTB()) || TBType.RB.name().equals(owner.getTB())) {
            VipField vipField = null;
            // When IsBE_ is true, the member label is a link to TFrmPaid<TB>.searchVipInfo for
            // changing the member. When it is false, the label is plain and the department gets
            // the customer dialog with the argument "true".
            if (dataOut().head().getBoolean("IsBE_")) {
                vipField = new VipField(search,
                        "<a href=\"TFrmPaid" + owner.getTB() + ".searchVipInfo\">变更会员</a>",
                        "CardNo_", "CardName_");
            } else {
                vipField = new VipField(search, "会员简称", "CardNo_", "CardName_");
                deptField.setDialog(DialogConfig.showCusDialog(), new String[]{"true"});
            }
            vipField.setReadonly(true);
            // Maps the IsBE_ values "false" and "true" to the wholesale and retail labels; the
            // field is read-only and only displays the category.
            OptionField bills = new OptionField(search, "销售类别", "IsBE_").put("false", "批发").put("true", "零售");
            bills.setReadonly(true);
        }

        // Expense and other-type documents pick the counterpart from customers; every remaining
        // type falls back to the supplier dialog, except wholesale RA and RB, which keep the
        // customer dialog set above.
        if (TBType.EA.name().equals(owner.getTB()) || TBType.EB.name().equals(owner.getTB())
                || TBType.OA.name().equals(owner.getTB()) || TBType.OB.name().equals(owner.getTB())) {
            deptField.setDialog(DialogConfig.showCusDialog(), new String[]{"true"});
        } else if (!((TBType.RA.name().equals(owner.getTB()) || TBType.RB.name().equals(owner.getTB()))
                && !dataOut().head().getBoolean("IsBE_"))) {
            deptField.setDialog(DialogConfig.showSupDialog());
        }
        // 备注
        StringField remarkField = new StringField(search, "备注", "Remark_");
        // For listed corps, the remark becomes read-only and is edited through showRABChangeDialog
        // for RA/RB or showPABChangeDialog for PA/PB. In every other case it stays a plain
        // editable field.
        if (CustomerList.langWangCsmCorpNos().contains(owner.getCorpNo())) {
            if (TBType.RA.name().equals(owner.getTB()) || TBType.RB.name().equals(owner.getTB()))
                remarkField.setDialog("showRABChangeDialog").setReadonly(true);
            else if (TBType.PA.name().equals((owner.getTB())) || TBType.PB.name().equals(owner.getTB()))
                remarkField.setDialog("showPABChangeDialog").setReadonly(true);
        }
        // The total amount and currency are read-only here; the total shown is the header's stored
        // OriAmount_.
        new DoubleField(search, "总金额", "OriAmount_").setReadonly(true);
        new StringField(search, "币别", "Currency_").setReadonly(true);
        // The account text is read-only, but the showAccountEditDialog dialog still allows it to
        // be changed.
        new CodeNameField(search, "会计科目", "AccCode_").setNameField("AccName_").setReadonly(true).setDialog("showAccountEditDialog");
        new StringField(search, "管理编号", "ManageNo_");
        new StringField(search, "对账单号","BillNo_").setReadonly(true);
        // Whether the document enters the general ledger is an editable checkbox for every type
        // and corp.
        new BooleanField(search,"是否进入总账","IsCreateAcc_");
            //退件说明&回覆
        if(CustomerList.langWangCsmCorpNos().contains(owner.getCorpNo()))
            if (TBType.RA.name().equals(owner.getTB()) ||
                    TBType.RB.name().equals(owner.getTB()) ||
                    TBType.PA.name().equals(owner.getTB())||
                    TBType.PB.name().equals(owner.getTB())) {
                // The return description and reply fields appear only for listed corps on RA, RB,
                // PA or PB documents.
                new StringField(search, "退件说明", "Description_");
                new StringField(search,"退件回复","Reply_");
            }

        new StringField(search, "更新人员", "UpdateName_").setReadonly(true);
        new StringField(search, "建档人员", "AppName_").setReadonly(true);
    }

    @Override
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        if (owner.getClient().isPhone()) {
            DataSet dataOut = grid.dataSet();
            VuiChunk chunk = new VuiChunk(this.document);
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
            {
                VuiBlock310101 block3101 = new VuiBlock310101(chunk);
                block3101.slot0(chunkStyle.getIt());
                block3101.slot1(chunkStyleCommon.getCustomRowString("金额", "OriAmount_", () -> dataOut.getDouble("OriAmount_", -2) + ""));
                // The opera slot with its delete and content links is added only while the
                // document is 未生效.
                if (status == TBStatusEnum.未生效.ordinal()) {
                    block3101.slot2(chunkStyleCommon.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(owner.getTFormName() + ".modifyBody");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        url.putParam("it", dataOut.getString("It_"));

                        UrlRecord deleteUrl = new UrlRecord();
                        // The delete link calls the page's deleteAlter script with
                        // "<form>.deleteBody" and the row's It_ as a bare number, for example
                        // deleteAlter('X.deleteBody',3).
                        deleteUrl.setSite(String.format("javascript:deleteAlter('%s.deleteBody',%s)", owner.getTFormName(), dataOut.getInt("It_")));
                        // The delete link comes first with a right margin, followed by the content
                        // link to "<form>.modifyBody" with tbNo and it.
                        String html = String.format(
                            "<a href=\"%s\" style=\"margin-right: 0.5rem;\">删除</a>" +
                                "<a href=\"%s\">内容</a>",
                                deleteUrl.getUrl(), url.getUrl());
                        return html;
                    }));
                }
            }
            {
                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
            }
            {
                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            }
            grid.setDataSet(new DataSet());
        } else {
            // Desktop grid path; the last constructor argument is the column width, and the
            // sequence column gets an empty short name.
            new StringField(grid, "序", "It_", 2).setShortName("");
            AbstractField summaryField = new StringField(grid, "摘要", "Subject_", 20);
            // Every editable column compares the status ordinal with 未生效 and becomes read-only for
            // any other status.
            summaryField.setReadonly(status != TBStatusEnum.未生效.ordinal());

            DoubleField amountField = new DoubleField(grid, "金额", "OriAmount_", 3);
            // Changing an amount calls the page script onGridEdit().
            amountField.getEditor().setOnUpdate("onGridEdit()");
            amountField.setReadonly(status != TBStatusEnum.未生效.ordinal());

            // The code columns get width 0 and empty short names. The matching name columns are
            // where the user picks values, through click dialogs that receive the code field.
            StringField accCode = new StringField(grid, "科目代码", "AccCode_", 0);
            accCode.setReadonly(status != TBStatusEnum.未生效.ordinal());
            accCode.setShortName("");
            StringField accName = new StringField(grid, "科目名称", "AccName_", 6);
            accName.setReadonly(status != TBStatusEnum.未生效.ordinal());

            StringField objCode = new StringField(grid, "辅助代码", "ObjCode_", 0);
            objCode.setReadonly(status != TBStatusEnum.未生效.ordinal());
            objCode.setShortName("");
            StringField objName = new StringField(grid, "辅助核算", "ObjName_", 6);
            objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
            objName.setReadonly(status != TBStatusEnum.未生效.ordinal());

            // Joins the auxiliary code and name field names with a comma and passes them as the
            // third argument of selectAccDialog, alongside the account code field.
            String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
            accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));

            StringField drCr = new StringField(grid, "方向", "DrCr_", 4);
            // For a document that is not 未生效, the direction is printed as escaped text. Otherwise
            // it is an input with id "DrCr_<recNo>", the escaped DrCr_ as its value and the row's
            // AccCode_ in data_code_; for example, record 3 gives id='DrCr_3'.
            drCr.createText((record, html) -> {
                if (status != TBStatusEnum.未生效.ordinal())
                    html.print("%s", escapeHtml(record.getString("DrCr_")));
                else {
                    html.print("<input");
                    html.print(" id='DrCr_%s'", record.dataSet().recNo());
                    html.print(" value='%s' data_code_='%s'", escapeHtml(record.getString("DrCr_")),
                            escapeHtml(record.getString("AccCode_")));
                    html.print(" style='border: 1px solid #dcdcdc;'");
                    html.print(" type='text' name='DrCr_' autocomplete='off'");
                    html.print(">");
                }
            });

            AbstractField remarkField = new StringField(grid, "备注", "Remark_", 5);
            remarkField.setReadonly(status != TBStatusEnum.未生效.ordinal());
            // The opera column is created without a parent and added only when editable. fdDelete
            // is added before it, so the delete column comes before the "内容" column that links to
            // modifyBody.
            OperaField opera = new OperaField(null);
            if (status == TBStatusEnum.未生效.ordinal()) {
                grid.addComponent(fdDelete);
                opera.setWidth(3);
                opera.setField("fdDelete");
                opera.setValue("内容");
                opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite(owner.getTFormName() + ".modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
            grid.addComponent(opera);
            }
        }

        // Both paths return null instead of an OperaField.
        return null;
    }

    @Override
    public void initScript(UIFormHorizontal search) {
        // The status from the form's current row is embedded as a number in the page_main call.
        int status = search.current().getInt("Status_");
        // Loads the page script file, then emits page_main, trPosition and initTran, passing
        // initTran the auto-save seconds from TranAutoSave.getSecond(this).
        jspPage.addScriptFile("js/arap/TFrmPaid_modify-2.js");
        jspPage.addScriptCode((html) -> {
            html.print("page_main(%s);", status);
            html.print("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
            // 将每行的科目代码写入科目名称输入框的 data_code_ 属性
            html.println("   $('tr').each((i,e)=>{\n" +
                    "      let AccCodeinput = $(e).find('input[name=\"AccCode_\"]');\n" +
                    "      let AccNameinput = $(e).find('input[name=\"AccName_\"]');\n" +
                    "      if(AccCodeinput?.attr('value'))\n" +
                    "      AccNameinput?.attr('data_code_',AccCodeinput?.attr('value'));\n" +
                    "    });\n");
        });
    }

    @Override
    public void initBottom(UIFooter footer, int status) {
        // The append button exists only while the document is 未生效.
        if (status == TBStatusEnum.未生效.ordinal()) {
            footer.addButton("增加", "javascript:append()");
        }
        // flowIt and tbNo come from the request parameters. They are used only for a 已送签 document,
        // whose workflow button targets TFrmPaid<TB>.check.
        String flowIt = getRequest().getParameter("flowIt");
        String tbNo = getRequest().getParameter("tbNo");
        if (status == TBStatusEnum.已送签.ordinal()) {
            WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null,
                    String.format("TFrmPaid%s.check", owner.getTB()));
        }
    }

    @Override
    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
        // The help entry is looked up by the form name plus ".modify".
        PageHelp.get(toolbar, owner.getTFormName() + ".modify");
    }

    @Override
    public void initDataTotal(UISheetLine section, DataSet dataOut) {
        // The total shows the header's OriAmount_ under the id totalAmount.
        new StrongItem(section).setName("金额汇总").setValue(dataOut.head().getDouble("OriAmount_")).setId("totalAmount");
    }

    @Override
    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
        UISheetUrl section = new UISheetUrl(toolbar);
        // Status_ is read here as the enum, unlike the ordinal comparisons used elsewhere.
        TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
        // Substring test on the text "RA,RB": TB RA or RB gets the receipt list and
        // receivable-account option links, and every other type gets the payment ones.
        if ("RA,RB".contains(owner.getTB())) {
            section.addUrl().setName("收款单").setSite("TFrmPaidAR");
            // The option page is opened with the simple class name as code, here
            // "EnableReceivableAccount".
            section.addUrl().setName("收款科目设置").setSite("TFrmVineOptions.modify").putParam("code", EnableReceivableAccount.class.getSimpleName());
        } else {
            section.addUrl().setName("付款单").setSite("TFrmPaidAP");
            section.addUrl().setName("付款科目设置").setSite("TFrmVineOptions.modify").putParam("code", EnablePaymentAccount.class.getSimpleName());
        }

        // The sign-off record link appears only for a 已送签 document and passes TBNo_, the menu name
        // and TB.
        if (status == TBStatusEnum.已送签) {
            section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s', '%s', '%s')",
                    dataOut.head().getString("TBNo_"), owner.getMenuName(), owner.getTB()));
        }
        // Every status except 已作废 gets the attachment link, which passes the status as its ordinal
        // number.
        if (status != TBStatusEnum.已作废) {
            section.addUrl().setName("夹带附档").setSite(String.format("TFrmPaid%s.uploadFile", owner.getTB()))
                    .putParam("tbNo", dataOut.head().getString("TBNo_"))
                    .putParam("status", String.valueOf(status.ordinal()));
        }
        // Accounting links need both the 已生效 status and execute permission on "acc.data.input".
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        if (status == TBStatusEnum.已生效 && ps.isExecute()) {
            String accNo = dataOut.head().getString("ToAccNo_");
            // An empty ToAccNo_ gives a FinanceTools source-records URL with TBDate_ as both start
            // and end date. Otherwise a voucher link is added with tbNo "<ToAccNo_>-1"; for
            // example, ToAccNo_ "V9" gives "V9-1".
            if (Utils.isEmpty(accNo)) {
                FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                UrlRecord sourceUrl = FinanceTools.FrmSourceRecordsUrl(owner.getTB(), dataOut.head().getString("TBNo_"),
                        tbDate, tbDate);
                section.addUrl(sourceUrl);
            }else {
                UrlRecord accBookUrl = section.addUrl();
                accBookUrl.setName("查看会计凭证");
                accBookUrl.setSite("TFrmAccBook.modify");
                accBookUrl.putParam("tbNo", String.format("%s-1", accNo));
                accBookUrl.setTarget("TFrmAccBook.modify");
            }
        }
        // Import from complaint documents is offered only for a 未生效 RB while
        // EnableProductSubmitCheck is on, and it passes the header's CusCode_.
        if (status == TBStatusEnum.未生效 && TBType.RB.name().equals(owner.getTB()) && EnableProductSubmitCheck.isOn())
            section.addUrl().setName("从客诉单导入")
                    .setSite("TFrmPaidRB.importKS")
                    .putParam("cusCode", dataOut.head().getString("CusCode_"));
    }

    /**
     * Intentionally adds no export links.
     */
    @Override
    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    @Override
    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        // Builds the print link to TFrmPaid<TB_>.sendPrint; for example, TB_ "PA" gives
        // TFrmPaidPA.sendPrint. It carries the export service and key, tbNo, TB_, Status_ and
        // fixed export and print class names.
        UrlRecord url = section.addUrl();
        url.setName("打印报表");
        url.setSite("TFrmPaid%s.sendPrint", head.getString("TB_"));
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("tb", head.getString("TB_"));
        url.putParam("status", head.getString("Status_"));
        url.putParam("class", "TExportPaidFY");
        url.putParam("printClassName", "TRptPaidFY");
    }

    /**
     * No buffer values are stored for this page.
     */
    @Override
    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }

    /**
     * Returns "" for null and replaces &, <, >, double quote and single quote with entities,
     * copying every other character. For example, a'b becomes a&#39;b, which matters because the
     * DrCr_ input puts values inside single-quoted attributes.
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
