/*
 * Uploads a generated three-row sheet to the payment import page and checks the result through the
 * payment service. The two rows that share one 管理编号 become a single effective payment whose amount
 * is their sum. The row whose supplier short name differs from the registered one is refused, and
 * the returned page reports it with the reason.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ExcelUpload.append;
import static site.obvoro.finance.ExcelUpload.call;
import static site.obvoro.finance.ExcelUpload.imported;
import static site.obvoro.finance.ExcelUpload.upload;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.finance.FormClient;

/** 付款单 导入: payments read from an uploaded sheet, one per 管理编号, the supplier's short name checked. */
class TFrmPaidAPImportTest {
    private final FormClient web = FormClient.start();
    private static final String[] CAPTIONS = { "管理编号", "供应商代码", "供应商简称", "银行账户", "单据摘要", "付款日期",
            "应付日期", "单据备注", "冲抵账款", "是否生效", "付款摘要", "金额" };

    @Test
    void paymentsAreImportedFromASheet() throws Exception {
        String name = FormClient.uniqueCode("供"), bank = FormClient.uniqueCode("银");
        String sup = append("TAppSupInfo.Append", "ShortName_", name, "Name_", name);
        append("TAppBankInfo.Append", "Name_", bank, "Currency_", "CNY");
        String good = FormClient.uniqueCode("M"), bad = FormClient.uniqueCode("M");
        // The first two rows share the code good, so they should merge into one payment of 60 + 40
        // = 100 with two lines. The third row gives 别名 instead of the supplier's short name, so it
        // is refused.
        String page = upload(web, "TFrmPaidAP.importExcel", CAPTIONS, new Object[][] {
                { good, sup, name, bank, "货款", "2026-03-09", "2026-03-09", "导入", "否", "是", "货款", 60 },
                { good, sup, name, bank, "货款", "2026-03-09", "2026-03-09", "导入", "否", "是", "运费", 40 },
                { bad, sup, "别名", bank, "", "2026-03-09", "2026-03-09", "", "否", "否", "货款", 5 } });
        DataSet ds = call("TAppTranAP.download", DataRow.of("TBNo_", imported(page))).dataOut();
        assertEquals(good, ds.head().getString("ManageNo_"));
        assertEquals(sup, ds.head().getString("ObjCode_"));
        assertEquals(100, ds.head().getDouble("OriAmount_"));
        assertEquals(TBStatusEnum.已生效, ds.head().getEnum("Status_", TBStatusEnum.class));
        // Two detail rows, one for each sheet row of good.
        assertEquals(2, ds.size());
        assertTrue(page.contains("管理编号 " + bad + " 导入失败，失败原因：供应商简称：别名 和系统中的供应商简称：" + name
                + " 不一致，不允许导入！"), page);
    }
}
