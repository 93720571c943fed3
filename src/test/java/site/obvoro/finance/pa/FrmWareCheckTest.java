/*
 * Checks the opening-balance asset import by calling the SvrWareCheck.append service locally, not
 * through a page. A row that names account codes that do not exist is rejected first. The test
 * then binds the user to employee P01, which the import needs to sign its documents, and creates
 * three real accounts. The import is repeated, and the test checks the resulting ware_info card,
 * its depreciation figures and its entry in SvrWareCheck.search. The binding is undone in a
 * finally block.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 导入资产开账资料: each imported row (SvrWareCheck.append, as FrmWareCheck's import runs it) becomes an asset card and is listed. */
class FrmWareCheckTest {
    static {
        FormClient.start();
    }

    /**
     * Inserts a top-level account (empty PCode_) whose code and name are the same unique code, and
     * returns that code. Opening "where 1=0" gives an empty dataset with the table's columns, so
     * append and post add exactly one new row.
     */
    private static String account(Handle h, String prefix) {
        String code = FormClient.uniqueCode(prefix);
        MysqlQuery ds = new MysqlQuery(h);
        ds.add("select * from acctype2 where 1=0").open();
        ds.append().setValue("CorpNo_", h.getCorpNo()).setValue("Code_", code).setValue("PCode_", "").setValue("Name_", code)
                .post();
        return code;
    }

    @Test
    void anImportedRowOpensTheAssetCard() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            String name = FormClient.uniqueCode("车");
            DataRow row = DataRow.of("DeptName", FormClient.uniqueCode("部"), "Supplier_", FormClient.uniqueCode("供"),
                    "ClassName_", FormClient.uniqueCode("类"), "WareName_", name, "WareSpec_", "T1", "Unit_", "辆",
                    "Action_", "购入", "Num_", 1, "Price_", 12000, "OriginalValue_", 12000, "NetSalvage_", 600,
                    "TotalDeprecationMonth_", 60, "DeprecationMonth_", 12, "OriginalDeprecationAmount_", 2280,
                    "InDate_", new Datetime().toMonthBof().inc(Datetime.DateType.Month, -12).getDate(),
                    "CheckDate_", new Datetime().toMonthBof().getDate(), "FAAccCode_", "NOPE", "CrAccCode_", "NOPE",
                    "DrAccCode_", "NOPE");
            // All three account codes are "NOPE", and the fixed-asset account is the one the
            // service reports as missing.
            assertEquals("固定资产科目代码不存在，导入失败",
                    new ServiceSign("SvrWareCheck.append").callLocal(h, row).message());

            // the documents the import makes are signed by the employee bound to the user
            link(h, "P01");
            try {
                imported(h, row, name);
            } finally {
                // Runs even when the import assertions fail, so the user is never left bound to
                // P01 for later tests.
                link(h, "");
            }
        }
    }

    private static void link(Handle h, String personCode) {
        assertTrue(new ServiceSign("TAppUserInfo.modify").callLocal(h, DataRow.of("Code_", h.getUserCode(), "HCode_", personCode)).isOk());
    }

    private void imported(Handle h, DataRow row, String name) {
        {
            // Gives the same row real, newly made accounts for the fixed-asset, credit and debit
            // sides, so only the accounts differ from the rejected call.
            row.setValue("FAAccCode_", account(h, "F")).setValue("CrAccCode_", account(h, "C")).setValue("DrAccCode_", account(h, "D"));
            ServiceSign svr = new ServiceSign("SvrWareCheck.append").callLocal(h, row);
            assertTrue(svr.isOk(), svr.message());

            MysqlQuery card = new MysqlQuery(h);
            // The card is found through its class, because the unique ware name is kept on
            // ware_class rather than on ware_info.
            card.add("select wi.* from ware_info wi inner join ware_class wc on wc.CorpNo_=wi.CorpNo_ and wc.ClassCode_=wi.ClassCode_"
                    + " where wi.CorpNo_='%s' and wc.WareName_='%s'", h.getCorpNo(), name).open();
            assertEquals(1, card.size());
            assertEquals(12000, card.getDouble("OriginalValue_"));
            assertEquals(600, card.getDouble("NetSalvage_"));
            assertEquals(2280, card.getDouble("OriginalDeprecationAmount_"));
            // the months from entry up to the opening month are depreciated when the card opens:
            // (12000 - 600 - 2280) / 60 = 152 a month for 11 months
            assertEquals(11, card.getInt("DeprecationMonth_"));
            assertEquals(1672, card.getDouble("DeprecationAmount_"), 0.001);
            assertEquals(60, card.getInt("TotalDeprecationMonth_"));
            // the imported row is the book's: 导入资产开账资料 lists it, with the user as 建档人员
            var list = new ServiceSign("SvrWareCheck.search").callLocal(h, DataRow.of("WareName_", name)).dataOut();
            assertEquals(1, list.size());
            // The search lists the session user's display name as the person who made the record.
            assertEquals("管理员", list.getString("AppName_"));
        }
    }
}
