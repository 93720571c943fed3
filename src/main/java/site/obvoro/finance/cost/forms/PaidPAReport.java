/*
 * Renders an expense certificate as a PDF. The constructor sets the file name and top margin on
 * the shared print template. initColumns defines four body columns, and outputTableSum appends a
 * total row over OriAmount_ in the template's data set. outputReportFoot adds a row of sign-off
 * names from the head row. onEndPage redraws a header block from that same template head row at
 * the top of every page.
 */
package site.obvoro.finance.cost.forms;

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

public class PaidPAReport extends AbstractTranReport {

    /**
     * The file name set here is read back in onEndPage as the default header title. The 120-unit
     * top margin keeps body rows below the header table that onEndPage draws near the top edge.
     */
    public PaidPAReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("费用证明单");
        getTemplate().setMarginTop(120);
    }

    /**
     * 创建表体的栏位
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // Column order matters. outputTableSum lets its label span the first two columns, puts the
        // total under the third (OriAmount_) and leaves the fourth empty. Adding or reordering
        // columns here means changing that row too.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Subject_", "摘要", 20).setAlign("left"));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3).setAlign("right"));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Adds one total row to the body table, summing OriAmount_ over the template's data set:
     * addField picks the column and run() computes the sum read below.
     */
    @Override
    public void outputTableSum(PdfPTable writer) {
        PdfPCell cell = this.createDataCell();

        SumRecord record = new SumRecord(getTemplate().dataSet());
        record.addField("OriAmount_");
        record.run();

        /* 占用头2个栏位 */
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
        cell.setColspan(2);
        writer.addCell(cell);

        // The total is right-aligned under the amount column with the pattern #.##. Colspans 2 + 1
        // + 1 give four cells, matching the four body columns.
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        writer.addCell(cell);

        // An empty cell fills the remark column so the row is complete.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writer.addCell(cell);
    }

    /**
     * Builds a borderless five-column sign-off row below the body. Keep-together asks iText not to
     * split it across a page break.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        /* 设置表格宽度比例为%100 */
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);

        // Reviewer, checker, printer and preparer names come from the head row of the passed data
        // set, and the finance slot prints only its label. Five cells fill the five columns,
        // giving one row.
        DataRow headDR = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format("复核：%s", headDR.getString("ReviewUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("审核：%s", headDR.getString("CheckUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", headDR.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", headDR.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Page-end event that rebuilds the header table on every page. It writes the table at the left
     * margin, 20 units below the top edge, onto the direct content. The row range 0 to 9 includes
     * every row built here.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Sizes used: 10 for body lines, 8 for the page number and the top identifier line,
            // and 16 for the title.
            Font f = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f2 = new Font(getChineseFont(), 16, Font.NORMAL);

            // 读取单头内容
            DataRow headDR = getTemplate().dataSet().head();

            // 定义一个表格
            PdfPTable existTBFE = new PdfPTable(4);
            existTBFE.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width. Page width minus both margins lines the
            // header up with the body. With weights 19:15:13:2 (sum 49) and, say, 535 units, the
            // columns are about 207, 164, 142 and 22.
            existTBFE.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            existTBFE.setWidths(new int[]{19, 15, 13, 2});

            // 定义一个单元格
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // First row: a right-aligned identifier line across all four columns, with the system
            // name from MyConfig between fixed text.
            cell.setPhrase(new Paragraph("PY01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            existTBFE.addCell(cell);

            // 设置表头内容
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title defaults to the template file name, but a head row whose CorpNo_ is 131001
            // gets a different title. It spans columns 1–2 over rows two and three, prefixed by
            // CorpName_.
            String title = getTemplate().getFileName();
            if ("131001".equals(headDR.getString("CorpNo_"))) {
                title = "应付差异单";
            }

            cell.setPhrase(new Paragraph(headDR.getString("CorpName_") + title, f2));
            existTBFE.addCell(cell);

            // 设置表头内容
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Row two, column 3: the current page number from the writer. Column 4 gets the
            // getTotalPage() image beside it.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            existTBFE.addCell(cell);

            // 显示共几页
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            existTBFE.addCell(cell);

            // This cell spans columns 3–4 on rows three and four, under the page-number cells,
            // while the title still fills columns 1–2 of row three.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // 单号条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(headDR.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            existTBFE.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Row four, columns 1–2: the head remark. The 12-unit minimum keeps the row from
            // collapsing when the remark is empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(headDR.getString("HeadRemark"), f8));
            existTBFE.addCell(cell);

            // 付款对象--------------
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);

            // Payee line with settlement and due dates. For CorpNo_ 131001 only the code and name
            // remain, and the dates move to the next row in place of the bank account.
            String s = String.format("付款对象：%s %s  结算日期：%s  应结日期：%s", headDR.getString("DeptCode_"), headDR.getString("DeptName"), headDR.getFastDate("TBDate_"), headDR.getFastDate("DueDate_"));
            if ("131001".equals(headDR.getString("CorpNo_"))) {
                s = String.format("付款对象：%s-%s", headDR.getString("DeptCode_"), headDR.getString("DeptName"));
            }

            cell.setPhrase(new Paragraph(s, f));
            existTBFE.addCell(cell);

            /* 银行帐户 -------------- */
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);

            // Normally the bank name. For CorpNo_ 131001 this row shows TBDate_ and DueDate_, with
            // DueDate_ labelled as the payment date.
            s = String.format("付款账户：%s", headDR.getString("BankName_"));
            if ("131001".equals(headDR.getString("CorpNo_"))) {
                s = String.format("结算日期：%s  付款日期：%s", headDR.getFastDate("TBDate_"), headDR.getFastDate("DueDate_"));
            }

            cell.setPhrase(new Paragraph(s, f));
            existTBFE.addCell(cell);

            /* 备注 -------------- */
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            // Last row: Remark_ across the full width.
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", headDR.getString("Remark_")), f));
            existTBFE.addCell(cell);

            //写入完成
            existTBFE.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // onEndPage declares no checked exceptions, so any failure while building the images
            // or the table is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
