package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** The 导出到Excel links of the report screens give back an Excel sheet of the rows the screen showed. */
class ReportExportTest {
    private final FormClient web = FormClient.start();

    /** Follows the export link found on the page; the sheet's text (strings kept as UTF-16 or 8-bit) is returned. */
    private String export(String page, String action) {
        Matcher m = Pattern.compile(Pattern.quote(action) + "\\?service=([^&\"']+)&(?:amp;)?exportKey=(\\w+)").matcher(page);
        assertTrue(m.find(), page);
        HttpResponse<String> xls = web.get(action, "service", m.group(1), "exportKey", m.group(2));
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.headers().toString());
        return xls.body().replace("\u0000", "");
    }

    @Test
    void theJournalAndTheGeneralLedgerExportTheirRows() {
        String cash = ReportBook.account("现金", false), income = ReportBook.account("收入", true);
        String tbNo = ReportBook.voucher(YEAR + "-07-02", "导出", cash, income, 12);
        String page = web.get("FrmCashJournal", "submit", "1", "StartYM_", YEAR + "-07-01", "EndYM_", YEAR + "-07-31",
                "Code_", cash).body();
        assertTrue(export(page, "FrmCashJournal.exportDetail").contains(tbNo));
        page = web.get("FrmGeneralIedger", "submit", "1", "YM_", YEAR + "07", "Code_", cash, "Name_", "现金").body();
        assertTrue(export(page, "FrmGeneralIedger.export").contains(cash));
    }
}
