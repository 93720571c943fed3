/*
 * Each CSV row pairs a form name with text that its page must contain. Every form is fetched with
 * a plain GET and must answer 200, contain that text and not contain the word Exception. One row,
 * FrmChargeTranBU2.importExcel, names a method of a form.
 */
package site.obvoro.finance.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import site.obvoro.finance.FormClient;

/** Each expense and article screen opens from the start, as a new user of the book sees it. */
class ChargeScreensTest {
    private final FormClient web = FormClient.start();

    @ParameterizedTest
    @CsvSource({ "FrmChargeBUReport,员工工号", "FrmChargeCamera,上传费用照片", "FrmChargeClass,物品", "FrmChargeImageManage,未处理",
            "FrmChargeInOut,物品进出", "FrmChargeInventory,物品", "FrmChargeManage,费用管理", "FrmChargeReimbursed,报销",
            "FrmChargeTranAT,还库", "FrmChargeTranAU,入库", "FrmChargeTranBL,报废", "FrmChargeTranBU,领用",
            "FrmChargeTranBU2.importExcel,导入", "FrmChargeTranFC,请购", "FrmChargeTranRM,交接", "FrmChargeType,费用类别",
            "FrmERSourceToPF,报销" })
    void theScreenOpens(String form, String text) {
        HttpResponse<String> page = web.get(form);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(text), page.body());
        // The word Exception anywhere in the body fails the screen even when the status is 200.
        assertFalse(page.body().contains("Exception"), page.body());
    }
}
