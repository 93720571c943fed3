/*
 * iText page event that draws a header table on every page and fills in the total page count when
 * the document closes. onOpenDocument makes a small placeholder template, onEndPage places it as
 * an image after the page number, and onCloseDocument writes the total into it, so each page shows
 * the final count. That order of events is required, since onEndPage uses the placeholder. The
 * header reads CorpName_, CusCode_, ShortName_, Date_From and Date_To from the head of the
 * template's data set.
 */
package site.obvoro.finance.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.mis.print.ReportHeaderFooter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.obvoro.common.MyConfig;

/**
 * Page header of the customer statements (应收账款对账单): title, page x of n, customer and period,
 * read from the head of the template's current data set.
 */
public class HeaderFooterAR extends ReportHeaderFooter {
    private final PrintTemplate template;
    private final BaseFont bfChinese;
    private PdfTemplate totalPage;

    public HeaderFooterAR(PrintTemplate template) throws DocumentException, IOException {
        this.template = template;
        // STSong-Light with UniGB-UCS2-H is iText's CJK font for simplified Chinese, used without
        // embedding; it needs the iText Asian font resources on the classpath.
        bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // A 30 by 16 point canvas, shared by every page, for the total written at close.
        totalPage = writer.getDirectContent().createTemplate(30, 16);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(bfChinese, 8, Font.NORMAL);
            Font f10 = new Font(bfChinese, 10, Font.NORMAL);
            DataRow head = template.dataSet().head();
            PdfPTable table = new PdfPTable(3);
            table.setTotalWidth(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin());
            // Relative widths 24:10:2 for the title, page number and total cells; rows with
            // colspan 3 use the full width.
            table.setWidths(new int[] { 24, 10, 2 });
            // Each row spans all three columns except the title row, which is title, "第n页" and the
            // total placeholder.
            table.addCell(cell(new Paragraph("AR11-A4 " + MyConfig.product().pdfSysName(), f8), 3, Element.ALIGN_RIGHT));
            table.addCell(cell(new Paragraph(head.getString("CorpName_") + template.getFileName(),
                    new Font(bfChinese, 16, Font.NORMAL)), 1, Element.ALIGN_LEFT));
            table.addCell(cell(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8), 1, Element.ALIGN_RIGHT));
            PdfPCell total = new PdfPCell(Image.getInstance(totalPage));
            total.setBorder(Rectangle.NO_BORDER);
            table.addCell(total);
            table.addCell(cell(new Paragraph(String.format("客户名称：%s- %s", head.getString("CusCode_"),
                    head.getString("ShortName_")), f10), 3, Element.ALIGN_LEFT));
            table.addCell(cell(new Paragraph(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"),
                    head.getFastDate("Date_To")), f10), 3, Element.ALIGN_LEFT));
            // All rows are drawn at the left margin, 20 points below the top edge of the page.
            table.writeSelectedRows(0, -1, document.leftMargin(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so iText's ExceptionConverter wraps them.
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // Written once into the shared template, at offset (2, 4.5) inside it, so every page
        // already placed shows the same total.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Paragraph("总" + writer.getPageNumber() + "页", new Font(bfChinese, 8, Font.NORMAL)), 2, 4.5f, 0);
    }

    /**
     * Borderless cell with the given span and horizontal alignment, as every header cell uses.
     */
    private PdfPCell cell(Paragraph text, int colspan, int align) {
        PdfPCell cell = new PdfPCell(text);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(colspan);
        cell.setHorizontalAlignment(align);
        return cell;
    }
}
