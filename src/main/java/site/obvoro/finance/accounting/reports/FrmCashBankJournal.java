/*
 * Builds the cash and bank journal report: a search form with a date range, an account picker and
 * an optional counterpart object, followed by a grid of the journal rows that the search service
 * returns. The account picker is filled first by the getAccType service, which is seeded with the
 * root account code from AccBaseFactory. The request is then read into the form's data row, and
 * that row is passed to the search service. A failed search shows only the service message. A
 * non-empty result adds an Excel export link, which exportDetail serves by queueing the export.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "银行日记账", group = MenuGroupEnum.管理报表)
@Description("银行日记账是用来登记库存现金每天的收入、支出和结存情况的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "林涛", name = "林涛", date = "2024-03-29")
public class FrmCashBankJournal extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("银行日记账");
        // The buffer is keyed by user code and form name, so stored search values stay per user.
        // Try-with-resources closes it when the page is done, including on the early return after
        // a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCashBankJournal")) {
            // These are the defaults before any submit: both ends of the date range start at
            // today, and Code_ is set to the root account further down.
            DataRow dataRow = new DataRow();
            dataRow.setValue("StartYM_", new FastDate());
            dataRow.setValue("EndYM_", new FastDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCashBankJournal");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phone clients keep the first template id, and every other client replaces it with
            // the PC variant. The second call must therefore follow the first.
            if (!this.isPhone())
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault style = search.defaultStyle();
            FormStringField code = style.getString("会计科目", "Code_");
            AccBaseImpl accBaseImpl = AccBaseFactory.get(this);
            var acc_1300 = accBaseImpl.ACC_1300_ROOT();
            // The same root code is both the default Code_ value and the input to getAccType, so
            // the picker offers only what the service returns for that root.
            dataRow.setValue("Code_", acc_1300);
            var accTypeSvr = FinanceServices.SvrCashBankJournal.getAccType.callLocal(this,
                DataRow.of("Code_", acc_1300));
            var data = accTypeSvr.dataOut();
            // Each returned row becomes one option keyed by Code_ and labelled with the code, a
            // space and Name_. For example, Code_ "A1" with Name_ "Cash" gives the label "A1
            // Cash".
            while (data.fetch()) {
                code.toMap(data.getString("Code_"), data.getString("Code_") + " " + data.getString("Name_"));
            }
            search.addBlock(new SsrFormStyleExtends()
                .getCustomSearchButton(
                    style.getDateRange("日期范围", "StartYM_", "EndYM_")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                        .required(true)));
            // The account picker is always displayed, while the object code field is shown only
            // when chosen. The object dialog is limited by passing the ordinal of the bank object
            // type as text.
            search.addBlock(code).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("对象代码", "ObjCode_", DialogConfig.accountingObjDialog(), "true", AccountingObjEntity.ObjTypeEnum.银行.ordinal() + ""))
                .display(ViewDisplay.选择显示.ordinal());
            search.loadConfig(this);
            // readAll copies request values into the form's data row when "submit" is present.
            // That row, not the local defaults, is what the search service receives.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrCashBankJournal.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // This two-decimal pattern is shared by the debit, credit and balance columns.
            String formatStyle = "0.00";
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField s1 = new StringField(grid, "日期", "TBDate_", 4);
            StringField s2 = new StringField(grid, "凭证单号", "TBNo_", 6);
            s2.setAlign("center");
            // Each voucher number links to the voucher edit form in a named target. The tbNo value
            // is the number with "-1" appended, so "V001" becomes "V001-1".
            s2.createUrl((record, html) -> {
                html.setSite("TFrmAccBook.modify");
                html.putParam("tbNo", record.getString("TBNo_") + "-1");
                html.setTarget("TFrmAccBook.modify");
            });
            StringField s3 = new StringField(grid, "摘要", "Desc_", 8);
            StringField s4 = new StringField(grid, "科目名称", "Name_", 4);
            DoubleField s5 = new DoubleField(grid, "借方金额", "DrAmount_", 4);
            s5.setFormat(formatStyle);
            DoubleField s6 = new DoubleField(grid, "贷方金额", "CrAmount_", 4);
            s6.setFormat(formatStyle);
            StringField s7 = new StringField(grid, "方向", "DrCr_", 2);
            DoubleField s8 = new DoubleField(grid, "余额", "Amount_", 4);
            s8.setFormat(formatStyle);
            // On phones the grid renders through the excute_grid template block instead of its
            // plain column layout.
            if (getClient().isPhone()) {
                SsrBlock template = new SsrBlock(this.getClass(), "excute_grid");
                template.strict(false);
                grid.setBlock(template);
            }
            // The export link appears only when rows came back. It carries the search service id
            // and export key so that exportDetail can build the file from that service's output.
            if (dataOut.size() > 0) {
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord exportUrl = section2.addUrl();
                exportUrl.setName("导出到Excel").setSite("FrmCashBankJournal.exportDetail");
                exportUrl.putParam("service", svr.id());
                exportUrl.putParam("exportKey", svr.getExportKey());
                Plugins.attachExport(this, section2, svr, "execute");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export with isExport set to true in the request head, under this form's name
     * and the exportDetail route.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
            .headIn("isExport", true)
            .export("FrmCashBankJournal", "FrmCashBankJournal.exportDetail");
    }

    /**
     * Hands every function id to callDefault unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
