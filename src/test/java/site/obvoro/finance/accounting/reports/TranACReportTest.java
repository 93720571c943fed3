package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** The voucher printed from 录入会计凭证 (TranACReport) comes back as a PDF. */
class TranACReportTest {
    private final FormClient web = FormClient.start();

    @Test
    void aVoucherPrintsAsPdf() {
        String cash = ReportBook.account("现金", false), income = ReportBook.account("收入", true);
        String tbNo = ReportBook.voucher(YEAR + "-01-15", "打印", cash, income, 66);
        HttpResponse<String> pdf = web.get("TFrmAccBook.exportPdf", "tbNo", tbNo, "it", "1");
        assertEquals(200, pdf.statusCode());
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").contains("pdf"), pdf.headers().toString());
        assertTrue(pdf.body().startsWith("%PDF"), pdf.body());
    }
}
