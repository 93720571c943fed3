/*
 * Checks the accounting options. A value is saved through the service, then read back with its
 * title, and must show on the finance options page. A value is also set through the 设置 form, which
 * redirects back to that page. Unique values make sure the page shows this run's save, not an
 * older one.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 财务参数设置: the accounting options of the book with their current values. */
class FrmFinanceVineOptionsTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aSavedOptionIsListedWithItsValue() {
        // The value is unique per run, so finding it on the page proves it came from this save.
        String desc = FormClient.uniqueCode("结转");
        assertTrue(call("TAppVineOptions.saveOption", DataRow.of("Code_", "CarryForwardDescSettings", "Name_",
                "损益结转凭证摘要", "Value_", desc)).isOk());
        DataSet options = call("TAppVineOptions.GetCorpOptions", DataRow.of("Code_", true)).dataOut();
        // The option must be among the book's options, with the saved value and its title taken
        // from Name_.
        assertTrue(options.locate("Code_", "CarryForwardDescSettings"));
        assertEquals(desc, options.getString("Value_"));
        assertEquals("损益结转凭证摘要", options.getString("Title_"));
        assertTrue(web.get("FrmFinanceVineOptions").body().contains(desc));
        // Without Code_, the save is refused whatever the value.
        assertEquals("参数代码不允许为空！", call("TAppVineOptions.saveOption", DataRow.of("Value_", "1")).message());
    }

    /** Its 设置 link saves a new value and returns to the list; an unknown option is refused. */
    @Test
    void anOptionIsSetFromItsLink() {
        String desc = FormClient.uniqueCode("摘要");
        // code and isFinance travel in the path's query string, while the saved value goes in the
        // form body.
        var res = web.post("TFrmVineOptions.modify?code=CarryForwardDescSettings&isFinance=true", "opera", "save",
                "Value_", desc);
        // With isFinance set, the save redirects to the finance options list.
        assertEquals("FrmFinanceVineOptions", res.headers().firstValue("Location").orElse(""));
        assertTrue(web.get("FrmFinanceVineOptions").body().contains(desc));
        // An unknown code is refused with a message naming the code.
        assertEquals("参数 X 不存在", FormClient.message(web.get("TFrmVineOptions.modify", "code", "X").body()));
    }
}
