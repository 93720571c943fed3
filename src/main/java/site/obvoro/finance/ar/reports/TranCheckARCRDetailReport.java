/*
 * Produces a customer reconciliation letter (客户对账函) as a PDF through the shared transaction-report
 * base class. The constructor sets the file name, margins and page size. initColumns defines the
 * detail columns, outputTableSum adds a totals row under the detail table, and outputReportFoot
 * builds the balance wording and the two-sided confirmation grid. onEndPage draws the page header
 * for each page. All of these read the template's data set: its head row supplies the corporation,
 * customer and date range, while the balance fields EndAmount_ and NoIVAmount_ are read from the
 * current record rather than summed.
 */
package site.obvoro.finance.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.text.DecimalFormat;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.custom.MoneyConvertToChinese;

/*
 * 客户对账函
 */
@LastModified(name = "张三", date = "2023-11-29")
public class TranCheckARCRDetailReport extends AbstractTranReport {
    /**
     * Scale factor applied to the page width and height in the constructor, and to the header
     * width and the page-one header position in onEndPage. At 1 these sizes stay unchanged.
     */
    private int size = 1;

    /**
     * The file name set here is also appended to the corporation name in the page-one title drawn
     * by onEndPage. The top margin of 130 leaves room for that tall first-page header, and the
     * side margins of 20 match the header width computed in onEndPage.
     */
    public TranCheckARCRDetailReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName("客户对账函");
        getTemplate().setMarginTop(130);
        getTemplate().setMarginLeft(20);
        getTemplate().setMarginRight(20);
        getTemplate().setPageWidth(getTemplate().getPageWidth() * size);
        getTemplate().setPageHeight(getTemplate().getPageHeight() * size);
    }

    /*
     * 初始化详情列
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // Columns are added only when the template has none, so a repeated call adds no duplicates
        // and keeps columns defined elsewhere.
        if (template.getColumns().isEmpty()) {
            template.addColumn(new DateColumn("TBDate_", "单据日期", 20));
            template.addColumn(new StringColumn("TBNo_", "单据编号", 20));
            String[] descSpec;
            // The head's IsCustomer value must equal the string "true" to bind the product column
            // to EnDesc_/EnSpec_. Any other value binds it to Desc_/Spec_.
            if ("true".equals(template.dataSet().head().getString("IsCustomer"))) {
                descSpec = new String[]{"EnDesc_", "EnSpec_"};
            } else {
                descSpec = new String[]{"Desc_", "Spec_"};
            }
            // A single column shows both the description field and the spec field under one
            // heading, left-aligned.
            template.addColumn(new ComplexColumn(descSpec, "品名规格", 40).setAlign("left"));
            template.addColumn(new StringColumn("Unit_", "单位", 10));
            template.addColumn(new StringColumn("Num_", "数量", 10));
            // The money columns bind to fields with the excel prefix. outputTableSum places its
            // totals by matching these codes, so renaming a code here also needs the matching case
            // there.
            template.addColumn(new StringColumn("excelOriUP_", "单价", 10));
            template.addColumn(new StringColumn("excelOriAmount_", "金额", 10));
            template.addColumn(new StringColumn("excelDaiAmount_", "已付金额", 15));
            template.addColumn(new StringColumn("excelEndAmount_", "未付金额", 15));
            template.addColumn(new StringColumn("excelIVAmount_", "已开票", 15));
            template.addColumn(new StringColumn("excelNoIVAmount_", "未开票", 15));
        }
    }

    /**
     * Appends one totals row with one cell per template column, in column order, choosing each
     * cell's content by the column code. Quantity, amount, paid and invoiced show sums over the
     * data set. Unpaid and uninvoiced show the current record's EndAmount_ and NoIVAmount_ as they
     * stand. The first column carries the label, and every other column gets an empty cell.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is refilled and re-added for every column. Each branch must therefore
        // set its own phrase and colspan, or the previous column's values would carry over into
        // this one.
        PdfPCell cell2 = createDataCell();
        // SumRecord totals the listed fields across the data set, and the getDouble keys used
        // below must be among these. EndAmount_ and NoIVAmount_ are deliberately absent because
        // they are not summed.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_", "IVAmount_", "Num_", "DaiAmount_");
        sum.run();
        List<Column> columns = getTemplate().getColumns();
        for (int i = 0; i < columns.size(); i++) {
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            switch (columns.get(i).getCode()) {
                case "Num_":
                    cell2.setPhrase(new Paragraph(Utils.formatFloat("0.##", sum.getDouble("Num_")), getFont10()));
                    cell2.setColspan(1);
                    break;
                case "excelOriAmount_":
                    cell2.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("OriAmount_")), getFont10()));
                    cell2.setColspan(1);
                    break;
                case "excelDaiAmount_":
                    cell2.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("DaiAmount_")), getFont10()));
                    cell2.setColspan(1);
                    break;
                case "excelIVAmount_":
                    cell2.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("IVAmount_")), getFont10()));
                    cell2.setColspan(1);
                    break;
                case "excelEndAmount_":
                    // This value is not a total: it is the EndAmount_ of whichever record the data
                    // set currently points at, and the same holds for NoIVAmount_ below.
                    cell2.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("EndAmount_")), getFont10()));
                    cell2.setColspan(1);
                    break;
                case "excelNoIVAmount_":
                    cell2.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("NoIVAmount_")), getFont10()));
                    cell2.setColspan(1);
                    break;
                default:
                    // For a column with no total, the first position gets 累计： and the rest get
                    // blanks. If the first column were one of the totalled codes, the label would
                    // not appear.
                    if (i == 0) {
                        cell2.setPhrase(new Paragraph("累计：", getFont10()));
                    } else {
                        cell2.setPhrase(new Paragraph("", getFont10()));
                    }
                    cell2.setColspan(1);
                    break;
            }
            tableBody.addCell(cell2);
        }
    }

    /**
     * Builds the footer as a four-column table that setKeepTogether asks iText not to split across
     * pages. Full-width rows give the balance sentence and its capital-letter amount. They are
     * followed by paired colspan-2 cells (confirmation on the left, discrepancies on the right)
     * with seal, capital-amount, legal-representative and agent lines for each side. A note, the
     * corporation name and the current date close the table.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = getTemplate().dataSet().head();
        DecimalFormat df = new DecimalFormat("0.00");
        //合计金额
        double endAmount = dataSet.getDouble("EndAmount_");
        PdfPCell cel1 = new PdfPCell();
        cel1.setBorder(-1);
        cel1.setColspan(4);
        // The closing date comes from the template head's Date_To, and the corporation name comes
        // from the passed data set's head. At eof the balance and uninvoiced amounts are the
        // integer 0, printing "0" rather than "0.00". When the head has no totalNoIVAmount, the
        // cumulative figure is also 0.
        cel1.setPhrase(new Paragraph(String.format("截止%s，贵公司%s付%s货款：%s元。  未开票金额：%s元  累计未开票金额：%s元。"
                , head.getDatetime("Date_To").format("yyyy年MM月dd日")
                , endAmount < 0 ? "预" : "应"
                , dataSet.head().getString("CorpName_")
                , dataSet.eof() ? 0 : df.format(dataSet.getDouble("EndAmount_"))
                , dataSet.eof() ? 0 : df.format(dataSet.getDouble("NoIVAmount_"))
                , dataSet.head().hasValue("totalNoIVAmount") ? df.format(dataSet.head().getDouble("totalNoIVAmount")) : 0)
                , getFont10()));
        table.addCell(cel1);

        PdfPCell cel2 = new PdfPCell();
        cel2.setBorder(-1);
        cel2.setColspan(4);
        cel2.setPaddingBottom(5);
        // At eof the capital form is built from 0.0, matching the 0 printed above. The first three
        // characters of the converter's output are then cut off.
        String money = MoneyConvertToChinese.convert(dataSet.eof() ? 0.0 : endAmount);
        money = money.substring(3);
        // The direction of the balance is already told by 预 or 应, so a leading 负 is removed and
        // the capital form shows only the magnitude.
        if (money.startsWith("负")) {
            money = money.substring(1);
        }
        // When the last written unit is 角, 整 is appended to close the capital amount.
        if (money.endsWith("角")) {
            money = money + "整";
        }
        cel2.setPhrase(new Paragraph(String.format("大写：%s", money), getFont10()));
        table.addCell(cel2);

        // Each following pair of colspan-2 cells fills one four-column row. The left cell belongs
        // to the confirming side and the right cell to the side that records discrepancies.
        PdfPCell cel4 = new PdfPCell();
        cel4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel4.setColspan(2);
        cel4.setRowspan(1);
        cel4.setPaddingTop(5);
        cel4.setPaddingBottom(5);
        cel4.setPhrase(new Paragraph("数据证明无误", getFont10()));
        table.addCell(cel4);

        PdfPCell cel5 = new PdfPCell();
        cel5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel5.setColspan(2);
        cel5.setRowspan(1);
        cel5.setPaddingTop(5);
        cel5.setPaddingBottom(5);
        cel5.setPhrase(new Paragraph("数据不符及需加说明事项：", getFont10()));
        table.addCell(cel5);
        //中间空白框
        PdfPCell cel6 = new PdfPCell();
        // Each side gets a blank box spanning three rows, with 50 points of padding above and
        // below, as writing space.
        cel6.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel6.setColspan(2);
        cel6.setRowspan(3);
        cel6.setPaddingTop(50);
        cel6.setPaddingBottom(50);
        cel6.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel6);

        PdfPCell cel7 = new PdfPCell();
        cel7.setHorizontalAlignment(Element.ALIGN_CENTER);
        cel7.setColspan(2);
        cel7.setRowspan(3);
        cel7.setPaddingTop(50);
        cel7.setPaddingBottom(50);
        cel7.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel7);

        PdfPCell cel8 = new PdfPCell();
        cel8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel8.setColspan(2);
        cel8.setRowspan(1);
        cel8.setPaddingTop(5);
        cel8.setPaddingBottom(5);
        // The seal, capital-amount, legal-representative and agent lines are built as identical
        // left/right pairs, so each side can be signed on its own.
        cel8.setPhrase(new Paragraph("最终金额：   (单位签章)", getFont10()));
        table.addCell(cel8);

        PdfPCell cel9 = new PdfPCell();
        cel9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel9.setColspan(2);
        cel9.setRowspan(1);
        cel9.setPaddingTop(5);
        cel9.setPaddingBottom(5);
        cel9.setPhrase(new Paragraph("最终金额：   (单位签章)", getFont10()));
        table.addCell(cel9);

        PdfPCell cel10 = new PdfPCell();
        cel10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel10.setColspan(2);
        cel10.setRowspan(1);
        cel10.setPaddingTop(5);
        cel10.setPaddingBottom(5);
        cel10.setPhrase(new Paragraph("大写：", getFont10()));
        table.addCell(cel10);

        PdfPCell cel11 = new PdfPCell();
        cel11.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel11.setColspan(2);
        cel11.setRowspan(1);
        cel11.setPaddingTop(5);
        cel11.setPaddingBottom(5);
        cel11.setPhrase(new Paragraph("大写：", getFont10()));
        table.addCell(cel11);

        PdfPCell cel12 = new PdfPCell();
        cel12.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel12.setColspan(2);
        cel12.setRowspan(1);
        cel12.setPaddingTop(5);
        cel12.setPaddingBottom(5);
        cel12.setPhrase(new Paragraph("法定代表人：", getFont10()));
        table.addCell(cel12);

        PdfPCell cel13 = new PdfPCell();
        cel13.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel13.setColspan(2);
        cel13.setRowspan(1);
        cel13.setPaddingTop(5);
        cel13.setPaddingBottom(5);
        cel13.setPhrase(new Paragraph("法定代表人：", getFont10()));
        table.addCell(cel13);

        PdfPCell cel14 = new PdfPCell();
        cel14.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel14.setColspan(2);
        cel14.setRowspan(1);
        cel14.setPaddingTop(5);
        cel14.setPaddingBottom(5);
        cel14.setPhrase(new Paragraph("委托代理人：", getFont10()));
        table.addCell(cel14);

        PdfPCell cel15 = new PdfPCell();
        cel15.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel15.setColspan(2);
        cel15.setRowspan(1);
        cel15.setPaddingTop(5);
        cel15.setPaddingBottom(5);
        cel15.setPhrase(new Paragraph("委托代理人：", getFont10()));
        table.addCell(cel15);

        PdfPCell cell14 = new PdfPCell();
        cell14.setHorizontalAlignment(Element.ALIGN_TOP);
        cell14.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell14.setBorder(-1);
        cell14.setPaddingTop(5);

        PdfPCell cel16 = new PdfPCell();
        cel16.setHorizontalAlignment(Element.ALIGN_LEFT);
        // A border of -1 leaves the note cell without a frame, like the other unframed rows here.
        // It spans all four columns.
        cel16.setBorder(-1);
        cel16.setColspan(4);
        cel16.setRowspan(1);
        cel16.setPaddingTop(20);
        cel16.setPaddingBottom(20);
        cel16.setPhrase(new Paragraph("备注：核对无误后，签字盖章生效，传真、扫描件视同原件", getFont10()));
        table.addCell(cel16);

        // A blank cell spanning three columns pushes the corporation name below into the last
        // quarter of the row, since 3 + 1 fills the four columns.
        PdfPCell cel17 = new PdfPCell();
        cel17.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cel17.setBorder(-1);
        cel17.setColspan(3);
        cel17.setRowspan(1);
        cel17.setPaddingTop(5);
        cel17.setPaddingBottom(5);
        cel17.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel17);

        PdfPCell cel18 = new PdfPCell();
        cel18.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel18.setBorder(-1);
        cel18.setColspan(1);
        cel18.setRowspan(1);
        cel18.setPaddingTop(5);
        cel18.setPaddingBottom(5);
        // The name comes from the passed data set's head, the same source as the opening sentence.
        cel18.setPhrase(new Paragraph(dataSet.head().getString("CorpName_"), getFont10()));
        table.addCell(cel18);

        PdfPCell cel19 = new PdfPCell();
        cel19.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cel19.setBorder(-1);
        cel19.setColspan(4);
        cel19.setRowspan(1);
        cel19.setPaddingTop(5);
        cel19.setPaddingBottom(5);
        // The date printed is the moment of generation, not the Date_To used in the opening
        // sentence.
        cel19.setPhrase(new Paragraph(new Datetime().format("yyyy年MM月dd日"), getFont10()));
        table.addCell(cel19);

        return table;
    }

    /*
     * 每页结束时输出页眉
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs as iText's end-of-page callback. Checked exceptions from table widths or images are
        // rethrown wrapped in iText's unchecked ExceptionConverter, because the callback cannot
        // declare them.
        try {
            // Every font uses the superclass's Chinese base font. f8 and f8_1 are both 8 point,
            // and f18 is created at 16 point.
            Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(super.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(10);
            // Width is the A4 width minus the template's left and right margins, scaled by size.
            // The relative widths 24:10:2 give the title most of the row, the page label the
            // middle and the total-page image the narrow last column.
            table.setTotalWidth((PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()) * size);
            table.setWidths(new int[]{24, 10, 2});
            // The first page gets the full letter heading, and later pages get only the page
            // counter.
            if (writer.getPageNumber() == 1) {
                {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setPhrase(new Paragraph("AR11-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell.setColspan(3);
                    table.addCell(cell);
                }
                {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    // The title joins the head's corporation name with the file name set in the
                    // constructor.
                    cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
                    // Negative right padding lets the title's text extend past its column edge
                    // instead of wrapping at the narrow width.
                    cell.setPaddingRight(-35F);
                    table.addCell(cell);
                }
                PdfPCell cell3 = new PdfPCell();
                {
                    cell3.setBorder(-1);
                    cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell3.setVerticalAlignment(Element.ALIGN_TOP);
                    // Together with the image in the next cell, this shows the current page number
                    // followed by the total page count.
                    cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                    table.addCell(cell3);
                }
                // Image.getInstance wraps the template returned by getTotalPage, so the image
                // shows whatever that template holds when the PDF is finished.
                PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
                {
                    cell4.setBorder(-1);
                    cell4.setVerticalAlignment(Element.ALIGN_TOP);
                    table.addCell(cell4);
                }
                {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setColspan(3);
                    cell.setPhrase(new Paragraph(" ", f10));
                    table.addCell(cell);
                }
                {
                    // The addressee line is filled from the head's CusName.
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setColspan(3);
                    String text = String.format("致：%s", head.getString("CusName"), head.getString("CusCode_"));
                    cell.setPhrase(new Paragraph(text, f10));
                    table.addCell(cell);
                }
                {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setColspan(3);
                    String text = "       按我公司要求。为保证与贵公司往来款项账目清晰，特请贵公司对我公司数据予以核对确认，如与本公司记录相符，请在“数据相符”处盖章签字，如不符，请在不符处盖章签字，并列明不符金额及具体内容，明细账目如下:";
                    cell.setPhrase(new Paragraph(text, f10));
                    table.addCell(cell);
                }
                {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setColspan(3);
                    cell.setPhrase(new Paragraph(" ", f8));
                    table.addCell(cell);
                }
                //起止日期
                {
                    // This is the seventh row. The whole heading is written as one block at the
                    // left margin, with its top 20 points below the scaled A4 height, inside the
                    // 130-point top margin.
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(-1);
                    cell.setColspan(3);
                    cell.setPhrase(new Paragraph(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"), head.getFastDate("Date_To")), f8));
                    table.addCell(cell);
                }
                //表头
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), PageSize.A4.getHeight() * size - 20, writer.getDirectContent());
            } else {
                {
                    // On later pages the page label spans the first two columns and the total-page
                    // image takes the third, forming the table's only row.
                    PdfPCell cell1 = new PdfPCell();
                    cell1.setBorder(-1);
                    cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell1.setVerticalAlignment(Element.ALIGN_TOP);
                    cell1.setColspan(2);
                    cell1.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                    table.addCell(cell1);
                }
                {
                    PdfPCell cell1 = new PdfPCell(Image.getInstance(getTotalPage()));
                    cell1.setBorder(-1);
                    cell1.setVerticalAlignment(Element.ALIGN_TOP);
                    table.addCell(cell1);
                }
                // The row is drawn at the left margin, 7 points below the top of the current
                // page's size rather than the scaled A4 height.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }
            // In iText, margins set here apply from the next page on. After the first page, the
            // top margin therefore falls to 40, which is enough for the single page-counter row.
            document.setMargins(20, 20, 40, 10);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
