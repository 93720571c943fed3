/*
 * Builds the editing page for an accounting voucher, splitting the work across callbacks on the
 * CustomModifyDocument base class. The head methods define the voucher header fields, and
 * initBodyFields defines the entry grid, locking entries unless the voucher status equals the 未生效
 * ordinal. initScript, initBottom, initDataTotal, initLinkOpera and initPrintReport add the page
 * script, the append button, the debit and credit totals, a link to the source document, and the
 * print, copy and paste links. The voucher status read from the data decides in each of these
 * whether editing controls appear.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

public class TFrmAccBook_modify_document extends CustomModifyDocument {
    /**
     * Stored so initScript can add the script file and startup code to the page.
     */
    private UIPage jspPage;

    public TFrmAccBook_modify_document(AbstractForm page, UICustomPage jspPage, UIComponent document) {
        super(page, jspPage);
        this.jspPage = jspPage;
    }

    @Override
    public void initHeadFields(UIFormHorizontal section) {
        new StringField(section, "凭证单号", "TBNo_").setReadonly(true);
        new StringField(section, "序", "It_");
        // The placeholder and pattern both expect a ten-character date such as 2024-01-31 typed
        // in, with the date dialog as the other way to fill it.
        new DateField(section, "凭证日期", "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        // The option keys 0 to 3 are the values stored in AccType_, and the Chinese texts are only
        // what the user sees.
        OptionField fdAccType = new OptionField(section, "会计类别", "AccType_");
        fdAccType.put("0", "收款凭证");
        fdAccType.put("1", "付款凭证");
        fdAccType.put("2", "记账凭证");
        fdAccType.put("3", "损益结转凭证");
        new StringField(section, "摘要", "Desc_");
        new StringField(section, "备注", "Remark_");
        new UserField(section, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(section, "建档人员", "AppUser_", "AppName").setReadonly(true);
    }

    /**
     * Lets users edit amount, summary and remark only while the status equals the 未生效 ordinal, and
     * adds the delete column only in that state. On phone clients the same fields are regrouped
     * into five stacked lines. The method always returns null.
     */
    public OperaField initBodyFields(DataGrid dataGrid, int status, OperaField fdDelete) {
        // 序
        AbstractField fdIt = new StringField(dataGrid, "序", "It_", 2);
        // 会计科目
        AbstractField fdAccCode = new StringField(dataGrid, "会计科目", "AccCode_", 4);
        // 科目名称
        AbstractField fdName = new StringField(dataGrid, "科目名称", "Name_", 8);
        // 借贷属性
        BooleanField fdDR = new BooleanField(dataGrid, "借贷属性", "DrCr_", 4);
        // A true DrCr_ value is shown as 贷 and a false one as 借, which matches how initDataTotal
        // sorts amounts.
        fdDR.setBooleanText("贷", "借");
        // 发生额
        DoubleField fdAmount = new DoubleField(dataGrid, "发生额", "Amount_", 3);
        // Every amount edit calls onGridEdit() in the page script, so the totals shown with the
        // ids totalCR and totalDR can be refreshed without a reload.
        fdAmount.getEditor().setOnUpdate("onGridEdit()");
        fdAmount.setReadonly(status != TBStatusEnum.未生效.ordinal());
        // 摘要
        StringField fdDesc = new StringField(dataGrid, "摘要", "Desc_", 10);
        fdDesc.setReadonly(status != TBStatusEnum.未生效.ordinal());
        // 备注
        StringField fdRemark = new StringField(dataGrid, "备注", "Remark_", 10);
        fdRemark.setReadonly(status != TBStatusEnum.未生效.ordinal());

        if (status == TBStatusEnum.未生效.ordinal()) {
            dataGrid.addComponent(fdDelete);
        }

        // 移动端
        if (form.getClient().isPhone()) {
            // 第1排
            PhoneLine line1 = dataGrid.addLine().addItem(fdIt, fdName);
            // The delete control is put on the first phone line only when the grid itself has it,
            // which keeps the two layouts in step.
            if (status == TBStatusEnum.未生效.ordinal()) {
                line1.addItem(fdDelete);
            }

            // 第2排
            dataGrid.addLine().addItem(fdAccCode, fdDR).setTable(true);
            // 第3排
            dataGrid.addLine().addItem(fdAmount).setTable(true);
            // 第4排
            dataGrid.addLine().addItem(fdDesc).setTable(true);
            // 第5排
            dataGrid.addLine().addItem(fdRemark).setTable(true);
        }
        return null;
    }

    /**
     * Takes the status from the current head row, so the section must already hold the voucher
     * head when this runs.
     */
    public void initScript(UIFormHorizontal section) {
        DataRow headIn = section.current();
        int status = headIn.getInt("Status_");
        // 添加 js 脚本
        jspPage.addScriptFile("js/ledger/ac/TFrmAccBook_modify.js");
        jspPage.addScriptCode(html -> {
            // 调用js方法加载数据
            html.println("page_main(%s);", status);
            html.println("trCheck();");
            html.println("trPosition();");
            // 调用js方法激活传票自动保存功能
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });
    }

    @Override
    public void initBottom(UIFooter section, int status) {
        // 未生效之前允许增加分录
        if (status == TBStatusEnum.未生效.ordinal()) {
            section.addButton("增加", "TFrmAccBook.appendBody");
        }
    }

    @Override
    public void initHeadInfo(UIToolbar section, DataSet dataOut) {
        PageHelp.get(section, "TFrmAccBook.modify");
    }

    /**
     * Walks every entry once. Each amount is added to totalDR when DrCr_ is true and to totalCR
     * when it is false. For example, entries true 100, false 60 and false 40 give totalDR 100,
     * shown as 贷方汇总, and totalCR 100, shown as 借方汇总.
     */
    public void initDataTotal(UISheetLine section, DataSet dataOut) {
        double totalDR = 0, totalCR = 0;
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("DrCr_"))
                totalDR += dataOut.getDouble("Amount_");
            else
                totalCR += dataOut.getDouble("Amount_");
        }
        // 借方汇总
        new StrongItem(section).setName("借方汇总").setValue(totalCR).setId("totalCR");
        // 贷方汇总
        new StrongItem(section).setName("贷方汇总").setValue(totalDR).setId("totalDR");
    }

    @Override
    public void initLinkOpera(UIToolbar section, DataSet dataOut, MemoryBuffer buff) {
        // Takes the two-letter document type from the first characters of the voucher number.
        // Vouchers of type AC are raised directly, so they get no link back to a source document.
        String tbNo = dataOut.head().getString("TBNo_");
        String tb = Utils.copy(tbNo, 1, 2);
        if (!TBType.AC.name().equals(tb)) {
            UISheetUrl sheet = new UISheetUrl(section);
            UrlRecord url = sheet.addUrl();
            String linkUrl = null;
            switch (TBType.of(tb)) {
                case PA:
                case PB:
                case RA:
                case RB:
                case FY:
                case AR:
                case AP:
                case BM:
                    // For example, tbNo PA0001 has type PA and links to
                    // TFrmPaidPA.modify?tbNo=PA0001.
                    linkUrl = String.format("TFrmPaid%s.modify?tbNo=%s", tb, tbNo);
                    break;
                case AA:
                    linkUrl = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
                    break;
                case BC:
                case BE:
                case AG:
                case AI:
                case BG:
                case AE:
                case AL:
                case AB:
                    linkUrl = String.format("TFrmTran%s.modify?tbNo=%s", tb, tbNo);
                    break;
            }
            url.setName("查看单据明细").setSite(linkUrl).setTarget("_blank");
        }
    }

    /**
     * Adds nothing, so this page offers no export links.
     */
    @Override
    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {

    }

    @Override
    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        UrlRecord url = section.addUrl();
        url.setName("打印会计凭证");
        url.setSite("TFrmAccBook.sendPrint");
        // 写入导出类的 ticket key
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());

        url.putParam("tbNo", head.getString("TBNo_"));
        url.putParam("it", head.getString("It_"));
        url.putParam("tb", head.getString("TB_"));
        url.putParam("final", head.getString("Final_"));
        // 导出类
        url.putParam("class", "TExportAccBook");
        // 打印报表类
        url.putParam("printClassName", "TRptAccBooks");

        // Builds a copy ticket for this voucher and compares it with the ticket already saved for
        // the user.
        CredentialTicket nowTicket = TicketFactory.create(TBType.AC.name());
        CredentialTicket saveTicket = TicketFactory.load(this);
        nowTicket.setTBNo(tbNo);
        // The copy link is offered only when the saved ticket is not this voucher. Paste is
        // offered only when a ticket is saved and this voucher is still at the 未生效 status.
        if (!nowTicket.equals(saveTicket)) {
            UrlRecord urlRecord = section.addUrl();
            urlRecord.setName("复制");
            urlRecord.setSite(String.format("javascript:saveTicket('%s','%s')", nowTicket.getTB(), tbNo));
            if (head.getInt("Status_") == TBStatusEnum.未生效.ordinal()) {
                if (saveTicket != null) {
                    UrlRecord urlRecord2 = section.addUrl();
                    urlRecord2.setName("粘贴");
                    urlRecord2.setSite(saveTicket.getPasteUrl("TFrmAccBook.modify", tbNo));
                }
            }
        }
    }

    /**
     * Adds nothing, so nothing is written to the memory buffer for this page.
     */
    @Override
    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {

    }
}
