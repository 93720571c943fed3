/*
 * Runs the BOC client against a BocBankServer that lives for the whole class. A SignInRequest
 * yields a token, and QuickShipRequest, built through the ship helper, sends a payment with it.
 * The checks cover the response status, the business response and its message for a good payment,
 * an empty password, an unknown token and mismatched amounts.
 */
package site.obvoro.finance.bank.boc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.finance.bank.boc.api.QuickShip;
import site.obvoro.finance.bank.boc.api.SignIn;
import site.obvoro.finance.bank.boc.base.BocReturnCode;
import site.obvoro.stubs.bank.BocBankServer;

/** The BOC client against the bank stand-in: sign in for a token, then a quick payment with it. */
class BocBankTest {
    /**
     * Shared by every test: it is started once before all and stopped after all, so tests must not
     * rely on its state being fresh.
     */
    private static BocBankServer bank;

    @BeforeAll
    static void start() throws Exception {
        // The address is always read back through getUrl(), so no port is fixed in the tests.
        bank = BocBankServer.start(0);
    }

    @AfterAll
    static void stop() {
        bank.stop();
    }

    /**
     * Only token, amount (Pydamt) and total (Pybamt) vary between calls; the rest is a fixed
     * payee. The instruction id passed here comes back as insid.
     */
    private static QuickShip.QuickShipRequest ship(String token, String amount, String total) {
        return new QuickShip.QuickShipRequest(bank.getUrl(), "T01", "1234567890", "C01", "O01", "100001AP001", token)
                .setFrActnam("测试公司").setFrActacn("6222001").setToactn("6217000").setToname("张三").setPydcur("CNY")
                .setPydamt(amount).setToidtp("01").setTobank("中国银行").setToidet("350100").setPybcur("CNY")
                .setPybnum("1").setPybamt(total).setCrdtyp("7").setFurinfo("EH").setUseinf("运费 AP001")
                .setTrfdate("20261212");
    }

    @Test
    void aSignedInOperatorPaysAndGetsTheInstructionBack() {
        var signIn = new SignIn.SignInRequest(bank.getUrl(), "T01", "1234567890", "C01", "O01");
        signIn.setPassword("123456");
        SignIn.SignInResponse login = signIn.request();
        // B001 is the code for an accepted request, B999 a refused business response.
        assertEquals(BocReturnCode.B001.name(), login.status().rspcod());
        assertFalse(login.token().isEmpty());

        QuickShip.QuickShipResponse response = ship(login.token(), "100.5", "100.5").request();
        assertEquals(BocReturnCode.B001.name(), response.status().rspcod());
        QuickShip.QuickShipRs rs = response.bizResponse();
        assertEquals("100001AP001", rs.insid());
        assertEquals("已受理：张三 100.5", rs.status().rspmsg());
    }

    @Test
    void aWrongTokenPasswordOrAmountIsRefused() {
        // An empty password is refused at sign-in with a message, before any token is issued.
        var signIn = new SignIn.SignInRequest(bank.getUrl(), "T01", "1", "C01", "O01");
        signIn.setPassword("");
        assertEquals("密码不允许为空", signIn.request().status().rspmsg());

        // An unknown token yields a refusal with no business response, yet still carries a B999
        // business status.
        QuickShip.QuickShipResponse response = ship("unknown", "1", "1").request();
        assertEquals("token无效，请重新签到", response.status().rspmsg());
        assertNull(response.bizResponse());
        assertEquals(BocReturnCode.B999.name(), response.bizStatus().rspcod());

        // A separate sign-in gets a valid token, so the refusal that follows can only come from
        // the amounts.
        var ok = new SignIn.SignInRequest(bank.getUrl(), "T01", "2", "C01", "O01");
        ok.setPassword("123456");
        // Amount 1 against total 2 does not match, which is the refusal being checked.
        assertEquals("收款金额与业务总金额不符", ship(ok.request().token(), "1", "2").request().status().rspmsg());
    }
}
