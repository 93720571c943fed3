/*
 * Runs the asset receipt through its pages from a confirmed purchase. Local service calls make a
 * purchase request with one line of 2 × 1500 = 3000, turn it into a purchase order, supply it and
 * confirm both. The receipt page is opened for supplier S01, the order line is imported into it,
 * and the receipt is saved for user P01. Confirming the card generation with the asset-type box
 * ticked makes a fixed-asset card worth 3000 that points back to the receipt.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.pa.WareFlowTest.call;
import static site.obvoro.finance.pa.WareFlowTest.head;
import static site.obvoro.finance.pa.WareFlowTest.supplied;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/**
 * 资产进库单 from its pages: 从采购单导入 takes the ticked purchase line (加入单据明细), and 确认生成 of 生成固定资料档
 * confirms the receipt with the asset type set there, making its asset card.
 */
class WareReceiptTest {
    private final FormClient web = FormClient.start();

    @Test
    void aPurchaseLineIsTakenInAndItsCardIsMade() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            String classCode = WareFlowTest.assetClass(h);
            String fb = call(h, "SvrWareTranFB.append", "DeptCode_", "D01").head().getString("TBNo_");
            DataSet in = head("TBNo_", fb, "UserCode_", "P01");
            in.append().setValue("It_", 1).setValue("ClassCode_", classCode).setValue("WareSpec_", "X2").setValue("Unit_", "台")
                    .setValue("Num_", 2).setValue("Price_", 1500).setValue("OriAmount_", 3000);
            call(h, "SvrWareTranFB.modify", in);
            call(h, "SvrWareTranFB.update_status", "TBNo_", fb, "Status_", 1);
            String dc = call(h, "SvrWareTranDC.createFBToDC", "TBNo_", fb, "Its_", "1").head().getString("TBNo_");
            call(h, "SvrWareTranDC.modify", supplied(call(h, "SvrWareTranDC.download", "TBNo_", dc)));
            call(h, "SvrWareTranDC.update_status", "TBNo_", dc, "Status_", 1);

            // the receipt for the supplier chosen in 选择供应商
            String location = web.get("FrmWareTranAF.appendHead", "code", "S01").headers().firstValue("Location").orElse("");
            // The receipt number is everything after "tbNo=" in the redirect, with 5 being the
            // length of that text.
            String af = location.substring(location.indexOf("tbNo=") + 5);
            Matcher link = Pattern.compile("<a href='(FrmWareTranAF.selectFromDC[^']*)'>从采购单导入</a>")
                    .matcher(web.get("FrmWareTranAF.modify", "tbNo", af).body());
            assertTrue(link.find(), location);
            // The response is not checked. The later import posts name no receipt, so this visit
            // is what ties them to this receipt.
            web.get(link.group(1).replace("&amp;", "&"));
            // the purchase numbers are searched with the box 请购单号 emptied (the stand-in query takes its "DC*" as it is)
            String list = web.post("FrmWareTranAF.selectFromDC", "submit", "search", "TBNo_", "").body();
            // Each order line is offered as a tick box whose value is the order number and line
            // number.
            assertTrue(list.contains("value=\"" + dc + "-1\""), list);
            // 加入单据明细: shop_addTBNo posts the ticked lines to the page's form, appendFromDC
            String answer = web.post("FrmWareTranAF.appendFromDC", "products", dc + "-1").body();
            // One line was taken in; the receipt below must show the order number, quantity 2 and
            // total 3000.
            assertTrue(answer.contains("\"num\":1"), answer);
            DataSet doc = call(h, "SvrWareTranAF.download", "TBNo_", af);
            assertEquals(dc, doc.getString("DCNo_"));
            assertEquals(2, doc.getDouble("Num_"));
            assertEquals(3000, doc.head().getDouble("TOriAmount_"));

            // Saves the receipt head with user P01 and no line changes, before the card generation
            // page is opened.
            web.post("FrmWareTranAF.saveData", "data", "{\"head\":{\"UserCode_\":\"P01\"},\"body\":[]}");
            assertTrue(web.get("FrmWareTranAF.transferWareInfo", "tbNo", af).body().contains("确认生成"));
            answer = web.post("FrmWareTranAF.saveWareInfo", "data", "{\"head\":{},\"body\":[{\"It_\":\"1\",\"IsAssetType\":true}]}").body();
            assertTrue(answer.contains("\"result\":true"), answer);
            DataSet cards = call(h, "SvrWareInfo.search", "SearchText_", classCode);
            // The new card is looked up by the receipt it came from, among the cards found for the
            // class code.
            assertTrue(cards.locate("InTBNo_", af), cards.toString());
            assertEquals(3000, cards.getDouble("OriginalValue_"));
            assertEquals(1, cards.getInt("AssetType_")); // 固定资产
        }
    }
}
