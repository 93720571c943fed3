/*
 * Shows cash-flow account balances for one year-month as a grid you can drill into, plus a voucher
 * detail page. execute reads the year-month, the cash-flow item and an optional account code. It
 * turns the account code into either a root_code_ filter or level_ 0, and sends that row to the
 * search service. Rows that have child accounts link back to execute with rootCode set, which
 * moves one level down. The ending balance of each row except the total row links to queryDetails,
 * which forwards ym_, cash_code_ and acc_code_ from the request to the details service. Both pages
 * show only the service message when a call fails.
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TAcc", name = "现金流量科目余额表", group = MenuGroupEnum.管理报表)
@Description("现金流量科目余额查询")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "周明", date = "2023-11-22")
public class FrmCashBookAll extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金流量科目余额表");
        // The buffer is keyed by user code and form name. Try-with-resources closes it on both the
        // normal path and the early return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCashBookAll")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCashBookAll");
            StringField fdYM = new StringField(search, "查询年月", "ym_");
            fdYM.setDialog(DialogConfig.showYMDialog()).setRequired(true);
            // The year-month defaults to the current month. readAll below may replace it with the
            // submitted value.
            search.current().setValue(fdYM.getField(), new FastDate().getYearMonth());
            CodeNameField fdAccCodeEnter = new CodeNameField(search, "现金流量名称", "code_");
            // The cash-flow item can be chosen only through showCashFlowDialog, because the text
            // box is read-only.
            fdAccCodeEnter.setDialog("showCashFlowDialog");
            fdAccCodeEnter.setReadonly(true);

            StringField fdRootCode = new StringField(search, "会计科目", "rootCode");
            fdRootCode.setPlaceholder("为空=所有一级科目");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataRow current = search.current();
            String rootCode = current.getString("rootCode");
            // A non-empty rootCode narrows the search to accounts under that code. An empty one
            // sends level_ 0 instead, so exactly one of the two keys reaches the service.
            if (!"".equals(rootCode)) {
                current.setValue("root_code_", rootCode);
            } else {
                current.setValue("level_", 0);
            }
            // 查询服务
            ServiceSign svr = FinanceServices.SvrCashBookAll.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "现金流量名称", "name_", 8).setShortName("");
            AbstractField col2 = new StringField(grid, "科目名称", "acc_name_", 6).setShortName("");
            // Only rows whose children_ is above zero get a link. The link reopens this form with
            // rootCode set to the row's acc_code_, and the branch above turns that into
            // root_code_, so each click goes down one level. Rows with no children show plain
            // text.
            col2.createUrl((record, html) -> {
                if (record.getInt("children_") > 0) {
                    html.setSite("FrmCashBookAll");
                    html.putParam("rootCode", record.getString("acc_code_"));
                }
            });
            AbstractField col3 = new DoubleField(grid, "期初余额", "init_amount_", 6).setFormat("#,##0.##");
            AbstractField col4 = new DoubleField(grid, "借方发生额", "dr_amount_", 6).setFormat("#,##0.##");
            AbstractField col5 = new DoubleField(grid, "贷方发生额", "cr_amount_", 6).setFormat("#,##0.##");
            AbstractField col6 = new DoubleField(grid, "期末余额", "end_amount_", 6).setFormat("#,##0.##");
            // The row whose name_ is "合计" gets no link. Every other row opens queryDetails with
            // the row's cash and account codes. ym_ is read from current when the cell renders,
            // after readAll has filled it.
            col6.createUrl((record, html) -> {
                if (!"合计".equals(record.getString("name_"))) {
                    html.setSite("FrmCashBookAll.queryDetails");
                    html.putParam("ym_", current.getString("ym_"));
                    html.putParam("cash_code_", record.getString("cash_code_"));
                    html.putParam("acc_code_", record.getString("acc_code_"));
                }
            });
            // On phones the columns are regrouped: the row number on its own line, then four table
            // lines pairing name with account, opening balance alone, debit with credit, and
            // ending balance alone.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * This page is reached from the ending-balance links built in execute. The header menu leads
     * back to the balance form.
     */
    public IPage queryDetails() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCashBookAll", "现金流量科目余额查询");
        header.setPageTitle("凭证明细查询");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCashBookAll.queryDetails")) {
            DataRow dataRow = new DataRow();
            // The three request parameters are copied unchanged into the service input, with no
            // form or buffer involved.
            dataRow.setValue("ym_", getRequest().getParameter("ym_"));
            dataRow.setValue("cash_code_", getRequest().getParameter("cash_code_"));
            dataRow.setValue("acc_code_", getRequest().getParameter("acc_code_"));
            // 查询服务
            ServiceSign svr = FinanceServices.SvrCashBookAll.queryDetails.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "日期", "tb_date_", 4).setShortName("");
            AbstractField col2 = new StringField(grid, "摘要", "desc_", 6);
            AbstractField col3 = new StringField(grid, "凭证单号", "tb_no_", 6);
            // The voucher link joins tb_no_ and p_it_ with a hyphen, so "V001" and "3" give
            // "V001-3".
            col3.createUrl((record, html) -> {
                html.setSite("TFrmAccBook.modify");
                html.putParam("tbNo", record.getString("tb_no_") + "-" + record.getString("p_it_"));
            });
            AbstractField col4 = new StringField(grid, "科目代码", "acc_code_", 4).setShortName("");
            AbstractField col5 = new StringField(grid, "科目名称", "name_", 8).setShortName("");
            AbstractField col6 = new DoubleField(grid, "借方发生额", "dr_amount_", 8).setFormat("#,##0.##");
            AbstractField col7 = new DoubleField(grid, "贷方发生额", "cr_amount_", 6).setFormat("#,##0.##");
            AbstractField col8 = new DoubleField(grid, "余额", "amount_", 6).setFormat("#,##0.##");
            // The phone layout puts the row number on its own line, then pairs the remaining eight
            // columns two per table line in declaration order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Hands every function id to callDefault unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
