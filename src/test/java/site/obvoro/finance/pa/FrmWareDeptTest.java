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
            String pdf = web.get("FrmWareDept.sendPrint").body();
            assertTrue(pdf.startsWith("%PDF") && pdf.length() > 1000, pdf);
        }
    }
}
