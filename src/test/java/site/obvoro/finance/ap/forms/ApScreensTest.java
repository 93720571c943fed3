/*
 * Opens each payables screen with a plain GET and checks for status 200 and a whole <title>
 * element with the given text.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import site.obvoro.finance.FormClient;

/** Each payables screen opens from the start at /forms/<Class> with its title and no error. */
class ApScreensTest {
    private final FormClient web = FormClient.start();

    /**
     * The last row opens the setCustomGrid method of FrmAPOffsetWork rather than its start page,
     * and it still expects the same title. No redirect is followed here, so a 302 fails.
     */
    @ParameterizedTest
    @CsvSource({ "TFrmPaidAP,付款单", "FrmAPCashApply,付款申请单", "FrmAPOffsetWork,付款单冲账作业",
            "FrmPFSourceToAP,申请单付款作业", "FrmTranGP,进货调整单", "FrmTranPR,应付转账作业",
            "TFrmCheckAP,应付账款汇总表", "TSchSupOutDeal,与上游出货对账", "TFrmPaidEC,预付调整单", "TFrmPaidED,预付调整单",
            "TFrmPaidOF,其他应付调整单", "TFrmPaidOG,其他应付调整单", "TFrmPaidPA,应付调整单", "TFrmPaidPB,应付调整单",
            "FrmAPOffsetWork.setCustomGrid,付款单冲账作业" })
    void theScreenOpens(String form, String title) {
        var page = web.get(form);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>" + title + "</title>"), page.body());
    }
}
