package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;
import site.obvoro.finance.FormClient;

/** 营业统计分析 printed: the query of the screen, kept under its export key, comes back as both A4 reports. */
class FrmProfitDayReportTest {
    private final FormClient web = FormClient.start();

    @Test
    void theShownQueryPrints() {
        String today = new Datetime().getDate();
        String page = web.post("TFrmProfitDay", "submit", "search", "TBDate_From", today, "TBDate_To", today).body();
        // The captured link may have its "&" escaped as "&amp;" or not. Group 1 is the service and
        // group 2 the export key.
        Matcher link = Pattern.compile("TFrmProfitDay\\.export\\?service=([\\w.]+)&(?:amp;)?exportKey=([\\w-]+)").matcher(page);
        assertTrue(link.find(), page);
        for (String report : new String[] { "exportProfitDay01_A4", "exportProfitDay02_A4" }) {
            String pdf = web.get("FrmProfitDayReport." + report, "service", link.group(1), "exportKey", link.group(2)).body();
            assertTrue(pdf.startsWith("%PDF"), report + ": " + pdf);
            // a failing query prints its message on a page of its own instead of the report
            String failed = web.get("FrmProfitDayReport." + report, "service", "TAppTodayTotal.Nothing", "exportKey",
                    link.group(2)).body();
            // The failure still produces a PDF, but a shorter one than the report.
            assertTrue(failed.startsWith("%PDF") && pdf.length() > failed.length(), report);
        }
    }
}
