/*
 * Maintains the 应收对方科目 of a product class through the FrmAcReceivableOffset pages and reads back
 * what was stored through the SvrAcReceivableOffset.search service. On append a class is given as
 * a path whose levels are joined by "->". On modify and delete the levels go in the separate
 * fields class1_, class2_ and class3_. Each test names its top class with FormClient.uniqueCode,
 * so its rows stay apart from those of other runs.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 应收对方科目维护: the revenue and return accounts of a product class, added, changed, listed and deleted. */
class FrmAcReceivableOffsetTest {
    private final FormClient web = FormClient.start();

    @Test
    void theAccountsOfAProductClassAreKept() {
        String class1 = FormClient.uniqueCode("类");
        String path = class1 + "->中类->系列";
        // A successful append answers 302, and the list then shows the 添加成功 message together with
        // the class and its return account 5002.
        assertEquals(302, web.post("FrmAcReceivableOffset.append", "classify_", path, "bc_code_", "5001",
                "ag_code_", "5002", "opera", "add").statusCode());
        String list = web.get("FrmAcReceivableOffset", "classify_", path, "submit", "submit").body();
        assertTrue(list.contains("添加成功") && list.contains(class1) && list.contains("5002"), list);

        // Modify over the same three levels replaces both accounts, and search still finds one
        // row, so no second row is made.
        web.post("FrmAcReceivableOffset.modify", "class1_", class1, "class2_", "中类", "class3_", "系列",
                "bc_code_", "6001", "ag_code_", "6002", "opera", "add");
        DataSet ds = search(class1);
        assertEquals(1, ds.size());
        assertEquals("6001", ds.getString("bc_code_"));
        assertEquals("6002", ds.getString("ag_code_"));

        // Delete names the row by all three levels, and afterwards a search on the top class finds
        // nothing.
        web.get("FrmAcReceivableOffset.delete", "class1_", class1, "class2_", "中类", "class3_", "系列");
        assertEquals(0, search(class1).size());
    }

    @Test
    void aClassIsRequiredAndTakenOnce() {
        // Three refusals are checked in turn: an empty class, a class that is already set, and a
        // class given neither account.
        String page = web.post("FrmAcReceivableOffset.append", "classify_", "", "bc_code_", "5001", "opera", "add").body();
        assertTrue(page.contains("商品大类不允许为空！"), page);

        String class1 = FormClient.uniqueCode("类");
        web.post("FrmAcReceivableOffset.append", "classify_", class1, "bc_code_", "5001", "opera", "add");
        page = web.post("FrmAcReceivableOffset.append", "classify_", class1, "bc_code_", "5009", "opera", "add").body();
        assertTrue(page.contains("该商品类别已设置对方科目！"), page);
        page = web.post("FrmAcReceivableOffset.append", "classify_", FormClient.uniqueCode("类"), "opera", "add").body();
        assertTrue(page.contains("销售收入科目与销售退回科目不允许都为空！"), page);
    }

    private static DataSet search(String class1) {
        // Calls the service in-process with only the top class; a failed call fails the test with
        // its message, and otherwise the dataOut rows are returned.
        ServiceSign svr = ArTestData.call("SvrAcReceivableOffset.search", DataRow.of("class1_", class1));
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut();
    }
}
