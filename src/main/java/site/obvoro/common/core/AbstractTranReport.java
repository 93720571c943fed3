package site.obvoro.common.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

/**
 * Base of the document PDFs (iText 5, Chinese font STSong-Light): export(dataSet) writes the body
 * table of the columns that initColumns names, the sum row (outputTableSum) and the footer
 * (outputReportFoot) into the response; the page header is drawn by the subclass's onEndPage,
 * which may show the total page count through getTotalPage().
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    /**
     * PDF points per millimetre: 72 points per inch over 25.4 mm, about 2.835. A 210 mm width
     * becomes about 595 points.
     */
    private static final float MM = 72f / 25.4f;
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    private BaseFont chineseFont;
    private PdfTemplate totalPage;
    private boolean showBorder = true;
    private boolean showRemarkChild;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    /** Adds the body columns to the template. */
    public abstract void initColumns(PrintTemplate template);

    /** Adds the sum row to the body table; none by default. */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /** The table below the body (sign-off line); null for none. */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /** Whether each body record with a Remark_ gets a row of its own below it showing that remark. */
    public void setShowRemarkChild(boolean showRemarkChild) {
        this.showRemarkChild = showRemarkChild;
    }

    /** Whether the body cells have borders. */
    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    /** Writes the PDF of the data set (head: header values, rows: body lines) as file name.pdf. */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        // The template gets the data set before initColumns runs and before the file name is read.
        template.setDataSet(dataSet);
        initColumns(template);
        response.setContentType("application/pdf");
        // filename* carries the name percent-encoded in UTF-8, so Chinese names survive.
        // URLEncoder writes spaces as "+", which is replaced with %20 so spaces stay spaces.
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
        // Only the page size is converted from millimetres. The margins are passed on as the
        // template gives them.
        Rectangle size = new Rectangle(template.getPageWidth() * MM, template.getPageHeight() * MM);
        Document document = new Document(size, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        // Registered before document.open, so onOpenDocument creates totalPage before any
        // onEndPage can draw it.
        writer.setPageEvent(this);
        document.open();
        outputBody(document, dataSet);
        // Closing fires onCloseDocument, which writes the final page count into totalPage.
        document.close();
    }

    /** The body table, the sum row and the footer. */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        // The sum row must be added before the table goes into the document, or it would not
        // appear.
        outputTableSum(table);
        document.add(table);
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
    }

    /** One row of captions (repeated on each page) and one row per record. */
    protected PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        // The first row, the captions, repeats at the top of every page.
        table.setHeaderRows(1);
        int[] widths = new int[columns.size()];
        for (int i = 0; i < widths.length; i++) {
            // Widths are relative shares. A column of width 0 or less still gets a share of 1.
            widths[i] = Math.max(1, columns.get(i).getWidth());
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Paragraph(columns.get(i).getName(), getFont10()));
            table.addCell(cell);
        }
        table.setWidths(widths);
        dataSet.first();
        while (dataSet.fetch()) {
            for (Column column : columns) {
                // The column takes its value from the record set here, so setRecord must come
                // before getValue.
                column.setRecord(dataSet.current());
                Object value = column.getValue();
                PdfPCell cell = createDataCell();
                // "left" and "right" align as named. Any other value, or none, is centred.
                cell.setHorizontalAlignment("left".equals(column.getAlign()) ? Element.ALIGN_LEFT
                        : "right".equals(column.getAlign()) ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER);
                // A null value prints as an empty cell, not the text "null".
                cell.setPhrase(new Paragraph(value == null ? "" : value.toString(), getFont10()));
                table.addCell(cell);
            }
            // The remark row spans all columns and follows its own record. Records with an empty
            // Remark_ get no such row.
            if (showRemarkChild && !"".equals(dataSet.getString("Remark_"))) {
                PdfPCell cell = createDataCell();
                cell.setColspan(columns.size());
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph("备注：" + dataSet.getString("Remark_"), getFont10()));
                table.addCell(cell);
            }
        }
        return table;
    }

    /** A centred body cell, bordered unless setShowBorder(false). */
    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // At least 16 points high, so a row of empty cells still shows.
        cell.setMinimumHeight(16);
        if (!showBorder)
            cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    public BaseFont getChineseFont() {
        // Created on first use and kept for the rest of this report.
        if (chineseFont == null)
            try {
                // Not embedded, so the PDF viewer has to supply the glyphs of this CJK font.
                chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            } catch (DocumentException | IOException e) {
                // ExceptionConverter is unchecked, so the font getters need no throws clause.
                throw new ExceptionConverter(e);
            }
        return chineseFont;
    }

    public Font getFont10() {
        // Makes a new Font on each call, all sharing one BaseFont.
        return new Font(getChineseFont(), 10, Font.NORMAL);
    }

    /** The font of the page numbers. */
    public Font getPageNumFont() {
        return new Font(getChineseFont(), 8, Font.NORMAL);
    }

    /** A placeholder that shows the total page count once the document is complete. */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // A 40 x 12 point template, empty until the document closes. Every page that draws it
        // shows the same final text.
        totalPage = writer.getDirectContent().createTemplate(40, 12);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // Written once, after the last page, as 共N页. The text sits 2 points above the template's
        // bottom edge.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase("共" + writer.getPageNumber() + "页", getPageNumFont()), 0, 2, 0);
    }
}
