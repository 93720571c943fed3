/*
 * Builds an A4 payable voucher PDF from a data set whose head holds the bill fields and whose rows
 * are the voucher lines. The base report class drives the output. The columns set here shape the
 * body, a sum row closes it, and a five-column signature footer follows. At each page end a header
 * table is written at absolute coordinates above the body, which is why the constructor raises the
 * top margin.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class PaidPAReport_PY02_A4 extends AbstractTranReport {

    public PaidPAReport_PY02_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("应付凭证");
        // The top margin of 120 reserves room for the header table that onEndPage writes over the
        // top of every page.
        this.getTemplate().setMarginTop(120);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // These four columns must stay in step with the sum row, whose cells span 2 + 1 + 1
        // columns.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Subject_", "摘要", 20).setAlign("left"));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3).setAlign("right"));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for all three sum cells, so a setting stays until changed; the
        // right alignment set for the amount also applies to the empty remark cell.
        PdfPCell cell = this.createDataCell();
        // Only OriAmount_ is totalled over the template's rows, and run() fills the sum before it
        // is read below.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        // In iText's Element constants 0 is left alignment and 2 is right alignment.
        cell.setHorizontalAlignment(0);
        {
            cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
            cell.setColspan(2);
            tableBody.addCell(cell);
        }
        {
            cell.setHorizontalAlignment(2);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }
        {
            cell.setPhrase(new Paragraph("", this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal-width columns give one slot to each signature label.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(0); // 居左显示
        table.setKeepTogether(true); // 页脚不分页
        // This single cell carries every footer label; only its phrase changes, so all five share
        // the padding and alignment set here.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setBorder(-1);
        cell.setPaddingTop(5f);
        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format("复核：%s", head.getString("ReviewUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("审核：%s", head.getString("CheckUser_")), this.getFont10()));
        table.addCell(cell);
        // Unlike the other labels, the finance slot takes no field from the head.
        cell.setPhrase(new Paragraph("财务：", this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    // 每页输出表头信息
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in iText's
        // unchecked ExceptionConverter.
        try {
            Font f10 = new Font(this.getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16f, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // An explicit total width is required because the table is written with
            // writeSelectedRows at absolute coordinates rather than added to the document; it
            // equals the page width minus both margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());

            // The widths are relative, 19 + 15 + 13 + 2 = 49. The two-column title gets 34/49
            // (about 69%), the page-number text about 27% and the total-page image about 4%.
            int[] widths = {19, 15, 13, 2};
            table.setWidths(widths);
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("PY01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(2); // 居右 ALIGN_RIGHT
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(4);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            // The title spans the two left columns over two rows. The page-number text and the
            // total-page image fill the right half of the first of those rows, and the barcode
            // takes the right half of the second.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(-1);
            cell31.setHorizontalAlignment(2);
            cell31.setVerticalAlignment(6); // 底端对齐
            // The current page number comes from the writer, while the page total is shown through
            // the image from getTotalPage() in the next cell instead of as text.
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", f8));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0f);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(2);
            cell51.setRowspan(2);
            // The barcode encodes TBNo_ in Code 128 with 12-unit bars, drawn against the layer
            // under the page content; null colours make createImageWithBarcode use its defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));//条码的内容
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            // This cell sits in the left half of the row whose right half the barcode still spans.
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(-1);
            cell61.setColspan(2);
            cell61.setMinimumHeight(12f);//行的高度
            cell61.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(-1);
            cell71.setColspan(4);
            cell71.setPadding(1f);

            // The payee line joins DeptCode_ and DeptName with a hyphen, for example 001 and a
            // name give "001-name".
            String text1 = String.format("付款对象：%s-%s", head.getString("DeptCode_"), head.getString("DeptName"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setColspan(4);
            cell81.setPadding(1f);
            cell81.setBorder(-1);
            cell81.setPhrase(new Paragraph(String.format("结算日期：%s  付款日期：%s",
                    head.getFastDate("TBDate_"), head.getFastDate("DueDate_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setColspan(4);
            cell91.setPadding(1f);
            cell91.setBorder(-1);
            cell91.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell91);

            // The table's top edge is placed at the left margin, 20 units below the page's top
            // edge, on the content layer above the body.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
