/*
 * Compares what the book sold to a customer with what that customer booked as bought. It links the
 * customer to its own corp, adds a supplier there that points back to this book, and maps the part
 * to the customer's own code. It then posts a sale of 40 here and a purchase of 30 there. The
 * totals service and the TSchCusInDeal page are both checked; an unlinked customer is refused.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 与下游进货对账: what the book sold to a customer against what the customer bought in. */
class TSchCusInDealTest {
    private final FormClient web = FormClient.start();

    @Test
    void theSalesToACustomerAreComparedWithItsPurchases() {
        String cus = ArTestData.customer();
        // the customer keeps its own book (linked corp), where this book is its supplier and the part has its code
        String vine = FormClient.uniqueCode("V");
        String sup = FormClient.uniqueCode("S");
        // VineCorp_ on the customer marks its own corp. Without it the search refuses, as the
        // second test shows.
        ArTestData.update("cusinfo", "Code_", cus, "VineCorp_", vine);
        // The supplier row in the customer's corp points back here through VineCorp_, closing the
        // link in both directions.
        String our = ArTestData.rows("cusinfo", "Code_", cus).getString("CorpNo_");
        ArTestData.insert("supinfo", "CorpNo_", vine, "Code_", sup, "Name_", "供应商", "VineCorp_", our, "Disable_", 0);
        String part = FormClient.uniqueCode("P");
        ArTestData.insert("partinfo", "Code_", part, "Desc_", "螺丝", "Spec_", "M6", "Unit_", "PCS");
        String sale = FormClient.uniqueCode("BC");
        ArTestData.insert("tranb1h", "TB_", "BC", "TBNo_", sale, "TBDate_", "2026-03-02", "CusCode_", cus,
                "Status_", 1, "Final_", 1);
        ArTestData.insert("tranb1b", "TBNo_", sale, "It_", 1, "PartCode_", part, "Desc_", "螺丝", "Spec_", "M6",
                "Unit_", "PCS", "Num_", 40, "OriUP_", 10, "OriAmount_", 400, "Final_", 1);

        // part_cus maps this book's part to the customer's code (part + "X"). The purchase below
        // uses that code, so it only matches through this mapping.
        ArTestData.insert("part_cus", "CusCode_", cus, "PartCode_", part, "CusCorpNo_", vine, "CusPart_", part + "X");
        String purchase = FormClient.uniqueCode("AB");
        ArTestData.insert("trana2h", "CorpNo_", vine, "TB_", "AB", "TBNo_", purchase, "TBDate_", "2026-03-03",
                "SupCode_", sup, "Status_", 1, "Final_", 1);
        ArTestData.insert("trana2b", "CorpNo_", vine, "TBNo_", purchase, "It_", 1, "PartCode_", part + "X", "Desc_", "螺丝",
                "Spec_", "M6", "Unit_", "PCS", "Num_", 30, "Final_", 1);

        // Type_ 1 with CusCode_ and a date range asks for the sold-against-bought totals per part,
        // over a range that covers both documents.
        ServiceSign svr = ArTestData.call("TAppSupCusOutInDeal.getSupCusOutInTotal", DataRow.of("Type_", 1,
                "CusCode_", cus, "TBDate_From", "2026-03-01", "TBDate_To", "2026-03-31"));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = svr.dataOut();
        assertTrue(ds.locate("PartCode_", part), ds.json());
        assertEquals(40, ds.getDouble("OutNum_"));
        assertEquals(30, ds.getDouble("InNum_"));
        // DiffNum_ is out minus in: 40 sold less 30 bought gives 10.
        assertEquals(10, ds.getDouble("DiffNum_"));

        String page = web.get("TSchCusInDeal", "TBDate_From", "2026-03-01", "TBDate_To", "2026-03-31", "CusCode_", cus,
                "submit", "search").body();
        assertTrue(page.contains("螺丝"), page);
    }

    @Test
    void aCustomerWithoutItsOwnBookIsRefused() {
        String cus = ArTestData.customer();
        String page = web.get("TSchCusInDeal", "TBDate_From", "2026-03-01", "TBDate_To", "2026-03-31", "CusCode_", cus,
                "submit", "search").body();
        // A customer without VineCorp_ gets a refusal message naming its code instead of a
        // comparison.
        assertTrue(page.contains("客户 " + cus + " 没有与您建立连接关系，无法查询！"), page);
    }
}
