/*
 * Checks how saving a simple bookkeeping entry for a mall member changes that member's points,
 * against a DiaoyouMallServer stub. Each test starts the stub, points the mall.diaoyou.url
 * property at it and registers a member with a Curl POST to /member/register. It then opens a new
 * book, whose bookNo is scraped from the page, and posts the form with opera modify. The member's
 * total comes back as JSON from getVipInfo and is checked by its totalIntegral text. In finally,
 * the property is cleared and the stub stopped, even when an assertion fails.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;
import site.obvoro.stubs.mall.DiaoyouMallServer;

/** 简易记账 with a member of the mall: 保存 adds the amount to the member's points and takes the points used off. */
class FrmSimpleBookKeepingMallTest {
    /**
     * A new client per test method, under JUnit 5's default instance lifecycle.
     */
    private final FormClient web = FormClient.start();

    /** Saves a new book (保存) for the mobile; the member's points before and after come from the 会员 lookup. */
    private String save(String mobile, String amount, String integral, String integralAmount) {
        // The book number is taken from the hidden bookNo input of the createNew page; find must
        // succeed before group(1) is read.
        Matcher no = Pattern.compile("name='bookNo' value='(\\d+)'")
                .matcher(web.get("FrmSimpleBookKeeping", "createNew", "true").body());
        assertTrue(no.find());
        // Content_ and Amount_ get the same amount, and PayType_ is 0 in every save.
        var res = web.post("FrmSimpleBookKeeping", "opera", "modify", "bookNo", no.group(1), "Mobile_", mobile,
                "Content_", amount, "Amount_", amount, "PayType_", "0", "Integral_", integral, "IntegralAmount_",
                integralAmount);
        // A redirect back to the list page is taken as the save having gone through.
        assertEquals("FrmSimpleBookKeeping", res.headers().firstValue("Location").orElse(""));
        try (AppSession session = new AppSession()) {
            ServiceSign book = new ServiceSign("SvrSimpleBookKeeping.download").callLocal(new Handle(session),
                    DataRow.of("BookNo_", no.group(1)));
            // Status_ 1 on the stored book, read through the service, shows that the save
            // happened.
            assertEquals(1, book.dataOut().getInt("Status_"));
        }
        // Read after the save, so the total includes this entry.
        return web.post("FrmSimpleBookKeeping.getVipInfo", "mobile", mobile).body();
    }

    @Test
    void savingWithAMemberChangesThePoints() throws Exception {
        DiaoyouMallServer mall = DiaoyouMallServer.start(0);
        // Set before any page call and cleared in finally, so it covers exactly this test's
        // requests.
        System.setProperty("mall.diaoyou.url", mall.getUrl());
        try {
            String mobile = "13800138000";
            new Curl().put("corpNo", ServerConfig.getProperty("app.corp.no")).put("mobile", mobile).put("name", "李四")
                    .doPost(mall.getUrl() + "/member/register");
            // A member with no points who uses none: the 300 paid gives a total of 300.0.
            assertTrue(save(mobile, "300", "0", "0").contains("\"totalIntegral\":300.0"));
            // 50 yuan earn 50 points, 2 yuan paid with points take 200 off
            String vip = save(mobile, "50", "2", "3");
            // Counting from the 300 of the first save: 300 + 50 − 200 = 150.
            assertTrue(vip.contains("\"name\":\"李四\"") && vip.contains("\"totalIntegral\":150.0"), vip);
        } finally {
            System.clearProperty("mall.diaoyou.url");
            mall.stop();
        }
    }

    /** 保存 that the mall refuses for want of points grants no 消费赠送 either (a retry would grant it twice). */
    @Test
    void aRefusedDeductionGrantsNoPoints() throws Exception {
        DiaoyouMallServer mall = DiaoyouMallServer.start(0);
        System.setProperty("mall.diaoyou.url", mall.getUrl());
        try {
            String mobile = "13800138002";
            new Curl().put("corpNo", ServerConfig.getProperty("app.corp.no")).put("mobile", mobile).put("name", "赵六")
                    .doPost(mall.getUrl() + "/member/register");
            Matcher no = Pattern.compile("name='bookNo' value='(\\d+)'")
                    .matcher(web.get("FrmSimpleBookKeeping", "createNew", "true").body());
            assertTrue(no.find());
            // The member has no points yet asks to use one, so the deduction is refused; the
            // form's answer is not checked.
            web.post("FrmSimpleBookKeeping", "opera", "modify", "bookNo", no.group(1), "Mobile_", mobile, "Content_", "50",
                    "Amount_", "50", "PayType_", "0", "Integral_", "1", "IntegralAmount_", "1");
            String vip = web.post("FrmSimpleBookKeeping.getVipInfo", "mobile", mobile).body();
            // Still 0.0: the 50 paid earned nothing, because nothing is granted when the deduction
            // fails.
            assertTrue(vip.contains("\"totalIntegral\":0.0"), vip);
        } finally {
            System.clearProperty("mall.diaoyou.url");
            mall.stop();
        }
    }

    /** 保存 sent again for a book already saved (as a resent form does) gives no second 消费赠送. */
    @Test
    void aSavedBookIsNotSavedTwice() throws Exception {
        DiaoyouMallServer mall = DiaoyouMallServer.start(0);
        System.setProperty("mall.diaoyou.url", mall.getUrl());
        try {
            String mobile = "13800138001";
            new Curl().put("corpNo", ServerConfig.getProperty("app.corp.no")).put("mobile", mobile).put("name", "王五")
                    .doPost(mall.getUrl() + "/member/register");
            Matcher no = Pattern.compile("name='bookNo' value='(\\d+)'")
                    .matcher(web.get("FrmSimpleBookKeeping", "createNew", "true").body());
            assertTrue(no.find());
            // The same field array is posted twice for the one bookNo.
            String[] form = { "opera", "modify", "bookNo", no.group(1), "Mobile_", mobile, "Content_", "80", "Amount_", "80",
                    "PayType_", "0", "Integral_", "0", "IntegralAmount_", "0" };
            web.post("FrmSimpleBookKeeping", form);
            web.post("FrmSimpleBookKeeping", form);
            String vip = web.post("FrmSimpleBookKeeping.getVipInfo", "mobile", mobile).body();
            // 80.0 and not 160.0: the second post granted nothing.
            assertTrue(vip.contains("\"totalIntegral\":80.0"), vip);
        } finally {
            System.clearProperty("mall.diaoyou.url");
            mall.stop();
        }
    }
}
