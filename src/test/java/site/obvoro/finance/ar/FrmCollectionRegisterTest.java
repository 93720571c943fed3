package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 代收款登记表: a customer's payment collected by another customer registered through the wizard and listed. */
class FrmCollectionRegisterTest {
    private final FormClient web = FormClient.start();

    @Test
    void aCollectionIsRegisteredAndListed() {
        String cus = ArTestData.customer();
        String collector = ArTestData.customer();
        web.get("FrmCollectionRegister.selectCus");
        assertEquals("SelectCusInfo", web.get("FrmCollectionRegister.appendStep2", "code", cus).headers()
                .firstValue("Location").orElse(""));
        HttpResponse<String> r = web.get("FrmCollectionRegister.append", "code", collector);
        String location = r.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("FrmCollectionRegister.modify"), location + r.body());
        DataSet row = ArTestData.rows("t_fast_register", "CusCode_", cus);
        assertEquals(1, row.size());
        assertEquals(collector, row.getString("FastCusCode_"));
        assertTrue(web.get(location).body().contains(collector));
    }

    @Test
    void theCollectingCustomerIsRequired() {
        HttpResponse<String> r = web.get("FrmCollectionRegister.append");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("错误的调用方式！"), r.body());
        String page = web.get("FrmCollectionRegister.appendStep2", "code", "NOSUCHCUS").body();
        assertTrue(page.contains("NOSUCHCUS"), page);
    }
}
