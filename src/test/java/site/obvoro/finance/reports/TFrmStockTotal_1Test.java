package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 分类库存统计: the stock of a product class, by middle class, valued at cost, with its items and those in stock. */
class TFrmStockTotal_1Test {
    private final FormClient web = FormClient.start();

    @Test
    void theClassDetailSumsTheStockAtCost() {
        // A fresh class code keeps rows left by other runs out of the totals.
        String class1 = FormClient.uniqueCode("类");
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            MysqlQuery part = new MysqlQuery(h);
            // The 1=0 condition loads no rows; the query serves only to append new ones.
            part.add("select * from partinfo where 1=0").open();
            MysqlQuery stock = new MysqlQuery(h);
            stock.add("select * from partstock where 1=0").open();
            // class A: one product, 1 + 2 pieces in two warehouses; class B: two products, 2 pieces and none
            Object[][] parts = { { "A", 10, 1, "仓库" }, { "A", 10, 2, "二仓" }, { "B", 20, 2, "仓库" }, { "B", 30, 0, "仓库" } };
            String code = "";
            for (int i = 0; i < parts.length; i++) {
                Object[] p = parts[i];
                // The second entry keeps the previous code, so product A gets a second stock row
                // in 二仓 instead of becoming a new product.
                if (i != 1) {
                    code = FormClient.uniqueCode("P");
                    part.append().setValue("CorpNo_", h.getCorpNo()).setValue("Code_", code).setValue("Desc_", code)
                            .setValue("Class1_", class1).setValue("Class2_", class1 + p[0]).setValue("CostUP_", p[1]).post();
                }
                stock.append().setValue("CorpNo_", h.getCorpNo()).setValue("CWCode_", p[3]).setValue("PartCode_", code)
                        .setValue("Stock_", p[2]).post();
            }
        }
        String page = web.get("TFrmStockTotal_1.class1_detail", "class1", class1).body();
        // 3 x 10 + 2 x 20 at cost, 5 pieces; each middle class has its own line: items, items in stock, pieces, amount
        String text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // In B only the cost-20 product holds stock, so it counts 2 items, 1 in stock, 2 x 20 =
        // 40; the cost-30 product adds nothing.
        assertTrue(text.contains(class1 + "A 1 1 3 30 ") && text.contains(class1 + "B 2 1 2 40 "), text);
        // 70 = 30 from class A + 40 from class B.
        assertTrue(text.contains("笔数： 2 金额： 70 "), text);
    }

    /** The pie chart's library: js/echarts/echarts-all.js loads the ECharts webjar, which is served. */
    @Test
    void theChartLibraryIsServed() {
        String loader = web.get("js/echarts/echarts-all.js").body();
        // The first src attribute of the loader names the webjar's script.
        java.util.regex.Matcher src = java.util.regex.Pattern.compile("src=\"([^\"]+)\"").matcher(loader);
        assertTrue(src.find(), loader);
        assertEquals(200, web.get(src.group(1)).statusCode());
    }
}
