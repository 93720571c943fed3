package site.obvoro.finance.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import site.obvoro.finance.FormClient;

/** Each costing screen opens from the start, as a new user of the book sees it. */
class CostScreensTest {
    private final FormClient web = FormClient.start();

    @ParameterizedTest
    @CsvSource({ "FrmActualCost,实际成本", "FrmProcessStandardCost,标准工费", "FrmProduceCostAdjust,成本调整", "FrmProjectCost,计划成本",
            "FrmStockProcessPiece,计件", "FrmStockProcessTime,计时", "McProduceCost,生产成本", "McTradeCost,贸易成本",
            "TFrmOrdCost,订单成本", "TFrmProductCost,标准成本", "TFrmPaidFY,费用单" })
    void theScreenOpens(String form, String text) {
        HttpResponse<String> page = web.get(form);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(text), page.body());
        assertFalse(page.body().contains("Exception"), page.body());
    }
}
