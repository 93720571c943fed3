/*
 * Exercises the expense-category services through local calls and the category list page through
 * the shared FormClient. A category is appended, then found by a search on its name, shown on the
 * page, modified and downloaded under the same code. A second test reads the refusal message for
 * an empty name. Each service call opens and closes its own AppSession, so the tests share only
 * the database rows.
 */
package site.obvoro.finance.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 费用类别维护: a category is added under the next F code and found by its name; a nameless one is refused. */
class FrmChargeTypeTest {
    private final FormClient web = FormClient.start();

    /**
     * Returns the ServiceSign unchecked, so one test can assert on isOk and dataOut and the other
     * can read the refusal message. The session closes as soon as callLocal returns.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aCategoryIsAddedAndFound() {
        // uniqueCode keeps the name apart from rows left by earlier runs, which is what lets the
        // search below expect exactly one row.
        String name = FormClient.uniqueCode("差旅");
        assertTrue(call("SvrChargeType.append", DataRow.of("Name_", name, "Remark_", "测试", "IsVisible_", true)).isOk());
        DataSet ds = call("SvrChargeType.search", DataRow.of("SearchText_", name)).dataOut();
        assertEquals(1, ds.size());
        assertTrue(ds.getString("Code_").matches("F\\d{3,}"), ds.getString("Code_"));
        // the page reads the search only from its 查询 button (submit=search); a new category is 使用中 (1), listed by default
        assertTrue(web.get("FrmChargeType", "submit", "search", "SearchText_", name, "Used_", "1").body()
                .contains("<td data-field='Name_'>" + name + "</td>"));
        // Modify is sent the code that the search returned, so download reads the same row back.
        assertTrue(call("SvrChargeType.modify", DataRow.of("Code_", ds.getString("Code_"), "Name_", name, "Remark_", "测试", "Used_", 1, "IsVisible_", true)).isOk());
        DataSet type = call("SvrChargeType.download", DataRow.of("Code_", ds.getString("Code_"))).dataOut();
        assertEquals("测试", type.getString("Remark_"));
        assertEquals("管理员", type.getString("AppName_"));
        assertEquals("管理员", type.getString("UpdateName_"));
    }

    @Test
    void aNamelessCategoryIsRefused() {
        assertEquals("类别名称不允许为空！", call("SvrChargeType.append", DataRow.of("Name_", "")).message());
    }
}
