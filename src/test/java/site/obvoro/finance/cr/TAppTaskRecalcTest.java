/*
 * Tests of the month recalculations run after a customer change: bank balances, input invoice
 * balances, and the month check of the output invoice task.
 */
package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** The recalculations the customer change runs after it: bank, input and output invoice month balances. */
class TAppTaskRecalcTest {

    @Test
    void theMonthBalancesRunOnFromTheMonthBefore() {
        String bank = FormClient.uniqueCode("B");
        // 202401 ends at 100. 202402 is stored with a wrong InitAmount_ 0 and EndAmount_ 0, so the
        // recalculation must carry 100 forward.
        insert("bankamount", "YM_", "202401", "BankCode_", bank, "InitAmount_", 0, "InAmount_", 100, "OutAmount_", 0, "EndAmount_", 100);
        insert("bankamount", "YM_", "202402", "BankCode_", bank, "InitAmount_", 0, "InAmount_", 50, "OutAmount_", 30, "EndAmount_", 0);
        assertTrue(call("TAppTaskBankInfo.calBankYM", DataRow.of("YM", "202402")).isOk());
        DataSet ds = rows("bankamount", "BankCode_='" + bank + "' and YM_='202402'");
        assertEquals(100, ds.getDouble("InitAmount_"));
        // 100 + 50 - 30 = 120.
        assertEquals(120, ds.getDouble("EndAmount_"));

        String sup = FormClient.uniqueCode("S");
        insert("t_invoice_month_amount", "tb_", "CP", "ym_", "202402", "obj_code_", sup, "add_amount_", 80, "finish_amount_", 20);
        // The call names 202401, yet the 202402 row is recalculated: 80 - 20 = 60.
        assertTrue(call("TAppTaskTranCPIV.calHistoryCPIV", DataRow.of("YM", "202401")).isOk());
        assertEquals(60, rows("t_invoice_month_amount", "obj_code_='" + sup + "'").getDouble("end_amount_"));
    }

    @Test
    void aMonthIsRequired() {
        // An empty ym_ is refused with a message.
        assertEquals("年月不允许为空！", call("TAppTaskTranCRIV.calHistoryCRIV", DataRow.of("ym_", "")).message());
    }
}
