/*
 * Checks the supplier reconciliation queries: our purchase lines of one part, the connected
 * supplier's shipments set against our receipts through a part mapping, and the refusal of a
 * supplier that has no connection. The second test writes both books' rows straight into the
 * tables with SQL. It links the two books both ways through VineCorp_ fields and maps the
 * supplier's part to ours in part_cus. Both service queries use Type_ 2 and a range from the first
 * of this month to today.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.line;
import static site.obvoro.finance.ap.ApData.purchase;
import static site.obvoro.finance.ap.ApData.sql;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 与上游出货对账: the connected supplier's shipments against our receipts, and our purchase lines (下游进货明细); a supplier not connected is refused. */
class TSchSupOutDealTest {
    private final FormClient web = FormClient.start();

    @Test
    void ourPurchaseLinesOfThePartAreListed() {
        String sup = FormClient.uniqueCode("S");
        String tbNo = purchase(sup);
        // The part code is read from the purchase's line in trana2b.
        String part = (String) line("trana2b", "PartCode_", tbNo);
        DataSet ds = TFrmPaidAPTest.call("TAppSupCusOutInDeal.getCusInDetail", DataRow.of("Type_", 2, "SupCode_", sup,
                "PartCode_", part, "TBDate_From", new FastDate().toMonthBof(), "TBDate_To", new FastDate())).dataOut();
        assertEquals(1, ds.size());
        assertEquals(tbNo, ds.getString("TBNo_"));
        // These figures are the quantity and amount of the line that ApData.purchase writes.
        assertEquals(10.0, ds.getDouble("Num_"));
        assertEquals(50.0, ds.getDouble("OriAmount_"));
    }

    /** The supplier's book (corp vine) ships 12 of its part PV, mapped to our part; we received 10: difference 2. */
    @Test
    void shipmentsOfTheConnectedSupplierAreComparedWithOurReceipts() {
        ServiceSign svr = TFrmPaidAPTest.call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供")));
        String sup = svr.dataOut().head().getString("Code_");
        String vine = FormClient.uniqueCode("V");
        String cus = FormClient.uniqueCode("C");
        String today = new FastDate().toString();
        // Our supplier points to book vine, and the row below gives vine a customer pointing back
        // to CORP, making the link two-way.
        sql("update supinfo set VineCorp_=? where CorpNo_=? and Code_=?", vine, CORP, sup);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_,Disable_) values (?,?,'我方',?,0)", vine, cus, CORP);
        String ours = FormClient.uniqueCode("P");
        String theirs = FormClient.uniqueCode("Q");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_) values (?,?,'对账商品','M3')", CORP, ours);
        // In book vine, its part theirs for customer cus is mapped to our part ours in CORP.
        sql("insert into part_cus (CorpNo_,CusCode_,PartCode_,CusCorpNo_,CusPart_) values (?,?,?,?,?)", vine, cus, theirs, CORP, ours);
        String bc = FormClient.uniqueCode("BC");
        // The supplier's shipment is effective (Final_ 1): 12 units at 5, so 60.
        sql("insert into tranb1h (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,Final_) values (?,?,'BC',?,?,1)", vine, bc, today, cus);
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,Final_,SpareNum_) values (?,?,1,?,'对账商品','PCS',12,5,60,1,0)",
                vine, bc, theirs);
        String ab = FormClient.uniqueCode("AB");
        // Our effective receipt of the mapped part: 10 units at 5, so 50.
        sql("insert into trana2h (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Final_) values (?,?,'AB',?,?,1)", CORP, ab, today, sup);
        sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,Final_,SpareNum_) values (?,?,1,?,'对账商品','PCS',10,5,50,1,0)",
                CORP, ab, ours);

        DataSet total = TFrmPaidAPTest.call("TAppSupCusOutInDeal.getSupCusOutInTotal", DataRow.of("Type_", 2, "SupCode_", sup,
                "TBDate_From", new FastDate().toMonthBof(), "TBDate_To", new FastDate())).dataOut();
        assertEquals(1, total.size());
        assertEquals(theirs, total.getString("PartCode_"));
        assertEquals(ours, total.getString("CusPart_"));
        assertEquals(12.0, total.getDouble("OutNum_"));
        assertEquals(10.0, total.getDouble("InNum_"));
        // DiffNum_ is what they shipped minus what we received: 12 − 10 = 2.
        assertEquals(2.0, total.getDouble("DiffNum_"));

        String page = web.post("TSchSupOutDeal", "submit", "search", "SupCode_", sup, "TBDate_From",
                new FastDate().toMonthBof().toString(), "TBDate_To", today).body();
        assertTrue(page.contains("getSupOutDetail"), page);
        String detail = web.get("TSchSupOutDeal.getSupOutDetail", "partCode", theirs, "cusPart", ours).body();
        // The detail shows the supplier's shipment and joins our part's Desc_ and Spec_ with "，".
        assertTrue(detail.contains(bc) && detail.contains("对账商品，M3"), detail);
    }

    @Test
    void aSupplierWithoutConnectionIsRefused() {
        ServiceSign sup = TFrmPaidAPTest.call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供")));
        String code = sup.dataOut().head().getString("Code_");
        // No date range is posted; the refusal comes from the missing connection.
        String body = web.post("TSchSupOutDeal", "submit", "search", "SupCode_", code).body();
        assertTrue(body.contains("供应商 " + code + " 没有与您建立连接关系，无法查询！"), body);
    }
}
