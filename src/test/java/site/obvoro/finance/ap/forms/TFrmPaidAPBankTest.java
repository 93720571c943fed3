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
import site.obvoro.finance.ap.ApData;
import site.obvoro.finance.ap.services.TranAPLocker;
import site.obvoro.stubs.bank.HaixiaBankServer;

/**
 * 付款单 paid through the bank API: the code pays by bank only for book 222003 on the production server, so the
 * test runs as that book with app.server.type=master against the Haixia bank stand-in. The bank account and its
 * link settings are entered on 银行资料设置 as its page posts them; 付款 is the payment dialog's form.
 */
class TFrmPaidAPBankTest {
    private final FormClient web = FormClient.start();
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
        // the book itself is kept by the admin module
        ApData.sql("insert ignore into ourinfo (CorpNo_,ShortName_,Name_,Original_) values ('222003','直营','直营公司',1)");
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
        // submitConfig: the ticked 自动扣款 box and the option value of 对接银行 (1 = 海峡银行) as JSON
        assertEquals(302, web.post("TFrmBankInfo.append", "Name_", bankName, "Type_", "0", "InitAmount_", "0",
                "AccountNo_", "6230999900001111", "AccountName_", "测试公司", "ConfigClass_", "BankConfigImpl", "ConfigContent_",
                "{\"automatic\":\"true\",\"dealType\":\"1\",\"prefixHost\":\"" + bank.getUrl() + "\",\"terminateId\":\"\","
                        + "\"customerId\":\"\",\"operatorId\":\"\",\"phoneNum\":\"\"}", "opera", "submit").statusCode());
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ObjCode_", supCode).setValue("BankName_", bankName).setValue("TBDate_", new FastDate())
                .setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("OriAmount_", amount)
                .setValue("SupAccountBank_", "海峡银行").setValue("SupAccountNo_", CARD).setValue("SupPayeeName_", sup);
        dataIn.append().setValue("Amount_", amount).setValue("BillAmount_", amount).setValue("BankNo_", CARD);
        svr = TFrmPaidAPTest.call("TAppTranAP.save", dataIn);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        web.get("TFrmPaidAP.modify", "tbNo", tbNo);
        return tbNo;
    }

    /** 付款's dialog: the bank and the password, posted to TFrmPaidAP.payAP; gives the message of the page it returns to. */
    private String pay(String tbNo, String password) {
        String bankName = TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut().head().getString("BankName_");
        assertEquals(302, web.post("TFrmPaidAP.payAP", "bankName", bankName, "password", password).statusCode());
        return FormClient.message(web.get("TFrmPaidAP.modify", "tbNo", tbNo).body());
    }

    @Test
    void aPaymentIsTransferredByTheBankOnce() {
        String tbNo = payment(120);
        assertEquals(tbNo + " 付款申请提交成功，请等待银行信息返回!", pay(tbNo, "123456"));
        DataSet ds = TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        ds.first();
        assertEquals(Apcashb.TradeStatus.交易成功.ordinal(), ds.getInt("TradeStatus_"));
        assertTrue(!ds.getString("BankTradeNo_").isEmpty());
        assertEquals(tbNo + " 付款申请提交失败， 单序 1 银行交易已成功，不允许再次发起付款申请", pay(tbNo, "123456"));
        // a refused payAP keeps its Redis lock for 15 minutes; bill numbers restart on a fresh database
        new TranAPLocker("222003", tbNo).unlock();
    }

    @Test
    void withTheSmsOptionOnAPaymentWithoutPhoneIsRefused() {
        String tbNo = payment(60);
        ApData.sql("insert into vineoptions (CorpNo_,Code_,Value_) values (?,?,?)", "222003", "EnableVerifyCodePay", "1");
        try {
            assertEquals("您的验证码已过期，请重新获取！", TFrmPaidAPTest.call("TAppTranAP.payAP", DataRow.of("TBNo_", tbNo, "pwd", "123456")).message());
        } finally {
            ApData.sql("delete from vineoptions where CorpNo_=? and Code_=?", "222003", "EnableVerifyCodePay");
        }
    }

    @Test
    void aWrongPasswordIsRefusedByTheBank() {
        String tbNo = payment(80);
        pay(tbNo, "000000");
        DataSet ds = TFrmPaidAPTest.call("TAppTranAP.download", DataRow.of("TBNo_", tbNo)).dataOut();
        ds.first();
        assertEquals(Apcashb.TradeStatus.交易失败.ordinal(), ds.getInt("TradeStatus_"));
        assertEquals("交易密码错误", ds.getString("TradeInfo_"));
    }
}
