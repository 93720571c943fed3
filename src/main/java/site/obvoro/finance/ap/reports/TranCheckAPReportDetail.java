/*
 * Produces the PDF supplier reconciliation detail: initColumns defines twelve line-item columns
 * with description and spec merged into one, and onEndPage draws a header carrying supplier,
 * printing user, two checkbox cells and the amount totals. Every value in the header and foot
 * comes from the head row of the template's current DataSet, not from the dataSet argument passed
 * to outputReportFoot. No sum row is added to the body, and the foot is one row of four signature
 * cells.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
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

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranCheckAPReportDetail extends AbstractTranReport {

    public TranCheckAPReportDetail(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("供应商对账明细表");
        // The top margin leaves room for the six-row header that onEndPage writes from 20 points
        // below the top of the page.
        getTemplate().setMarginTop(101);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new DateColumn("TBDate_", "单据日期", 8));
        template.addColumn(new StringColumn("TBNo_", "单据编号", 8));
        template.addColumn(new NumberColumn("It_", "单序", 3));
        template.addColumn(new StringColumn("PurNo_", "采购单号", 8));
        template.addColumn(new NumberColumn("PurIt_", "采序", 3));
        template.addColumn(new StringColumn("PartCode_", "商品编号", 8));
        // ComplexColumn reads both Desc_ and Spec_ into the single 品名规格 column; it and 金额 are the
        // only columns set to left alignment.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 12).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("SpareNum_", "备品数量", 4));

        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4).setAlign("left"));
    }

    /**
     * Adds nothing to the body table; the amount totals appear only in the page header.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Builds a full-width, four-column foot kept on one page, holding one row: supervisor,
     * accountant and unit-head signature labels plus the applicant named by the head's PrintName.
     * The dataSet argument is not read; the head comes from getTemplate().dataSet().
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable footTable = null;
        footTable = new PdfPTable(4);
        footTable.setWidthPercentage(100);
        footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        footTable.setKeepTogether(true);

        DataRow head = getTemplate().dataSet().head();
        // One borderless cell with 5 points of top padding is reused for all four entries,
        // changing only its phrase.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);
        cell.setPhrase(new Paragraph("主管签核：", this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("会计：", this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph("单位主管：", this.getFont10()));
        footTable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("申请人：%s", head.getString("PrintName")), this.getFont10()));
        footTable.addCell(cell);
        return footTable;
    }

    //抬头
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        // Called for each finished page; draws a seven-column header at a fixed spot on the
        // writer's direct content and wraps any failure in the unchecked ExceptionConverter, since
        // this page-event method cannot declare checked exceptions.
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8Footer = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            //table约束
            PdfPTable table = new PdfPTable(7);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths 15,15,1,3,1,3,2 total 40, so the first two columns take 30/40, three
            // quarters of the printable width; the narrow third and fifth columns hold the
            // checkbox cells and the columns after them their labels.
            table.setWidths(new int[]{15, 15, 1, 3, 1, 3, 2});
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", font8Footer));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(7);
            table.addCell(cell);

            //标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The title spans five columns so the page number and total-page image take the last
            // two, completing the seven-column row.
            cell.setColspan(5);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            //加行，页数
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPadding(1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number is read from the writer as the page ends, e.g. 第3页  , on the third
            // page, followed by the total-page image.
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
            cell.setColspan(7);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(" ", font10));
            table.addCell(cell);

            //供应商代码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            String beginCodeName = String.format("供应商代码：%s", head.getString("SupCode_"));
            cell.setPhrase(new Paragraph(beginCodeName, font10));
            table.addCell(cell);

            //列印
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            String beginName = String.format("列印人员：%s", head.getString("PrintName"));
            cell.setPhrase(new Paragraph(beginName, font10));
            table.addCell(cell);

            //空格
            cell = new PdfPCell();
            // Attaches a CheckboxCellEvent with key "1" and false; the second checkbox cell uses
            // key "2", and each is followed by its label cell.
            cell.setCellEvent(new CheckboxCellEvent("1", false));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(" ", font10));
            table.addCell(cell);

            //含税
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph("含税", font10));
            table.addCell(cell);

            //空格
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setCellEvent(new CheckboxCellEvent("2", false));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(" ", font10));
            table.addCell(cell);

            //不含税
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph("不含税", font10));
            table.addCell(cell);

            //供应商名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // Supplier name and print date take the first two columns, and a blank cell spans the
            // remaining five to close the row.
            String beginSupname = String.format("供应商名称：%s", head.getString("SupName"));
            cell.setPhrase(new Paragraph(beginSupname, font10));
            table.addCell(cell);

            //列印时间
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // The print time is today's date from a new Datetime, not a head field.
            String dateTime = String.format("列印时间：%s", new Datetime().getDate());
            cell.setPhrase(new Paragraph(dateTime, font10));
            table.addCell(cell);

            //添加空行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(5);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(" ", font10));
            table.addCell(cell);

            //进货额
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // Totals come from the head's Amount1, Amount4 and Amount3 with the pattern 0.##,
            // which in DecimalFormat notation keeps at most two decimals and drops trailing zeros,
            // so 1250.50 reads 1250.5 and 300.0 reads 300. The row fills 1+1+5 columns.
            String amount1 = String.format("进货额：%s", Utils.formatFloat("0.##", head.getDouble("Amount1")));
            cell.setPhrase(new Paragraph(amount1, font10));
            table.addCell(cell);

            //退货额
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            String amount4 = String.format("退货额：%s", Utils.formatFloat("0.##", head.getDouble("Amount4")));
            cell.setPhrase(new Paragraph(amount4, font10));
            table.addCell(cell);

            //应付账款
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(5);
            cell.setPadding(1);
            String amount3 = String.format("应付账款：%s", Utils.formatFloat("0.##", head.getDouble("Amount3")));
            cell.setPhrase(new Paragraph(amount3, font10));
            table.addCell(cell);

            // Rows 0 to 5 are written: code line, title row, blank row, checkbox row, supplier
            // name row and totals row. A seventh row would need the end index raised to be drawn.
            table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
