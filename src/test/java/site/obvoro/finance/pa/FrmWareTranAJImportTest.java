/*
 * Checks that the return page's import-from-issue screen lists a confirmed issue document for the
 * department and user it is given. The card, the issue document and its confirmation are all made
 * through WareFlowTest with local service calls.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 资产还库单 导入领用单: the page opens on the issued documents of the department (领用单号 BD*). */
class FrmWareTranAJImportTest {
    private final FormClient web = FormClient.start();

    @Test
    void theIssuedDocumentsOfTheDepartmentAreListed() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = WareFlowTest.stocked(h);
            String bd = WareFlowTest.withCard(h, "BD", card, "", "DeptCode_", "D03", "UserCode_", "P03");
            // The document is confirmed with status 1 before the page is opened, and the check
            // expects to find it listed.
            WareFlowTest.call(h, "SvrWareTranBD.update_status", "TBNo_", bd, "Status_", 1);
            // The department and user go in as query parameters and must match those on the issue
            // document.
            String page = web.get("FrmWareTranAJ.impFromBD", "deptCode", "D03", "userCode", "P03").body();
            assertTrue(page.contains(bd), page);
        }
    }
}
