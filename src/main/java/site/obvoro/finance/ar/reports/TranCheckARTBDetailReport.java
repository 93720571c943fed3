/*
 * Prints one customer's reconciliation detail lines as a PDF. The column set is fixed in
 * initColumns, and the optional management-number column depends on showManageNo. outputTableSum
 * closes the table with a row holding the amount total, and outputReportFoot adds a borderless
 * sign-off row. onEndPage draws a header on each page: company name and title, page number with a
 * total-pages image, the customer, and the date range. The large top margin set in the constructor
 * keeps the body clear of that header.
 */
package site.obvoro.finance.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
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

import site.obvoro.common.core.AbstractTranReport;

/**
 * 客户对账明细: the document lines of a customer in a period (head: CorpName_, CusCode_, CusName,
 * Date_From, Date_To, PrintName), with the amount total.
 */
public class TranCheckARTBDetailReport extends AbstractTranReport {
    /**
     * Defaults to false. It must be set before initColumns runs, because the column list is fixed
     * there.
     */
    private boolean showManageNo;

    public TranCheckARTBDetailReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("客户对账明细");
        // The 95-point top margin reserves the band that onEndPage fills with its header table.
        getTemplate().setMarginTop(95);
        getTemplate().setMarginLeft(20);
    }

    public void setShowManageNo(boolean showManageNo) {
        this.showManageNo = showManageNo;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new DateColumn("TBDate_", "单据日期", 6));
        template.addColumn(new StringColumn("TBNo_", "单据编号", 7));
        template.addColumn(new NumberColumn("It_", "单序", 3));
        // When the flag is set, ManageNo_ sits between 单序 and 品名规格, giving 10 columns instead of
        // 9.
        if (showManageNo)
            template.addColumn(new StringColumn("ManageNo_", "管理编号", 8));
        // One column draws on both Desc_ and Spec_ under the 品名规格 heading and is left-aligned,
        // unlike the other columns.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 11).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 6));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 6));
    }

    /** 汇总 over the columns before the amount, the amount total, a blank remark cell. */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Totals OriAmount_ over the template's current data set, meaning every row of the report.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans every column except the last two, 金额 and 备注. With 9 columns it spans 7,
        // and with ManageNo_ shown it spans 8.
        cell.setColspan(getTemplate().getColumns().size() - 2);
        tableBody.addCell(cell);
        cell = createDataCell();
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        // An empty cell under 备注 completes the row, so label span plus two cells equals the column
        // count.
        tableBody.addCell(createDataCell());
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        // Keeping the table together stops the four-cell sign-off row from splitting across a page
        // break.
        table.setKeepTogether(true);
        for (String text : new String[] { "复核：", "审核：", "财务：",
                "打印：" + getTemplate().dataSet().head().getString("PrintName") }) {
            PdfPCell cell = new PdfPCell(new Paragraph(text, getFont10()));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingTop(5);
            table.addCell(cell);
        }
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = getFont10();
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(3);
            // writeSelectedRows places rows absolutely and needs a total width. The width here is
            // the page's text width between the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin());
            // The relative widths 24:10:2 give most room to the title, then the page text, with a
            // narrow cell for the total-pages image.
            table.setWidths(new int[] { 24, 10, 2 });
            table.addCell(cell(head.getString("CorpName_") + getTemplate().getFileName(),
                    new Font(getChineseFont(), 16f, Font.NORMAL), 1));
            // The page number comes from the writer at the moment each page ends. The image from
            // getTotalPage() follows it in the next cell.
            PdfPCell page = cell("第" + writer.getPageNumber() + "页  ,", getPageNumFont(), 1);
            page.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(page);
            PdfPCell total = new PdfPCell(Image.getInstance(getTotalPage()));
            total.setBorder(Rectangle.NO_BORDER);
            table.addCell(total);
            // A colspan of 3 makes the customer line and the date line each take a full row.
            table.addCell(cell(String.format("客户简称：%s(%s)", head.getString("CusName"), head.getString("CusCode_")), f10, 3));
            table.addCell(cell(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"),
                    head.getFastDate("Date_To")), f10, 3));
            // Rows 0 to -1 means all rows. They are drawn from the left margin, 20 points below
            // the page top, inside the reserved top margin.
            table.writeSelectedRows(0, -1, document.leftMargin(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // A page event cannot throw checked exceptions, so any failure is rethrown as iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Builds a borderless cell with the given font and colspan for the page header.
     */
    private PdfPCell cell(String text, Font font, int colspan) {
        PdfPCell cell = new PdfPCell(new Paragraph(text, font));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(colspan);
        return cell;
    }
}
