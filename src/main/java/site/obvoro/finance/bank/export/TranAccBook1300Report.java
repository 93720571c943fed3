/*
 * Renders the bank's raw transaction detail list as a PDF through the AbstractTranReport template.
 * The constructor names the file and reserves a 100-point top margin. initColumns defines the
 * eight body columns, read from the data set's fields. outputTableSum is left empty, so no totals
 * row is added. outputReportFoot builds the closing block with the footer remark, signature
 * labels, the printing user and the print date. onEndPage draws a header at a fixed position on
 * every page, using the head row's company name, bank code and date range together with the page
 * number. Both the footer and the header read their values from the same dataSet().head() row.
 */
package site.obvoro.finance.bank.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranAccBook1300Report extends AbstractTranReport {

    public TranAccBook1300Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("银行原始交易明细");
        // The large top margin keeps body rows out of the band where onEndPage draws its header,
        // starting 20 points below the top edge of the A4 page.
        getTemplate().setMarginTop(100);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("ObjName", "对象简称", 7));
        template.addColumn(new DateColumn("TBDate_", "日期", 6));
        template.addColumn(new StringColumn("TBNo_", "单号", 7));
        template.addColumn(new StringColumn("TB_", "单据类型", 6));
        template.addColumn(new NumberColumn("InAmount_", "进项", 5));
        template.addColumn(new NumberColumn("OutAmount_", "出项", 5));
        // The balance is added as a StringColumn, unlike the two amount columns before it, so it
        // is printed as text as it arrives.
        template.addColumn(new StringColumn("TOriAmount_", "结余", 5));
        // Remarks get the largest width weight, 10, and are the only column forced to left
        // alignment.
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * This override is deliberately empty, so the base class adds no summary row under the body.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = null;
        DataRow head = dataSet.head();
        // The five columns let the first three rows span the full width, while the last row splits
        // into five single cells: review, audit, finance, printer and date.
        table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        // One cell object is reused for every row. iText's addCell(PdfPCell) adds a copy, so
        // changing the phrase or colspan afterwards does not alter rows already added.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(head.getString("FootRemark_"), getFont10()));
        cell.setColspan(5);
        table.addCell(cell);

        // These two blank full-width rows only open vertical space between the remark and the
        // signature line.
        cell.setPhrase(new Paragraph(" ", getFont10()));
        cell.setColspan(5);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(" ", getFont10()));
        cell.setColspan(5);
        table.addCell(cell);

        // The colspan must be reset to 1 here. If it kept 5, each signature label would take a
        // whole row instead of sharing one.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("复核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        // The date printed is the current date at rendering time, not a date taken from the data
        // set.
        cell.setPhrase(new Paragraph(String.format("日期：%s", new Datetime().getDate()), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are created anew on every call because this method runs once per page.
            Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(super.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5);
            // A total width must be set because writeSelectedRows places the table at absolute
            // coordinates. It equals the A4 width minus the template's left and right margins.
            table.setTotalWidth(PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The width ratio 24:10:2 gives the title most of the row, the page text the middle
            // and the total-page image a narrow tail.
            table.setWidths(new int[] { 24, 10, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            // The first row spans all three columns and is right-aligned above the title.
            cell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(3);
            table.addCell(cell);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPadding(1);
            cell1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setPadding(1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // For example, on page 3 this cell reads "第3页  ," and the total count that follows
            // comes from the image in the next cell.
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  " + ",", f8));
            cell3.setUseAscender(true);
            cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell3);

            // The image is built from the report's getTotalPage() object, so the final page count
            // can be shown even though this header is drawn before the document ends.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(-1);
            cell4.setPadding(1);
            cell4.setRight(0);
            cell4.setUseAscender(true);
            cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setColspan(3);
            cell5.setPadding(1);
            // The two blank full-width rows separate the title line from the bank and date lines.
            cell5.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(-1);
            cell6.setColspan(3);
            cell6.setPadding(1);
            cell6.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setColspan(3);
            cell7.setPadding(1);
            String bankCode = String.format("银行名称：%s", head.getString("BankCode_"));
            cell7.setPhrase(new Paragraph(bankCode, f10));
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(-1);
            cell8.setColspan(3);
            cell8.setPadding(1);
            // Both ends of the range are read from the head row's Date_From and Date_To fields.
            cell8.setPhrase(new Paragraph(
                    String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"), head.getFastDate("Date_To")), f10));
            table.addCell(cell8);

            // Rows 0 up to 6 (exclusive) cover all six rows built above: the system line, the
            // title row, the two blanks, the bank line and the date line. They are drawn at the
            // left margin, 20 points below the top of an A4 page.
            table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from setWidths and Image.getInstance cannot escape onEndPage, so
            // they are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
