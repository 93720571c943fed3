/*
 * Uploads a two-line expense sheet through the ExcelUpload helpers, with a department appended for
 * the test and a new bank account from BankTestData. It then reads the saved head and body rows of
 * the resulting slip by SQL.
 */
package site.obvoro.finance.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.finance.ExcelUpload.append;
import static site.obvoro.finance.ExcelUpload.imported;
import static site.obvoro.finance.ExcelUpload.upload;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 费用单 导入: an expense of a department read from an uploaded sheet, its lines summed. */
class TFrmPaidFYImportTest {
    private final FormClient web = FormClient.start();

    @Test
    void anExpenseIsImportedFromASheet() throws Exception {
        String dept = FormClient.uniqueCode("部"), bank = newBank(), no = FormClient.uniqueCode("M");
        String deptCode = append("TAppDept.Append", "Name_", dept);
        // Both sheet rows share one management number, so they make a single slip whose head sums
        // 70 + 30 = 100.
        String page = upload(web, "TFrmPaidFY.importExcel",
                new String[] { "管理编号", "到期日期", "单据日期", "部门代码", "部门名称", "付款账户", "单头备注", "经手人代码", "经手人",
                        "摘要", "金额", "单身备注" },
                new Object[][] { { no, "2026-03-09", "2026-03-09", deptCode, dept, bank, "差旅", "", "", "车费", 70, "一" },
                        { no, "2026-03-09", "2026-03-09", deptCode, dept, bank, "差旅", "", "", "住宿", 30, "二" } });
        String tbNo = imported(page), where = " where CorpNo_='%corp' and TBNo_='" + tbNo + "'";
        assertEquals(deptCode, value("select DeptCode_ from APDeptH" + where));
        assertEquals(100, Double.parseDouble(value("select OriAmount_ from APDeptH" + where)));
        // One body row for each sheet line.
        assertEquals("2", value("select count(*) from APDeptB" + where));
    }
}
