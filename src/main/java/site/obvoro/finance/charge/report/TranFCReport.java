/*
 * Renders an item handover transaction as a PDF through the AbstractTranReport hooks. The
 * constructor names the document and sets the page geometry, and initColumns declares the seven
 * detail columns. outputTableSum appends a totals row that fills those same seven columns, and
 * outputReportFoot adds a sign-off strip. onEndPage draws a header on each finished page from the
 * head row of the template's data set: a fixed code, the title, the page number, a Code 128
 * barcode of TBNo_, and then the date, departments, people and remark lines. The column order in
 * initColumns and the cell spans in outputTableSum must stay in step.
 */
package site.obvoro.finance.charge.report;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranFCReport extends AbstractTranReport {

    public TranFCReport(HttpServletResponse response, String type) {
        super(response);
        getTemplate().setFileName("物品请购单");
        getTemplate().setMarginTop(120);
        if (!"A4".equals(type)) {
            getTemplate().setPageHeight(139);// 5.5
            getTemplate().setPageWidth(216);// 8.5
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[] { "WareName_", "WareSpec_" }, "物品名称", 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new NumberColumn("Price_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();
        // 汇总： 数量 金额
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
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
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);

        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("ISO-AF01-A4", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(-1);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cell13);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setColspan(1);
            cell7.setPadding(1);
            cell7.setPhrase(new Paragraph(String.format("日期：%s", head.getFastDate("TBDate_")), f10));
            table.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(-1);
            cell81.setColspan(3);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format("部门：%s", head.getString("DeptName_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(-1);
            cell91.setColspan(1);
            cell91.setPadding(1);
            cell91.setPhrase(new Paragraph(String.format("请购人：%s", head.getString("HrName_")), f10));
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(-1);
            cell101.setColspan(3);
            cell101.setPadding(1);
            cell101.setPhrase(new Paragraph(String.format("供应商名称：%s", head.getString("SupName_")), f10));
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(-1);
            cell111.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cell111);

            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }

}
