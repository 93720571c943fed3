/*
 * Renders the receivable-side expense certificate as a PDF, with the same layout as the payable
 * report. The constructor sets the file name and top margin on the print template, and initColumns
 * defines four body columns. outputTableSum totals OriAmount_, and outputReportFoot adds
 * signatures from the head row. onEndPage draws a header from the template's head row on every
 * page. Only the 131001 title and the label of the second date differ.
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

public class PaidRAReport extends AbstractTranReport {

    /**
     * onEndPage reads the file name back as the default title. The 120-unit top margin leaves room
     * for the header table drawn near the top of each page.
     */
    public PaidRAReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("费用证明单");
        getTemplate().setMarginTop(120);
    }

    /**
     * 创建表体的栏位
     */
    public void initColumns(PrintTemplate template) {
        // outputTableSum depends on this order. Its label spans It_ and Subject_, the total sits
        // under OriAmount_, and an empty cell covers Remark_.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Subject_", "摘要", 20).setAlign("left"));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3).setAlign("right"));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    /**
     * Appends a total row, summing OriAmount_ over every row of the template data set: addField
     * selects the column and run() computes it.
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

        // The sum is formatted with the pattern #.## and right-aligned. Colspans 2 + 1 + 1 equal
        // the four body columns.
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        writer.addCell(cell);

        // An empty cell completes the row under the remark column.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writer.addCell(cell);
    }

    /**
     * Five borderless cells in a five-column table form one sign-off row. Keep-together asks iText
     * to keep that row on a single page.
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

        // Names come from the head row of the passed data set, and the finance cell prints only
        // its label.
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
     * Called at each page end. It rebuilds the header from the template's head row and writes rows
     * 0 to 9, which includes every row built here. The rows go to the direct content at the left
     * margin, 20 units below the page top.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Sizes used: 10 for body lines, 8 for the page number and identifier line, and 16 for
            // the title.
            Font f = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f2 = new Font(getChineseFont(), 16, Font.NORMAL);

            // 读取单头内容
            DataRow headDR = getTemplate().dataSet().head();

            // 定义一个表格
            PdfPTable existTBFE = new PdfPTable(4);
            existTBFE.getDefaultCell().setMinimumHeight(5);
            // An absolute width is needed by writeSelectedRows and keeps the header aligned with
            // the body margins. Weights 19:15:13:2 split, for example, 535 units into about 207,
            // 164, 142 and 22.
            existTBFE.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            existTBFE.setWidths(new int[]{19, 15, 13, 2});

            // 定义一个单元格
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Row one: a right-aligned identifier line across all four columns, built around the
            // system name from MyConfig.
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
            // The title is CorpName_ followed by the file name, or by a different title when
            // CorpNo_ is 131001. It fills columns 1–2 of rows two and three.
            String title = getTemplate().getFileName();
            if ("131001".equals(headDR.getString("CorpNo_"))) {
                title = "应收差异单";
            }
            cell.setPhrase(new Paragraph(headDR.getString("CorpName_") + title, f2));
            existTBFE.addCell(cell);

            // 设置表头内容
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Row two: the current page number in column 3, then the getTotalPage() image in
            // column 4.
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            existTBFE.addCell(cell);

            // 显示共几页
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            existTBFE.addCell(cell);

            // Columns 3–4 of rows three and four hold the barcode, beside the title and the head
            // remark.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // 单号条码
            PdfContentByte cb = writer.getDirectContentUnder();
            // TBNo_ is encoded as Code 128 with 12-unit bars, using iText's default colors.
            Barcode128 code128 = new Barcode128();
            code128.setCode(headDR.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            existTBFE.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Row four, columns 1–2: HeadRemark, at least 12 units tall even when empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(headDR.getString("HeadRemark"), f8));
            existTBFE.addCell(cell);

            // 付款对象--------------
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);

            // For CorpNo_ 131001 the dates are dropped here and shown on the next row instead of
            // the bank name.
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

            // The bank name by default. For CorpNo_ 131001 this row shows TBDate_ and DueDate_,
            // with DueDate_ labelled as the due date.
            s = String.format("付款账户：%s", headDR.getString("BankName_"));
            if ("131001".equals(headDR.getString("CorpNo_"))) {
                s = String.format("结算日期：%s  应结日期：%s", headDR.getFastDate("TBDate_"), headDR.getFastDate("DueDate_"));
            }

            cell.setPhrase(new Paragraph(s, f));
            existTBFE.addCell(cell);

            /* 备注 -------------- */
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            // Final row: Remark_ across all four columns.
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", headDR.getString("Remark_")), f));
            existTBFE.addCell(cell);

            //写入完成
            existTBFE.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // Any checked exception from building the images or table is wrapped in iText's
            // unchecked ExceptionConverter, since this page event declares none.
            throw new ExceptionConverter(de);
        }
    }

}
