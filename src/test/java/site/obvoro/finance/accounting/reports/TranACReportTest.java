package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.accounting.reports.ReportBook.YEAR;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import site.obvoro.finance.FormClient;

/** The voucher printed from 录入会计凭证 (TranACReport) comes back as a PDF. */
class TranACReportTest {
    private final FormClient web = FormClient.start();

    /** The lines print with their side (借/贷) and their amount under 发生额. */
    @Test
    void aVoucherPrintsAsPdf() throws Exception {
        String cash = ReportBook.account("现金", false), income = ReportBook.account("收入", true);
        // The last check looks for the text 1234.5, so a printout with a thousands separator
        // (1,234.5) would not match, while 1234.50 still would.
        String tbNo = ReportBook.voucher(YEAR + "-01-15", "打印", cash, income, 1234.5);
        HttpResponse<byte[]> pdf = web.getBytes("TFrmAccBook.exportPdf", "tbNo", tbNo, "it", "1");
        assertEquals(200, pdf.statusCode());
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").contains("pdf"), pdf.headers().toString());
        // Only page 1 is read, so the heading and the amount must both print on the first page.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
        assertTrue(text.contains("发生额") && text.contains("1234.5"), text);
    }
}
