/*
 * Uploads a two-line sheet to the PA import of the adjustment screen for a supplier made just
 * before. It then reads back the stored head and body rows of the document that the import
 * reports.
 */
package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.finance.ExcelUpload.append;
import static site.obvoro.finance.ExcelUpload.imported;
import static site.obvoro.finance.ExcelUpload.upload;
import static site.obvoro.finance.bank.BankTestData.value;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 应付调整单 导入 (TFrmPaid base): an adjustment of a supplier read from an uploaded sheet. */
class TFrmPaidImportTest {
    private final FormClient web = FormClient.start();

    @Test
    void anAdjustmentIsImportedFromASheet() throws Exception {
        // Both sheet rows carry the same management number, no. They end up in one document, which
        // the count of two body rows checks.
        String name = FormClient.uniqueCode("供"), no = FormClient.uniqueCode("M");
        String sup = append("TAppSupInfo.Append", "ShortName_", name, "Name_", name);
        String page = upload(web, "TFrmPaidPA.importExcel?tb=PAPB",
                new String[] { "管理编号", "单别", "部门代码", "部门名称", "单据日期", "单头备注", "会员卡号", "科目代码", "摘要", "金额", "单身备注" },
                new Object[][] { { no, "PA", sup, name, "2026-03-09", "调整", "", "", "差额", 30, "一" },
                        { no, "PA", sup, name, "2026-03-09", "调整", "", "", "差额", 12, "二" } });
        String tbNo = imported(page), where = " where CorpNo_='%corp' and TBNo_='" + tbNo + "'";
        assertEquals(sup, value("select DeptCode_ from APDeptH" + where));
        // The head amount is the sum of the body lines, 30 + 12 = 42. It is parsed as a double so
        // that a stored form such as 42.00 still compares equal.
        assertEquals(42, Double.parseDouble(value("select OriAmount_ from APDeptH" + where)));
        assertEquals("2", value("select count(*) from APDeptB" + where));
    }
}
