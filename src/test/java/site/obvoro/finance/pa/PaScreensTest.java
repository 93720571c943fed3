package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import site.obvoro.finance.FormClient;

/** Each fixed-asset screen opens from the start and runs its first query on the schema. */
class PaScreensTest {
    private final FormClient web = FormClient.start();

    @ParameterizedTest
    @ValueSource(strings = { "FrmAccDiffPA", "FrmCustodyWareInfo", "FrmWareBasic", "FrmWareCardManage", "FrmWareCheck",
            "FrmWareClass", "FrmWareClassRecord", "FrmWareDept", "FrmWareDetailAccount", "FrmWareHandleSituationInfo",
            "FrmWareInOut", "FrmWareInfo", "FrmWarePlanDC", "FrmWarePlanFB", "FrmWareShareCollectInfo",
            "FrmWareShareDetailInfo", "FrmWareShareList", "FrmWareShareTotal", "FrmWareTotalTypeDept", "FrmWareTranAF",
            "FrmWareTranAJ", "FrmWareTranBD", "FrmWareTranBF", "FrmWareTranDC", "FrmWareTranFB", "FrmWareTranPZ" })
    void opens(String form) {
        HttpResponse<String> page = web.get(form);
        assertEquals(200, page.statusCode(), form);
        assertFalse(page.body().contains("(conn="), page.body());
    }
}
