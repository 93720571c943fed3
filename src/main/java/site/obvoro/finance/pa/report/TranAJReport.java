/*
 * Lays out the PDF print of an asset return document, using the same structure as the inbound
 * report above: seven item columns, a totals row for quantity and amount, a three-cell sign-off
 * row, and a header drawn at the top of every page from the head row. Each part reads the template
 * data set, so it must be filled before output begins. Unlike the inbound report, this one has no
 * page-size option and a top margin of 110. Its header pairs department with date and shows the
 * returning user and a remark, with no supplier line.
 */
package site.obvoro.finance.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranAJReport extends AbstractTranReport {

    /**
     * The template keeps its default page size in every case. The top margin of 110 reserves space
     * for the header that onEndPage writes at the top of each page.
     */
    public TranAJReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("还库单");
        getTemplate().setMarginTop(110);
    }

    /**
     * Column order and count (seven, with weights summing to 38) must stay in step with the cells
     * that outputTableSum adds.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // Name and specification share one left-aligned column.
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, "资产名称", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("Price_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Totals quantity and original amount across every item row and adds the results as one extra
     * body row.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        // run computes the sums for the fields added above, and it must come before the getDouble
        // reads.
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label covers It_, the name column and Unit_, so the quantity total falls under Num_.
        cell.setColspan(3);
        // The cell is reused after each addCell because iText stores a copy. Only later settings
        // apply to later cells.
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Formatted with at most two decimals, so a quantity of 4.0 shows as 4 and 2.345 is
        // rounded to two places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // This empty cell sits under Price_, which is not summed.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // This trailing empty cell under Remark_ brings the row to seven columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Returns a borderless three-column sign-off row: the review label, then the print user and
     * maker taken from the head row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Prevents the sign-off row from breaking across two pages.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Called by iText at the end of each page. It builds a four-column header table and writes it
     * directly onto the page content at a fixed position.
     */
    @Override
    public void onEndPage(PdfWriter writer, com.itextpdf.text.Document document) {
        try {
            com.itextpdf.text.Font font10 = new com.itextpdf.text.Font(getChineseFont(), 10, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font8 = new com.itextpdf.text.Font(getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font8bold = new com.itextpdf.text.Font(getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font16 = new com.itextpdf.text.Font(getChineseFont(), 16, com.itextpdf.text.Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The total width must be fixed before the table can be written at absolute
            // coordinates. It equals the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Weights 19, 15, 13 and 2 (49 parts). The last column is kept narrow for the
            // total-pages image.
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("ISO-AJ01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8bold));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // Spanning two rows lets the page-number text and the total-pages image sit next to
            // the title.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font16));
            table.addCell(cell2);
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell3);
            // The image wraps the getTotalPage template. Because iText renders templates by
            // reference, the template can still be filled after this page closes.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);
            PdfPCell cell5on = new PdfPCell();
            cell5on.setBorder(Rectangle.UNDEFINED);
            cell5on.setColspan(4);
            // The barcode is built on the content-under layer, and only the resulting image is
            // placed in the full-width cell.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // TBNo_ from the head row becomes a Code 128 barcode with 12-point bars. Passing null
            // colours uses the default black.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell5on.setImage(image128);
            table.addCell(cell5on);
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(1);
            cell7.setPadding(1f);
            // In this report the department comes first on its row and the date takes the
            // remaining three columns.
            cell7.setPhrase(new Paragraph(String.format("部门：%s", head.getString("DeptName_")), font10));
            table.addCell(cell7);
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(3);
            cell8.setPadding(1f);
            cell8.setPhrase(new Paragraph(String.format("日期：%s  ", head.getFastDate("TBDate_")), font10));
            table.addCell(cell8);
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(1);
            cell10.setPadding(1f);
            // The returning user gets one column, and the remark fills the other three on the same
            // row.
            cell10.setPhrase(new Paragraph(String.format("还库人：%s", head.getString("UserName_")), font10));
            table.addCell(cell10);
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(3);
            cell11.setPadding(1f);
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), font10));
            table.addCell(cell11);
            // Rows 0 to 8 are drawn at the left margin, with the table's top 20 points below the
            // page top. Rows added beyond index 8 would not appear unless the end index grows.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
