/*
 * Checks the maintenance of three statements (cash flow, balance sheet and profit), partly through
 * local service calls made by call and partly through forms fetched with the FormClient. Services
 * are named by string and answer with a ServiceSign, whose dataOut, message and isOk the tests
 * read. Tests that append or edit first run the matching search and ignore its result, so each
 * change applies to a statement that search has already returned. The default lines the tests
 * expect appear in that search.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 现金流量维护, 资产负债表维护, 利润表维护: a book starts from the default statements and edits their lines. */
class FrmCashFlowTest {
    /**
     * Each test gets its own client, since JUnit 5 builds a new instance of the class for every
     * test method by default.
     */
    private final FormClient web = FormClient.start();

    /**
     * Opens an AppSession for this one local call and closes it on return; the returned
     * ServiceSign already holds the answer, so callers read dataOut, message or isOk after the
     * session is gone.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aCashFlowLineIsAddedAfterTheDefaultOnesAndMoved() {
        // The form page must already list a default cash-flow line before any service call here.
        assertTrue(web.get("FrmCashFlow").body().contains("销售产成品、商品、提供劳务收到的现金"));
        // The full list is read before the append, so that its size gives the expected position of
        // the new line.
        DataSet all = call("SvrCashFlow.search", new DataRow()).dataOut();
        assertTrue(all.size() >= 23);
        // A fresh name lets the search by SearchText_ below pick out just this line.
        String name = FormClient.uniqueCode("流量");
        ServiceSign svr = call("SvrCashFlow.append", DataRow.of("Name_", name, "CollectBranch_", 1, "CashFormula_", ""));
        assertTrue(svr.isOk(), svr.message());
        DataSet line = call("SvrCashFlow.search", DataRow.of("SearchText_", name)).dataOut();
        String code = line.getString("Code_");
        // A new line goes after all existing ones: if the list had 23 lines, the new line's It_ is
        // 24.
        assertEquals(all.size() + 1, line.getInt("It_"));

        // Moves the line to the top by sending It_ 1 along with every other field as read back,
        // RowNo_ included, so that only the position changes.
        assertTrue(call("SvrCashFlow.modify", DataRow.of("Code_", code, "Name_", name, "It_", 1, "RowNo_",
                line.getString("RowNo_"), "CashFormula_", "", "CollectBranch_", 1)).isOk());
        assertEquals(1, call("SvrCashFlow.search", DataRow.of("Code_", code)).dataOut().getInt("It_"));
        // collectBranch answers with the CollectBranch_ value it was given, here 1.
        assertEquals(1, call("SvrCashFlow.collectBranch", DataRow.of("CollectBranch_", 1)).dataOut().getInt("CollectBranch_"));
    }

    @Test
    void badFormulasAndPositionsAreRefused() {
        call("SvrCashFlow.search", new DataRow());
        // An empty CashFormula_ is accepted in the append above, so the refusal here comes from
        // the missing Name_ alone.
        assertEquals("现金流量名称不允许为空！", call("SvrCashFlow.append", DataRow.of("CashFormula_", "")).message());
        // The message quotes only the leading xy of the formula, not the row(#1) part that
        // follows.
        assertEquals("现金流量公式格式错误: xy", call("SvrCashFlow.append", DataRow.of("Name_", "X", "CashFormula_", "xy+row(#1)")).message());
        // The existing line A001 is read back so that the modify resends its own name and RowNo_,
        // leaving It_ 0 as the only bad value; the message ends with that value.
        DataSet first = call("SvrCashFlow.search", DataRow.of("Code_", "A001")).dataOut();
        assertEquals("序不能为0或负数 0", call("SvrCashFlow.modify", DataRow.of("Code_", "A001", "Name_", first.getString("Name_"),
                "It_", 0, "RowNo_", first.getString("RowNo_"), "CashFormula_", "")).message());
    }

    @Test
    void theBalanceSheetStartsFromItsDefaultsWithTheTotalsLast() {
        DataSet sheet = call("SvrAssetsFormula.search", new DataRow()).dataOut();
        // Each row carries one line of each side, AccName1_ on the left and AccName2_ on the
        // right; locate moves the cursor to the matching row, which the next check reads.
        assertTrue(sheet.locate("AccName1_", "流动资产："));
        assertEquals("流动负债：", sheet.getString("AccName2_"), "the right side starts on the first row");
        // The last row holds the right side's grand total.
        sheet.last();
        assertEquals("负债和所有者权益总计", sheet.getString("AccName2_"));
    }

    @Test
    void aBalanceSheetLineMovedToTheOtherSideGoesAfterItsLastRow() {
        call("SvrAssetsFormula.search", new DataRow());
        String name = FormClient.uniqueCode("资产");
        // Type_ 0 puts the line on the left side, where another test finds it under AccName1_.
        assertTrue(call("SvrAssetsFormula.append", DataRow.of("AccName_", name, "Formula_", "ac(1001)", "Display_", true, "Type_", 0)).isOk());
        DataSet rows = call("SvrAssetsFormula.searchDialog", new DataRow()).dataOut();
        // Taken before the move: the largest It_ among Type_ 1 rows, or 1 when there are none;
        // with Type_ 1 rows up to It_ 30, for example, the moved line is expected at 31.
        int maxIt = rows.records().stream().filter(r -> r.getInt("Type_") == 1).mapToInt(r -> r.getInt("It_")).max().orElse(1);
        assertTrue(rows.locate("AccName_", name));
        // Switching Type_ to 1 with It_ 1 does not place the line first: the check below expects
        // it after the last row of that side.
        assertTrue(call("SvrAssetsFormula.modify", DataRow.of("RowNo_", rows.getString("RowNo_"), "AccName_", name,
                "Formula_", "ac(1001)", "Display_", true, "Type_", 1, "It_", 1)).isOk());
        rows = call("SvrAssetsFormula.searchDialog", new DataRow()).dataOut();
        assertTrue(rows.locate("AccName_", name));
        assertEquals(maxIt + 1, rows.getInt("It_"));
    }

    @Test
    void theProfitStatementStartsFromItsDefaults() {
        DataSet profit = call("SvrProfitStatementMaintain.search", new DataRow()).dataOut();
        // On failure, the whole dataset is printed as the message.
        assertTrue(profit.locate("Name_", "四、净利润"), profit.toString());
    }
    @Test
    void aBalanceSheetLineAndAProfitLineAreAdded() {
        call("SvrAssetsFormula.search", new DataRow());
        String name = FormClient.uniqueCode("资产");
        ServiceSign svr = call("SvrAssetsFormula.append", DataRow.of("AccName_", name, "Formula_", "ac(1001)", "Display_", true, "Type_", 0));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(call("SvrAssetsFormula.search", new DataRow()).dataOut().locate("AccName1_", name));
        // A bare xx formula is refused, and the message quotes it in full.
        assertEquals("资产负债公式格式错误: xx", call("SvrAssetsFormula.append", DataRow.of("AccName_", "X", "Formula_", "xx", "Type_", 0)).message());

        call("SvrProfitStatementMaintain.search", new DataRow());
        name = FormClient.uniqueCode("利润");
        svr = call("SvrProfitStatementMaintain.append", DataRow.of("Name_", name, "Formula_", "ac(5001)", "Display_", true));
        assertTrue(svr.isOk(), svr.message());
        assertTrue(call("SvrProfitStatementMaintain.search", new DataRow()).dataOut().locate("Name_", name));
    }

    /** A statement line's formula is changed on its form (a bad one refused), then the defaults come back; both export. */
    @Test
    void statementLinesAreEditedOnTheirFormsAndReset() {
        call("SvrAssetsFormula.search", new DataRow());
        // The form save posts every field with opera save; the result shows on the modify page
        // fetched next, which carries both the message and the stored formula between > and <.
        web.post("FrmAssetsFormula.modify", "opera", "save", "RowNo_", "2", "AccName_", "货币资金", "It_", "2",
                "Formula_", "ac(1001)", "Type_", "0", "Display_", "true");
        String page = web.get("FrmAssetsFormula.modify", "RowNo_", "2").body();
        assertTrue(page.contains("操作成功！") && page.contains(">ac(1001)<"), page);
        // ac(9 lacks its closing bracket; unlike the cash-flow message, this one quotes the whole
        // formula.
        web.post("FrmAssetsFormula.modify", "opera", "save", "RowNo_", "2", "AccName_", "货币资金", "It_", "2",
                "Formula_", "ac(9", "Type_", "0", "Display_", "true");
        assertEquals("资产负债公式格式错误: ac(9", FormClient.message(web.get("FrmAssetsFormula.modify", "RowNo_", "2").body()));
        // reload restores the default balance-sheet lines, so the row edited above gets its
        // default formula back, as the next check shows.
        web.get("FrmAssetsFormula.reload");
        assertEquals("恢复默认成功！", FormClient.message(web.get("FrmAssetsFormula").body()));
        assertTrue(web.get("FrmAssetsFormula.modify", "RowNo_", "2").body().contains(">=ac(1001)+ac(1002)+ac(1012)<"));

        // Row 100 is the profit line named 一、营业收入; the change is checked through the service
        // search rather than the page.
        web.post("FrmProfitStatementMaintain.modify", "opera", "save", "RowNo_", "100", "Name_", "一、营业收入",
                "Formula_", "ac(6001)", "Display_", "true");
        assertTrue(call("SvrProfitStatementMaintain.search", DataRow.of("SearchText_", "营业收入")).dataOut()
                .locate("Formula_", "ac(6001)"));
        // importNew puts the default profit lines back, and the list page then shows their
        // formulas.
        web.get("FrmProfitStatementMaintain.importNew");
        assertTrue(web.get("FrmProfitStatementMaintain").body().contains("=ac(5001)+ac(5051)"));
        // Export runs the search service named in the service parameter and answers as an Excel
        // sheet; a missing header becomes an empty string and fails the check.
        assertEquals("application/vnd.ms-excel;charset=UTF-8", web.get("FrmProfitStatementMaintain.export", "service",
                "SvrProfitStatementMaintain.search").headers().firstValue("Content-Type").orElse(""));
    }
}
