/*
 * Renders a transfer slip as a PDF on top of AbstractTranReport, filled from the template
 * dataset's head record and detail rows. The constructor sets the file name and page geometry, and
 * initColumns defines the four detail columns. outputTableSum adds a total row under the body and
 * outputReportFoot adds a row of signature labels. onEndPage draws a header block at the top of
 * each page, in the space the top margin leaves above the body.
 */
package site.obvoro.finance.bank.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranBMReport extends AbstractTranReport {

    public TranBMReport(HttpServletResponse response) {
        super(response);
        // The file name is also appended to the corporation name to form the page title in
        // onEndPage.
        super.getTemplate().setFileName("转账单");
        super.getTemplate().setMarginTop(120);
        super.getTemplate().setPageHeight(148);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column count and order must stay in step with outputTableSum, whose cells span 2+1+1 = 4
        // columns: the caption covers 序 and 摘要, the total sits under 金额, and a blank cell fills
        // 备注.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Subject_", "摘要", 20).setAlign("left"));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3).setAlign("right"));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * One cell object is reconfigured and added three times, so alignment and colspan must be
     * reset before each addCell.
     */
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Sums OriAmount_ over every row of the template dataset, so the total covers the whole
        // slip rather than one page.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The pattern "#.##" prints at most two decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10())); // 金额合计
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The empty cell completes the four-column row under 备注.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        // Five columns, one per label, so all five labels sit on a single row.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer from being split across a page break.
        table.setKeepTogether(true);

        // One cell is reused for all five labels; only its phrase changes between addCell calls.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);

        DataRow head = dataSet.head();
        cell.setColspan(1); // 复核：
        cell.setPhrase(new Paragraph("复核：", this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", this.getFont10())); // 审核
        table.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", this.getFont10())); // 财务
        table.addCell(cell);

        // Only the print and maker labels carry values from the head record; the first three are
        // bare labels.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")),
                this.getFont10())); // 打印人员
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")),
                this.getFont10())); // 制单人员
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on every call because this runs once per page.
            Font font10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font fontSmall = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(super.getChineseFont(), 16, Font.NORMAL);
            DataRow head = super.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows draws at an absolute position and needs an explicit total width,
            // here the width between the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth()
                    - super.getTemplate().getMarginLeft() - super.getTemplate().getMarginRight());
            // Relative widths total 49 parts; the narrow fourth column (2 of 49) holds the
            // total-pages image.
            table.setWidths(new int[]{19, 15, 13, 2});
            // ---------------------------------------------------------------------------
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            Paragraph p = new Paragraph("PY01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", fontSmall);
            cell.setPhrase(p);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);// 靠右
            cell.setColspan(4);
            table.addCell(cell);

            // Spans two columns and two rows, so the title fills the left half of rows two and
            // three.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            p = new Paragraph(head.getString("CorpName_") + super.getTemplate().getFileName(), font16);
            cell.setPhrase(p);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            p = new Paragraph("第" + writer.getPageNumber() + "页  ,", font8);
            cell.setPhrase(p);
            table.addCell(cell);
            // The total page count is added as an image taken from getTotalPage, not as text.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // With the title holding the left half of rows two and three, this 2×2 cell lands in
            // the right half of rows three and four.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The Code 128 barcode encodes the slip number from TBNo_, and the bar height is set
            // to 12.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // Fills the left half of row four beside the barcode, and the minimum height keeps the
            // row open even when HeadRemark is empty.
            cell = new PdfPCell(); // 备注
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The three rows from here on each span all four columns.
            p = new Paragraph(String.format("收款对象：%s　　单据日期：%s", head.getString("DeptName"),
                    head.getFastDate("TBDate_")), font10);
            cell.setPhrase(p);
            table.addCell(cell);

            cell = new PdfPCell(); // 付款账户
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            p = new Paragraph(String.format("付款账户：%s", head.getString("BankName_")), font10);
            cell.setPhrase(p);
            table.addCell(cell);

            cell = new PdfPCell(); // 备注
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            p = new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10);
            cell.setPhrase(p);
            table.addCell(cell);

            // write the table
            table.writeSelectedRows(0, 9, super.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // ExceptionConverter wraps any checked exception, such as one from setWidths or
            // Image.getInstance, in an unchecked one.
            throw new ExceptionConverter(e);
        }
    }

}
