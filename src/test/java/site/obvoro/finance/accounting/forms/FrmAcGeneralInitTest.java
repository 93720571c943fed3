/*
 * Checks how opening amounts are kept for the general ledger. It covers direct service calls, the
 * balance check when a month takes effect on the screen, and accounts under 辅助核算管控. Each test
 * builds its own accounts at free codes: a parent first, then a leaf under it whose code the
 * service hands back. It then enters openings on the leaves only. The form client and the local
 * service calls are mixed, and the assertions read back through the services what the screen
 * saved.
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

/** 总帐期初录入: the general ledger's opening amount of a lowest-level account. */
class FrmAcGeneralInitTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * Loads every account code of the book once and starts near 6000 with a time-based offset, so
     * that runs rarely collide. It then steps up until it finds a code that is not in the list.
     * For example, if nanoTime % 900 gives 412 and 6412 is taken but 6413 is not, the result is
     * "6413". The loop ends because the list of codes is finite.
     */
    private static String freeCode() {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            for (int code = 6000 + (int) (System.nanoTime() % 900); ; code++)
                if (!query.locate("Code_", String.valueOf(code)))
                    return String.valueOf(code);
        }
    }

    @Test
    void anOpeningAmountIsKeptForALeafAccountOnly() {
        String code = freeCode();
        // The parent gets an explicit free code and DrCr_ false, which is the debit side.
        call("TAppAccType2.Append", DataRow.of("Code_", code, "Name_", "总账期初", "DrCr_", false));
        // The child is given no Code_, so its code is the one the service assigns and returns in
        // the reply head.
        String child = call("TAppAccType2.Append", DataRow.of("PCode_", code, "Name_", "明细")).dataOut().head().getString("Code_");
        // The opening goes on the leaf child, for month 202501, as 800.
        ServiceSign svr = call("SvrAcGeneralInit.appendAcGeneralInit", DataRow.of("YM_", "202501", "Code_", child,
                "Amount_", 800, "DrCr_", false, "Remark_", "开账"));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = call("SvrAcGeneralInit.downloadAcGeneralInit", DataRow.of("YM_", "202501", "AccCode_", child)).dataOut();
        assertTrue(ds.locate("AccCode_", child), ds.toString());
        assertEquals(800, ds.getDouble("Amount_"));
        // AppName holds the name of the person who created the row.
        assertEquals("管理员", ds.getString("AppName"), "建档人员");
        // The parent now has a child, so it is no longer a lowest-level account and is refused.
        // The message names its code.
        assertEquals("科目代码" + code + "不是最底阶科目，不允许增加！", call("SvrAcGeneralInit.appendAcGeneralInit",
                DataRow.of("YM_", "202501", "Code_", code, "Amount_", 1)).message());
        // An unknown account code is refused before the leaf check.
        assertEquals("科目代码不存在！", call("SvrAcGeneralInit.appendAcGeneralInit", DataRow.of("YM_", "202501", "Code_", "X")).message());
    }

    /** On the screen: a balanced month takes effect; an unbalanced one is refused until its row is deleted. */
    @Test
    void theOpeningAmountsTakeEffectWhenBalanced() {
        // Two parent and leaf pairs are built: a debit-side asset holding cash and a credit-side
        // equity holding capital. A 300 debit on cash then balances a 300 credit on capital.
        String asset = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", asset, "Name_", "期初资产", "Type_", 0, "DrCr_", false));
        String cash = call("TAppAccType2.Append", DataRow.of("PCode_", asset, "Name_", "现金")).dataOut().head().getString("Code_");
        String equity = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", equity, "Name_", "期初权益", "Type_", 2, "DrCr_", true));
        String capital = call("TAppAccType2.Append", DataRow.of("PCode_", equity, "Name_", "实收资本")).dataOut().head().getString("Code_");
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", cash, "DrCr_", "0", "Amount_", "300");
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", capital, "DrCr_", "1", "Amount_", "300");
        // takeEffect is a GET, and its result message only shows on the next load of the list
        // page.
        web.get("FrmAcGeneralInit.takeEffect");
        assertEquals("期初金额生效成功！", FormClient.message(web.get("FrmAcGeneralInit").body()));

        // Another 50 on cash makes the debits 350 against credits of 300, so taking effect is
        // refused with a message ending in 二者不一致.
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", cash, "DrCr_", "0", "Amount_", "50");
        web.get("FrmAcGeneralInit.takeEffect");
        assertTrue(FormClient.message(web.get("FrmAcGeneralInit").body()).endsWith("二者不一致，无法生效！"));
        // The month is lifted from the page's hidden ym input. The (?s) whole-body replaceAll
        // leaves only its six digits.
        DataSet rows = call("SvrAcGeneralInit.downloadAcGeneralInit", DataRow.of("AccCode_", cash, "YM_",
                web.get("FrmAcGeneralInit").body().replaceAll("(?s).*name='ym' value='(\\d{6})'.*", "$1"))).dataOut();
        // The first row is the 300 that took effect earlier, so it carries an UpdateName.
        assertEquals("管理员", rows.records().get(0).getString("UpdateName"), "更新人员 of the amount that took effect");
        // last() moves to the 50 added afterwards, which is the row that blocks the balance.
        rows.last();
        assertEquals(50, rows.getDouble("Amount_"));
        // The delete names both the account and that row's UID_, so only the unbalanced row goes.
        web.get("FrmAcGeneralInit.delete", "accCode", cash, "accDelete", rows.getString("UID_"));
        assertEquals("会计科目【" + cash + "】删除成功！", FormClient.message(web.get("FrmAcGeneralInit").body()));
    }

    /** On accounts of 辅助核算管控: an opening with only the general 辅助核算 code, and one with a project, take effect. */
    @Test
    void theGeneralOrAProjectCodeTakesEffect() {
        String asset = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", asset, "Name_", "辅助资产", "Type_", 0, "DrCr_", false));
        // This account is under 辅助核算管控 with object type 0 and customer calculation, so its opening
        // needs an object code.
        String customer = call("TAppAccType2.Append", DataRow.of("PCode_", asset, "Name_", "应收", "AssistControl_", true,
                "ObjType_", 0, "CusCalculate_", true)).dataOut().head().getString("Code_");
        // This account uses object type -2 with item calculation, so its opening carries a project
        // code in ItemObjCode_.
        String project = call("TAppAccType2.Append", DataRow.of("PCode_", asset, "Name_", "项目", "AssistControl_", true,
                "ObjType_", -2, "ItemCalculate_", true)).dataOut().head().getString("Code_");
        String equity = freeCode();
        call("TAppAccType2.Append", DataRow.of("Code_", equity, "Name_", "辅助权益", "Type_", 2, "DrCr_", true));
        String capital = call("TAppAccType2.Append", DataRow.of("PCode_", equity, "Name_", "实收资本")).dataOut().head().getString("Code_");
        // Object and item codes are assigned by the services. Each is entered under a unique name
        // or code, then searched for to read the code that was actually given.
        String obj = FormClient.uniqueCode("K");
        assertTrue(call("SvrAccountingObj.append", DataRow.of("code_", obj, "obj_type_", 0)).isOk());
        obj = call("SvrAccountingObj.search", DataRow.of("SearchText_", obj)).dataOut().getString("code_");
        String item = FormClient.uniqueCode("项目");
        assertTrue(call("SvrAccountingItem.append", DataRow.of("name_", item)).isOk());
        item = call("SvrAccountingItem.search", DataRow.of("SearchText_", item)).dataOut().getString("code_");
        // Debits of 100 and 50 against a 150 credit balance, so the month takes effect.
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", customer, "ObjCode_", obj, "DrCr_", "0", "Amount_", "100");
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", project, "ItemObjCode_", item, "DrCr_", "0", "Amount_", "50");
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", capital, "DrCr_", "1", "Amount_", "150");
        web.get("FrmAcGeneralInit.takeEffect");
        assertEquals("期初金额生效成功！", FormClient.message(web.get("FrmAcGeneralInit").body()));
    }
}
