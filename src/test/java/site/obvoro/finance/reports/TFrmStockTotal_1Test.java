package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 分类库存统计: the stock of a product class, by middle class, valued at cost. */
class TFrmStockTotal_1Test {
    private final FormClient web = FormClient.start();

    @Test
    void theClassDetailSumsTheStockAtCost() {
        String class1 = FormClient.uniqueCode("类");
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            MysqlQuery part = new MysqlQuery(h);
            part.add("select * from partinfo where 1=0").open();
            MysqlQuery stock = new MysqlQuery(h);
            stock.add("select * from partstock where 1=0").open();
            Object[][] parts = { { "A", 10, 3 }, { "B", 20, 2 } };
            for (Object[] p : parts) {
                String code = FormClient.uniqueCode("P");
                part.append().setValue("CorpNo_", h.getCorpNo()).setValue("Code_", code).setValue("Desc_", code)
                        .setValue("Class1_", class1).setValue("Class2_", class1 + p[0]).setValue("CostUP_", p[1]).post();
                stock.append().setValue("CorpNo_", h.getCorpNo()).setValue("CWCode_", "仓库").setValue("PartCode_", code)
                        .setValue("Stock_", p[2]).post();
            }
        }
        String page = web.get("TFrmStockTotal_1.class1_detail", "class1", class1).body();
        // 3 x 10 + 2 x 20 at cost, 5 pieces; each middle class has its own line
        assertTrue(page.contains(class1 + "A") && page.contains(class1 + "B"), page);
        assertTrue(page.replaceAll("<[^>]*>", " ").matches("(?s).*金额\\s*[:：]?\\s*70(\\.0+)?\\b.*"), page);
    }

    /** The pie chart's library: js/echarts/echarts-all.js loads the ECharts webjar, which is served. */
    @Test
    void theChartLibraryIsServed() {
        String loader = web.get("js/echarts/echarts-all.js").body();
        java.util.regex.Matcher src = java.util.regex.Pattern.compile("src=\"([^\"]+)\"").matcher(loader);
        assertTrue(src.find(), loader);
        assertEquals(200, web.get(src.group(1)).statusCode());
    }
}
