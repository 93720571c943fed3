package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 固定资产卡片管理: a card added by hand, changed, listed, exported, printed and put to a voucher. */
class FrmWareCardManageTest {
    private final FormClient web = FormClient.start();

    private String append(String classCode, String... accounts) {
        return web.post("FrmWareCardManage.append", "opera", "append", "WareCode_", classCode, "Code_", classCode,
                "WareSpec_", "Y2", "Unit_", "台", "DeptCode_", "D02", "InDate_", new Datetime().getDate(), "IncMethod_", "0",
                "UseStatus_", "0", "AssetType_", "1", "DeprecationMethod_", "1", "ServiceLife_", "24", "FAAccCode_", accounts[0],
                "DrAccCode_", accounts[1], "CrAccCode_", accounts[2], "OriginalValue_", "4800", "Num_", "1",
                "SalvageValuePercent_", "0.05", "Remark_", "手工卡片").headers().firstValue("Location").orElse("");
    }

    private String saved(String assetNo, String... values) {
        String[] params = new String[values.length + 4];
        System.arraycopy(new String[] { "opera", "save", "assetNo", assetNo }, 0, params, 0, 4);
        System.arraycopy(values, 0, params, 4, values.length);
        assertEquals(302, web.post("FrmWareCardManage.modify", params).statusCode());
        return FormClient.message(web.get("FrmWareCardManage.modify", "assetNo", assetNo).body());
    }

    @Test
    void aCardIsAddedChangedListedAndExported() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            String fa = WareFlowTest.account(h, "固定资产"), dr = WareFlowTest.account(h, "折旧费用"), cr = WareFlowTest.account(h, "累计折旧");
            String classCode = WareFlowTest.assetClass(h);
            assertEquals("数量不得小于等于0！", FormClient.message(web.post("FrmWareCardManage.append", "opera", "append",
                    "WareCode_", classCode, "DeptCode_", "D02", "IncMethod_", "0", "OriginalValue_", "4800", "Num_", "0").body()));

            String location = append(classCode, fa, dr, cr);
            assertTrue(location.startsWith("FrmWareCardManage.modify?assetNo="), location);
            String assetNo = location.substring(location.indexOf('=') + 1);
            String page = web.get("FrmWareCardManage.modify", "assetNo", assetNo).body();
            assertEquals("增加资产卡片成功！", FormClient.message(page));
            assertTrue(page.contains("name='NetSalvage_' value='240'"), page); // 5% of 4800
            MysqlQuery ds = new MysqlQuery(h);
            ds.add("select t.Amount_,t.Month_,d.Amount_ as Monthly,d.CrAccCode_ from ware_share_total t inner join ware_share_detail d"
                    + " on d.CorpNo_=t.CorpNo_ and d.STuid_=t.UID_ where t.CorpNo_='%s' and t.AssetNo_='%s' order by d.YearMonth_",
                    h.getCorpNo(), assetNo).open();
            assertEquals(4560, ds.getDouble("Amount_"), 0.001);
            assertEquals(24, ds.size());
            assertEquals(190, ds.getDouble("Monthly"), 0.001); // (4800 - 240) / 24
            assertEquals(cr, ds.getString("CrAccCode_"));

            // 保存: the card's other data, its increase method and the accounts of its depreciation
            String other = WareFlowTest.account(h, "减值准备");
            assertEquals("保存成功！", saved(assetNo, "IncMethod_", "2", "Location_", "三楼", "Remark_", "改过", "FAAccCode_", fa,
                    "DrAccCode_", dr, "CrAccCode_", other));
            ds = new MysqlQuery(h);
            ds.add("select wi.IncMethod_,wi.Location_,d.CrAccCode_ from ware_info wi inner join ware_share_detail d on d.CorpNo_=wi.CorpNo_"
                    + " and d.AssetNo_=wi.AssetNo_ where wi.CorpNo_='%s' and wi.AssetNo_='%s'", h.getCorpNo(), assetNo).open();
            assertEquals("投资者投入", ds.getString("IncMethod_"));
            assertEquals("三楼", ds.getString("Location_"));
            assertEquals(other, ds.getString("CrAccCode_"));
            // a card made by a 进库单 keeps 直接购入
            String stockedNo = WareFlowTest.stocked(h).getString("AssetNo_");
            assertEquals("该资产卡片来源为资产进库单，增加方式必须为直接购入！", saved(stockedNo, "IncMethod_", "1"));

            // 生成凭证: the voucher form gets the card's value on the debit side
            page = web.get("FrmWareCardManage.createAccBook", "assetNo", assetNo).body();
            assertTrue(page.contains("TFrmAccBook.modify") && page.contains("&quot;DrAmount_&quot;:4800.0"), page);

            // the list of the month its depreciation starts, its Excel export and the batch print
            String next = new Datetime().inc(Datetime.DateType.Month, 1).getYearMonth();
            page = web.post("FrmWareCardManage", "submit", "search", "SearchText_", assetNo, "YearMonth", next, "OnDetai_", "true",
                    "MaxRecord_", "500").body();
            assertTrue(page.contains(">" + assetNo + "<") && page.contains(">固定资产<") && page.contains(">4800<"), page);
            Matcher m = Pattern.compile("FrmWareCardManage.export\\?service=([^&']+)&amp;exportKey=(\\w+)").matcher(page);
            assertTrue(m.find(), page);
            var xls = web.get("FrmWareCardManage.export", "service", m.group(1), "exportKey", m.group(2));
            assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.headers().toString());
            assertTrue(xls.body().replace("\u0000", "").contains(assetNo));
            assertEquals("FrmSendPrint", web.post("FrmWareCardManage.sendPrint", "url", "FrmWareCardManage", "items", assetNo + "`")
                    .headers().firstValue("Location").orElse(""));
            assertEquals(302, web.post("FrmWareCardManage.sendPrint", "url", "FrmWareCardManage").statusCode());
            assertEquals("请选择再进行打印", FormClient.message(web.get("FrmWareCardManage").body()));
        }
    }
}
