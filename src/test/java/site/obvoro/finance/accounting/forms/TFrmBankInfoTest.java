/*
 * Covers bank account maintenance through the TAppBankInfo services and through the TFrmBankInfo
 * and SelectBankInfo pages. It checks adding an account with its link settings, searching for it,
 * stopping it with Used_ 2 and bringing it back with 1, and deleting it. It also checks the
 * refusals for an empty name, a repeated name and deleting an account that has a bankamount row.
 * Names come from FormClient.uniqueCode so that runs do not clash.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 银行资料设置: a bank account with its link settings, stopped, and deleted while unused. */
class TFrmBankInfoTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aBankIsAddedWithItsLinkSettingsStoppedAndDeleted() {
        String name = FormClient.uniqueCode("银行");
        // ConfigContent_ is JSON text. Download exposes its automatic flag as the boolean
        // Automatic_ and its dealType as the number DealType_, both checked below.
        ServiceSign svr = call("TAppBankInfo.Append", DataRow.of("Name_", name, "Type_", 0, "AccountNo_", "6222001",
                "AccountName_", "测试公司", "InitAmount_", 0, "ConfigClass_", "BankConfigImpl",
                "ConfigContent_", "{\"automatic\":\"true\",\"dealType\":\"中国银行\",\"phoneNum\":\"13800000000\"}"));
        assertTrue(svr.isOk(), svr.message());
        DataSet bank = call("TAppBankInfo.Download", DataRow.of("Name_", name)).dataOut();
        assertEquals("6222001", bank.getString("AccountNo_"));
        assertTrue(bank.getBoolean("Automatic_"));
        // Although the JSON names the bank as text, Download returns DealType_ as the number 2.
        assertEquals(2, bank.getInt("DealType_"));
        assertTrue(web.get("TFrmBankInfo", "submit", "search", "SearchText_", name).body().contains(name));

        // Used_ 2 stops the account. A download filtered on Used_ 1 then finds nothing, and one
        // filtered on 2 finds the account.
        assertTrue(call("TAppBankInfo.updateUsed", DataRow.of("Name_", name, "Used_", 2)).isOk());
        assertTrue(call("TAppBankInfo.Download", DataRow.of("Name_", name, "Used_", "1")).dataOut().eof());
        assertFalse(call("TAppBankInfo.Download", DataRow.of("Name_", name, "Used_", "2")).dataOut().eof());
        assertTrue(call("TAppBankInfo.Delete", DataRow.of("Name_", name)).isOk());
        assertTrue(call("TAppBankInfo.Download", DataRow.of("Name_", name)).dataOut().eof());
    }

    @Test
    void anEmptyRepeatedOrUsedBankIsRefused() {
        assertEquals("账户简称不允许为空！", call("TAppBankInfo.Append", DataRow.of("Name_", "")).message());
        String name = FormClient.uniqueCode("银行");
        // This first add is not checked; only the refusal of the repeat matters.
        call("TAppBankInfo.Append", DataRow.of("Name_", name));
        assertEquals("银行 " + name + " 已存在！", call("TAppBankInfo.Append", DataRow.of("Name_", name)).message());
        try (AppSession session = new AppSession()) {
            cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(new Handle(session));
            query.add("select * from bankamount where 1=0").open();
            // A bankamount row whose BankCode_ is the bank's name makes it count as used, so
            // Delete must refuse.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("YM_", "202501").setValue("BankCode_", name).post();
        }
        assertEquals("银行 " + name + " 已经使用，不允许删除！", call("TAppBankInfo.Delete", DataRow.of("Name_", name)).message());
    }

    /** The screen's own forms: add, change, stop (then listed for picking only when in use again), delete. */
    @Test
    void aBankIsKeptThroughTheScreen() {
        String name = FormClient.uniqueCode("银行");
        // A successful append through the page is expected to answer with a 302 redirect.
        assertEquals(302, web.post("TFrmBankInfo.append", "opera", "append", "Name_", name, "Type_", "0",
                "InitAmount_", "500", "AccountNo_", "6222002").statusCode());
        web.post("TFrmBankInfo.modify", "opera", "modify", "Name_", name, "Type_", "0", "InitAmount_", "800",
                "AccountNo_", "6222003", "Remark_", "改");
        // The modify result is read from a later load of the modify page, through
        // FormClient.message.
        String page = web.get("TFrmBankInfo.modify").body();
        assertEquals("银行账户【" + name + "】修改成功！", FormClient.message(page));
        assertTrue(page.contains("更新人员：<a href='UserInfo?code="), page); // the help line's link
        DataSet bank = call("TAppBankInfo.Download", DataRow.of("Name_", name)).dataOut();
        assertEquals("6222003", bank.getString("AccountNo_"));
        assertEquals(800, bank.getDouble("InitAmount_"));
        // used 2 stops the account, after which the picker must not show its number 6222003.
        // Setting used back to 1 makes the name appear there again.
        web.get("TFrmBankInfo.updateUsed", "name", name, "used", "2");
        assertEquals("银行 " + name + " 已停用", FormClient.message(web.get("TFrmBankInfo.modify").body()));
        assertFalse(web.get("SelectBankInfo", "submit", "search", "SearchText_", name).body().contains("6222003"));
        web.get("TFrmBankInfo.updateUsed", "name", name, "used", "1");
        assertTrue(web.get("SelectBankInfo", "submit", "search", "SearchText_", name).body().contains(name));
        // Deleting the unused account redirects to the list, and a download afterwards finds no
        // row.
        assertEquals("TFrmBankInfo", web.get("TFrmBankInfo.delete", "name", name).headers().firstValue("Location").orElse(""));
        assertTrue(call("TAppBankInfo.Download", DataRow.of("Name_", name)).dataOut().eof());
    }
}
