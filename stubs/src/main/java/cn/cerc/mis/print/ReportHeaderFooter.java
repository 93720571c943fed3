// Replacement for the outside framework's cn.cerc.mis.print.ReportHeaderFooter: the page events (header, footer,
// page count) of a printed report; subclasses draw them with iText.
package cn.cerc.mis.print;

import com.itextpdf.text.pdf.PdfPageEventHelper;

public class ReportHeaderFooter extends PdfPageEventHelper {
}
