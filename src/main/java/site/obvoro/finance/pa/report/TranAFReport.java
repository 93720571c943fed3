/*
 * Lays out the PDF print of one inbound asset document from a DataSet whose head row holds the
 * document fields and whose body rows hold the item lines. The constructor sets up the shared
 * print template, and initColumns defines seven body columns. outputTableSum appends a totals row
 * aligned to those columns, and outputReportFoot builds the sign-off row placed after the body.
 * onEndPage draws an absolutely positioned header (title, page count, barcode, head fields) at the
 * top of each page. Every method reads the same template data set, so its head and body rows must
 * be filled before rendering starts.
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

public class TranAFReport extends AbstractTranReport {

    /**
     * Any outType other than exactly "A4", including null, switches the template to a 216 by 139
     * page, while "A4" keeps the template's default size. The top margin of 120 leaves room for
     * the header that onEndPage draws over the top of the page.
     */
    public TranAFReport(HttpServletResponse response, String outType) {
        super(response);
        getTemplate().setFileName("进库单");
        getTemplate().setMarginTop(120);
        if (!"A4".equals(outType)) {
            getTemplate().setPageHeight(139);
            getTemplate().setPageWidth(216);
        }
    }

    /**
     * Defines seven columns with width weights 2, 14, 3, 3, 3, 3 and 10 (38 in all).
     * outputTableSum depends on this order, so adding, removing or reordering columns means
     * changing the totals row as well.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // A single column shows both WareName_ and WareSpec_ under one heading, left aligned like
        // the remark column.
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, "资产名称", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("Price_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Adds one totals row under the item lines, summing Num_ and OriAmount_ over the body rows of
     * the template data set.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Both fields are registered before run totals them, so the getDouble calls below read the
        // finished sums.
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Spanning three columns puts the label over It_, the name column and Unit_, so the next
        // cell lands under Num_.
        cell.setColspan(3);
        // One cell object is reused. iText's addCell stores a copy, so later changes to alignment,
        // phrase or colspan only affect the cells added after them.
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The #.## pattern keeps at most two decimals and drops trailing zeros: for example, 12.50
        // prints as 12.5 and 3.0 prints as 3.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Price_ is not totalled, so its column gets an empty cell to keep the amount sum under
        // OriAmount_.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // This empty cell under Remark_ completes the row: 3 + 1 + 1 + 1 + 1 = 7 columns, matching
        // initColumns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds the sign-off row that follows the body: an empty review slot, then the print user and
     * the document maker, both read from the head row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the three sign-off cells from being split across a page
        // break.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        // If getString returns null, String.format prints the text "null" after the label.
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
     * Runs as iText finishes each page and writes the header straight onto the page canvas,
     * outside the normal document flow, so the header repeats on every page.
     */
    @Override
    public void onEndPage(PdfWriter writer, com.itextpdf.text.Document document) {
        try {
            com.itextpdf.text.Font font10 = new com.itextpdf.text.Font(getChineseFont(), 10, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font8 = new com.itextpdf.text.Font(getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font8bold = new com.itextpdf.text.Font(getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font font16 = new com.itextpdf.text.Font(getChineseFont(), 16, com.itextpdf.text.Font.NORMAL);
            // Header values come from the template's head row, the same row that outputReportFoot
            // uses.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows can only place a table at absolute coordinates if a total width is
            // set first. Here the table spans the page between the template's left and right
            // margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths out of 49: the title takes the first two columns (34 parts), the
            // page-number text takes 13, and the narrow last column holds the total-pages image.
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("ISO-AF01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8bold));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title spans two columns and two rows, so the page-number cells sit beside its
            // first row.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font16));
            table.addCell(cell2);
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            table.addCell(cell3);
            // Wraps the template from getTotalPage as an image. iText draws a template by
            // reference, so its content can still be written after this page is finished.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(4);
            // The content-under layer only serves as the canvas the barcode image is built on. The
            // image itself goes into cell5, which spans the full width.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the head row's TBNo_ as a Code 128 barcode with 12-point bars. The two null
            // colour arguments leave bars and text in the default black.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image128);
            table.addCell(cell5);
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(1);
            cell7.setPadding(1f);
            // The date takes one column of this row and the department takes the other three.
            cell7.setPhrase(new Paragraph(String.format("日期：%s", head.getFastDate("TBDate_")), font10));
            table.addCell(cell7);
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(3);
            cell8.setPadding(1f);
            cell8.setPhrase(new Paragraph(String.format("部门：%s", head.getString("DeptName_")), font10));
            table.addCell(cell8);
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(1);
            cell9.setPadding(1f);
            cell9.setPhrase(new Paragraph(String.format("进库人：%s", head.getString("UserName_")), font10));
            table.addCell(cell9);
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(3);
            cell10.setPadding(1f);
            // The supplier name fills the three columns beside the person who brought the items
            // in.
            cell10.setPhrase(new Paragraph(String.format("供应商名称：%s", head.getString("SupName_")), font10));
            table.addCell(cell10);
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(4);
            cell11.setPadding(1f);
            cell11.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            cell11.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell11);
            // Writes the rows from index 0 up to, but not including, 9, placing the table's top 20
            // points below the page top at the left margin. A header that grows past nine rows
            // would lose its later rows unless this bound is raised.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from building the image and barcode are rethrown wrapped in
            // iText's unchecked ExceptionConverter, because this page-event override cannot
            // declare them.
            throw new ExceptionConverter(de);
        }
    }

}
