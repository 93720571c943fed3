package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import site.obvoro.finance.FormClient;

/** Each business report screen opens from the start and runs its first query on the schema. */
class ReportScreensTest {
    private final FormClient web = FormClient.start();

    @ParameterizedTest
    @ValueSource(strings = { "TFrmProfitDay", "TFrmStockTotal_1", "TSchConsignCheck", "TSchInOutBalanceAnalysis" })
    void opens(String form) {
        HttpResponse<String> page = web.get(form);
        assertEquals(200, page.statusCode(), form);
        // A body containing "(conn=" is taken as a query error shown on the page.
        assertFalse(page.body().contains("(conn="), page.body());
    }
}
