package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 寄卖对账作业: the supplier view needs its supplier, the customer view its customer. */
class TSchConsignCheckTest {
    private final FormClient web = FormClient.start();

    private String message(String... params) {
        return FormClient.message(web.post("TSchConsignCheck", params).body());
    }

    @Test
    void theCounterpartIsRequired() {
        assertEquals("请选择需要查询的供应商！", message("submit", "search", "SelectType", "1", "SupCode_", "", "CusCode_", ""));
        assertEquals("请选择需要查询的客户！", message("submit", "search", "SelectType", "0", "SupCode_", "", "CusCode_", ""));
    }
}
