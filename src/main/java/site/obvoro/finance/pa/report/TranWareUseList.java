/*
 * Prints an asset requisition list as a PDF. It has a seven-column body of keeper, asset name with
 * spec, unit, quantity, unit price and amount, a summary row totalling quantity and amount, and a
 * foot row for review, printer and preparer. onEndPage draws the header on every page from the
 * head of the template's current data set: a form-code line, the page number and the centred
 * title. The large top margin keeps the body below that header.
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

public class TranWareUseList extends AbstractTranReport {

    public TranWareUseList(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("资产领用清单");
        // A top margin of 68 leaves room for the header table, which onEndPage writes starting 20
        // below the page top.
        this.getTemplate().setMarginTop(68);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("UserName_", "保管人", 3));
        // Name and spec share one left-aligned column 14 wide, the widest of the seven; all widths
        // add up to 31.
        template.addColumn(new ComplexColumn(new String[]{"WareName_", "WareSpec_"}, "资产名称", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Stock_", "数量", 3));
        template.addColumn(new NumberColumn("Price_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell is reused for every summary cell: each addCell takes a copy, so changing the
        // phrase, alignment or colspan afterwards only affects later cells.
        PdfPCell cell = createDataCell();
        // Totals are computed over the template's current data set, and run must complete before
        // getDouble reads the sums.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Stock_", "OriAmount_"});
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        // Colspans 4, 1, 1, 1 add up to the seven body columns. The label covers sequence, keeper,
        // asset name and unit, so each sum lands under its own column.
        cell.setColspan(4);
        tableBody.addCell(cell);

        //数量和
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Stock_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //单价列留空
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //金额和
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Three columns across the full page width; keep-together stops the signature row from
        // splitting across pages.
        PdfPTable table = new PdfPTable(3); // 设置列数
        table.setWidthPercentage(100); // 设置百分比 按照纸张宽度 1f为100%
        table.setHorizontalAlignment(Element.ALIGN_LEFT); // 设置居左
        table.setKeepTogether(true); // 设置元素不被拆分

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 纵向居中
        cell.setBorder(PdfPCell.UNDEFINED);
        // The same cell is re-phrased and added three times, and the review slot holds only its
        // label.
        cell.setPaddingTop(5);

        // Printer and preparer names come from the head row of the ds passed in.
        DataRow head = ds.head();
        //审核
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        table.addCell(cell);

        //打印
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintName")), this.getFont10()));
        table.addCell(cell);

        //制单
        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppName")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            //设置字体及字号
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            // f8 and f8_1 are the same 8-point font; the title uses f18 at 16 points.
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);// 设置行高

            // 设置表格总宽度
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Widths 19:15:13:2 make the last column a narrow slot for the image that follows the
            // page number text.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            // A right-aligned form-code line across all four columns, carrying the system name
            // from MyConfig's product settings.
            cell1.setPhrase(new Paragraph("ISO-AF01-A4" + "  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell13 = new PdfPCell();
            cell13.setColspan(3);
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number comes from the writer as the page ends, for example 第3页 , on the
            // third page.
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);

            // The image from getTotalPage sits in the fourth column, right after the page number
            // text.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);

            PdfPCell cell21 = new PdfPCell();

            cell21.setBorder(PdfPCell.UNDEFINED);
            cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell21.setColspan(4);
            // Spanning two rows gives the title extra height. The table is then written at the
            // left margin, 20 below the page top, and rows 0 to 9 cover all four rows built.
            cell21.setRowspan(2);
            cell21.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell21);

            // 写入页眉
            table.writeSelectedRows(0, 9,
                    this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Page events cannot throw checked exceptions, so failures such as a bad image are
            // wrapped in ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
