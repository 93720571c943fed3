/*
 * Smoke-tests the fixed-asset screens over the web client. Each listed form must open with status
 * 200 and show no text containing "(conn=". Each form with an Excel export is searched for
 * department D01. The export link is read from the page, and its response must be an Excel content
 * type whose body starts like an .xls workbook.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // Any page body containing "(conn=" counts as a failed query, even with status 200.
        assertFalse(page.body().contains("(conn="), page.body());
    }

    /** The 导出到Excel link of the screen (after a search of 部门 D01 on 部门资产查询) gives an Excel sheet. */
    @ParameterizedTest
    @ValueSource(strings = { "FrmCustodyWareInfo", "FrmWareBasic", "FrmWareCardManage", "FrmWareCheck", "FrmWareClass",
            "FrmWareDept", "FrmWareHandleSituationInfo", "FrmWareInOut", "FrmWareInfo", "FrmWareShareCollectInfo",
            "FrmWareShareDetailInfo", "FrmWareShareList" })
    void exports(String form) {
        String page = web.post(form, "submit", "search", "DeptCode_", "D01").body();
        // The link is HTML-escaped, hence "&amp;". The service value runs up to the next & or
        // quote, and the export key is word characters.
        Matcher m = Pattern.compile(form + "\\.export\\?service=([^&']+)&amp;exportKey=(\\w+)").matcher(page);
        assertTrue(m.find(), page);
        HttpResponse<String> xls = web.get(form + ".export", "service", m.group(1), "exportKey", m.group(2));
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), form + ": " + xls.body());
        // The body is decoded as text, so the bytes D0 and CF do not form valid UTF-8 and each
        // becomes U+FFFD, while 0x11 stays as it is.
        assertTrue(xls.body().startsWith("\uFFFD\uFFFD\u0011"), form); // D0 CF 11 E0 ...: an .xls workbook
    }
}
