/*
 * Renders a purchase order (采购单) as a PDF through the AbstractTranReport base. The constructor
 * sets the file name and top margin, and initColumns defines the seven detail columns.
 * outputTableSum adds a totals row under the details, and outputReportFoot returns a three-cell
 * signature table. onEndPage draws the header at a fixed position on each page. It reads supplier,
 * buyer, department and document-number fields from the head row of the template's data set, so
 * that data set must be loaded before any page is finished.
 */
package site.obvoro.finance.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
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

public class TranDCReport extends AbstractTranReport {

    public TranDCReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("采购单");
        // The 145-point top margin keeps body content below the header table, which onEndPage
        // draws downward from 20 points under the page top; adding header rows may require raising
        // it.
        this.getTemplate().setMarginTop(145);
    }

    /**
     * Seven columns with relative widths 2+14+3+3+3+3+10 = 38; the cell spans in outputTableSum
     * depend on this order and count.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        // One column shows both WareName_ and WareSpec_ under a single left-aligned heading.
        template.addColumn(new ComplexColumn(new String[] { "WareName_",
                "WareSpec_" }, "资产名称", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("Price_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    // 汇总行，前三列合并
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // A single cell object is reconfigured and added five times, so any property not reset
        // before an add keeps the value it had at the previous add.
        PdfPCell cell = this.createDataCell();

        // Totals Num_ and OriAmount_ over every detail row of the template's data set.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Spanning 3 covers the 序, name and unit columns, so the label ends just before the
        // quantity column; with spans 3+1+1+1+1 the row fills exactly the seven columns from
        // initColumns.
        cell.setColspan(3);
        tableBody.addCell(cell);
        
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern prints at most two decimals and drops trailing zeros, so a quantity
        // total of 10.0 shows as 10 and 1234.5 stays 1234.5.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        // Blank cell under the unit price column, because prices are not summed; it keeps the
        // centre alignment set for the previous cell.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##",  sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        // Blank cell under the remark column completes the seven-column row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal-width cells: reviewer, printing user and document creator.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer together instead of letting a page break split it.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();
        cell.setColspan(1);
        // The reviewer cell carries only its label; the next two cells take PrintUser_ and
        // AppUser_ from the head row.
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(
                String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(
                String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    // 每页页眉
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on every call from the base's Chinese font: 10- and 8-point
            // normal, a grey 8-point style for the top info line, and 16-point bold for the title.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            f8_1.setColor(BaseColor.GRAY);
            Font f18 = new Font(getChineseFont(), 16, Font.BOLD);

            // Header values come from the data set head row and not from the page being finished,
            // so every page shows the same header fields.
            DataRow head = this.getTemplate().dataSet().head();

            // HEADER信息
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width; it is set to the printable width
            // between the margins, which the next line splits 19:15:13:2 across the four columns.
            table.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            // 第一行打印基本信息
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("ISO-AF01-A4  "
                    + MyConfig.product().pdfSysName() + " 0755-12345678",
                    f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 对齐
            cell.setColspan(4);
            table.addCell(cell);

            // 打印单据标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title is the company name followed by the file name set in the constructor, for
            // example CorpName_ + 采购单, spanning two columns and two rows.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 右上角页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(
                    "第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            // 右上角总页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // 单号条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));// 条码
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", getPageNumFont()));
            cell.setImage(image);
            table.addCell(cell);

            // 第二行日期
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // The rows after this one each split 1+3 or span all four columns: date and
            // department, buyer, supplier name and address, contact and mobile.
            cell.setPhrase(new Paragraph(String.format("日期：%s",
                    head.getFastDate("TBDate_")), f10));
            table.addCell(cell);
            // 第二行部门
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("部门：%s", head.getString("DeptName_")), f10));
            table.addCell(cell);
            // 第三行采购人
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("采购人：%s", head.getString("UserName_")), f10));
            table.addCell(cell);
            // 第四行供应商名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("供应商名称：%s", head.getString("SupName_")), f10));
            table.addCell(cell);
            // 第四行供应商地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("供应商地址：%s", head.getString("Address_")), f10));
            table.addCell(cell);
            // 第五行联络人
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("联络人：%s", head.getString("Contact_")), f10));
            table.addCell(cell);
            // 第五行手机
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("手机：%s", head.getString("Mobile_")), f10));
            table.addCell(cell);

            // 说明
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(
                    String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // Writes rows from index 0 up to but not including 12, starting at the left margin and
            // 20 points below the page top, onto the page's direct content; any row past index 11
            // is not drawn.
            table.writeSelectedRows(0, 12, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer
                            .getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
