/*
 * In one session, writes today's purchase of 10, sale of 4, retail sale of 1 and stock of 5 for a
 * new product of a new supplier. It then searches the month and reads the product's row as text. A
 * second search, with supCode naming another supplier but SupCode_ the new one, must still list
 * the product.
 */
package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 进销存分析: a product of the supplier bought 10 and sold 4 + 1 (sale and retail sale) this month, 5 left in stock. */
class TSchInOutBalanceAnalysisTest {
    private final FormClient web = FormClient.start();

    /**
     * An empty query gives the table's columns. Each name/value pair of values is then set on the
     * appended row, and the row is posted. An odd count of values fails on the missing last value.
     */
    private static void insert(Handle h, String table, Object... values) {
        MysqlQuery ds = new MysqlQuery(h);
        ds.add("select * from %s where 1=0", table).open();
        ds.append();
        for (int i = 0; i < values.length; i += 2)
            ds.setValue((String) values[i], values[i + 1]);
        ds.post();
    }

    @Test
    void theMonthShowsWhatCameInWentOutAndIsLeft() {
        String sup = FormClient.uniqueCode("S"), part = FormClient.uniqueCode("P");
        String today = new Datetime().getDate();
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            String corp = h.getCorpNo();
            // CorpNo_ is set from the session on every row by hand, since the helper fills in no
            // field of its own.
            insert(h, "trana2h", "CorpNo_", corp, "TBNo_", part + "A", "TB_", "AB", "TBDate_", today, "SupCode_", sup, "Status_", 1, "Final_", 1);
            insert(h, "trana2b", "CorpNo_", corp, "TBNo_", part + "A", "It_", 1, "PartCode_", part, "Num_", 10);
            insert(h, "tranb1h", "CorpNo_", corp, "TBNo_", part + "B", "TB_", "BC", "TBDate_", today, "CusCode_", "C1", "Status_", 1, "Final_", 1);
            insert(h, "tranb1b", "CorpNo_", corp, "TBNo_", part + "B", "It_", 1, "PartCode_", part, "Num_", 4);
            insert(h, "tranb2h", "CorpNo_", corp, "TBNo_", part + "E", "TB_", "BE", "TBDate_", today, "CusCode_", "C1", "Status_", 1,
                    "Final_", 1);
            insert(h, "tranb2b", "CorpNo_", corp, "TBNo_", part + "E", "It_", 1, "PartCode_", part, "Num_", 1);
            insert(h, "partstock", "CorpNo_", corp, "CWCode_", "仓库", "PartCode_", part, "Stock_", 5);
            insert(h, "partinfo", "CorpNo_", corp, "Code_", part, "Desc_", "螺丝" + part);
            insert(h, "part_cus", "CorpNo_", corp, "CusCode_", sup, "PartCode_", part, "CusPart_", "S-" + part);
        }
        String page = web.post("TSchInOutBalanceAnalysis", "supCode", sup, "SupCode_", sup, "YM_", new Datetime().getYearMonth(),
                "submit", "search").body();
        // The row text starts where the product code first appears. Tags become spaces and runs of
        // white space a single space, so the cells read as words.
        String row = page.substring(page.indexOf(part)).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // our code, its name, the supplier's code; 期初 0, 进货 10, 退回 0, 销售 5, 退货 0, 其他 0, 期末 5
        assertTrue(row.startsWith(part + " 螺丝" + part + " S-" + part + " 0 10 0 5 0 0 5 其他明细"), row);
        // The quote after the code keeps a longer product code, one that starts with this one,
        // from matching.
        assertTrue(page.contains("TSchInOutBalanceAnalysis.detail?partCode=" + part + "'"), page);
        // opened from another supplier's card, the supplier picked in 选择供应商 is the one searched
        page = web.post("TSchInOutBalanceAnalysis", "supCode", "S01", "SupCode_", sup, "YM_", new Datetime().getYearMonth(),
                "submit", "search").body();
        assertTrue(page.contains("TSchInOutBalanceAnalysis.detail?partCode=" + part + "'"), page);
    }
}
