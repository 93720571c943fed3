package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;
import static site.obvoro.finance.accounting.reports.ReportBook.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.finance.FormClient;

/**
 * Openings entered on 财务期初录入 and 总帐期初录入 (opening month: January) on the reports once effective: each
 * opening of a child account counts on its parent in the parent's direction, as a voucher line does.
 */
class OpeningBookTest {
    /**
     * January of the current year is the opening month.
     */
    private static final String YM = YEAR + "01";
    private final FormClient web = FormClient.start();

    /** A new sub-account of parent of the side (credit = a credit-side account) and the fields given. */
    private static String child(String parent, boolean credit, Object... fields) {
        // DrCr_ true means a credit-side child.
        DataRow row = DataRow.of("PCode_", parent, "Name_", credit ? "贷方子" : "借方子", "DrCr_", credit);
        // The fields come as name/value pairs. An odd count fails on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2)
            row.setValue((String) fields[i], fields[i + 1]);
        return call("TAppAccType2.Append", row).dataOut().head().getString("Code_");
    }

    /** The cells of the account's row on 科目余额表 (January, the accounts from..to, two levels). */
    private String bookRow(String from, String to, String code) {
        // Level 8 also lists the child rows. The row is found by the code standing as a whole
        // cell.
        return ReportBook.row(web.get("FrmAccBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", from,
                "EndCode_", to, "level", "8").body(), code);
    }

    /**
     * 财务期初录入: a debit parent with a debit child (Dr 1000) and a credit one (Cr 200) opens at Dr 800, a credit
     * parent with a credit child (Cr 500) and a debit one (Dr 100) at Cr 400; a voucher runs on from them, 生效 again
     * adds nothing, and deleting an effective opening takes it out.
     */
    @Test
    void theOpeningsOfChildAccountsCountOnTheirParents() {
        // The two codes are consecutive, so the range from asset to debt takes in both parents and
        // their children.
        int code = ReportBook.freeCodes(2);
        String asset = ReportBook.account(code, "期初资产", false, false), debt = ReportBook.account(code + 1, "期初负债", true, false);
        // asset: Dr 1000 - Cr 200 = Dr 800. debt: Cr 500 - Dr 100 = Cr 400.
        String a = child(asset, false), b = child(asset, true), c = child(debt, true), d = child(debt, false);
        for (String[] opening : new String[][] { { a, "1000" }, { b, "200" }, { c, "500" }, { d, "100" } })
            web.post("TFrmInitInput.append", "opera", "append", "AccCode_", opening[0], "Amount_", opening[1]);
        web.get("TFrmInitInput.takeEffect");
        // The second 生效 must add nothing; otherwise the openings would show doubled.
        web.get("TFrmInitInput.takeEffect");
        // Dr a / Cr c 300: asset ends at 800 + 300 = Dr 1,100, and debt at 400 + 300 = Cr 700.
        ReportBook.voucher(YEAR + "-01-15", "期初后", a, c, 300);
        assertTrue(bookRow(asset, debt, asset).endsWith(" 800 0 300 0 300 0 1,100 0 "), bookRow(asset, debt, asset));
        assertTrue(bookRow(asset, debt, debt).endsWith(" 0 400 0 300 0 300 0 700 "), bookRow(asset, debt, debt));
        String trial = ReportBook.row(web.get("FrmTrialBalanceSurface", "submit", "1", "YM_", YM).body(), debt);
        assertTrue(trial.endsWith(" 400 0 0 300 0 700 "), trial);

        // Taking out d's Dr 100 leaves debt at Cr 500, ending at 500 + 300 = Cr 800.
        web.get("TFrmInitInput.delete", "accCodeDelete", d);
        assertTrue(bookRow(asset, debt, debt).endsWith(" 0 500 0 300 0 300 0 800 "), bookRow(asset, debt, debt));
    }

    /**
     * 总帐期初录入: once effective, the openings (a customer's Dr 500 and a Cr 200 under a debit parent, Cr 300 under a
     * credit one) stay on 科目余额表 and 对象科目余额表; deleting an effective one (删除, 批量删除) takes it out.
     */
    @Test
    void theGeneralOpeningsStayOnTheBooksOnceEffective() {
        int code = ReportBook.freeCodes(2);
        String asset = ReportBook.account(code, "总账资产", false, false), equity = ReportBook.account(code + 1, "总账权益", true, false);
        String obj = FormClient.uniqueCode("K");
        assertTrue(call("SvrAccountingObj.append", DataRow.of("code_", obj, "obj_type_", 0)).isOk());
        obj = call("SvrAccountingObj.search", DataRow.of("SearchText_", obj)).dataOut().getString("code_");
        // x keeps customer 辅助核算, so its opening takes an object; y is a plain credit child.
        String x = child(asset, false, "AssistControl_", true, "ObjType_", 0, "CusCalculate_", true), y = child(asset, true);
        // DrCr_ "0" is debit and "1" is credit. asset: Dr 500 - Cr 200 = Dr 300.
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", x, "CusObjCode_", obj, "DrCr_", "0", "Amount_", "500");
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", y, "DrCr_", "1", "Amount_", "200");
        web.post("FrmAcGeneralInit.append", "opera", "append", "Code_", child(equity, true), "DrCr_", "1", "Amount_", "300");
        web.get("FrmAcGeneralInit.takeEffect");
        assertEquals("期初金额生效成功！", FormClient.message(web.get("FrmAcGeneralInit").body()));
        assertTrue(bookRow(asset, equity, asset).endsWith(" 300 0 0 0 0 0 300 0 "), bookRow(asset, equity, asset));
        assertTrue(bookRow(asset, equity, equity).endsWith(" 0 300 0 0 0 0 0 300 "), bookRow(asset, equity, equity));
        String page = web.get("FrmObjBookAll", "submit", "1", "StartYM_", YM, "EndYM_", YM, "StartCode_", asset, "EndCode_", asset,
                "ObjCode_", obj).body();
        assertTrue(ReportBook.row(page, asset).endsWith(" 500 0 0 0 0 0 500 0 "), page);

        // The UID names the opening line that the delete takes.
        String uid = call("SvrAcGeneralInit.downloadAcGeneralInit", DataRow.of("YM_", YM, "AccCode_", x)).dataOut().getString("UID_");
        web.get("FrmAcGeneralInit.delete", "accCode", x, "accDelete", uid);
        // With x's 500 gone, only y's Cr 200 is left on asset.
        assertTrue(bookRow(asset, equity, asset).endsWith(" 0 200 0 0 0 0 0 200 "), bookRow(asset, equity, asset));
        web.get("FrmAcGeneralInit.deleteAll");
        // After 批量删除, equity has no row left, so row() returns "".
        assertEquals("", bookRow(asset, equity, equity));
    }
}
