package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 寄卖对账作业: the supplier view needs its supplier, the customer view its customer; the stock the customer sold is due. */
class TSchConsignCheckTest {
    private final FormClient web = FormClient.start();

    /**
     * Posts the form and gives back only the message it shows.
     */
    private String message(String... params) {
        return FormClient.message(web.post("TSchConsignCheck", params).body());
    }

    @Test
    void theCounterpartIsRequired() {
        // SelectType 1 must name a supplier, SelectType 0 a customer.
        assertEquals("请选择需要查询的供应商！", message("submit", "search", "SelectType", "1", "SupCode_", "", "CusCode_", ""));
        assertEquals("请选择需要查询的客户！", message("submit", "search", "SelectType", "0", "SupCode_", "", "CusCode_", ""));
    }

    @Test
    void theCustomerOwesWhatLeftItsStock() {
        // the customer's own book (linked both ways) held 5 of our product at the month's start and 4 at its end; we sent 2
        String cus = FormClient.uniqueCode("C"), corp = FormClient.uniqueCode("9"), part = FormClient.uniqueCode("P");
        String ym = new Datetime().getYearMonth();
        insert("cusinfo", "Code_", cus, "Name_", cus, "ShortName_", cus, "VineCorp_", corp, "Disable_", 0);
        insert("partinfo", "Code_", part, "Desc_", "寄卖品" + part, "ListUP_", 25);
        // The customer's own code for our product, K plus ours, is what its StockNum row below is
        // keyed by.
        insert("part_cus", "CusCode_", cus, "PartCode_", part, "CusPart_", "K" + part);
        // The product code doubles as a unique document number; dated today, this sale of 2 falls
        // in the searched month.
        insert("tranb1h", "TBNo_", part, "TB_", "BC", "TBDate_", new Datetime().getDate(), "Status_", 1, "CusCode_", cus);
        insert("tranb1b", "TBNo_", part, "It_", 1, "PartCode_", part, "Num_", 2, "Final_", 1);
        // The session serves only to read our corporation number, so that the customer's supplier
        // S1 links back to us.
        try (AppSession session = new AppSession()) {
            insert("supinfo", "CorpNo_", corp, "Code_", "S1", "ShortName_", "我们", "VineCorp_", session.getCorpNo(),
                    "Disable_", 0);
        }
        insert("StockNum", "CorpNo_", corp, "YM_", ym, "PartCode_", "K" + part, "InitStock_", 5, "Stock_", 4);
        String page = FormClient.text(web.post("TSchConsignCheck", "submit", "search", "YM", ym, "brand", "", "SelectType", "2",
                "SupCode_", "", "CusCode_", cus).body());
        // 5 + 2 - 4 = 3 due at 25, the 出厂价 (price level 0, a customer's default)
        assertTrue(page.contains(part + " K" + part + " 寄卖品" + part + " 5 2 4 25 3 75 "), page);
        // the five totals, one line each
        assertTrue(page.contains("期初库存合计： 5 本期销售合计： 2 期末库存合计： 4 应收数量合计： 3 应收金额合计： 75 "), page);
    }
}
