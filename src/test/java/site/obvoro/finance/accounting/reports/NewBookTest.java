package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.call;
import static site.obvoro.finance.accounting.reports.ReportBook.line;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/**
 * The book of a new user in this month: 现金 and 银行 (debit), 收入 (credit, 损益), 管理费用 (损益) with a child made
 * on 会计科目维护; an item, an object, two cash flow items. V1 Dr 现金 1000 (cash flow 1) / Cr 收入 600 (item) and
 * 400 (object; a line takes an item or an object), V2 Dr 管理费用's child 300 (item) / Cr 银行 300 (object, cash flow 1), both confirmed; V3 Dr 管理费用's child 50 / Cr 现金 50, a draft.
 * By hand: 现金 +1000, 银行 -300, 收入 Cr 1000, 管理费用 Dr 300, profit 700.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewBookTest {
    /** The first of this month: a month that 损益结转 can carry (not after today). */
    private static final String DATE = new FastDate().toMonthBof().toString(), YM = DATE.replace("-", "").substring(0, 6);
    private static String cash, bank, income, admin, office, item, obj, v2;
    private static String[] flow1, flow2;
    private final FormClient web = FormClient.start();

    @BeforeAll
    static void book() {
        // A static method runs before any instance exists, so the web field is not built yet and a
        // client is started here before the services are called.
        FormClient.start();
        // Four codes in a row: code to code+3 are 现金, 银行, 收入 and 管理费用, so range() from cash to
        // admin covers all four and their children.
        int code = ReportBook.freeCodes(4);
        cash = ReportBook.account(code, "现金", false, false);
        bank = ReportBook.account(code + 1, "银行", false, false);
        income = ReportBook.account(code + 2, "收入", true, true);
        admin = ReportBook.account(code + 3, "管理费用", false, true);
        // Vouchers go only to this child, so 管理费用's figures on the reports come from it counting
        // on its parent.
        office = ReportBook.child(admin, "办公费");
        String name = FormClient.uniqueCode("项目");
        call("SvrAccountingItem.append", DataRow.of("name_", name));
        // The item's code is read back by searching its unique name.
        item = call("SvrAccountingItem.search", DataRow.of("SearchText_", name)).dataOut().getString("code_");
        obj = FormClient.uniqueCode("B");
        assertTrue(call("SvrAccountingObj.append", DataRow.of("code_", obj, "obj_type_", 0)).isOk());
        // The object's code is read back from search rather than kept as given.
        obj = call("SvrAccountingObj.search", DataRow.of("SearchText_", obj)).dataOut().getString("code_");
        // flow1 (流入) is used by V1 and V2; flow2 is on no line until test 3, so its amounts start
        // at 0.
        flow1 = cashFlow(1);
        flow2 = cashFlow(0);
        // Balanced: Dr 1000 = Cr 600 + 400. 收入 is split so the item book shows 600 and the object
        // book 400.
        ReportBook.voucher(DATE, "V1", true, 0, line(cash, false, 1000, "", "", flow1[0]),
                line(income, true, 600, item, "", ""), line(income, true, 400, "", obj, ""));
        // The number is kept because test 3 edits this voucher's second line.
        v2 = ReportBook.voucher(DATE, "V2", true, 0, line(office, false, 300, item, "", ""),
                line(bank, true, 300, "", obj, flow1[0]));
        // Left unconfirmed: posted reports leave it out; with IsPosting true it adds 50 to 管理费用
        // and to the totals.
        ReportBook.voucher(DATE, "V3", false, 0, line(office, false, 50, "", "", ""), line(cash, true, 50, "", "", ""));
    }

    /** A new cash flow item (现金流量维护) of the branch (1 = 流入): its code and name. */
    private static String[] cashFlow(int branch) {
        call("SvrCashFlow.search", new DataRow());
        String name = FormClient.uniqueCode("流量");
        assertTrue(call("SvrCashFlow.append", DataRow.of("Name_", name, "CollectBranch_", branch, "CashFormula_", "")).isOk());
        // The code goes on voucher lines; the name finds the row on 现金流量报表.
        return new String[] { call("SvrCashFlow.search", DataRow.of("SearchText_", name)).dataOut().getString("Code_"), name };
    }

    /** The codes of the book's first-level accounts (in a row): the range of the reports. */
    private static DataRow range() {
        return DataRow.of("StartCode_", cash, "EndCode_", admin);
    }

    /** 科目余额表 (balanced at 1300 / 1300, the draft left out) and 试算平衡表: a voucher on a child account counts on its parent. */
    @Test
    @Order(1)
    void theBalancesOfTheAccountsAddUpOnTheParents() {
        // Level 8 shows the child rows as well. The totals are V1's 1000 plus V2's 300 on each
        // side, with V3 left out.
        DataSet rows = call("SvrAccBookAll.search", range().setValue("StartYM_", YM).setValue("EndYM_", YM)
                .setValue("level", 8)).dataOut();
        assertTrue(rows.locate("Code_", admin));
        assertEquals(300, rows.getDouble("DrAmount_"));
        assertEquals(300, rows.getDouble("EndDrAmount_"));
        assertTrue(rows.locate("Code_", office));
        assertEquals(300, rows.getDouble("EndDrAmount_"));
        assertTrue(rows.locate("Code_", bank));
        assertEquals(300, rows.getDouble("EndCrAmount_"));
        // The last row is the 合计 row.
        rows.last();
        assertEquals("合计", rows.getString("Name_"));
        assertEquals(1300, rows.getDouble("DrAmount_"));
        assertEquals(1300, rows.getDouble("CrAmount_"));
        assertEquals(1300, rows.getDouble("EndDrAmount_"));
        assertEquals(1300, rows.getDouble("EndCrAmount_"));

        // 包含未过账凭证 as the page sends its 否
        java.util.regex.Matcher no = java.util.regex.Pattern.compile("name='IsPosting'><option value='([^']*)'[^>]*>否")
                .matcher(web.get("FrmAccBookAll").body());
        assertTrue(no.find());
        String page = web.get("FrmAccBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", cash, "EndCode_", admin,
                "level", "8", "IsPosting", no.group(1)).body();
        // The page prints amounts with thousands separators, such as 1,300.
        assertTrue(ReportBook.row(page, admin).endsWith(" 300 0 300 0 300 0 "), page);
        assertTrue(ReportBook.row(page, "合计").endsWith(" 1,300 1,300 1,300 1,300 1,300 1,300 "), page);
        // 试算平衡表 also counts the child's 300 on 管理费用.
        rows = call("SvrTrialBalanceSurface.search", DataRow.of("YM_", YM)).dataOut();
        assertTrue(rows.locate("Code_", admin));
        assertEquals(300, rows.getDouble("DrAmount_"));
        assertEquals(300, rows.getDouble("EndAmount_"));
    }

    /** 科目余额表 with 包含未过账凭证: a draft on a child account counts on its parent (a level adds 4 digits to the code). */
    @Test
    @Order(1)
    void aDraftOnAChildAccountCountsOnItsParent() {
        // Both tests carry Order 1. Neither changes data, so their relative order does not matter.
        String page = web.get("FrmAccBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", cash, "EndCode_", admin,
                "level", "8", "IsPosting", "true").body();
        // 300 posted plus 50 in the draft gives 350.
        assertTrue(ReportBook.row(page, admin).endsWith(" 350 0 350 0 350 0 "), page);
        assertTrue(ReportBook.row(page, "合计").endsWith(" 1,350 1,350 1,350 1,350 1,300 1,300 "), page);
    }

    /** 项目/对象科目余额表 and 总分类帐: the item's or object's balance of a credit account stands on the credit side. */
    @Test
    @Order(2)
    void theItemAndObjectBooksKeepTheSideOfTheAccount() {
        // The item sits on 收入's 600 line of V1 and on the child's 300 line of V2.
        String page = web.get("FrmItemBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", cash, "EndCode_", admin,
                "ItemCode_", item).body();
        assertTrue(ReportBook.row(page, income).endsWith(" 0 600 0 600 0 600 "), page);
        assertTrue(ReportBook.row(page, admin).endsWith(" 300 0 300 0 300 0 "), page);
        // The object sits on 收入's 400 line of V1 and on 银行's 300 line of V2.
        page = web.get("FrmObjBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", cash, "EndCode_", admin,
                "ObjCode_", obj).body();
        assertTrue(ReportBook.row(page, income).endsWith(" 0 400 0 400 0 400 "), page);
        assertTrue(ReportBook.row(page, bank).endsWith(" 0 300 0 300 0 300 "), page);

        // StartCode_ and EndCode_ are both 收入, so only that account is listed; its last row holds
        // the balance.
        DataSet rows = call("SvrItemGeneralIedger.search", DataRow.of("YM_", YM, "ItemCode_", item, "StartCode_", income,
                "EndCode_", income)).dataOut();
        rows.last();
        assertEquals("贷", rows.getString("DrCr_"));
        assertEquals(600, rows.getDouble("Amount_"));
        rows = call("SvrObjGeneralIedger.search", DataRow.of("YM_", YM, "ObjCode_", obj, "StartCode_", income,
                "EndCode_", income)).dataOut();
        rows.last();
        assertEquals(400, rows.getDouble("Amount_"));
    }

    /** 会计凭证维护: a cash flow item set on a confirmed line is posted (现金流量报表, an outflow paid from the bank as paid), and undoing the voucher takes it out. */
    @Test
    @Order(3)
    void aCashFlowItemSetOnAConfirmedLineIsPosted() {
        // The first amount is 700 = 1000 in from V1 less 300 out from V2; the amount for the year
        // before is 0.
        assertEquals(" 700 0 ", flowAmounts(flow1[1]));
        DataSet lines = new DataSet();
        lines.append().setValue("tb_no_id_", v2 + "-1-2").setValue("cash_code_", flow2[0]).setValue("obj_code_", obj);
        assertTrue(web.post("FrmAccountingVoucher.saveData", "data", lines.json()).body().contains("保存成功"));
        assertEquals(" 300 0 ", flowAmounts(flow2[1]));
        // Status 0 takes V2 back to a draft. Its 300 leaves flow2, and flow1 goes back to V1's
        // 1000.
        assertTrue(call("TAppAccBook.update_status", DataRow.of("TBNo_", v2, "It_", 1, "Status_", 0)).isOk());
        assertEquals(" 0 0 ", flowAmounts(flow2[1]));
        assertEquals(" 1000 0 ", flowAmounts(flow1[1]));
        // V2 is confirmed again because test 4 still counts its 300.
        assertTrue(call("TAppAccBook.update_status", DataRow.of("TBNo_", v2, "It_", 1, "Status_", 1)).isOk());
    }

    /** The amounts of the month and of the month a year before of the cash flow item on 现金流量报表. */
    private String flowAmounts(String name) {
        String row = ReportBook.row(web.get("FrmCashFlowAmount", "submit", "1", "YM_", YM).body(), name);
        // What follows the name is the two amounts.
        return row.substring(row.indexOf(name) + name.length());
    }

    /** 本期利润表 gives income, expense and profit of the month before and after 损益结转; 本年利润表 keeps them after it. */
    @Test
    @Order(4)
    void theProfitOfTheMonthStaysAfterTheCarry() {
        call("SvrProfitStatementMaintain.search", new DataRow());
        // The profit row refers to the income and expense rows by their row numbers.
        String[] in = statementRow("收入", "ac(" + income + ")"), out = statementRow("费用", "ac(" + admin + ")");
        String[] profit = statementRow("利润", "=row(#" + in[0] + ")-row(#" + out[0] + ")");
        // The same figures are expected before the carry (pass 0) and after it (pass 1).
        for (int carried = 0; carried < 2; carried++) {
            String page = web.get("FrmProfitStatement", "submit", "1", "YM_", YM).body();
            assertTrue(ReportBook.row(page, in[1]).endsWith(" 1000.00 1000.00 "), page);
            assertTrue(ReportBook.row(page, out[1]).endsWith(" 300.00 300.00 "), page);
            assertTrue(ReportBook.row(page, profit[1]).endsWith(" 700.00 700.00 "), page);
            if (carried == 0) {
                // The result is not checked, so an existing 4103 does not stop the test.
                call("TAppAccType2.Append", DataRow.of("Code_", "4103", "Name_", "本年利润", "DrCr_", true, "Type_", 2));
                // A 302 redirect is what the carry's post returns here.
                assertEquals(302, web.post("FrmProfitLossCarry", "submit", "submit", "YM_", YM, "opera", "add").statusCode());
            }
        }
        // Level 4 shows only first-level accounts. After the carry, 收入's end balance is zero,
        // printed as "-0 0".
        assertTrue(ReportBook.row(web.get("FrmAccBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", income,
                "EndCode_", income, "level", "4").body(), income).endsWith(" 1,000 1,000 1,000 1,000 -0 0 "));
        DataSet rows = call("TAppAccType2.Search", DataRow.of("YM_", YM, "AccCode_", "")).dataOut(); // 本年利润表2008版
        assertTrue(rows.locate("AccCode_", income));
        // A credit balance comes out negative: -1000.
        assertEquals(-1000, rows.getDouble("EndAmount_"));
        assertTrue(rows.locate("AccCode_", admin));
        assertEquals(300, rows.getDouble("EndAmount_"));
    }

    /** 科目余额表 with 辅助核算: the item's row under an account of 辅助核算管控 opens 项目科目明细帐 (an item code starts with "P"). */
    @Test
    void theRowOfAnItemOpensTheItemLedger() {
        // This test has no @Order, so it runs after the ordered tests.
        String acc = call("TAppAccType2.Append", DataRow.of("Code_", String.valueOf(ReportBook.freeCodes(1)), "Name_", "项目收入",
                "DrCr_", true, "AssistControl_", true, "ItemCalculate_", true)).dataOut().head().getString("Code_");
        // Balanced 80 / 80 on one account; only the credit line carries the item.
        ReportBook.voucher(DATE, "项目", true, 0, line(acc, false, 80, "", "", ""), line(acc, true, 80, item, "", ""));
        String page = web.get("FrmAccBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", acc, "EndCode_", acc,
                "level", "4", "IsObj", "true").body();
        // The link's code is the account code, a hyphen, then the item code.
        assertTrue(page.contains("FrmItemSubsidiaryLedger?Code_=" + acc + "-" + item), page);
    }

    /** A new row of 利润表维护 of the formula: its row number and name. */
    private static String[] statementRow(String name, String formula) {
        // The unique name lets the new row be found again.
        String unique = FormClient.uniqueCode(name);
        assertTrue(call("SvrProfitStatementMaintain.append", DataRow.of("Name_", unique, "Formula_", formula, "Display_", true)).isOk());
        DataSet rows = call("SvrProfitStatementMaintain.search", new DataRow()).dataOut();
        assertTrue(rows.locate("Name_", unique));
        // RowNo_ is given by the service, so it is read back after the search.
        return new String[] { rows.getString("RowNo_"), unique };
    }
}
