/*
 * Cell event that, when a PDF table cell is laid out, places a 10-point check-box form field at
 * the cell's center and draws a dashed square around it. The constructor's name becomes the field
 * name, and flag sets whether the box starts checked. The table calls cellLayout itself once the
 * cell's final rectangle is known, so the field follows the cell wherever it lands.
 */
package site.obvoro.finance.ap.reports;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;

public class CheckboxCellEvent implements PdfPCellEvent {
    protected String name;
    protected boolean flag;

    public CheckboxCellEvent(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }

    public void cellLayout(PdfPCell cell, Rectangle rectangle, PdfContentByte[] canvas) {
        PdfWriter writer = canvas[0].getPdfWriter();
        // x and y are the cell's center. For example, a cell spanning 100 to 140 horizontally
        // gives x = 120, so the field runs from 115 to 125.
        float x = (rectangle.getLeft() + rectangle.getRight()) / 2;
        float y = (rectangle.getTop() + rectangle.getBottom()) / 2;
        Rectangle rect = new Rectangle(x - 5, y - 5, x + 5, y + 5);
        RadioCheckField checkbox = new RadioCheckField(writer, rect, name, "Yes");
        checkbox.setCheckType(RadioCheckField.TYPE_CHECK);
        if (flag == true) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }
        // Index 2 is PdfPTable's line canvas, so the square is drawn on the same layer as the
        // table borders.
        PdfContentByte cb = canvas[2];
        cb.setColorStroke(BaseColor.BLACK);
        cb.setLineDash(1);
        cb.rectangle(x - 5, y - 5, 10, 10);
        cb.stroke();
        try {
            // Checked exceptions from building or adding the field are wrapped in iText's
            // unchecked ExceptionConverter, because cellLayout declares none.
            writer.addAnnotation(checkbox.getCheckField());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
