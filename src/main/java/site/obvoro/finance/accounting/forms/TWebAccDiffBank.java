/*
 * Shows, for a chosen year-month, how each bank account's opening and closing balances compare
 * with the general ledger, and lets the user drill into one bank's documents. execute builds a
 * search form whose values are kept in a per-user memory buffer named "TWebAccDiffBank", calls
 * bankAccDiffCheck and lists one row per bank with a link to detail. detail opens the same buffer
 * and calls bankAccDiffDetailCheck for one bank. The detail link carries only bankCode, so detail
 * reads the year-month through that shared buffer rather than from the link.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "银行账与总账比较", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report")
@Component
@Scope("prototype")
public class TWebAccDiffBank extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("银行账与总账比较");

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDiffBank");
        try {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffBank");
            // 0. 查询条件：统计年月，是否仅查看有差异的数据
            StringField fdYM = new StringField(search, "统计年月", "YM_");
            fdYM.setRequired(true);
            fdYM.setPlaceholder("yyyyMM");
            // The pattern accepts exactly six digits, four for the year followed by two for the
            // month, matching the yyyyMM placeholder.
            fdYM.setPattern("\\d{4}\\d{2}");
            fdYM.setDialog(DialogConfig.showYMDialog());
            fdYM.setAutofocus(true);
            // Defaults to the current year-month, and the diff-only flag below defaults to false.
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());

            BooleanField fdDiff = new BooleanField(search, "仅显示有差异的数据", "Diff_");
            search.current().setValue(fdDiff.getField(), false);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Runs after every field and default is defined; fdYM and fdDiff are read only after
            // this call, so their values come from this step.
            search.readAll();

            // 1. 查询数据
            var svr = FinanceServices.TAppBankAccDiffCheck.bankAccDiffCheck.callLocal(this, DataRow.of("YM_", fdYM.getString(), "Diff_", fdDiff.getBoolean()));
            // On failure the page carries only the service message and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 2. 显示DataGrid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "银行名称 ", "BankCode_");
            // An empty short name hides this column's label in the compact layout.
            col1.setShortName("");
            var col2 = new DoubleField(grid, "银行期初 ", "BankInitAmount_");
            var col3 = new DoubleField(grid, "总账期初 ", "AccInitAmount_");
            var col4 = new DoubleField(grid, "期初差异 ", "DiffInitAmount_");
            var col5 = new DoubleField(grid, "银行期末 ", "BankEndAmount_");
            var col6 = new DoubleField(grid, "总账期末 ", "AccEndAmount_");
            var col7 = new DoubleField(grid, "期末差异 ", "DiffEndAmount_");
            var opera = new OperaField(grid);
            opera.setValue("明细");
            opera.setShortName("");
            // Each row links to TWebAccDiffBank.detail with that row's BankCode_ as the bankCode
            // parameter.
            opera.createUrl((record, url) -> {
                url.setSite("TWebAccDiffBank.detail");
                url.putParam("bankCode", record.getString("BankCode_"));
            });

            // Phones get a stacked layout with the bank and link on the first line and each amount
            // on its own table line; other clients use the grid's plain column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        } finally {
            // Closed in finally, so the buffer is released on the early failure return as well.
            buff.close();
        }

        return jspPage;
    }

    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu leads back to the summary page.
        header.addLeftMenu("TWebAccDiffBank", "银行账与总账比较");
        header.setPageTitle("银行账明细对比");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("银行账明细对比");

        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebAccDiffBank");
        try {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffBank.detail");

            // The detail search offers only the diff-only flag, again defaulting to false; the
            // year-month cannot be changed here.
            BooleanField fdDiff = new BooleanField(search, "仅显示有差异的数据", "Diff_");
            search.current().setValue(fdDiff.getField(), false);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 1. 查询数据
            String YM = jspPage.getValue(buff, "YM_");
            String bankCode = jspPage.getValue(buff, "bankCode");
            // The bank code is shown in the help panel so the user can see which bank the rows
            // belong to.
            section.addLine(String.format("银行名称：%s", bankCode));
            var svr = FinanceServices.TAppBankAccDiffCheck.bankAccDiffDetailCheck.callLocal(this,
                    DataRow.of("YM_", YM, "BankCode_", bankCode, "Diff_", fdDiff.getBoolean()));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 2. 显示DataGrid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "单号 ", "TBNo_");
            col1.setShortName("");
            var col2 = new DoubleField(grid, "银行发生额 ", "BankAmount_");
            var col3 = new DoubleField(grid, "总账发生额 ", "AccAmount_");
            var col4 = new DoubleField(grid, "差异 ", "DiffAmount_");

            // Phone layout puts the document link on the first line and each amount on its own
            // line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        } finally {
            buff.close();
        }

        return jspPage;
    }

    /**
     * Dispatch of the requested function id is left entirely to the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
