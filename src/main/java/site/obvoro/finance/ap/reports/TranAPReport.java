/*
 * Builds the payment document PDF on a shared transaction report base. The constructor sets the
 * template's file name and page geometry, initColumns defines four detail columns, outputTableSum
 * appends a totals row, outputReportFoot returns a sign-off row, and onEndPage draws the header on
 * each page. The header reads the head row of the template's data set, and the totals row sums
 * that data set's Amount_ field. The page count in the header is an image of the base class's
 * getTotalPage template, so it shows whatever the base draws there.
 */
package site.obvoro.finance.ap.reports;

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

public class TranAPReport extends AbstractTranReport {

    public TranAPReport(HttpServletResponse httpServletResponse) {
        super(httpServletResponse);
        // The file name becomes the title text after the company name in the header. The top
        // margin of 132 and the page height of 148 are set here, before any output is produced.
        getTemplate().setFileName("付款单");
        getTemplate().setMarginTop(132);
        getTemplate().setPageHeight(148);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The column order is sequence, summary, amount, remark. outputTableSum depends on this
        // order: its label spans the first two columns and the total sits under amount.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Subject_", "摘要", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Amount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for all three added cells, with phrase, alignment and colspan
        // set again before each addCell.
        PdfPCell cell = createDataCell();
        // Totals the Amount_ field over the template's data set. getDouble returns the sum only
        // after run() has been called.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Amount_");
        sum.run();

        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Colspans of 2, 1 and 1 fill the four columns: the label under sequence and summary, the
        // total under amount, and a blank under remark.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Amount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The empty phrase still fills the remark column so the row is complete; iText does not
        // render an incomplete row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        // Five equal columns hold the five sign-off labels in one row. setKeepTogether asks iText
        // not to split the table across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f); //宽度100%填充
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One borderless cell with 5 points of top padding is reused for all five labels; only the
        // phrase changes between addCell calls.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);

        DataRow head = dataSet.head();

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("复核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);

        // The printing user and the preparing user come from the head row. The three labels before
        // them are left blank for handwritten signatures.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8Header = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // head
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 第一行表头
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // A code line spanning all four columns, right aligned, forms the first row.
            cell1.setPhrase(new Paragraph("AP03-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8Header));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            // 第二行表头
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // With rowspan 2, the title fills columns one and two of rows two and three. The page
            // number and the total-page image take columns three and four of row two.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            // 第二行第二表头（页数）
            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(Rectangle.UNDEFINED);
            cellPage.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cellPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellPage.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cellPage);

            // 第二行第三表头(总页数)
            PdfPCell cellTotal = new PdfPCell(Image.getInstance(getTotalPage()));//写入总页数变量
            cellTotal.setBorder(Rectangle.UNDEFINED);
            cellTotal.setRight(0);
            table.addCell(cellTotal);

            // 第三行(条形码)
            PdfPCell cellBarcode = new PdfPCell();
            cellBarcode.setBorder(Rectangle.UNDEFINED);
            cellBarcode.setColspan(2);
            // Columns one and two of row three are held by the title, so this barcode lands in
            // columns three and four and spans rows three and four.
            cellBarcode.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the head row's TBNo_ as a Code 128 barcode with 12-point bars, built against
            // the under-content layer.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellBarcode.setImage(image);
            table.addCell(cellBarcode);

            // 第四行(摘要)
            PdfPCell cellRemark = new PdfPCell();
            cellRemark.setBorder(Rectangle.UNDEFINED);
            cellRemark.setColspan(2);
            cellRemark.setMinimumHeight(12);
            cellRemark.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cellRemark);

            // 第五行
            PdfPCell cellObj = new PdfPCell();
            cellObj.setBorder(Rectangle.UNDEFINED);
            cellObj.setColspan(4);
            cellObj.setPadding(1);
            // The settlement party and date share one full-width line. This is followed by
            // contact, address and remark lines, one row each.
            String text1 = String.format("结算单位：%s  结算日期：%s", head.getString("ObjName_"), head.getFastDate("TBDate_"));
            cellObj.setPhrase(new Paragraph(text1, f10));
            table.addCell(cellObj);

            // 第6行（联系方式）
            PdfPCell cellContact = new PdfPCell();
            cellContact.setBorder(Rectangle.UNDEFINED);
            cellContact.setColspan(4);
            cellContact.setPadding(1);
            cellContact.setPhrase(new Paragraph(String.format("联系方式：%s %s", head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cellContact);

            // 第7行（联系地址）
            PdfPCell cellAddress = new PdfPCell();
            cellAddress.setBorder(Rectangle.UNDEFINED);
            cellAddress.setColspan(4);
            cellAddress.setPadding(1);
            cellAddress.setPhrase(new Paragraph(String.format("单位地址：%s", head.getString("Address_")), f10));
            table.addCell(cellAddress);

            // 第8行（备注）
            PdfPCell cellNote = new PdfPCell();
            cellNote.setColspan(4);
            cellNote.setPadding(1);
            cellNote.setBorder(Rectangle.UNDEFINED);
            cellNote.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cellNote);

            // 显示到PDF
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Page events cannot throw checked exceptions, so barcode, image or width errors are
            // rethrown as iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
