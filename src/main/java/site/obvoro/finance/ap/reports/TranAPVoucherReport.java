/*
 * Builds a payment voucher PDF on top of AbstractTranReport: the constructor names the file and
 * sets a 100-unit top margin, initColumns defines seven item columns, outputReportFoot supplies
 * the sign-off row, and onEndPage draws a heading block near the top of the page it is given. The
 * heading and the sign-off row both read the DataSet head, taking the company name, supplier
 * contact details, payment date, number and amount, the remark and the maker. A failure while
 * drawing the heading is rethrown unchecked.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

import java.awt.Color;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranAPVoucherReport extends AbstractTranReport {
    public TranAPVoucherReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("付款凭证");
        getTemplate().setMarginTop(100f);
        setShowRemarkChild(true);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Desc_", "品名", 10));
        template.addColumn(new StringColumn("Spec_", "规格", 6));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
        // Only RemarkB is explicitly left-aligned; the other six columns keep their column
        // classes' own alignment.
        template.addColumn(new StringColumn("RemarkB", "备注", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {

    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Four borderless cells of equal width, one per sign-off role; the last appends the head's
        // AppUser_ to 制单：.
        PdfPTable tablef = new PdfPTable(4);
        tablef.setWidthPercentage(100);
        tablef.setHorizontalAlignment(Element.ALIGN_LEFT);
        tablef.setKeepTogether(true); // 设置不允许分页

        PdfPCell cellf = new PdfPCell();
        cellf.setPaddingTop(10f);
        cellf.setHorizontalAlignment(Element.ALIGN_TOP);
        cellf.setVerticalAlignment(Element.ALIGN_LEFT);
        cellf.setBorder(Color.WHITE.getRGB());
        cellf.setPhrase(new Paragraph("审核：", getFont10()));
        tablef.addCell(cellf);
        cellf.setPhrase(new Paragraph("财务：", getFont10()));
        tablef.addCell(cellf);
        cellf.setPhrase(new Paragraph("采购：", getFont10()));
        tablef.addCell(cellf);
        cellf.setPhrase(new Paragraph("制单：" + ds.head().getString("AppUser_"), getFont10()));
        tablef.addCell(cellf);

        return tablef;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font footTitel = new Font(getChineseFont(), 10, Font.NORMAL);
            Font footer = new Font(getChineseFont(), 8, Font.NORMAL);
            Font TitelFond = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // 页面顶部：标题、页码及单据信息
            PdfPTable foot = new PdfPTable(6);
            foot.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows places the table at absolute coordinates, which needs a total
            // width; here that width is the printable width between the template's left and right
            // margins.
            foot.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // 设置各列宽度
            foot.setWidths(new int[]{15, 18, 15, 25, 10, 2});

            // 抬头
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Color.WHITE.getRGB());
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            // The title joins the head's CorpName_ directly to the template file name, 付款凭证, with
            // no separator.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), TitelFond));
            foot.addCell(cell);

            // 页码
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Color.WHITE.getRGB());
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // writer.getPageNumber gives the current page, so on page 2 this reads 第2页  , and the
            // total follows in the image cell.
            cell2.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", footer));
            foot.addCell(cell2);

            // The total page count is supplied as an image from getTotalPage rather than text, and
            // fills the sixth and last column of the first row.
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(Color.WHITE.getRGB());
            cell3.setRight(0);
            foot.addCell(cell3);

            PdfPCell cellfull = new PdfPCell();
            cellfull.setColspan(6);
            cellfull.setBorder(Color.WHITE.getRGB());
            // A single space across all six columns makes a blank spacer line under the title.
            cellfull.setPhrase(new Paragraph(String.format(" "), footTitel));
            foot.addCell(cellfull);

            PdfPCell cell5 = new PdfPCell();
            cell5.setColspan(3);
            cell5.setBorder(Color.WHITE.getRGB());
            // Rows three and four each pair two three-column cells, so each row exactly fills the
            // six columns.
            cell5.setPhrase(new Paragraph(String.format("供应商：%s　支付账号：%s", head.getString("ShortName_"), head.getString("SupAccountNo_")), footTitel));
            foot.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setColspan(3);
            cell6.setBorder(Color.WHITE.getRGB());
            cell6.setPhrase(new Paragraph(String.format("手机：%s　电话：%s", head.getString("Mobile_"), head.getString("Tel1_")), footTitel));
            foot.addCell(cell6);


            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(3);
            cell7.setBorder(Color.WHITE.getRGB());
            cell7.setPhrase(new Paragraph(String.format("付款日期：%s　付款单号：%s", head.getFastDate("TBDate_"), head.getString("TBNo_")), footTitel));
            foot.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setColspan(3);
            cell8.setBorder(Color.WHITE.getRGB());
            cell8.setPaddingBottom(5f);
            // %s prints the double as Java formats it, so an amount of 1500 appears as 1500.0.
            cell8.setPhrase(new Paragraph(String.format("付款金额：%s", head.getDouble("OriAmount_")), footTitel));
            foot.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setColspan(6);
            cell9.setMinimumHeight(15f);
            // The remark spans the full width with a 15-unit minimum height, so its bordered box
            // shows even when the text is empty.
            cell9.setPhrase(new Paragraph(head.getString("Remark_"), footTitel));
            foot.addCell(cell9);

            // Five rows were built, each filling six columns, so rows 0 to 9 take in all of them;
            // the block starts at the left margin, 20 units below the page's top edge.
            foot.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // ExceptionConverter turns the checked iText and image exceptions into an unchecked
            // one, since this method declares no throws clause.
            throw new ExceptionConverter(de);
        }
    }
}
