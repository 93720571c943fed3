/*
 * Checks the ledger modules' switch, first through the web form and then through local service
 * calls, and the messages for a missing or unknown module code. The form saves the change, and the
 * service search then reads it back. The service is also used to switch the module off again, so
 * each run ends with AR disabled.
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

/** 分类账授控设置: the modules of the book, switched on and off for the general ledger. */
class FrmAcBusinessTest {
    private final FormClient web = FormClient.start();

    /**
     * Opens a fresh session for one service call and closes it when the call returns. The returned
     * ServiceSign still carries the outcome, the message and dataOut for the assertions that
     * follow.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aModuleIsSwitchedOnWithItsStartMonth() {
        // The list page must already offer AR's modify link before the form post below is tried.
        assertTrue(web.get("FrmAcBusiness").body().contains("FrmAcBusiness.modify?module_code_=AR"));
        // A successful form save answers with a 302 redirect, not with a page.
        assertEquals(302, web.post("FrmAcBusiness.modify", "module_code_", "AR", "module_name_", "应收账款", "enable_", "true",
                "opera", "modify").statusCode());
        DataSet ds = call("SvrAcBusiness.search", DataRow.of("module_code_", "AR")).dataOut();
        assertTrue(ds.getBoolean("enable_"));
        // Switching a module on also fills its start month enable_ym_, so the month must not be
        // empty.
        assertFalse(ds.getString("enable_ym_").isEmpty());

        // Switching off goes straight through the service, and its reply is not checked here. The
        // searches below prove that it happened.
        call("SvrAcBusiness.modify", DataRow.of("module_code_", "AR", "enable_", false));
        ds = call("SvrAcBusiness.search", DataRow.of("module_code_", "AR")).dataOut();
        assertFalse(ds.getBoolean("enable_"));
        // A search filtered on enable_ "0" must find exactly one row for AR.
        assertEquals(1, call("SvrAcBusiness.search", DataRow.of("module_code_", "AR", "enable_", "0")).dataOut().size());
    }

    @Test
    void anUnknownOrMissingModuleIsRefused() {
        // Without module_code_, the code check comes first and refuses the call, even though
        // enable_ is given.
        assertEquals("模组代码不允许为空！", call("SvrAcBusiness.modify", DataRow.of("enable_", true)).message());
        assertEquals("模组代码 NONE 不存在", call("SvrAcBusiness.modify", DataRow.of("module_code_", "NONE")).message());
    }
}
