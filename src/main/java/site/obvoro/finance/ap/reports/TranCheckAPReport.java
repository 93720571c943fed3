/*
 * Builds the PDF accounts-payable statement: initColumns defines eight body columns, outputBody
 * writes one body table per DataSet in the list given to setList, and onEndPage draws each page
 * header from the head row of whichever DataSet the template holds at that moment. Because
 * outputBody switches the template's DataSet before each table, each page header shows the
 * supplier and date range of the statement printed on it. setList must be called with a non-null
 * list before output, or getList().size() throws NullPointerException.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranCheckAPReport extends AbstractTranReport {
    private List<DataSet> list;

    /**
     * The 100-point top margin leaves room for the six-row header that onEndPage writes from 20
     * points below the top of the page.
     */
    public TranCheckAPReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("应付对账单");
        getTemplate().setMarginTop(100f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new DateColumn("TBDate_", "日期", 6));
        template.addColumn(new StringColumn("TBName", "单据类型", 6));
        template.addColumn(new StringColumn("TBNo_", "单号", 7));
        template.addColumn(new NumberColumn("Amount1", "进货额", 5));
        template.addColumn(new NumberColumn("Amount4", "退货额", 5));
        template.addColumn(new NumberColumn("Amount2", "付款额", 5));
        template.addColumn(new NumberColumn("Amount3", "应付账款", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Body rows come from each list element, while the dataSet argument feeds only the foot
     * written between statements. For a list of three, the loop writes table 0, foot, new page,
     * table 1, foot, new page, then table 2 with no foot or page break. An empty list writes
     * nothing.
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < getList().size(); i++) {
            // Must come before createBodyTable and newPage: onEndPage reads its header from
            // getTemplate().dataSet(), so this decides which supplier heads the page being closed.
            getTemplate().setDataSet(getList().get(i));
            document.add(this.createBodyTable(getTemplate().getColumns(), getList().get(i)));
            if (i != getList().size() - 1) {
                // Built from the method's dataSet argument, so each foot between statements shows
                // that set's FootRemark_ and PrintUser_, not the current list element's.
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                document.newPage();
            }
        }
    }

    /**
     * Adds an 其它 label cell and an empty cell spanning 10 columns. The same PdfPCell object is
     * reused, so the empty cell keeps the 30-point minimum height and centre alignment set for the
     * label.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        //数据行
        cell.setPhrase(new Paragraph("其它：", this.getFont10()));
        cell.setColspan(1);
        cell.setMinimumHeight(30);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tableBody.addCell(cell);

        //合计数据列
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(10);
        tableBody.addCell(cell);
    }

    /**
     * Returns a five-column, full-width foot kept on one page: the head's FootRemark_ across all
     * five columns, two blank spacer rows, then one row of five single-column cells for the
     * reviewer, auditor and finance signatures, the printing user and today's date.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable footTable = null;
        DataRow head = dataSet.head();
        footTable = new PdfPTable(5);
        footTable.setWidthPercentage(100);
        footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        footTable.setKeepTogether(true);
        // One borderless cell is reused for every entry; only phrase and colspan change between
        // addCell calls, so font, alignment and border carry over.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(head.getString("FootRemark_"), this
                .getFont10()));
        cell.setColspan(5);
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph(" ", this
                .getFont10()));
        cell.setColspan(5);
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph(" ", this
                .getFont10()));
        cell.setColspan(5);
        footTable.addCell(cell);

        // Colspan drops to 1 so the next five cells exactly fill one row of the five-column table.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("复核：", this
                .getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("审核：", this
                .getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", this
                .getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this
                .getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("日期：%s", new Datetime().getDate()), this
                .getFont10()));
        footTable.addCell(cell);
        return footTable;
    }

    //抬头
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        // Runs as each page ends and draws the header on the writer's direct content, outside the
        // document flow, so it lands at the same spot on every page. Any failure is wrapped in
        // iText's unchecked ExceptionConverter because this page-event method cannot throw checked
        // exceptions.
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8Footer = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataSet dataSet = getTemplate().dataSet();
            DataRow head = dataSet.head();

            //table约束
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5f);
            // Header width equals the printable width, A4 width minus the template's left and
            // right margins, split 24:10:2 between title, page number and total-page image.
            table.setTotalWidth(PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{24, 10, 2});
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("AR11-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", font8Footer));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(3);
            table.addCell(cell);

            //加行，标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPadding(1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setPaddingRight(-30);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            //加行，页数
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPadding(1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number is read from the writer when this page ends, e.g. 第3页  , on the
            // third page; the total follows in the next cell as an image from getTotalPage().
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", font8));
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            //添加图像
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPadding(1);
            cell.setRight(0);
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            //添加空行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(" ", font10));
            table.addCell(cell);

            //添加空行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(" ", font10));
            table.addCell(cell);

            //供应商名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            String supplierName = String.format("供应商名称：%s - %s", head.getString("SupCode_"), head.getString("ShortName_"));
            cell.setPhrase(new Paragraph(supplierName, font10));
            table.addCell(cell);

            //起止日期
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            String begindate = String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"), head.getFastDate("Date_To"));
            cell.setPhrase(new Paragraph(begindate, font10));
            table.addCell(cell);

            // Rows 0 to 5 are written, which covers all six rows built above: code line, title
            // row, two blank rows, supplier and date range. A new row would need this end index
            // raised to be drawn.
            table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
