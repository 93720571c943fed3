/*
 * Renders a wider daily business report as an A4 PDF through AbstractTranReport. Besides income,
 * expense and operating cost, it shows sales, retail, return and purchase amounts. The constructor
 * sets the file name and a 95-unit top margin, which the header drawn by onEndPage occupies.
 * initColumns defines eleven columns, outputTableSum adds a free-text row, and outputReportFoot
 * adds the signature labels. Header text is read from the head row of the template's data set.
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
public class ProfitDay02_A4_Report extends AbstractTranReport {

    public ProfitDay02_A4_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("每日营业报表");
        // The 95-unit top margin must stay taller than the header table written from 20 units
        // below the page top, or the body rows run under it.
        getTemplate().setMarginTop(95);
    }

    /**
     * 打印模板
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("Index_", "序", 2));
        pt.addColumn(new StringColumn("Subject_", "摘要", 5));
        // SumAmount from TAppTodayTotal.Download adds fourteen amounts. Six of them (RA, RB, PA,
        // PB, BA, AD) have no column here, so 小计 need not equal the sum of the visible columns.
        pt.addColumn(new NumberColumn("BCAmount_", "销售出货", 4));
        pt.addColumn(new NumberColumn("BEAmount_", "零售出货", 4));
        pt.addColumn(new NumberColumn("AGAmount_", "出货退回", 4));
        pt.addColumn(new NumberColumn("ABAmount_", "采购入库", 4));
        pt.addColumn(new NumberColumn("BGAmount_", "进货退回", 4));
        pt.addColumn(new NumberColumn("ARAmount_", "收入登记", 4));
        pt.addColumn(new NumberColumn("APAmount_", "支出登记", 4));
        pt.addColumn(new NumberColumn("FYAmount_", "营业费用", 4));
        pt.addColumn(new NumberColumn("SumAmount", "小计", 4));
    }

    /**
     * The label cell plus a ten-column blank cell cover all eleven columns from initColumns.
     * Adding or removing a column there means changing the span 10 below.
     */
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = this.createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("其它", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // The cell is reused with a wider span. Its line breaks give the blank area several lines
        // of height.
        cell.setColspan(10);
        cell.setPhrase(new Paragraph("\r\n\r\n\r\n\r\n ", getFont10()));
        table.addCell(cell);
    }

    /**
     * 打印单据底部
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Returns one borderless, keep-together row of four signature labels. The top padding is 5
        // units, so the labels sit close to the content above.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // A single configured cell is added four times with new text, so all labels share one
        // alignment and padding.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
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
        // Draws the page header as a four-column table at an absolute position. Row one holds the
        // system name. Row two holds company name plus file name, page number and total-page
        // image. Row three holds the business date, and row four holds the print user and print
        // time together. Any failure becomes an unchecked ExceptionConverter, since this
        // overriding signature declares no checked exceptions.
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow headIn = this.getTemplate().dataSet().head();

            // 创建表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // An absolutely placed table needs an explicit total width. The page width minus both
            // margins aligns the header with the body.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Ratios 19:15:13:2 (sum 49) leave the last column about 2/49 of the width, used only
            // for the total-page image.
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
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            // The image from getTotalPage follows the page-number text in the narrow last column.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(10);
            // The business date gets its own full-width row, 10 units below the title row.
            cell.setPhrase(new Paragraph(String.format("营业日期：%s", headIn.getFastDate("TBDate_")), f10));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(5);
            // Print user and print time share one full-width row, separated by two ideographic
            // spaces.
            cell.setPhrase(new Paragraph(
                    String.format("打印人员：%s　　打印时间：%s", headIn.getString("PrintUser_"), headIn.getFastDate("PrintDate_")), f10));
            table.addCell(cell);

            // Rows 0 to 10 include all four rows built above. The y coordinate of page height
            // minus 20 is measured from the page bottom, so the table starts just below the top
            // edge.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
