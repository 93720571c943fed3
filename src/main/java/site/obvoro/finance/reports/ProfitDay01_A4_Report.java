/*
 * Renders the daily business report as an A4 PDF on top of AbstractTranReport. The constructor
 * sets the file name and a 95-unit top margin. initColumns declares six data columns,
 * outputTableSum appends a free-text "其它" row, and outputReportFoot returns a row of signature
 * labels. onEndPage draws the page header into the reserved top margin. All header text (company
 * name, print user, print and business dates) is read from the head row of the template's data
 * set, so that head must be filled before any page ends.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/**
 * 每日利润报表打印实体类
 */
public class ProfitDay01_A4_Report extends AbstractTranReport {

    public ProfitDay01_A4_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("每日营业报表");
        // The header table in onEndPage is written downward from 20 units below the page top, and
        // this margin keeps body rows clear of it; shrinking the margin lets the header and body
        // overlap.
        getTemplate().setMarginTop(95);
    }

    /**
     * 打印模板
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        // Field names must match the columns of the data set being printed. SumAmount has no
        // trailing underscore, unlike the others, which matches the field TAppTodayTotal.Download
        // writes.
        pt.addColumn(new StringColumn("Index_", "序", 2));
        pt.addColumn(new StringColumn("Subject_", "摘要", 5));
        pt.addColumn(new NumberColumn("ARAmount_", "收入登记", 4));
        pt.addColumn(new NumberColumn("APAmount_", "支出登记", 4));
        pt.addColumn(new NumberColumn("FYAmount_", "营业费用", 4));
        pt.addColumn(new NumberColumn("SumAmount", "小计", 4));
    }

    /**
     * Adds one row of two cells: a centred label in the first column and a blank cell spanning the
     * other five. The span of 1 + 5 must equal the six columns from initColumns, so adding a
     * column there means changing the 5 below.
     */
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("其它：", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // The same cell object is reused with a wider span. Its four line breaks make it several
        // text lines tall, leaving an empty area beside the label.
        cell.setColspan(5);
        cell.setPhrase(new Paragraph("\r\n\r\n\r\n\r\n ", getFont10()));
        table.addCell(cell);
    }

    /**
     * 打印单据底部
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Returns one borderless row of four signature labels. Keep-together stops the row from
        // splitting across a page break.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell is configured once and added four times with different text, so every label
        // shares the same alignment, padding and 50 units of space above.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(50);
        cell.setPaddingLeft(5);
        cell.setColspan(1);

        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("主管：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("制单：", this.getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * 页眉栏目
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Builds the header as a four-column table and writes it at an absolute position on each
        // page end. Row one holds the system name and contact text. Row two holds company name
        // plus file name, the page number and the total-page image. Rows three and four hold the
        // print user, then print time and business date. Any exception is rethrown unchecked as
        // ExceptionConverter, because this overriding signature declares none.
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow headIn = this.getTemplate().dataSet().head();

            // 创建表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table absolutely rather than adding it to the document,
            // so an explicit total width is required. Subtracting both template margins lines the
            // header up with the body.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths 19:15:13:2 total 49. The last column gets about 2/49 of the width
            // and only holds the total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 010-55550100", f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            // The page number comes from the writer at the moment this page ends, so each page
            // shows its own number.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            // The image from getTotalPage fills the narrow fourth column, right after the
            // page-number text.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(10);
            cell.setPaddingLeft(7);
            cell.setPhrase(new Paragraph(String.format("打印人员：%s", headIn.getString("PrintUser_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(5);
            cell.setPaddingLeft(7);
            cell.setPhrase(new Paragraph(String.format("打印时间：%s", headIn.getFastDate("PrintDate_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(5);
            cell.setPhrase(new Paragraph(String.format("营业日期：%s", headIn.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            // Rows 0 to 10 cover all four rows built above. The y coordinate is measured from the
            // page bottom, so page height minus 20 hangs the table from just under the top edge
            // into the top margin.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
