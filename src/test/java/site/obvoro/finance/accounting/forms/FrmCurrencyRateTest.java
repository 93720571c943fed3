/*
 * Drives the currency screens over HTTP. A currency is added, then listed, modified, given rates,
 * renumbered after a delete, and disabled. Its current rate must also reach the banks that use
 * that currency. appendBody, saveData and deleteBody carry no currency code, so each test opens
 * the currency's modify page in the same client before posting rate rows, and later pages show the
 * messages these posts leave.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 币别汇率维护, used as a browser does: through the program's /forms/ pages. */
class FrmCurrencyRateTest {
    private final FormClient web = FormClient.start();

    /**
     * Posts the add form and requires a 302 to that currency's modify page. The code is returned
     * so that tests can chain on it.
     */
    private String append(String code, String name) {
        HttpResponse<String> res = web.post("FrmCurrencyRate.append", "opera", "append", "Code_", code, "Name_", name,
                "Point_", "2");
        assertEquals(302, res.statusCode(), res.body());
        assertEquals("FrmCurrencyRate.modify?code=" + code, res.headers().firstValue("Location").orElse(""));
        return code;
    }

    /**
     * Loads the list filtered by search text and by Disable_. An empty Disable_ is passed as it
     * is.
     */
    private String list(String searchText, String disable) {
        return web.get("FrmCurrencyRate", "submit", "search", "SearchText_", searchText, "Disable_", disable).body();
    }

    private String modifyPage(String code) {
        return web.get("FrmCurrencyRate.modify", "code", code).body();
    }

    /**
     * Builds the saveData JSON by plain concatenation, as {"head":{...},"body":[...]}. The caller
     * must pass valid fragments with quotes already escaped; for example, an empty head gives
     * {"head":{},"body":[...]}.
     */
    private String saveRows(String head, String rows) {
        return web.post("FrmCurrencyRate.saveData", "data", "{\"head\":{" + head + "},\"body\":[" + rows + "]}").body();
    }

    @Test
    void aCurrencyIsAddedListedAndModifiedWithItsRates() {
        assertTrue(web.get("FrmCurrencyRate").body().contains("href='FrmCurrencyRate.append'"));
        String code = append(FormClient.uniqueCode("C"), "测试币");
        assertTrue(list(code, "").contains("href='FrmCurrencyRate.modify?code=" + code + "'"));

        String page = modifyPage(code);
        assertTrue(page.contains("value='测试币'"));
        // In the HTML, the save button's quotes appear as &#39;.
        assertTrue(page.contains("saveTran(&#39;FrmCurrencyRate.saveData&#39;, this)"));
        assertTrue(page.contains("href='FrmCurrencyRate.updateDisable?code=" + code + "&amp;disable=true'"));
        assertTrue(page.contains("<form method='post' action='FrmCurrencyRate.appendBody'>"));

        // This adds the first rate row, It_ 1, to the currency whose page was opened just above.
        assertEquals(302, web.post("FrmCurrencyRate.appendBody", "effectDate", "2026-01-01", "rate", "7.1").statusCode());
        assertTrue(modifyPage(code).contains("name='Rate_' value='7.1'"));
        // Row It_ 1 is rewritten to 7.5, while the head changes the name and the decimal places in
        // the same save.
        assertEquals("{\"result\":true,\"message\":\"保存成功！\"}",
                saveRows("\"Name_\":\"测试币2\",\"Point_\":\"3\"", "{\"It_\":1,\"EffectDate_\":\"2026-01-01\",\"Rate_\":\"7.5\"}"));
        page = modifyPage(code);
        assertTrue(page.contains("value='测试币2'"));
        assertTrue(page.contains("name='Point_' value='3'"));
        assertTrue(page.contains("name='Rate_' value='7.5'"));
    }

    @Test
    void anEmptyOrRepeatedCodeIsRefused() {
        String page = web.post("FrmCurrencyRate.append", "opera", "append", "Code_", "", "Name_", "X", "Point_", "0").body();
        assertTrue(page.contains("币别代码不允许空！"), page);
        String code = append(FormClient.uniqueCode("D"), "重复");
        page = web.post("FrmCurrencyRate.append", "opera", "append", "Code_", code, "Name_", "X", "Point_", "0").body();
        assertTrue(page.contains("外币 " + code + " 已存在，不允许重复添加！"), page);
    }

    @Test
    void rateRowsAgainstTheRulesAreRefused() {
        String code = append(FormClient.uniqueCode("R"), "汇率规则");
        // Opened only so that the rate posts below apply to this currency.
        modifyPage(code);
        web.post("FrmCurrencyRate.appendBody", "effectDate", "2026-02-01", "rate", "6.9");
        // The second rate on the same date is refused. Its message shows on the next modify page.
        web.post("FrmCurrencyRate.appendBody", "effectDate", "2026-02-01", "rate", "7.0");
        assertTrue(modifyPage(code).contains("币别 " + code + " 生效日期 2026-02-01 已存在，不允许重复修改！"));
        // A rate of 0 is refused, because it must be above 0.
        assertTrue(saveRows("", "{\"It_\":1,\"EffectDate_\":\"2026-02-01\",\"Rate_\":\"0\"}").contains("汇率不允许小于等于0！"));
        // Row It_ 9 does not exist, so its save is refused.
        assertTrue(saveRows("", "{\"It_\":9,\"EffectDate_\":\"2026-02-01\",\"Rate_\":\"1\"}").contains("找不到序号为 9 的记录"));
        // After all three refusals, the first rate 6.9 is still the one stored.
        assertTrue(modifyPage(code).contains("name='Rate_' value='6.9'"));
    }

    @Test
    void deletingARateNumbersTheRestAgainAndDisablingIsSearchable() {
        String code = append(FormClient.uniqueCode("S"), "停用");
        modifyPage(code);
        web.post("FrmCurrencyRate.appendBody", "effectDate", "2026-03-01", "rate", "1.1");
        web.post("FrmCurrencyRate.appendBody", "effectDate", "2026-04-01", "rate", "1.2");
        // Deleting row 1 (2026-03-01) renumbers the 2026-04-01 row to 1, so no row 2 is left.
        assertEquals("{\"result\":true,\"message\":\"删除成功！\"}", web.post("FrmCurrencyRate.deleteBody", "it", "1").body());
        String page = modifyPage(code);
        assertTrue(page.contains("<td data-field='It_'>1</td>"));
        assertFalse(page.contains("<td data-field='It_'>2</td>"));
        assertTrue(page.contains("value='2026-04-01'"));

        // Once disabled, the page offers an 启用 link and no longer offers to add a rate.
        assertEquals(302, web.get("FrmCurrencyRate.updateDisable", "code", code, "disable", "true").statusCode());
        page = modifyPage(code);
        assertTrue(page.contains("停用成功！"));
        assertTrue(page.contains("disable=false'>启用</a>"));
        assertFalse(page.contains("javascript:appendRate();"));
        // The list finds the currency with Disable_ "1" and not with "0".
        assertTrue(list(code, "1").contains("?code=" + code + "'"));
        assertFalse(list(code, "0").contains("?code=" + code + "'"));
    }

    @Test
    void theCurrentRateReachesTheBanksOfThatCurrency() {
        String code = append(FormClient.uniqueCode("B"), "银行币");
        String ym = new Datetime().getYearMonth();
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            MysqlQuery bank = new MysqlQuery(handle);
            // Empty selects open scmbank and BankAmount for insert only. They add a bank in this
            // currency and its row for the current month.
            bank.add("select * from scmbank where 1=0").open();
            bank.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", code).setValue("Name_", "银行" + code)
                    .setValue("Currency_", code).post();
            MysqlQuery amount = new MysqlQuery(handle);
            amount.add("select * from BankAmount where 1=0").open();
            amount.append().setValue("CorpNo_", session.getCorpNo()).setValue("YM_", ym)
                    .setValue("BankCode_", "银行" + code).post();
        }
        modifyPage(code);
        // One rate is dated in the past and one far in the future. Only the 2020 rate is in force
        // today, so 3.5 is the rate expected below, not 9.9.
        web.post("FrmCurrencyRate.appendBody", "effectDate", "2020-01-01", "rate", "3.5");
        web.post("FrmCurrencyRate.appendBody", "effectDate", "2099-01-01", "rate", "9.9");
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // The two tables are joined only by the filters on each side, so one currency and one
            // bank give one row.
            query.add("select h.NewRate_, a.EndExRate_ from currencyh h, BankAmount a");
            query.add("where h.CorpNo_='%s' and h.Code_='%s' and a.BankCode_='银行%s'", session.getCorpNo(), code, code);
            query.openReadonly();
            assertEquals(3.5, query.getDouble("NewRate_"));
            // The bank's month row must carry the same 3.5 as its end-of-month rate.
            assertEquals(3.5, query.getDouble("EndExRate_"));
        }
    }
}
