package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 应收年报统计 / 应付年报统计: a year's month balances by customer (supplier). */
class FrmCRYearReportTest {
    private final FormClient web = FormClient.start();

    @Test
    void theYearShowsTheCustomersAndSuppliers() {
        String cus = FormClient.uniqueCode("C"), sup = FormClient.uniqueCode("S");
        insert("cusinfo", "Code_", cus, "Name_", "年报" + cus, "ShortName_", "年报" + cus, "Disable_", 0);
        insert("supinfo", "Code_", sup, "Name_", "年报" + sup, "ShortName_", "年报" + sup, "Disable_", 0);
        insert("arapamount", "YM_", "202403", "TB_", "AR", "ObjCode_", cus, "AddCrCpAmount_", 321, "ActualAmount_", 21);
        insert("arapamount", "YM_", "202404", "TB_", "AP", "ObjCode_", sup, "AddCrCpAmount_", 654, "ActualAmount_", 54);
        String cr = web.get("FrmCRYearReport", "submit", "1", "Year_", "2024", "Code_", cus).body();
        assertTrue(cr.contains("年报" + cus) && cr.contains("321"), cr);
        String cp = web.get("FrmCPYearReport", "submit", "1", "Year_", "2024", "Code_", sup).body();
        assertTrue(cp.contains("年报" + sup) && cp.contains("654"), cp);
        assertTrue(web.get("FrmCRYearReport", "submit", "1", "Year_", "24").body().contains("统计年度不正确！"));
    }
}
