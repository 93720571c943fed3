package site.obvoro.finance.charge.report;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranRMReport extends AbstractTranReport {

    /**
     * Any type other than exactly "A4", null included, selects the smaller page; calling equals on
     * the literal keeps a null type from throwing.
     */
    public TranRMReport(HttpServletResponse response, String type) {
        super(response);
        getTemplate().setFileName("物品交接单");
        // Body content starts 120 below the page top, while onEndPage places its header table 20
        // below the top, so the header fills the band in between.
        getTemplate().setMarginTop(120);
        if (!"A4".equals(type)) {
            getTemplate().setPageHeight(139);// 5.5
            getTemplate().setPageWidth(216);// 8.5
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The order here fixes the totals row layout: outputTableSum spends 3 + 1 + 1 + 1 + 1 = 7
        // columns in this sequence, so a column added, removed or moved here must be mirrored
        // there.
        template.addColumn(new StringColumn("It_", "序", 2));
        // The item name column combines WareName_ and WareSpec_ from each detail row.
        template.addColumn(new ComplexColumn(new String[] { "WareName_", "WareSpec_" }, "物品名称", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("Price_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Only Num_ and OriAmount_ are totalled, over every row of the template's data set.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();
        // 汇总： 数量 金额
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the first three columns: It_, the item name and Unit_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total sits under Num_, formatted with the "#.##" pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cell under Price_.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total sits under OriAmount_.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cell under Remark_, completing the seventh column.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns share the full text width, and keepTogether stops a page break from
        // splitting the sign-off strip.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell is reused for all three entries, so the alignment, border and padding set here
        // apply to each.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);

        DataRow head = dataSet.head();
        cell.setColspan(1);
        // The review slot carries only its label; the other two slots read fields from the head
        // row.
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        // The print-user and creator names come from PrintUser_ and AppUser_ of the data set's
        // head row.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Called at the end of each page. It writes the header at absolute coordinates on the page's
     * direct content, outside the body flow, so the header repeats on every page.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // Every header value comes from this head row, the same row the footer reads.
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at fixed coordinates, so the total width must be
            // set explicitly: here, the page width minus both side margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // The relative widths 19:15:13:2 sum to 49, so a 490-unit width yields columns of 190,
            // 150, 130 and 20.
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            // A fixed code is printed right-aligned across all four columns, above the title.
            cell1.setPhrase(new Paragraph("AF01-A4", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // Spanning two columns and two rows lets the page number and the getTotalPage image
            // sit to the right of the title.
            cell2.setRowspan(2);
            // The title is the company name from CorpName_ followed directly by the file name set
            // in the constructor.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(-1);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number is read when the page ends, so the third page shows "第3页  ,".
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);

            // Whatever getTotalPage returns is wrapped as an image in the narrow fourth column,
            // right after the page number.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(4);
            // The barcode image is built against the under-content; it encodes TBNo_ with 12-unit
            // bars, and the null colour arguments leave the default colours.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            // Each of the following rows pairs a one-column field with a three-column field: date
            // with handing-over department, and handing-over person with receiving department. The
            // receiver comes next, and the remark then spans all four columns.
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setColspan(1);
            cell7.setPadding(1);
            cell7.setPhrase(new Paragraph(String.format("日期：%s", head.getFastDate("TBDate_")), f10));
            table.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(-1);
            cell81.setColspan(3);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format("交接部门：%s", head.getString("DeptName_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(-1);
            cell91.setColspan(1);
            cell91.setPadding(1);
            cell91.setPhrase(new Paragraph(String.format("交接人：%s", head.getString("HrName_")), f10));
            table.addCell(cell91);

            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(-1);
            cell12.setColspan(3);
            cell12.setPadding(1);
            // The receiving department is read from TransferDeptName, and the receiver on the next
            // cell from TransferCodeName_.
            cell12.setPhrase(new Paragraph(String.format("接收部门：%s", head.getString("TransferDeptName")), f10));
            table.addCell(cell12);

            PdfPCell cell14 = new PdfPCell();
            cell14.setBorder(-1);
            cell14.setColspan(1);
            cell14.setPadding(1);
            cell14.setPhrase(new Paragraph(String.format("接收人：%s", head.getString("TransferCodeName_")), f10));
            table.addCell(cell14);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(-1);
            cell111.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell111);

            // The 9 bound is exclusive, so rows 0 to 8 are drawn with the table's top-left corner
            // at the left margin and 20 below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }

}
