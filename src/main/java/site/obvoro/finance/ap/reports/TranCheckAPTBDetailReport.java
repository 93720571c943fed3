/*
 * Lays out a supplier statement detail report on the print template. initColumns defines the line
 * columns, outputTableSum closes the table with a total row over OriAmount_, outputReportFoot adds
 * a signature row, and onEndPage draws a header block on every page at a fixed position from the
 * page top. All of these read the head row of the template's data set, which must carry the
 * corporation name, supplier name and code, date range and printer name. showManageNo adds one
 * column, and the total row's label span follows it so the sum stays under the amount column.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.LastModified;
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

@LastModified(name = "李华", date = "2023-12-14")
public class TranCheckAPTBDetailReport extends AbstractTranReport {
    /**
     * Read by both initColumns and outputTableSum, so it must hold the same value when each runs,
     * or the total row's span no longer lines up with the columns.
     */
    private boolean showManageNo;

    /**
     * Sets the output file name, which onEndPage also appends to the corporation name for the page
     * title. The large top margin keeps the body below the header that onEndPage draws near the
     * page top.
     */
    public TranCheckAPTBDetailReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName("供应商对账明细");
        getTemplate().setMarginTop(95);
        getTemplate().setMarginLeft(20);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order matters: outputTableSum counts the columns before OriAmount_ to size its
        // label cell, so adding or moving a column here means changing those spans too.
        template.addColumn(new DateColumn("TBDate_", "单据日期", 6));
        template.addColumn(new StringColumn("TBNo_", "单据编号", 7));
        template.addColumn(new NumberColumn("It_", "单序", 3));
        if (this.showManageNo) {
            template.addColumn(new StringColumn("ManageNo_", "管理编号", 8));
        }
        // Desc_ and Spec_ share one left-aligned column, so this counts as a single column in the
        // spans of the total row.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 11).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("SpareNum_", "赠品数", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 6));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 6));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The totals row has a label cell spanning every column before the amount, then the
        // OriAmount_ sum, then an empty cell under Remark_. The same cell object is reused for all
        // three because iText's addCell stores a copy, so later changes don't alter cells already
        // added.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(" 汇总：", super.getFont10()));
        if (this.showManageNo) {
            // Without the management number, 8 columns come ahead of OriAmount_: date, number,
            // sequence, name/spec, unit, quantity, gift quantity and unit price. With it there are
            // 9.
            cell.setColspan(9);
        } else {
            cell.setColspan(8);
        }
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern keeps at most two decimals of the summed amount.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", super.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = null;
        // Four borderless cells in one row for review, approval, finance and printer, and
        // keepTogether stops the table from splitting across pages.
        table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        // 取表头数据
        DataRow head = super.getTemplate().dataSet().head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph("复核：", super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("审核：", super.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", super.getFont10()));
        table.addCell(cell);

        // Only the printer cell gets a value, taken from PrintName in the data set head, and the
        // other three show just their labels.
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintName")), super.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs at each page end. Any failure, including from the font or image calls, is rethrown
        // as iText's unchecked ExceptionConverter, since the overridden method declares no checked
        // exceptions.
        try {
            Font f10 = new Font(this.getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16f, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5);
            // The table width equals the printable A4 width between the template margins, and the
            // 24:10:2 widths share it among the title, the page number and the total-page image.
            table.setTotalWidth(PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{24, 10, 2});


            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(3);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            // Negative right padding with no wrapping lets a long title run into the page-number
            // column instead of breaking onto a second line.
            cell.setPaddingRight(-35F);
            cell.setNoWrap(true);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell);

            // The total page count comes from getTotalPage as an image and sits in the third
            // column beside the current page number.
            PdfPCell cellCountPage = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cellCountPage.setBorder(Rectangle.UNDEFINED);
            cellCountPage.setVerticalAlignment(Element.ALIGN_TOP);
            table.addCell(cellCountPage);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            String text = String.format("供应商简称：%s(%s)", head.getString("SupName"), head.getString("SupCode_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"), head.getFastDate("Date_To")), f10));
            table.addCell(cell);


            // Rows are written at absolute coordinates, at the left margin and 20 points below the
            // A4 top, straight onto the page's direct content, outside the normal document flow.
            table.writeSelectedRows(0, 6, this.getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    public boolean isShowManageNo() {
        return showManageNo;
    }

    public void setShowManageNo(boolean showManageNo) {
        this.showManageNo = showManageNo;
    }
}
