/*
 * Builds the PDF printout of a 报废单 (disposal slip) in the same way as TranBDReport, reading one
 * data set for the header, body, totals and footer. The differences are the 110-point top margin,
 * the ISO-BF01 header code and the 报废人 label for the person. The header also has no category line,
 * and its remark line is labelled 备注. The constructor, initColumns, outputTableSum and
 * outputReportFoot lay out the body and its trailing rows. onEndPage writes the header table at a
 * fixed position on the page.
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

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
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

public class TranBFReport extends AbstractTranReport {

    /**
     * The 110-point top margin is the band kept free for the header that onEndPage writes
     * absolutely. That header has one line fewer than TranBDReport's, so the margin is smaller.
     */
    public TranBFReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("报废单");
        getTemplate().setMarginTop(110);
    }

    /**
     * 打印前 column 中提供了 PrintTemplate Excel 表格的全部列
     * 仅仅完成了列初始化设置，但未填入 data
     *
     * @param column PrintTemplate Excel 表格中列数据
     */
    @Override
    public void initColumns(PrintTemplate column) {
        // The seven columns and their relative widths (38 units, so the sequence column gets 2 of
        // 38) must line up with the colspans used in outputTableSum.
        column.addColumn(new StringColumn("It_", "序", 2));
        column.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, "资产名称", 14).setAlign("left"));
        column.addColumn(new StringColumn("Unit_", "单位", 3));
        column.addColumn(new NumberColumn("Num_", "数量", 3));
        column.addColumn(new NumberColumn("Price_", "单价", 3));
        column.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        column.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Fills one totals row with colspans of 3, 1, 1, 1 and 1, covering all seven columns. The
     * label spans sequence, name and unit, and the price and remark columns are left blank.
     */
    @Override
    public void outputTableSum(PdfPTable totalTable) {
        PdfPCell c = createDataCell();
        // 求出该数据集指定列的合计数
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        // Only Num_ and OriAmount_ are summed across the data set's rows.
        rs.addField("Num_", "OriAmount_");
        rs.run();
        c.setHorizontalAlignment(Element.ALIGN_LEFT);
        c.setPhrase(new Paragraph(" 汇总：", getFont10()));
        c.setColspan(3);
        totalTable.addCell(c);

        // The cell is reused, so this centre alignment carries on to the later cells, whose phrase
        // and colspan are set afresh.
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total uses the #.## pattern, so at most two decimals are shown.
        c.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), getFont10()));
        c.setColspan(1);
        totalTable.addCell(c);

        c.setPhrase(new Paragraph("", getFont10()));
        c.setColspan(1);
        totalTable.addCell(c);

        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), getFont10()));
        c.setColspan(1);
        totalTable.addCell(c);

        // This last blank cell sits under the remark column and completes the seven-column row.
        c.setPhrase(new Paragraph("", getFont10()));
        c.setColspan(1);
        totalTable.addCell(c);
    }

    /**
     * Returns a three-column row of audit, printing-user and creator labels taken from the head
     * row of the data set passed in. Keep-together asks iText to keep this row on one page.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable t = new PdfPTable(3);
        t.setWidthPercentage(100);
        t.setHorizontalAlignment(Element.ALIGN_LEFT);
        t.setKeepTogether(true);
        PdfPCell c = new PdfPCell();
        c.setHorizontalAlignment(Element.ALIGN_TOP);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBorder(Rectangle.UNDEFINED);
        c.setPaddingTop(5);
        // Each addCell below puts the same refilled cell into the next of the three columns.
        DataRow head = dataSet.head();
        c.setColspan(1);
        c.setPhrase(new Paragraph("审核：", getFont10()));
        t.addCell(c);
        c.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        t.addCell(c);
        c.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        t.addCell(c);
        return t;
    }

    /**
     * Draws the header at the top of the page when called, with the current page number from the
     * writer. Checked exceptions from widths, image or barcode creation are wrapped in
     * ExceptionConverter, since this override declares none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8b = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable headTable = new PdfPTable(4);
            headTable.getDefaultCell().setMinimumHeight(5);
            float pagetWidth = document.getPageSize().getWidth();
            // The total width is required before writeSelectedRows. It is the page width minus the
            // left and right margins.
            headTable.setTotalWidth(pagetWidth - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Widths are relative to 49 units. With a 555-point table the columns come to about
            // 215, 170, 147 and 23 points.
            int[] headWithsVale = new int[]{19, 15, 13, 2};
            headTable.setWidths(headWithsVale);
            PdfPCell headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setPhrase(
                    new Paragraph("ISO-BF01-A4  " + MyConfig.product().pdfSysName() + " " + "000-0000-0000", font8b));
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setColspan(4);
            headTable.addCell(headCell);
            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(Element.ALIGN_TOP);
            headCell.setColspan(2);
            headCell.setRowspan(2);
            // The title is the company name followed directly by the constructor's file name.
            headCell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            headTable.addCell(headCell);
            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The total-page image in the next cell follows this page number.
            headCell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
            headTable.addCell(headCell);
            // 总页数占位图，在文档结束时填入
            headCell = new PdfPCell(Image.getInstance(getTotalPage()));
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setRight(0);
            headTable.addCell(headCell);
            headCell = new PdfPCell();
            headCell.setBorder(Rectangle.UNDEFINED);
            headCell.setColspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The document number TBNo_ is printed as a Code 128 barcode 12 points high, built
            // against the under-content layer with default colours.
            String code = head.getString("TBNo_");
            code128.setCode(code);
            code128.setBarHeight(12);
            Image barcode128Image = code128.createImageWithBarcode(cb, null, null);
            headCell.setImage(barcode128Image);
            headTable.addCell(headCell);
            PdfPCell bottomLeftCell1 = new PdfPCell();
            bottomLeftCell1.setBorder(Rectangle.UNDEFINED);
            bottomLeftCell1.setColspan(1);
            bottomLeftCell1.setPadding(1);
            bottomLeftCell1.setPhrase(new Paragraph(String.format("部门：%s", head.getString("DeptName_")), font10));
            headTable.addCell(bottomLeftCell1);
            PdfPCell bottomLeftCell3 = new PdfPCell();
            bottomLeftCell3.setBorder(Rectangle.UNDEFINED);
            bottomLeftCell3.setColspan(3);
            bottomLeftCell3.setPadding(1);
            bottomLeftCell3.setPhrase(new Paragraph(String.format("日期：%s  ", head.getFastDate("TBDate_")), font10));
            headTable.addCell(bottomLeftCell3);
            PdfPCell bottomLeftCell2 = new PdfPCell();
            bottomLeftCell2.setBorder(Rectangle.UNDEFINED);
            bottomLeftCell2.setColspan(1);
            bottomLeftCell2.setPadding(1);
            bottomLeftCell2.setPhrase(new Paragraph(String.format("报废人：%s", head.getString("UserName_")), font10));
            headTable.addCell(bottomLeftCell2);
            PdfPCell bottomLeftCel12 = new PdfPCell();
            bottomLeftCel12.setColspan(3);
            bottomLeftCel12.setPadding(1);
            bottomLeftCel12.setBorder(Rectangle.UNDEFINED);
            bottomLeftCel12.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), font10));
            headTable.addCell(bottomLeftCel12);
            // Writes rows from index 0 up to but not including 9 onto the direct content. The
            // table's top-left corner is at the left margin, 20 points below the page's top edge,
            // inside the band the top margin keeps free.
            headTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
