/*
 * Checks the department asset report with assets made locally through WareFlowTest helpers. One
 * test searches for a stocked card, then asks the page for a PDF of the labels. The other scraps a
 * card in a department of its own and checks the report's two totals for that department.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 部门资产查询: the labels of the assets the latest search found are printed. */
class FrmWareDeptTest {
    private final FormClient web = FormClient.start();

    @Test
    void theLabelsOfTheFoundAssetsArePrinted() {
        try (AppSession session = new AppSession()) {
            DataRow card = WareFlowTest.stocked(new Handle(session));
            String assetNo = card.getString("AssetNo_");
            assertTrue(web.post("FrmWareDept", "submit", "search", "SearchText_", assetNo, "DeptCode_",
                    card.getString("DeptCode_"), "AssetType_", "", "UseStatus_", "").body().contains(assetNo));
            // sendPrint takes no criteria and prints what the search just above found, so the
            // search must come first in the same web session.
            String pdf = web.get("FrmWareDept.sendPrint").body();
            // The body must be a PDF and longer than 1000 characters, so an error page or an empty
            // document fails.
            assertTrue(pdf.startsWith("%PDF") && pdf.length() > 1000, pdf);
        }
    }

    @Test
    void aScrappedAssetCountsAsTheDepartmentsScrappedAssets() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = WareFlowTest.stocked(h);
            String dept = FormClient.uniqueCode("D"); // 报废 in a department of its own
            // The scrap document moves the card into a new department, so the department's totals
            // hold only this card.
            String bf = WareFlowTest.withCard(h, "BF", card, "", "DisposalMode_", 0, "UserCode_", "P01", "DeptCode_", dept);
            // Status 1 confirms the scrap document; the check at the end expects the card's value
            // only after this step.
            WareFlowTest.call(h, "SvrWareTranBF.update_status", "TBNo_", bf, "Status_", 1);
            String page = web.post("FrmWareDept", "submit", "search", "DeptCode_", dept, "AssetType_", "", "UseStatus_", "").body();
            // The department's whole value, 6000.0, is shown as scrapped or used up, and nothing
            // is left as available.
            assertTrue(page.contains("可用总资产：0.0") && page.contains("报废/消耗总资产：6000.0"), page);
        }
    }
}
