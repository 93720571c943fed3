package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 寄卖对账作业: the supplier view needs its supplier, the customer view its customer. */
class TSchConsignCheckTest {
    private final FormClient web = FormClient.start();

    private String message(String... params) {
        Matcher m = Pattern.compile("class='message'>([^<]*)").matcher(web.post("TSchConsignCheck", params).body());
        return m.find() ? m.group(1).trim() : "";
    }

    @Test
    void theCounterpartIsRequired() {
        assertEquals("请选择需要查询的供应商！", message("submit", "search", "SelectType", "1", "SupCode_", "", "CusCode_", ""));
        assertEquals("请选择需要查询的客户！", message("submit", "search", "SelectType", "0", "SupCode_", "", "CusCode_", ""));
    }
}
