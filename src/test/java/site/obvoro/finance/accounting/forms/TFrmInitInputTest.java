/*
 * Tests opening amounts kept per month and account. They may be entered only for a lowest-level
 * account and only once per month and account. They are made effective by a second user, shown in
 * the balances, deleted, and imported from the opening balances kept on customers and suppliers.
 * Each test first creates its own parent and child account under a code from freeCode, then drives
 * the TAppAccBook services or the TFrmInitInput page. opening writes the customer and supplier
 * rows directly with MysqlQuery.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 财务期初录入: opening amounts of the lowest-level accounts, once per month and account. */
class TFrmInitInputTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * Uses the same search as the account test's freeCode, but starts from 7000 plus a varying
     * offset instead of 9000.
     */
    private static String freeCode() {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            // The loop stops at the first code not found among the company's loaded codes.
            for (int code = 7000 + (int) (System.nanoTime() % 900); ; code++)
                if (!query.locate("Code_", String.valueOf(code)))
                    return String.valueOf(code);
        }
    }

    @Test
    void anOpeningAmountIsEnteredForAChildAccount() {
        String code = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", code, "Name_", "期初资产", "Type_", 0, "DrCr_", false));
        // The child's code is read back from the Append result, because only the service assigns
        // it.
        String child = call("TAppAccType2.Append", DataRow.of("PCode_", code, "Name_", "明细")).dataOut().head().getString("Code_");
        ServiceSign svr = call("TAppAccBook.append_AC_Init", DataRow.of("YM_", "202501", "AccCode_", child, "Amount_", 500));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = call("TAppAccBook.download_AC_Init", DataRow.of("YM_", "202501", "AccCode_", child)).dataOut();
        assertEquals(1, ds.size());
        assertEquals(500, ds.getDouble("Amount_"));
        // The head total equals the single amount of 500 entered for this account.
        assertEquals(500, ds.head().getDouble("TotalAssets"));
        assertEquals("管理员", ds.getString("AppName"), "建档人员");
        // A second entry for the same month and child is refused even with a different amount.
        assertEquals("开账年月202501-会计科目" + child + "已经开账完成，不能重复开账！",
                call("TAppAccBook.append_AC_Init", DataRow.of("YM_", "202501", "AccCode_", child, "Amount_", 1)).message());
        // The parent now has a child, so it is not a lowest-level account and is refused.
        assertEquals("科目代码" + code + "不是最底阶科目，不允许增加！",
                call("TAppAccBook.append_AC_Init", DataRow.of("YM_", "202501", "AccCode_", code, "Amount_", 1)).message());
        // An unknown code is refused as nonexistent before any amount is looked at.
        assertEquals("科目代码不存在！", call("TAppAccBook.append_AC_Init", DataRow.of("YM_", "202501", "AccCode_", "X")).message());
    }

    /** On the screen: an opening amount is entered, takes effect (shown effective, in the balances) and is deleted. */
    @Test
    void anOpeningAmountTakesEffectFromTheScreen() {
        String code = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", code, "Name_", "期初资产", "Type_", 0, "DrCr_", false));
        String child = call("TAppAccType2.Append", DataRow.of("PCode_", code, "Name_", "明细")).dataOut().head().getString("Code_");
        // The page post gives no month, so the amount lands in the month the page is working in,
        // which is read back further down.
        web.post("TFrmInitInput.append", "opera", "append", "AccCode_", child, "Amount_", "650");
        assertEquals("【" + child + "】期初录入成功！", FormClient.message(web.get("TFrmInitInput").body()));
        // The current user code is saved before another user is set to make the entry take effect.
        // It is restored in finally even if an assertion fails, so later tests run as the original
        // user. A saved null means the property was absent, so it is cleared again.
        String user = System.getProperty("app.user.code");
        System.setProperty("app.user.code", "10000199"); // another user makes it take effect
        try {
            web.get("TFrmInitInput.takeEffect");
            assertEquals("期初金额生效成功！", FormClient.message(web.get("TFrmInitInput").body()));
        } finally {
            if (user == null)
                System.clearProperty("app.user.code");
            else
                System.setProperty("app.user.code", user);
        }
        // The page's month is taken from its hidden ym field. (?s) lets .* cross line breaks, so
        // replaceAll leaves only the six digits.
        String ym = web.get("TFrmInitInput").body().replaceAll("(?s).*name='ym' value='(\\d{6})'.*", "$1");
        DataSet ds = call("TAppAccBook.download_AC_Init", DataRow.of("YM_", ym, "AccCode_", child)).dataOut();
        assertTrue(ds.getBoolean("Final_"));
        // UpdateUser_ records the second user, the one who made the amount take effect.
        assertEquals("10000199", ds.getString("UpdateUser_"), "更新人员");
        DataSet amounts = call("TAppAccType2.getAccMaximum", DataRow.of("AccCode_", child)).dataOut();
        // Once effective, the 650 appears as InitAmount_ in the account's balance.
        assertEquals(650, amounts.getDouble("InitAmount_"));
        web.get("TFrmInitInput.delete", "accCodeDelete", child);
        assertEquals("会计科目【" + child + "】删除成功！", FormClient.message(web.get("TFrmInitInput").body()));
        // An amount of 0 is refused, and the message is read from the post's own response.
        assertEquals("请输入正确的期初金额！", FormClient.message(web.post("TFrmInitInput.append", "opera", "append",
                "AccCode_", child, "Amount_", "0").body()));
    }

    /** 导入客户/供应商期初余额: the opening balance kept with a customer and a supplier becomes the opening amount of its account. */
    @Test
    void theOpeningBalancesOfCustomersAndSuppliersAreImported() {
        String code = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", code, "Name_", "往来", "Type_", 0, "DrCr_", false));
        String cusAcc = call("TAppAccType2.Append", DataRow.of("PCode_", code, "Name_", "应收")).dataOut().head().getString("Code_");
        String supAcc = call("TAppAccType2.Append", DataRow.of("PCode_", code, "Name_", "应付")).dataOut().head().getString("Code_");
        String cus = FormClient.uniqueCode("C"), sup = FormClient.uniqueCode("S");
        // The customer is linked to the receivable child with 120, and the supplier to the payable
        // child with 80.
        opening("cusinfo", cus, cusAcc, 120);
        opening("supinfo", sup, supAcc, 80);
        // Each import names one source, Cus or Sup, and its success message shows on the next page
        // load.
        web.get("TFrmInitInput.importDatas", "resource", "Cus");
        assertEquals("成功导入【客户】期初金额！", FormClient.message(web.get("TFrmInitInput").body()));
        web.get("TFrmInitInput.importDatas", "resource", "Sup");
        assertEquals("成功导入【供应商】期初金额！", FormClient.message(web.get("TFrmInitInput").body()));
        String ym = web.get("TFrmInitInput").body().replaceAll("(?s).*name='ym' value='(\\d{6})'.*", "$1");
        assertEquals(120, call("TAppAccBook.download_AC_Init", DataRow.of("YM_", ym, "AccCode_", cusAcc)).dataOut().getDouble("Amount_"));
        assertEquals(80, call("TAppAccBook.download_AC_Init", DataRow.of("YM_", ym, "AccCode_", supAcc)).dataOut().getDouble("Amount_"));
        // After the checks, both balances are set back to 0.
        opening("cusinfo", cus, cusAcc, 0); // a later import leaves them alone
        opening("supinfo", sup, supAcc, 0);
    }

    /** Sets the opening balance of a customer or supplier of the account (kept by other modules: by SQL). */
    private static void opening(String table, String code, String accCode, double amount) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // Looks the row up by company and code. A missing customer or supplier is created and
            // linked to the account, while an existing one is edited. In both cases InitAmount_ is
            // then set and posted.
            query.add("select * from %s where CorpNo_='%s' and Code_='%s'", table, session.getCorpNo(), code).open();
            if (query.eof())
                query.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", code).setValue("AccCode_", accCode);
            else
                query.edit();
            query.setValue("InitAmount_", amount).post();
        }
    }
}
