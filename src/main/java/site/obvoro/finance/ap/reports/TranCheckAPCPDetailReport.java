/*
 * Builds a supplier reconciliation letter as a PDF on top of AbstractTranReport. The constructor
 * fixes the page size and margins, and initColumns defines the detail columns. outputTableSum
 * appends a totals row, outputReportFoot builds the closing statement and signature grid, and
 * onEndPage draws the header. Every method reads the template's dataset: its head row supplies the
 * company, supplier, date range and flags, and its records supply the amounts. The header is drawn
 * at fixed positions on the page, so the first page's 130-point top margin leaves room for the
 * fuller first-page header, and onEndPage then lowers the margins for later pages.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.output.Column;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.custom.MoneyConvertToChinese;

//使用pdf表格模版打印
@LastModified(name = "王小明", date = "2023-10-24")
public class TranCheckAPCPDetailReport extends AbstractTranReport {
    /**
     * Multiplier shared by the constructor and onEndPage for page width, height and header width;
     * at 1 every size stays as the template or A4 gives it.
     */
    private int size = 1;   // 放大比率

    /**
     * Sets the file name that onEndPage also prints in the first-page title after the company
     * name.
     */
    public TranCheckAPCPDetailReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("供应商对账函");
        // The 130-point top margin keeps the detail table below the first-page header drawn in
        // onEndPage; later pages get the smaller margins set there.
        getTemplate().setMarginTop(130);
        getTemplate().setMarginLeft(20);
        getTemplate().setMarginRight(20);
        // Width and height are scaled by the same factor so the page keeps its proportions; with
        // size 1 they are unchanged.
        getTemplate().setPageWidth(getTemplate().getPageWidth() * size);
        getTemplate().setPageHeight(getTemplate().getPageHeight() * size);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Columns are added only when the template has none, so columns set up elsewhere are kept
        // and repeated calls add no duplicates.
        if (template.getColumns().isEmpty()) {
            template.addColumn(new DateColumn("TBDate_", "单据日期", 20));
            template.addColumn(new StringColumn("TBNo_", "单据编号", 20));
            template.addColumn(new NumberColumn("It_", "单序", 10));
            // IsCustomer 为 true 时使用英文品名规格
            String[] descSpec;
            // Only the exact string "true" picks the English fields; a missing or other value
            // falls back to Desc_ and Spec_.
            if ("true".equals(template.dataSet().head().getString("IsCustomer"))) {
                descSpec = new String[]{"EnDesc_", "EnSpec_"};
            } else {
                descSpec = new String[]{"Desc_", "Spec_"};
            }
            // The product column joins the two chosen fields and is the only column aligned left.
            template.addColumn(new ComplexColumn(descSpec, "品名规格", 40).setAlign("left"));
            template.addColumn(new StringColumn("Unit_", "单位", 10));
            template.addColumn(new StringColumn("Num_", "数量", 10));
            // The amount columns read preformatted excel* fields as strings; outputTableSum
            // matches these same codes to place its totals.
            template.addColumn(new StringColumn("excelOriUP_", "单价", 10));
            template.addColumn(new StringColumn("excelOriAmount_", "金额", 10));
            template.addColumn(new StringColumn("excelDaiAmount_", "已收金额", 15));
            template.addColumn(new StringColumn("excelEndAmount_", "未收金额", 15));
            template.addColumn(new StringColumn("excelIVAmount_", "已开票", 15));
            template.addColumn(new StringColumn("excelNoIVAmount_", "未开票", 15));

        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves the whole totals row: each pass resets its phrase, alignment and
        // colspan before adding it, so every branch must set a phrase or the previous column's
        // text would be reused.
        PdfPCell cell = createDataCell();
        // Sums quantity, amount, received and invoiced amounts over all records of the template
        // dataset.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"OriAmount_", "DaiAmount_", "IVAmount_", "Num_",});
        sum.run();

        List<Column> columns = getTemplate().getColumns();
        // Walks the columns in template order so the totals row has exactly one cell per column,
        // each with colspan 1, keeping it aligned with the detail rows.
        for (int i = 0; i < columns.size(); i++) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Columns not matched here, including the unit price and text columns, fall to the
            // default branch and stay blank.
            switch (columns.get(i).getCode()) {
                case "Num_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.##", sum.getDouble("Num_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelOriAmount_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("OriAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelDaiAmount_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("DaiAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelIVAmount_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", sum.getDouble("IVAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelEndAmount_":
                    // Unpaid and uninvoiced amounts are not summed; they come from whichever
                    // record the dataset cursor is on.
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("EndAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                case "excelNoIVAmount_":
                    cell.setPhrase(new Paragraph(Utils.formatFloat("0.00", getTemplate().dataSet().getDouble("NoIVAmount_")), getFont10()));
                    cell.setColspan(1);
                    break;
                default:
                    // The label goes in the first column only if that column has no total; with
                    // the default columns that is the date column, and the remaining unmatched
                    // columns get an empty phrase.
                    if (i == 0) {
                        cell.setPhrase(new Paragraph("累计：", getFont10()));
                    } else {
                        cell.setPhrase(new Paragraph("", getFont10()));
                    }
                    cell.setColspan(1);
                    break;
            }
            // A cell is added for every column, including blank ones; a missing cell would shift
            // the row out of line.
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        //输出表具结尾
        PdfPTable table = new PdfPTable(4);
        // A four-column table at full width, kept on one page, so the statement and signature
        // boxes are never split.
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // The closing date comes from the template dataset's head, while the company name and
        // amounts come from the dataSet argument.
        DataRow head = getTemplate().dataSet().head();

        // Statement line: closing date, company name, the amount owed and the uninvoiced amount.
        // The amount owed is EndAmount_ from the current record, rounded with Utils.roundTo(…,
        // -2), or 0 when the dataset is at its end. The uninvoiced figure is the head's
        // totalNoIVAmount, or 0 when the head has no value for it.
        PdfPCell cel1 = new PdfPCell();
        cel1.setBorder(PdfPCell.UNDEFINED);
        cel1.setColspan(4);
        //创建段落
        cel1.setPhrase(new Paragraph(String.format("截止%s，%s应付贵公司货款：%s元。   未开票金额：%s元。"
                , head.getDatetime("Date_To").format("yyyy年MM月dd日")
                , dataSet.head().getString("CorpName_")
                , dataSet.eof() ? 0 : Utils.roundTo(dataSet.getDouble("EndAmount_"), -2)
                , dataSet.head().hasValue("totalNoIVAmount") ? Utils.roundTo(dataSet.head().getDouble("totalNoIVAmount"), -2) : 0
        ), getFont10()));
        table.addCell(cel1);

        PdfPCell cel2 = new PdfPCell();
        cel2.setBorder(PdfPCell.UNDEFINED);
        cel2.setColspan(4);
        cel2.setPaddingBottom(5);
        // The amount in Chinese capitals uses the same value and end-of-data rule as the
        // statement, so the two figures agree.
        String money = MoneyConvertToChinese.convert(dataSet.eof() ? 0 : Utils.roundTo(dataSet.getDouble("EndAmount_"), -2));
        // A result ending in 角 gets 整 appended; other endings are printed as the converter returns
        // them.
        if (money.endsWith("角")) {
            money += "整";
        }
        // The first three characters of the converted text are dropped before printing, so the
        // converter must return at least three characters or substring throws.
        cel2.setPhrase(new Paragraph(String.format("大写：%s", money.substring(3)), getFont10()));
        table.addCell(cel2);

        // From here on the two-column cells form pairs. The left cell of each row is for the
        // confirmation and the right cell is for the mismatch note, and the same labels are
        // repeated in both columns.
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

        // Two 3-row cells with 50-point padding leave blank room for signatures and notes under
        // the two headings.
        PdfPCell cel6 = new PdfPCell();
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

        // Final amount, amount in capitals, legal representative and authorised agent each appear
        // once per column, so both sides sign the same fields.
        PdfPCell cel8 = new PdfPCell();
        cel8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel8.setColspan(2);
        cel8.setRowspan(1);
        cel8.setPaddingTop(5);
        cel8.setPaddingBottom(5);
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
        cell14.setBorder(PdfPCell.UNDEFINED);
        cell14.setPaddingTop(5);

        // Remark row across all four columns with extra padding above and below to set it apart
        // from the signature grid.
        PdfPCell cel16 = new PdfPCell();
        cel16.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel16.setBorder(PdfPCell.UNDEFINED);
        cel16.setColspan(4);
        cel16.setRowspan(1);
        cel16.setPaddingTop(20);
        cel16.setPaddingBottom(20);
        cel16.setPhrase(new Paragraph("备注：核对无误后，签字盖章生效，传真、扫描件视同原件", getFont10()));
        table.addCell(cel16);

        // A blank cell spanning three columns pushes the company name into the fourth column.
        PdfPCell cel17 = new PdfPCell();
        cel17.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cel17.setBorder(PdfPCell.UNDEFINED);
        cel17.setColspan(3);
        cel17.setRowspan(1);
        cel17.setPaddingTop(5);
        cel17.setPaddingBottom(5);
        cel17.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cel17);

        PdfPCell cel18 = new PdfPCell();
        cel18.setHorizontalAlignment(Element.ALIGN_LEFT);
        cel18.setBorder(PdfPCell.UNDEFINED);
        cel18.setColspan(1);
        cel18.setRowspan(1);
        cel18.setPaddingTop(5);
        cel18.setPaddingBottom(5);
        cel18.setPhrase(new Paragraph(dataSet.head().getString("CorpName_"), getFont10()));
        table.addCell(cel18);

        // Last row: a date from a newly created Datetime, right-aligned across the full width
        // under the company name.
        PdfPCell cel19 = new PdfPCell();
        cel19.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cel19.setBorder(PdfPCell.UNDEFINED);
        cel19.setColspan(4);
        cel19.setRowspan(1);
        cel19.setPaddingTop(5);
        cel19.setPaddingBottom(5);
        cel19.setPhrase(new Paragraph(new Datetime().format("yyyy年MM月dd日"), getFont10()));
        table.addCell(cel19);

        return table;
    }

    /**
     * Draws the header when each page ends. Fonts are created per call from the Chinese base font.
     * The table is placed at absolute coordinates instead of flowing with the content. Setting
     * margins here affects only pages opened after this call, which is why the first page keeps
     * the constructor's 130-point top margin.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // Column weights 24:10:2 give the title a wide column, the page label a middle one and
            // the total-page image a narrow last one.
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5);
            // Fixed total width equals the A4 width minus both margins, scaled by size;
            // writeSelectedRows needs a total width to lay out the table.
            table.setTotalWidth((PageSize.A4.getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()) * size);
            table.setWidths(new int[]{24, 10, 2});

            // The first page gets the full letter header; every other page gets only the
            // page-number row.
            if (writer.getPageNumber() == 1) {
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(PdfPCell.UNDEFINED);
                // Form code line built from the product's PDF system name, spanning all three
                // columns at the top right.
                cell1.setPhrase(new Paragraph("AP11-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setColspan(3);
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.UNDEFINED);
                cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                // Title: the head's company name followed by the template's file name. The
                // negative right padding lets the title run past its column.
                cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
                cell2.setPaddingRight(-35);
                table.addCell(cell2);

                PdfPCell cell31 = new PdfPCell();
                cell31.setBorder(PdfPCell.UNDEFINED);
                cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell31.setVerticalAlignment(Element.ALIGN_TOP);
                // "Page N ," sits in the middle column; the image from getTotalPage() follows it
                // in the narrow third column.
                cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
                table.addCell(cell31);
                PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell41.setBorder(PdfPCell.UNDEFINED);
                cell41.setVerticalAlignment(Element.ALIGN_TOP);
                table.addCell(cell41);

                PdfPCell cell51 = new PdfPCell();
                cell51.setBorder(PdfPCell.UNDEFINED);
                cell51.setColspan(3);
                cell51.setPhrase(new Paragraph(" ", f10));
                table.addCell(cell51);

                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(PdfPCell.UNDEFINED);
                cell7.setColspan(3);
                // Addressee line showing the head's SupName; only one value is printed.
                String text1 = String.format("致：%s", head.getString("SupName"), head.getString("SupCode_"));
                cell7.setPhrase(new Paragraph(text1, f10));
                table.addCell(cell7);

                PdfPCell cell81 = new PdfPCell();
                cell81.setBorder(PdfPCell.UNDEFINED);
                cell81.setColspan(3);
                String text2 = "       按我公司要求。为保证与贵公司往来款项账目清晰，特请贵公司对我公司数据予以核对确认，如与本公司记录相符，请在“数据相符”处盖章签字，如不符，请在不符处盖章签字，并列明不符金额及具体内容，明细账目如下:";
                cell81.setPhrase(new Paragraph(text2, f10));
                table.addCell(cell81);

                PdfPCell cell91 = new PdfPCell();
                cell91.setBorder(PdfPCell.UNDEFINED);
                cell91.setColspan(3);
                cell91.setPhrase(new Paragraph(" ", f8));
                table.addCell(cell91);

                // Date range from the head's Date_From and Date_To. Rows are then written from the
                // left margin, 20 points below the top of the scaled A4 height, onto the page's
                // direct content.
                PdfPCell cell101 = new PdfPCell();
                cell101.setBorder(PdfPCell.UNDEFINED);
                cell101.setColspan(3);
                cell101.setPhrase(new Paragraph(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"), head.getFastDate("Date_To")), f8));
                table.addCell(cell101);
                // 写入页面
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                        PageSize.A4.getHeight() * size - 20,
                        writer.getDirectContent());
            } else {
                // On later pages the page label spans two columns and is right-aligned so it sits
                // next to the total-page image. That row is written 7 points below the top edge,
                // inside the reduced top margin.
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(PdfPCell.UNDEFINED);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell1.setColspan(2);
                cell1.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页 ,", f8));
                table.addCell(cell1);
                PdfPCell cell2 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell2.setBorder(PdfPCell.UNDEFINED);
                cell2.setVerticalAlignment(Element.ALIGN_TOP);
                table.addCell(cell2);
                // 写入页面
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        PageSize.A4.getHeight() * size - 7,
                        writer.getDirectContent());
            }
            // 重新设置边距
            document.setMargins(20, 20, 40, 10);
        } catch (Exception de) {
            // Page events cannot throw checked exceptions, so font, image or table errors are
            // rethrown as an unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
