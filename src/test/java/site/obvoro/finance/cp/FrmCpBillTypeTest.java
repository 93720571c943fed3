/*
 * Checks the payable and receivable type maintenance. A type added on the screen gets a code from
 * the service and can be deleted by that code. The modify page must pick the exact code and not a
 * code that merely contains it. A type without a name is refused.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 应付类型维护 / 应收类型维护: types entered on the screen get a code; a name is required. */
class FrmCpBillTypeTest {
    private final FormClient web = FormClient.start();

    @Test
    void aTypeAddedOnTheScreenIsListedAndDeleted() {
        String name = FormClient.uniqueCode("T");
        assertTrue(web.post("FrmCpBillType.append", "type_name_", name, "remark_", "期初", "enable_init_", "true", "opera", "append")
                .body().contains("增加应付类型明细成功"));
        DataSet ds = call("SvrCpBillType.search", DataRow.of("searchText_", name)).dataOut();
        assertEquals(name, ds.getString("type_name_"));
        assertTrue(ds.getBoolean("enable_init_"));
        assertTrue(web.get("FrmCpBillType").body().contains(name));
        // The delete uses the type_code_ that the service assigned, read from the search result.
        assertTrue(call("SvrCpBillType.delete", DataRow.of("type_code_", ds.getString("type_code_"))).isOk());
        assertTrue(call("SvrCpBillType.search", DataRow.of("searchText_", name)).dataOut().eof());
    }

    @Test
    void theModifyPageShowsTheTypeOfItsCode() {
        // The same check runs for both forms, each paired with its own table.
        for (String[] form : new String[][] { { "FrmCpBillType", "cpbill_type" }, { "FrmCrBillType", "crbill_type" } }) {
            String code = FormClient.uniqueCode("T");
            // another type whose code holds this code and comes first in the search
            CpcrTestData.insert(form[1], "type_code_", "A" + code, "type_name_", "其它" + code);
            CpcrTestData.insert(form[1], "type_code_", code, "type_name_", "本类" + code);
            String page = web.get(form[0] + ".modify", "type_code_", code).body();
            assertTrue(page.contains("本类" + code) && !page.contains("其它" + code), form[0] + page);
        }
    }

    @Test
    void aTypeNeedsAName() {
        // A type posted with only a remark is refused for its missing name.
        assertEquals("类型名称不允许为空！", call("SvrCrBillType.append", DataRow.of("remark_", "x")).message());
    }
}
