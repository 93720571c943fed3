/*
 * Checks the project items: adding one through the form, reading the code the service numbered it
 * with, and stopping it through the service. After stopping, the default list must drop it, and
 * empty or repeated names are refused. The form client and the local service calls work on the
 * same items, so what one saves the other reads.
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

/** 项目代码维护: items are added by name, get the next code (P001, P002, ...), and can be stopped. */
class FrmAccountingItemTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void anItemIsAddedNumberedAndStopped() {
        // uniqueCode makes a name that no earlier run used, so the search below finds exactly one
        // item.
        String name = FormClient.uniqueCode("项目");
        // The form redirects with 302 once the item is saved.
        assertEquals(302, web.post("FrmAccountingItem.append", "name_", name, "remark_", "测试", "opera", "add").statusCode());
        DataSet ds = call("SvrAccountingItem.search", DataRow.of("SearchText_", name)).dataOut();
        assertEquals(1, ds.size());
        String code = ds.getString("code_");
        // The assigned code is P followed by at least three digits.
        assertTrue(code.matches("P\\d{3,}"), code);
        // the list shows the items in use (used_ 1) unless asked otherwise
        assertTrue(web.get("FrmAccountingItem", "submit", "submit", "SearchText_", name).body().contains("code_=" + code));

        // used_ 0 stops the item, and the remark is replaced in the same call.
        assertTrue(call("SvrAccountingItem.modify", DataRow.of("code_", code, "used_", "0", "remark_", "停用")).isOk());
        ds = call("SvrAccountingItem.search", DataRow.of("code_", code)).dataOut();
        assertEquals(0, ds.getInt("used_"));
        assertEquals("停用", ds.getString("remark_"));
        // Filtering on used_ 1 must now find nothing, because the item is stopped.
        assertEquals(0, call("SvrAccountingItem.search", DataRow.of("code_", code, "used_", 1)).dataOut().size());
        assertTrue(!web.get("FrmAccountingItem", "submit", "submit", "SearchText_", name).body().contains("code_=" + code));
    }

    @Test
    void anEmptyOrRepeatedNameIsRefused() {
        // An empty name is not redirected: the form returns its page with the refusal message.
        assertTrue(web.post("FrmAccountingItem.append", "name_", "", "opera", "add").body().contains("项目名称不允许为空！"));
        String name = FormClient.uniqueCode("重复");
        assertTrue(call("SvrAccountingItem.append", DataRow.of("name_", name)).isOk());
        // The second append with the same name is refused, and the message names it.
        assertEquals("项目名称 " + name + " 已存在", call("SvrAccountingItem.append", DataRow.of("name_", name)).message());
    }
}
