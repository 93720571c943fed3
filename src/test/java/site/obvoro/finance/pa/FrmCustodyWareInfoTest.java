/*
 * Tests of custody lookup on a stocked asset card from WareFlowTest.stocked. Only its custodian
 * finds it, and its history shows the stock-in number. Setting its net salvage again remakes the
 * depreciation, which is read from ware_share_total joined to ware_share_detail.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 资产保管查询: a custodian's assets, their history, and the net salvage set again before depreciation starts. */
class FrmCustodyWareInfoTest {
    private final FormClient web = FormClient.start();

    /**
     * Posts the search form with only the asset number and custodian filled, capped at 500 rows.
     */
    private String search(String custodian, String assetNo) {
        return web.post("FrmCustodyWareInfo", "submit", "search", "SearchText_", assetNo, "CustodyDeptCode_", "",
                "UserCode_", custodian, "AssetType_", "", "MaxRecord_", "500").body();
    }

    @Test
    void aCustodiansAssetIsFoundAndItsSalvageSetAgain() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = WareFlowTest.stocked(h);
            String assetNo = card.getString("AssetNo_");
            assertTrue(search(h.getUserCode(), assetNo).contains(">" + assetNo + "<")); // the user who stocked it keeps it
            // Another user, P02, does not find the asset.
            assertFalse(search("P02", assetNo).contains(">" + assetNo + "<"));
            assertTrue(web.get("FrmCustodyWareInfo.history", "assetNo", assetNo).body().contains(card.getString("InTBNo_")));

            // The stocked card starts with a net salvage of 300.
            assertTrue(web.get("FrmCustodyWareInfo.modifyNetSalvage", "assetNo", assetNo).body().contains("name='NetSalvage_' value='300'"));
            // A negative salvage is refused, and the message is read from the returned page.
            assertEquals("设定残值不允许为负数", FormClient.message(web.post("FrmCustodyWareInfo.modifyNetSalvage", "opera", "modify",
                    "NetSalvage_", "-1").body()));
            // A valid change answers with a 302 redirect, and the success message appears on the
            // next list page.
            assertEquals(302, web.post("FrmCustodyWareInfo.modifyNetSalvage", "opera", "modify", "NetSalvage_", "600",
                    "Remark_", "残值调整").statusCode());
            assertEquals("保存成功！", FormClient.message(web.get("FrmCustodyWareInfo").body()));
            // the depreciation is made again: (6000 - 600) / 36 = 150 a month
            MysqlQuery ds = new MysqlQuery(h);
            ds.add("select t.Amount_,d.Amount_ as Monthly from ware_share_total t inner join ware_share_detail d on d.CorpNo_=t.CorpNo_"
                    + " and d.AssetNo_=t.AssetNo_ where t.CorpNo_='%s' and t.AssetNo_='%s'", h.getCorpNo(), assetNo).open();
            // The total to depreciate is 6000 - 600 = 5400.
            assertEquals(5400, ds.getDouble("Amount_"), 0.001);
            assertEquals(150, ds.getDouble("Monthly"), 0.001);
        }
    }
}
