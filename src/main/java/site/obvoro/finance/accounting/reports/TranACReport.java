/*
 * Lays out a PDF accounting voucher through the AbstractTranReport hooks. The constructor sets the
 * file name and top margin, initColumns defines six detail columns, and outputTableSum adds
 * nothing. outputReportFoot builds a four-cell signature row, and onEndPage draws the header block
 * on each page. Both the foot and the header take their values from the head row of the template's
 * dataset.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranACReport extends AbstractTranReport {

    public TranACReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("会计凭证");
        // The top margin keeps the detail table below the header block that onEndPage writes from
        // 20 points under the page top.
        getTemplate().setMarginTop(124);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The widths 2, 3, 10, 10, 3, 10 are relative, so the name, summary and remark columns
        // each get ten parts of thirty-eight.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("DrCrName", "借贷", 3));
        template.addColumn(new StringColumn("Name_", "科目名称", 10));
        template.addColumn(new StringColumn("Desc_", "摘要", 10));
        template.addColumn(new StringColumn("Amount_", "发生额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row from being split across pages.
        table.setKeepTogether(true);

        // One cell object is reused with only its phrase changed, so all four signature cells
        // share the same padding and alignment.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(24f);

        DataRow head = ds.head();
        cell.setPhrase(new Paragraph("签字：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        // Printer and creator names come from the dataset head's PrintUser_ and AppName fields.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppName")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // The header values come from the template's dataset head, the same source
            // outputReportFoot uses.
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at an absolute position, which needs an absolute
            // width; here it is the page width minus both side margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // Relative widths 16:25:3:2 out of 46 parts; at a total width of 460 the columns are
            // 160, 250, 30 and 20.
            table.setWidths(new int[]{16, 25, 3, 2});
            // head
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            // Right-aligned system line spanning all four columns, with the product name taken
            // from configuration.
            cell.setPhrase(new Paragraph("ACC01-A4  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // An empty cell over the first two columns pushes the page number into the third
            // column and the total into the fourth.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(1);
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPaddingBottom(5f);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", f8));
            table.addCell(cell);

            // The fourth column holds an image built from getTotalPage(), placed beside the
            // current page number.
            PdfPCell cellTotalPage = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotalPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTotalPage.setBorder(-1);
            cellTotalPage.setColspan(1);
            cellTotalPage.setRight(0f);
            table.addCell(cellTotalPage);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            // The title joins CorpName_ with the file name set in the constructor.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            cell.setPaddingBottom(18f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            // The voucher number is printed as TBNo_ and It_ joined by a hyphen.
            cell.setPhrase(new Paragraph(
                    String.format("  凭证单号：%s-%s", head.getString("TBNo_"), head.getString("It_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("凭证日期：%s", head.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format("  会计类别：%s", head.getString("AccTypeName")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format("摘要：%s", head.getString("Desc_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format("  备注：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // Rows are drawn on the direct content from the left margin, 20 points below the page
            // top, so the header sits in the space kept by the top margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
