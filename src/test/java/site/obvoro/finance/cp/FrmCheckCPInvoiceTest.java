/*
 * Checks that the input-invoice summary service folds a supplier's month rows into one row, and
 * that it refuses a query missing its start month, its supplier, or a range longer than a year.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 进项发票汇总表: per supplier over months, added and finished amounts summed, the last month's open amount. */
class FrmCheckCPInvoiceTest {
    private final FormClient web = FormClient.start();

    @Test
    void theMonthsOfASupplierAreSummed() {
        String sup = FormClient.uniqueCode("S");
        // Two months are stored for one supplier. Summed over 202501 to 202502, this should give
        // init 10 (from the first month), add 100 + 50 = 150, finish 40 + 20 = 60, and end 100
        // (from the last month).
        insert("t_invoice_month_amount", "tb_", "CP", "ym_", "202501", "obj_code_", sup, "init_amount_", 10, "add_amount_", 100,
                "finish_amount_", 40, "end_amount_", 70);
        insert("t_invoice_month_amount", "tb_", "CP", "ym_", "202502", "obj_code_", sup, "init_amount_", 70, "add_amount_", 50,
                "finish_amount_", 20, "end_amount_", 100);
        DataSet ds = call("SvrCheckCPInvoiceBase.search", DataRow.of("YMFrom", "202501", "YMTo", "202502", "sup_code_", sup)).dataOut();
        assertEquals(1, ds.size());
        assertEquals(10, ds.getDouble("init_amount_"));
        assertEquals(150, ds.getDouble("add_amount_"));
        assertEquals(60, ds.getDouble("finish_amount_"));
        assertEquals(100, ds.getDouble("end_amount_"));
        // The page with the same filters must render, answering 200.
        assertEquals(200, web.get("FrmCheckCPInvoice", "submit", "1", "YMFrom", "202501", "YMTo", "202502", "sup_code_", sup).statusCode());
    }

    @Test
    void theDetailsNeedASupplierAndAYearAtMost() {
        // With YMFrom missing, the search is refused before any lookup.
        assertEquals("起始年月不允许为空！", call("SvrCheckCPInvoiceBase.search", DataRow.of("YMTo", "202502")).message());
        assertEquals("供应商不允许为空！", call("SvrCheckCPInvoiceBase.addDetail",
                DataRow.of("TBDate_From", "2025-01-01", "TBDate_To", "2025-02-01")).message());
        // 2023-01-01 to 2025-02-01 spans more than a year, so the detail query is refused.
        assertEquals("只允许查询一年内的记录！", call("SvrCheckCPInvoiceBase.endDetail",
                DataRow.of("sup_code_", "S1", "TBDate_From", "2023-01-01", "TBDate_To", "2025-02-01")).message());
    }
}
