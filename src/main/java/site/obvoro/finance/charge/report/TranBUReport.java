/*
 * Lays out the printed requisition. The constructor sets the file name, which onEndPage also
 * prints as the title, and a top margin that leaves room for the head block. initColumns defines
 * the detail table. onEndPage draws a two-column head block at the top of every page from the data
 * set's head row. Subclasses pass their own title and person label, which change only the head
 * text.
 */
package site.obvoro.finance.charge.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/** Print layout of the article requisition (物品领用单): title, head lines drawn on each page, the detail table. */
public class TranBUReport extends AbstractTranReport {
    /**
     * This label is printed before HrName_ in the head block.
     */
    private final String person;

    public TranBUReport(HttpServletResponse resp) {
        this(resp, "物品领用单", "领用人");
    }

    /**
     * Protected so that other slips can reuse the layout with their own title and label.
     */
    protected TranBUReport(HttpServletResponse resp, String title, String person) {
        super(resp);
        this.person = person;
        // The file name doubles as the printed title, after CorpName_.
        getTemplate().setFileName(title);
        // The 90-point top margin keeps the detail table below the head block, which is written
        // starting 20 points from the page top.
        getTemplate().setMarginTop(90);
    }

    @Override
    public void initColumns(PrintTemplate document) {
        document.addColumn(new StringColumn("It_", "序", 2));
        // Name and specification are combined into one left-aligned column.
        document.addColumn(new ComplexColumn(new String[] { "WareName_", "WareSpec_" }, "物品名称", 14).setAlign("left"));
        document.addColumn(new StringColumn("Unit_", "单位", 3));
        document.addColumn(new NumberColumn("Num_", "数量", 3));
        document.addColumn(new NumberColumn("Price_", "单价", 3));
        document.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        document.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            DataRow head = getTemplate().dataSet().head();
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            // Two columns turn the eight texts into four rows: title and page, number and date,
            // department and person, remark and an empty cell.
            PdfPTable title = new PdfPTable(2);
            // The block spans the page width minus both margins, so it lines up with the detail
            // table.
            title.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            String[] lines = { head.getString("CorpName_") + getTemplate().getFileName(),
                    "第" + writer.getPageNumber() + "页", "单号：" + head.getString("TBNo_"),
                    "日期：" + head.getFastDate("TBDate_"), "部门：" + head.getString("DeptName_"),
                    person + "：" + head.getString("HrName_"), "备注说明：" + head.getString("Remark_"), "" };
            for (int i = 0; i < lines.length; i++) {
                // Only the first text, the title, gets the 16-point bold font.
                PdfPCell cell = new PdfPCell(new Paragraph(lines[i], i == 0 ? new Font(getChineseFont(), 16, Font.BOLD) : font10));
                cell.setBorder(Rectangle.NO_BORDER);
                title.addCell(cell);
            }
            // Rows 0 to -1 means all rows are written, placed at the left margin and 20 points
            // below the page top.
            title.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // Wraps any exception in an unchecked ExceptionConverter, because onEndPage declares
            // no checked exceptions.
            throw new ExceptionConverter(e);
        }
    }
}
