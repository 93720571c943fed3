// Replacement for the outside framework's cn.cerc.mis.print.PrintTemplate: page setup, columns and data of a PDF
// report; output writes the body (by default a table of the columns over the data rows).
package cn.cerc.mis.print;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

/** Page width and height are in millimetres (A4 unless set), margins in points. */
public class PrintTemplate {
    protected DataSet dataSet = new DataSet();
    private List<Column> columns = new ArrayList<>();
    private String fileName = "report";
    private float pageWidth = 210;
    private float pageHeight = 297;
    private float marginTop = 36;
    private float marginBottom = 36;
    private float marginLeft = 36;
    private float marginRight = 36;
    private ReportHeaderFooter headerFooter;

    /** Writes the body: the file name as title, then one table row per data row. */
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        BaseFont baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font font = new Font(baseFont, 10, Font.NORMAL);
        Paragraph title = new Paragraph(fileName, new Font(baseFont, 16, Font.NORMAL));
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);
        if (columns.isEmpty())
            return;
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        table.setSpacingBefore(8);
        int[] widths = new int[columns.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = Math.max(1, columns.get(i).getWidth());
            PdfPCell cell = new PdfPCell(new Paragraph(columns.get(i).getName(), font));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
        }
        table.setWidths(widths);
        dataSet.first();
        while (dataSet.fetch()) {
            for (Column column : columns) {
                column.setRecord(dataSet.current());
                Object value = column.getValue();
                PdfPCell cell = new PdfPCell(new Paragraph(value == null ? "" : value.toString(), font));
                cell.setHorizontalAlignment("left".equals(column.getAlign()) ? Element.ALIGN_LEFT
                        : "right".equals(column.getAlign()) ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER);
                table.addCell(cell);
            }
        }
        document.add(table);
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public ReportHeaderFooter getHeaderFooter() {
        return headerFooter;
    }

    public void setHeaderFooter(ReportHeaderFooter headerFooter) {
        this.headerFooter = headerFooter;
    }
}
