/*
 * Runs BankTransfer1 and BankTransfer2 against a HaixiaBankServer that is started once for the
 * class and stopped after all its tests, and reads each ResponseData's ReturnCode, ReturnMsg and
 * business number. With a password and a positive amount, BankTransfer1 gets 交易成功 and
 * BankTransfer2 gets 银行已受理. An empty password or a zero amount gets a refusal message, and the
 * refused transfer without a password has no business number.
 */
package site.obvoro.finance.bank.haixia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.stubs.bank.HaixiaBankServer;

/** The Haixia transfers against the bank stand-in: same bank done at once, other bank accepted, bad ones refused. */
class HaixiaBankTest {
    private static HaixiaBankServer bank;

    @BeforeAll
    static void start() throws Exception {
        bank = HaixiaBankServer.start(0);
    }

    @AfterAll
    static void stop() {
        bank.stop();
    }

    @Test
    void sameBankIsDoneAndOtherBankAccepted() {
        ResponseData same = new BankTransfer1("6222001", "测试公司", "6217000", "李四").transfer(bank.getUrl(), 50, "AP001", "123456");
        // ReturnCode is read from the items map as a String, and getEnum turns it into the enum.
        assertEquals(ReturnCodeEnum.交易成功, ReturnCodeEnum.getEnum((String) same.getItems().get("ReturnCode")));
        // The business number is HX followed by the order number and a trailing -digits part. That
        // suffix is normalised to -1, so HXAP001-7 would compare as HXAP001-1.
        assertEquals("HXAP001-1", same.getBizNo().replaceAll("-\\d+$", "-1"));
        assertEquals("交易成功：李四 50.0", same.getItems().get("ReturnMsg"));

        ResponseData other = new BankTransfer2("6222001", "测试公司", "6217000", "李四").transfer(bank.getUrl(), 60, "AP002", "123456");
        assertEquals(ReturnCodeEnum.银行已受理, ReturnCodeEnum.getEnum((String) other.getItems().get("ReturnCode")));
    }

    @Test
    void aTransferWithoutPasswordOrAmountIsRefused() {
        ResponseData noPassword = new BankTransfer1("6222001", "测试公司", "6217000", "李四").transfer(bank.getUrl(), 5, "AP003", "");
        assertEquals(ReturnCodeEnum.交易失败, ReturnCodeEnum.getEnum((String) noPassword.getItems().get("ReturnCode")));
        assertEquals("交易密码不允许为空", noPassword.getItems().get("ReturnMsg"));
        assertNull(noPassword.getBizNo());
        ResponseData zero = new BankTransfer2("6222001", "测试公司", "6217000", "李四").transfer(bank.getUrl(), 0, "AP004", "123456");
        assertEquals("转账金额必须大于0", zero.getItems().get("ReturnMsg"));
    }
}
