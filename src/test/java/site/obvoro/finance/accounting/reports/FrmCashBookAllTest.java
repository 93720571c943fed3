/*
 * Checks the cash flow account balance report. A cash flow item is created, one voucher of 80 is
 * booked against it, and the test reads the totals at the top level, under a parent account, in
 * the following month, and as voucher detail. Reads go through SvrCashBookAll, called via
 * ReportBook.call, and through the FrmCashBookAll pages. The item's code is looked up by its name
 * after the append, and the later queries depend on that code.
 */
package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;
import static site.obvoro.finance.accounting.reports.ReportBook.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 现金流量科目余额表: the balances of the accounts by cash flow item, and the voucher lines behind one. */
class FrmCashBookAllTest {
    /**
     * Each test method gets its own instance and client.
     */
    private final FormClient web = FormClient.start();

    @Test
    void theLinesOfACashFlowItemAddUpByAccount() {
        // The result of this search with an empty head is not used.
        call("SvrCashFlow.search", new DataRow());
        String name = FormClient.uniqueCode("流量");
        assertTrue(call("SvrCashFlow.append", DataRow.of("Name_", name, "CollectBranch_", 1, "CashFormula_", "")).isOk());
        // The new item's code is found by searching for its name, and the queries below are keyed
        // on it.
        String flow = call("SvrCashFlow.search", DataRow.of("SearchText_", name)).dataOut().getString("Code_");
        String cash = ReportBook.account("现金", false), income = ReportBook.account("收入", true);
        String till = ReportBook.child(cash, "前台");
        // One voucher of 80 debits the till, which sits under cash, and credits income, tagged
        // with the new flow item.
        String tbNo = ReportBook.voucher(YEAR + "-04-08", "收现", till, income, 80, flow, true);
        String ym = YEAR + "04";

        DataSet rows = call("SvrCashBookAll.search", DataRow.of("ym_", ym, "code_", flow, "level_", 0)).dataOut();
        // The three rows are cash, income and a total row.
        assertEquals(3, rows.size());
        assertTrue(rows.locate("acc_code_", cash));
        assertEquals(name, rows.getString("name_"));
        assertEquals(80, rows.getDouble("dr_amount_"));
        assertEquals(80, rows.getDouble("end_amount_"));
        // cash has one sub-account, the till, which is what children_ counts here.
        assertEquals(1, rows.getInt("children_"));
        assertTrue(rows.locate("acc_code_", income));
        // On the credit side income shows 80 as cr_amount_, and it still ends at 80.
        assertEquals(80, rows.getDouble("cr_amount_"));
        assertEquals(80, rows.getDouble("end_amount_"));
        rows.last();
        assertEquals("合计", rows.getString("name_"));
        assertEquals(80, rows.getDouble("dr_amount_"));

        // With root_code_ set, the rows are the parent's sub-accounts, with the till first.
        rows = call("SvrCashBookAll.search", DataRow.of("ym_", ym, "code_", flow, "root_code_", cash)).dataOut();
        rows.first();
        assertEquals(till, rows.getString("acc_code_"));
        // the next month opens with the balance
        rows = call("SvrCashBookAll.search", DataRow.of("ym_", YEAR + "05", "code_", flow, "root_code_", cash)).dataOut();
        rows.first();
        // In May the April end of 80 becomes the opening, and no new debit is booked.
        assertEquals(80, rows.getDouble("init_amount_"));
        assertEquals(0, rows.getDouble("dr_amount_"));

        // The detail lists the single voucher line behind cash for this item and month.
        rows = call("SvrCashBookAll.queryDetails", DataRow.of("ym_", ym, "cash_code_", flow, "acc_code_", cash)).dataOut();
        assertEquals(1, rows.size());
        rows.first();
        assertEquals(tbNo, rows.getString("tb_no_"));
        assertEquals(80, rows.getDouble("amount_"));

        assertTrue(web.get("FrmCashBookAll", "submit", "search", "ym_", ym, "code_", flow).body().contains(name));
        assertTrue(web.get("FrmCashBookAll.queryDetails", "ym_", ym, "cash_code_", flow, "acc_code_", cash).body().contains(tbNo));
    }

    @Test
    void aMonthIsRequired() {
        // The month is checked first: only level_ is given here.
        assertEquals("查询年月不允许为空！", call("SvrCashBookAll.search", DataRow.of("level_", 0)).message());
        // A month is given but no cash flow code, so that is the refusal.
        assertEquals("现金流量代码不允许为空！", call("SvrCashBookAll.queryDetails", DataRow.of("ym_", YEAR + "01")).message());
    }
}
