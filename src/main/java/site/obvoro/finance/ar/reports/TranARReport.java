/*
 * Renders an accounts-receivable request slip PDF on top of AbstractTranReport, reading every
 * header value from the head row of getTemplate().dataSet(). initColumns defines four body
 * columns, and outputTableSum appends a totals row that sums Amount_ over the dataset's rows.
 * outputReportFoot builds a five-cell signature row. onEndPage runs at each page end and draws, at
 * absolute coordinates, a header block with the company name, page counter, a barcode of TBNo_ and
 * the settlement party's details.
 */
package site.obvoro.finance.ar.reports;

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

public class TranARReport extends AbstractTranReport {

    public TranARReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("请款单");
        // The top margin reserves the space that onEndPage fills with its header, which is written
        // downward from 20 units below the page top.
        getTemplate().setMarginTop(132);
        getTemplate().setPageHeight(148);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Four columns, so the totals row below must span 2 + 1 + 1 = 4 cells to fill exactly one
        // table row.
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        printTemplate.addColumn(new StringColumn("Subject_", "摘要", 20).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Amount_", "金额", 4));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // A single cell is reused for all three totals cells; PdfPTable.addCell stores a copy, so
        // changing phrase, alignment and colspan afterwards leaves cells already added unchanged.
        PdfPCell cell = createDataCell();
        // SumRecord totals Amount_ over the template dataset's rows; run computes the total before
        // getDouble reads it below.
        SumRecord sumAmount = new SumRecord(getTemplate().dataSet());
        sumAmount.addField("Amount_");
        sumAmount.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the sequence and subject columns so the total lands under the Amount_
        // column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern prints the total with at most two decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumAmount.getDouble("Amount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // An empty cell under the remark column completes the fourth column of the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five cells fill one row: three signature labels, then the print user and the document
        // creator from the head row.
        int columns = 5;
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // No border, so the signature row prints as plain text below the body table.
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);

        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("复核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt at every page end from the inherited Chinese base font.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            // writeSelectedRows draws at absolute coordinates and needs a fixed total width, so
            // the width is set to the page width minus the template's left and right margins,
            // split by the weights 19, 15, 13 and 2.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                // Top row: one right-aligned line across all four columns with a form code, the
                // product system name from MyConfig and a fixed number.
                cell.setPhrase(new Paragraph("AR03-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                table.addCell(cell);
            }

            {
                // The company name spans two columns and two rows, so rows 1 and 2 share its left
                // half; the right half of row 1 holds the page-number text and the total-page
                // image.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                cell.setRowspan(2);
                cell.setPhrase(new Paragraph(head.getString("CorpName_"), f18));
                table.addCell(cell);


                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(Rectangle.UNDEFINED);
                cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                table.addCell(cell3);

                // The image built from the inherited getTotalPage sits in the narrow 2-weight
                // column, directly after the page-number text.
                final PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell4.setBorder(Rectangle.UNDEFINED);
                cell4.setRight(0);
                table.addCell(cell4);
            }

            {
                // The barcode cell takes the right half of rows 2 and 3, beside the company name
                // and then beside the head remark.
                final PdfPCell cell5 = new PdfPCell();
                cell5.setBorder(Rectangle.UNDEFINED);
                cell5.setColspan(2);
                cell5.setRowspan(2);

                PdfContentByte cb = writer.getDirectContentUnder();
                // A Code 128 barcode encodes the document number TBNo_ with bar height 12 and is
                // turned into an image for the cell.
                Barcode128 code128 = new Barcode128();
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12);
                final Image image = code128.createImageWithBarcode(cb, null, null);
                cell5.setImage(image);
                table.addCell(cell5);


                final PdfPCell cell6 = new PdfPCell();
                cell6.setBorder(Rectangle.UNDEFINED);
                cell6.setColspan(2);
                // The head remark fills the left half of row 3 under the company name; the minimum
                // height of 12 keeps the row from collapsing when HeadRemark is empty.
                cell6.setMinimumHeight(12);
                cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
                table.addCell(cell6);
            }


            {
                final PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(Rectangle.UNDEFINED);
                cell7.setColspan(4);
                cell7.setPadding(1);
                // Rows 4 to 7 each span all four columns and hold one labelled line from the head
                // row: settlement party and dates, contact and phone, address, then remark.
                String text1 = String.format("结算单位：%s  收款日期：%s  应收日期：%s",
                        head.getString("ObjName_"), head.getFastDate("TBDate_"), head.getFastDate("DueDate_"));
                cell7.setPhrase(new Paragraph(text1, f10));
                table.addCell(cell7);
            }

            {
                final PdfPCell cell8 = new PdfPCell();
                cell8.setBorder(Rectangle.UNDEFINED);
                cell8.setColspan(4);
                cell8.setPadding(1);
                cell8.setPhrase(new Paragraph(
                        String.format("联系方式：%s %s", head.getString("Contact_"), head.getString("Tel1_")), f10));
                table.addCell(cell8);
            }

            {
                final PdfPCell cell9 = new PdfPCell();
                cell9.setBorder(Rectangle.UNDEFINED);
                cell9.setColspan(4);
                cell9.setPadding(1);
                cell9.setPhrase(new Paragraph(String.format("单位地址：%s", head.getString("Address_")), f10));
                table.addCell(cell9);
            }

            {
                final PdfPCell cell10 = new PdfPCell();
                cell10.setColspan(4);
                cell10.setPadding(1);
                cell10.setBorder(Rectangle.UNDEFINED);
                cell10.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
                table.addCell(cell10);
            }

            // The row range starts at 0 and ends at index 9, which lies past the eight rows built
            // above; it is drawn at the left margin, 20 units below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Font, image or barcode errors are rethrown unchecked as ExceptionConverter because
            // this override declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
