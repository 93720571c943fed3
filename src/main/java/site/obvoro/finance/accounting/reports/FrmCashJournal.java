/*
 * Renders the cash journal report. It shows a search form with a date range, a cash account
 * dropdown and an optional bank object, and keeps the user's last inputs in a per-user buffer. The
 * form row is sent to SvrCashBankJournal.search, and the rows that come back fill a grid of
 * vouchers with debit, credit and running balance. Phones get a block template instead of grid
 * rows. When there is data, the toolbar gets an Excel export link that leads to exportDetail.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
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

@Webform(module = "TAcc", name = "现金日记账", group = MenuGroupEnum.管理报表)
@Description("现金日记账是用来登记库存现金每天的收入、支出和结存情况的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmCashJournal extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 切换页头
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金日记账");
        // The buffer is keyed by user code and form name, and try-with-resources closes it once
        // the page is built, so each user's last search is kept apart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCashJournal")) {
            // Both dates default to today, so a first visit with nothing submitted or buffered
            // searches a single day.
            DataRow dataRow = new DataRow();
            dataRow.setValue("StartYM_", new FastDate());
            dataRow.setValue("EndYM_", new FastDate());

            // 自动保存url历史参数到buff
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCashJournal");
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // Phones keep the plain template id; other clients overwrite it with the _pc variant.
            if (!isPhone()) {
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            FormStringField code = style.getString("会计科目", "Code_");
            //科目下拉
            AccBaseImpl accBaseImpl = AccBaseFactory.get(this);
            // The account root code serves two purposes: it is the default Code_ value, and it is
            // the parameter that asks getAccType for the selectable accounts under it.
            String acc_1301 = accBaseImpl.ACC_1301_ROOT();
            dataRow.setValue("Code_", acc_1301);
            ServiceSign accTypeSvr = FinanceServices.SvrCashBankJournal.getAccType.callLocal(this, DataRow.of("Code_", acc_1301));

            DataSet data = accTypeSvr.dataOut();
            // Each returned account becomes one dropdown option keyed by its code and labelled
            // "code name", with a space between them.
            while (data.fetch()) {
                code.toMap(data.getString("Code_"), data.getString("Code_") + " " + data.getString("Name_"));
            }

            // The date range is required and must match yyyy-MM-dd, and it is wrapped with the
            // custom search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDateRange("日期范围", "StartYM_", "EndYM_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.addBlock(code).display(ViewDisplay.强制显示.ordinal());
            // The object picker opens the accounting-object dialog filtered to the bank object
            // type, passed as that enum's ordinal.
            search.addBlock(style.getCodeName("对象代码", "ObjCode_", DialogConfig.accountingObjDialog(), "true", String.valueOf(AccountingObjEntity.ObjTypeEnum.银行.ordinal()))).display(ViewDisplay.选择显示.ordinal());
            search.loadConfig(this);
            // This runs after the defaults and dropdown options are set, so the row sent to the
            // service carries whatever the request or buffer supplies over the defaults.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrCashBankJournal.search.callLocal(this, search.dataRow());
            // On failure only the message is shown, and the method returns before any grid or
            // export link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            String formatStyle = "0.00";
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            new StringField(grid, "日期", "TBDate_", 4);
            StringField tbNoField = new StringField(grid, "凭证单号", "TBNo_", 6);
            tbNoField.setAlign("center");
            // The voucher number links to the accounting book editor with "-1" appended, so TBNo_
            // "X" opens "X-1" in a window named after the target form.
            tbNoField.createUrl((record, url) -> {
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", record.getString("TBNo_") + "-1");
                url.setTarget("TFrmAccBook.modify");
            });
            new StringField(grid, "摘要", "Desc_", 8);
            new StringField(grid, "科目名称", "Name_", 4);
            new DoubleField(grid, "借方金额", "DrAmount_", 4).setFormat(formatStyle);
            new DoubleField(grid, "贷方金额", "CrAmount_", 4).setFormat(formatStyle);
            new StringField(grid, "方向", "DrCr_", 2);
            new DoubleField(grid, "余额", "Amount_", 4).setFormat(formatStyle);

            // On phones the grid uses the excute_grid block template for rendering. The three
            // amount fields, when present, are switched to plain String.valueOf text instead of
            // the 0.00 format, so 1200.5 shows as "1200.5".
            if (getClient().isPhone()) {//手机版展示
                SsrBlock template = new SsrBlock(getClass(), "excute_grid");
                DataSet dataOut2 = svr.dataOut();
                // dataOut2 is the same service output, so the overrides are installed only when at
                // least one row came back; the null checks skip any amount column the service did
                // not return.
                if (!dataOut2.eof()) {
                    {
                        FieldMeta onGetTextDr = dataOut.fields().get("DrAmount_");
                        if (onGetTextDr != null) {
                            onGetTextDr.onGetText(record -> String.valueOf(record.source().getDouble("DrAmount_")));
                        }
                    }
                    {
                        FieldMeta onGetTextCr = dataOut.fields().get("CrAmount_");
                        if (onGetTextCr != null) {
                            onGetTextCr.onGetText(record -> String.valueOf(record.source().getDouble("CrAmount_")));
                        }
                    }
                    {
                        FieldMeta onGetTextAmount = dataOut.fields().get("Amount_");
                        if (onGetTextAmount != null) {
                            onGetTextAmount.onGetText(record -> String.valueOf(record.source().getDouble("Amount_")));
                        }
                    }
                }
                template.strict(false);
                grid.setBlock(template);
            }
            // The export link carries the service id and export key so the export can replay this
            // query. Plugins may add further export entries to the same section.
            if (dataOut.size() > 0) {// 导出EXCEL
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到Excel").setSite("FrmCashJournal.exportDetail");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
                Plugins.attachExport(this, section2, svr, "execute");
            }
        }
        return jspPage;
    }

    public IPage exportDetail() throws WorkingException {
        // Queues an Excel export with the isExport head flag set, under this form's name and with
        // exportDetail as the callback.
        return new ExportExcelQueue(this).headIn("isExport", true).export("FrmCashJournal", "FrmCashJournal.exportDetail");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is left entirely to the default handler, which routes execute and
        // exportDetail by funcId.
        return super.callDefault(funcId);
    }
}
