/*
 * Checks the transfer slip import from end to end. Two new banks and a unique manage number go
 * into a two-row sheet, which is uploaded to TFrmPaidBM.importExcel. The slip number is read from
 * the result page, and then the slip's APDeptH head and APDeptB lines are queried for it.
 */
package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.finance.ExcelUpload.imported;
import static site.obvoro.finance.ExcelUpload.upload;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 转帐单 导入: a transfer between two bank accounts read from an uploaded sheet, its lines summed. */
class TFrmPaidBMImportTest {
    private final FormClient web = FormClient.start();

    @Test
    void aTransferIsImportedFromASheet() throws Exception {
        // Both sides of the transfer are new banks, and no is a unique manage number that both
        // sheet rows share.
        String from = newBank(), to = newBank(), no = FormClient.uniqueCode("M");
        // The receiving bank goes in the 部门 column and the paying bank in 银行, so the department
        // comes before the bank in each row.
        String page = upload(web, "TFrmPaidBM.importExcel",
                new String[] { "管理编号", "部门", "银行", "单据日期", "到期日期", "单头备注", "摘要", "金额", "单身备注", "手续费(是/否)" },
                new Object[][] { { no, to, from, "2026-03-09", "2026-03-09", "调拨", "备用金", 100, "一", "否" },
                        { no, to, from, "2026-03-09", "2026-03-09", "调拨", "手续费", 5, "二", "是" } });
        // One where clause is built once from the returned slip number, and it limits all four
        // queries below to this slip.
        String tbNo = imported(page), where = " where CorpNo_='%corp' and TBNo_='" + tbNo + "'";
        assertEquals(no, value("select ManageNo_ from APDeptH" + where));
        // the 手续费 line is kept but not counted in the transferred amount
        assertEquals(100, Double.parseDouble(value("select OriAmount_ from APDeptH" + where)));
        // Both rows carry the same manage number, so they land on one slip with 2 lines. Only the
        // row marked 是 under 手续费(是/否) gets BankFee_=1.
        assertEquals("1", value("select count(*) from APDeptB" + where + " and BankFee_=1"));
        assertEquals("2", value("select count(*) from APDeptB" + where));
    }
}
