package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 应收票据登记: a bill received from a customer is registered with its receipt; a number is taken once. */
class FrmBillARTest {
    private final FormClient web = FormClient.start();

    private HttpResponse<String> register(String number, String drawer) {
        return web.post("FrmBillAR.modify", "opera", "true", "tb_number_", number, "bill_type_", "0",
                "receive_date_", "2026-03-08", "drawer_", drawer, "begin_date_", "2026-03-01", "expire_date_",
                "2026-09-01", "settle_", "银行承兑汇票", "exchange_rate_", "1", "amount_", "500", "subject_", "票据", "drawee_", "工商银行");
    }

    @Test
    void aBillIsRegisteredWithItsReceipt() {
        String cus = ArTestData.customer();
        String number = FormClient.uniqueCode("P");
        HttpResponse<String> r = register(number, cus);
        assertEquals("FrmBillAR.modify?tb_number_=" + number, r.headers().firstValue("Location").orElse(""), r.body());
        DataSet bill = ArTestData.rows("t_ar_bill", "tb_number_", number);
        assertEquals(cus, bill.getString("drawer_"));
        assertEquals(500, bill.getDouble("amount_"));
        DataSet receipt = ArTestData.rows("arcashh", "TBNo_", bill.getString("ar_no_"));
        assertEquals(1, receipt.size());
        assertEquals(cus, receipt.getString("ObjCode_"));
        assertTrue(web.get("FrmBillAR", "tb_number_", number, "submit", "search").body().contains(number));
    }

    @Test
    void aNumberIsTakenOnceAndTheDrawerMustExist() {
        String cus = ArTestData.customer();
        String number = FormClient.uniqueCode("P");
        register(number, cus);
        assertTrue(register(number, cus).body().contains("保存信息失败，原因为：票据编号：" + number + " 已重复！"));
        assertTrue(register(FormClient.uniqueCode("P"), "NOCUS").body().contains("客户：NOCUS，不存在！"));
    }
}
