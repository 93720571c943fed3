/*
 * Drives the asset-class pages through the web client: a class is added, then found in the grid by
 * name and Used_ flag. Saving it with Used_ 0 moves it from the "1" search to the "0" search. A
 * second test makes an account locally and saves it as the book's default fixed-asset account in
 * the finance options. It then checks that a new class form starts with it. A third test shows
 * that an empty class name is refused.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import site.obvoro.finance.FormClient;

/** 资产类别维护: a class is added, found by its name and status, and stopped. */
class FrmWareClassRecordTest {
    /**
     * A separate client for each test instance, which sends its requests to the pages.
     */
    private final FormClient web = FormClient.start();

    private static String message(HttpResponse<String> page) {
        return FormClient.message(page.body());
    }

    /** The grid of the classes found by name and status (the page without its search form). */
    private String list(String name, String used) {
        String page = web.post("FrmWareClassRecord", "submit", "search", "ClassName_", name, "Used_", used).body();
        // Cuts off everything before the end of the search form, so the name echoed back in the
        // search box does not count as a hit in the grid.
        return page.substring(page.indexOf("</form>"));
    }

    @Test
    void aClassIsAddedFoundAndStopped() {
        String name = FormClient.uniqueCode("类");
        assertEquals("添加成功！", message(web.post("FrmWareClassRecord.append", "ClassName_", name, "opera", "append")));
        String page = list(name, "1");
        // The class code is taken from the grid's modify link, because the add reply gives only a
        // message.
        Matcher code = Pattern.compile("FrmWareClassRecord.modify\\?code=(\\w+)").matcher(page);
        assertTrue(page.contains(name) && code.find(), page);

        HttpResponse<String> saved = web.post("FrmWareClassRecord.modify", "code", code.group(1), "ClassName_", name,
                "Used_", "0", "opera", "modify");
        // A redirect is the sign that the modify form was saved; a refusal would come back as a
        // page with a message.
        assertEquals(302, saved.statusCode());
        assertFalse(list(name, "1").contains(name));
        assertTrue(list(name, "0").contains(name));
    }

    @Test
    void theBooksDefaultAccountsAreSetInTheFinanceOptions() {
        String account;
        try (AppSession session = new AppSession()) {
            // The session closes before the web calls; the account only has to exist in the
            // database by then.
            account = WareFlowTest.account(new Handle(session), "固定资产");
        }
        // 财务参数设置 lists 资产管理默认会计科目; its 设置 saves the account, which a new class then starts with
        String options = web.get("FrmFinanceVineOptions").body();
        assertTrue(options.contains(">资产管理默认会计科目：固定资产科目<")
                && options.contains("TFrmVineOptions.modify?code=WareClassDefaultFAAcc&amp;isFinance=true"), options);
        assertEquals(302, web.post("TFrmVineOptions.modify?code=WareClassDefaultFAAcc&isFinance=true", "Value_", account,
                "opera", "save").statusCode());
        // The new-class form is filled in from the option saved just before, so this step depends
        // on the previous post.
        assertTrue(web.get("FrmWareClassRecord.append").body().contains("name='FAAccCode_' value='" + account + "'"));
    }

    @Test
    void aClassNeedsItsName() {
        assertEquals("类别名称不允许为空", message(web.post("FrmWareClassRecord.append", "ClassName_", "", "opera", "append")));
    }
}
