/*
 * Produces a purchase requisition (请购单) PDF on the AbstractTranReport base, with the same seven
 * detail columns, totals row and signature footer as the other transaction reports. The header
 * drawn by onEndPage is shorter: it has date, department, receiver, supplier name and remark, with
 * no supplier address, contact or mobile. All header text is read from the head row of the
 * template's data set, which must be filled before the first page ends.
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

public class TranFBReport extends AbstractTranReport {

    public TranFBReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("请购单");
        // The top margin of 120 points reserves room for the shorter header drawn from 20 points
        // below the page top; body rows start beneath it.
        this.getTemplate().setMarginTop(120);
    }

    /**
     * Relative widths 2+14+3+3+3+3+10 = 38; outputTableSum assumes exactly this column order.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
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
        // The same cell is reused for every add, so colspan and alignment must be set again
        // wherever they differ from the previous cell.
        PdfPCell cell = this.createDataCell();

        // Sums quantity and amount across all detail rows of the template's data set.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the first three columns; spans 3+1+1+1+1 = 7 match the detail table, and
        // a mismatch would shift the totals under the wrong headings.
        cell.setColspan(3);
        tableBody.addCell(cell);
        
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // At most two decimals with trailing zeros dropped, so 25.50 prints as 25.5.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        // No total for unit price, so an empty cell keeps the amount total under its own column.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##",  sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The signature row is kept whole rather than split across a page break.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        DataRow head = dataSet.head();
        cell.setColspan(1);
        // Reviewer has no value, only its label; printing user and creator come from PrintUser_
        // and AppUser_ in the head row.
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
            // New font objects are created on each page end; the title uses 16-point bold, and the
            // top info line is grey 8-point.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            f8_1.setColor(BaseColor.GRAY);
            Font f18 = new Font(getChineseFont(), 16, Font.BOLD);

            DataRow head = this.getTemplate().dataSet().head();

            // HEADER信息
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Absolute width equal to page width minus left and right margins, required before
            // writeSelectedRows can lay out the 19:15:13:2 columns.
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
            cell.setRowspan(2);
            // Title = CorpName_ followed by the file name 请购单, spread over two columns and two
            // rows so the page-number cells fit to its right.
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
            // The Code 128 barcode encodes TBNo_ with 12-point bars and is rendered through the
            // under-content layer.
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
            // 第三行进库人
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("进库人：%s", head.getString("UserName_")), f10));
            table.addCell(cell);
            // 第三行供应商名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format("供应商名称：%s", head.getString("SupName_")), f10));
            table.addCell(cell);

            // 说明
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(
                    String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell);

            // Only rows 0 through 8 are written (end index 9 is exclusive), placed at the left
            // margin 20 points below the page top on the direct content.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer
                            .getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from image or barcode creation are wrapped in iText's unchecked
            // ExceptionConverter, since onEndPage cannot throw them.
            throw new ExceptionConverter(de);
        }
    }
}
