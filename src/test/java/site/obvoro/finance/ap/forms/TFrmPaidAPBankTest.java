package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.ap.services.TranAPLocker;
import site.obvoro.stubs.bank.HaixiaBankServer;

/**
 * 付款单 paid through the bank API: the code pays by bank only for book 222003 on the production server, so the
 * test runs as that book with app.server.type=master against the Haixia bank stand-in.
 */
class TFrmPaidAPBankTest {
    private static final String CARD = "6230000000000001";
    private HaixiaBankServer bank;
    private String corp;
    private String serverType;

    @BeforeEach
    void asBook222003() throws Exception {
        FormClient.start();
        bank = HaixiaBankServer.start(0);
        corp = System.getProperty("app.corp.no");
        serverType = System.getProperty("app.server.type");
        System.setProperty("app.corp.no", "222003");
        System.setProperty("app.server.type", "master");
    }

    @AfterEach
    void back() {
        restore("app.corp.no", corp);
        restore("app.server.type", serverType);
        bank.stop();
    }

    private static void restore(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    /** A payment of amount from a Haixia-linked account to a supplier banking at 海峡银行; returns its number. */
    private String payment(double amount) {
        String sup = FormClient.uniqueCode("供");
        ServiceSign svr = TFrmPaidAPTest.call("TAppSupInfo.Append", DataRow.of("ShortName_", sup, "Name_", sup,
                "SupAccountBank_", "海峡银行", "SupAccountNo_", CARD));
        String supCode = svr.dataOut().head().getString("Code_");
        String bankName = FormClient.uniqueCode("海");
        svr = TFrmPaidAPTest.call("TAppBankInfo.Append", DataRow.of("Name_", bankName, "AccountNo_", "6230999900001111",
                "AccountName_", "测试公司", "ConfigClass_", "BankConfigImpl", "ConfigContent_",
                "{\"automatic\":true,\"dealType\":\"海峡银行\",\"prefixHost\":\"" + bank.getUrl() + "\"}"));
        assertTrue(svr.isOk(), svr.message());
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ObjCode_", supCode).setValue("BankName_", bankName).setValue("TBDate_", new FastDate())
                .setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("OriAmount_", amount)
                .setValue("SupAccountBank_", "海峡银行").setValue("SupAccountNo_", CARD).setValue("SupPayeeName_", sup);
        dataIn.append().setValue("Amount_", amount).setValue("BillAmount_", amount).setValue("BankNo_", CARD);
        svr = TFrmPaidAPTest.call("TAppTranAP.save", dataIn);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    @Test
    void aPaymentIsTransferredByTheBankOnce() {
        String tbNo = payment(120);
        ServiceSign svr = TFrmPaidAPTest.call("TAppTranAP.payAP", DataRow.of("TBNo_", tbNo, "pwd", "123456"));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        ds.first();
        assertEquals(Apcashb.TradeStatus.交易成功.ordinal(), ds.getInt("TradeStatus_"));
        assertTrue(!ds.getString("BankTradeNo_").isEmpty());
        assertEquals("单序 1 银行交易已成功，不允许再次发起付款申请",
                TFrmPaidAPTest.call("TAppTranAP.payAP", DataRow.of("TBNo_", tbNo, "pwd", "123456")).message());
        // a refused payAP keeps its Redis lock for 15 minutes; bill numbers restart on a fresh database
        new TranAPLocker("222003", tbNo).unlock();
    }

    @Test
    void aTransferTheBankRefusesIsMarkedFailed() {
        String tbNo = payment(80);
        assertTrue(TFrmPaidAPTest.call("TAppTranAP.payAP", DataRow.of("TBNo_", tbNo, "pwd", "")).isOk());
        DataSet ds = TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        ds.first();
        assertEquals(Apcashb.TradeStatus.交易失败.ordinal(), ds.getInt("TradeStatus_"));
    }
}
