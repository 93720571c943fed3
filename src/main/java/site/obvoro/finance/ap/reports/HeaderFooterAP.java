/*
 * Page event that stamps a fixed header table at the top of each page of an iText PDF. The table
 * holds a product code line, the company name with the file name, the current page number, the
 * supplier and a date range, all read from the head row of the print template's data set. The
 * total page count is unknown while pages are written, so the three callbacks share the totalPage
 * template. onOpenDocument creates it, onEndPage places it as an image on each page, and
 * onCloseDocument draws the final count into it, which fills every page at once. That order must
 * hold, because onEndPage uses the template that onOpenDocument creates.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.mis.print.ReportHeaderFooter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.obvoro.common.MyConfig;

public class HeaderFooterAP extends ReportHeaderFooter {

    /**
     * A Chinese CID font used for all header text. STSong-Light with the UniGB-UCS2-H encoding
     * renders Simplified Chinese, and the false argument means it is not embedded.
     */
    private BaseFont bfChinese;
    private Font font;
    /**
     * A 30 by 16 point placeholder that is null until onOpenDocument runs and holds no text until
     * onCloseDocument draws into it.
     */
    private PdfTemplate totalPage;
    private PrintTemplate template;

    public HeaderFooterAP(PrintTemplate template) throws DocumentException, IOException {
        this.template = template;
        bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        font = new Font(bfChinese, 8, Font.NORMAL);
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        // This must run before the first onEndPage, which wraps this template in an image.
        totalPage = cb.createTemplate(30, 16);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(bfChinese, 10, Font.NORMAL);
            Font f8 = new Font(bfChinese, 8, Font.NORMAL);
            Font f8Header = new Font(bfChinese, 8, Font.NORMAL);
            Font f18 = new Font(bfChinese, 16, Font.NORMAL);
            // Header values are read again on every page, so each page shows whatever the head row
            // holds at that moment.
            DataRow head = template.dataSet().head();

            // head
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5);
            // The width is A4 less 72 points, which leaves 36 on each side and matches the x
            // offset of 36 used when the rows are written.
            table.setTotalWidth(PageSize.A4.getWidth() - 72);
            // Relative widths 24:10:2 split 36 parts. The title gets about two thirds, the page
            // number about a quarter and the total-page image the rest.
            table.setWidths(new int[]{24, 10, 2});

            // 第一行表头
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8Header));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(3);
            table.addCell(cell1);

            // 第二行表头
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setPadding(1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            // The company name and the template file name are joined with no separator. This cell
            // and the next two make up the second row.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + template.getFileName(), f18));
            table.addCell(cell2);

            // 第二行第二表头（页数）
            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(Rectangle.UNDEFINED);
            cellPage.setPadding(1);
            cellPage.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cellPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellPage.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            cellPage.setUseAscender(true);
            // This second vertical alignment call replaces the ALIGN_BOTTOM set above, so the page
            // number is centered vertically.
            cellPage.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cellPage);

            // 第二行第三表头(总页数)
            PdfPCell cellTotal = new PdfPCell(Image.getInstance(totalPage));//写入总页数变量
            cellTotal.setBorder(Rectangle.UNDEFINED);
            cellTotal.setPadding(1);
            cellTotal.setRight(0);
            cellTotal.setUseAscender(true);
            cellTotal.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cellTotal);

            // 第三行，空行
            PdfPCell cellBlank1 = new PdfPCell();
            cellBlank1.setBorder(Rectangle.UNDEFINED);
            cellBlank1.setColspan(3);
            cellBlank1.setPadding(1);
            cellBlank1.setPhrase(new Paragraph(" ", f10));
            table.addCell(cellBlank1);

            // 第四行
            PdfPCell cellBlank2 = new PdfPCell();
            cellBlank2.setBorder(Rectangle.UNDEFINED);
            cellBlank2.setColspan(3);
            cellBlank2.setPadding(1);
            cellBlank2.setPhrase(new Paragraph(" ", f10));
            table.addCell(cellBlank2);

            // 第5行
            PdfPCell cellSupplier = new PdfPCell();
            cellSupplier.setBorder(Rectangle.UNDEFINED);
            cellSupplier.setColspan(3);
            cellSupplier.setPadding(1);
            String text1 = String.format("供应商名称：%s- %s", head.getString("SupCode_"), head.getString("ShortName_"));
            cellSupplier.setPhrase(new Paragraph(text1, f10));
            table.addCell(cellSupplier);

            // 第六行
            PdfPCell cellPeriod = new PdfPCell();
            cellPeriod.setBorder(Rectangle.UNDEFINED);
            cellPeriod.setColspan(3);
            cellPeriod.setPadding(1);
            cellPeriod.setPhrase(new Paragraph(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"),
                    head.getFastDate("Date_To")), f10));
            table.addCell(cellPeriod);

            // 显示到PDF
            table.writeSelectedRows(0, 6, 36, PageSize.A4.getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Page events cannot throw checked exceptions, so font, image or width errors are
            // rethrown as iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        String text = "总" + writer.getPageNumber() + "页";
        // The text goes into the shared template at offset (2, 4.5) inside its 30 by 16 box, which
        // updates the image already placed on each page.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT, new Paragraph(text, font), 2, 4.5f, 0);
    }

}
