/*
 * Prints a list of receivable datasets into one PDF, one section per DataSet, with a page break
 * between sections. For each dataset, output makes it the template's current dataSet and writes a
 * bordered table: a header row built from getColumns(), one row per record, then a fixed "其它："
 * row. A borderless footer follows, with an optional foot remark, blank spacer rows and signature
 * cells. setList must be called before output runs, and setType decides whether the foot remark
 * appears.
 */
package site.obvoro.finance.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import site.obvoro.common.core.FontConfig;

public class TranARTemplate extends PrintTemplate {

    /**
     * Datasets printed in order by output; output calls size() on it, so it must be set first, and
     * an empty list writes nothing.
     */
    private List<DataSet> list;
    /**
     * When non-empty, output adds the head row's FootRemark_ to each section's footer.
     */
    private String type;

    /**
     * These margins set the page body area that every section is laid out in.
     */
    public TranARTemplate() {
        setMarginTop(110);
        setMarginLeft(10);
        setMarginRight(10);
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        for (int i = 0; i < getList().size(); i++) {
            setDataSet(getList().get(i));
            // Identity-H encoding lets the embedded font render Chinese column names and values;
            // the font is loaded again for each dataset.
            BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, "Identity-H", false);
            Font f10 = new Font(bfChinese, 10, Font.NORMAL);

            document.addTitle(getFileName());
            DataRow head = dataSet.head();

            // 构建表格正文
            PdfPTable pdfTable;
            pdfTable = new PdfPTable(getColumns().size());
            // Exactly ten width weights, so getColumns() must hold ten columns; setWidths throws
            // DocumentException when the counts differ.
            pdfTable.setWidths(new int[]{22, 18, 22, 13, 13, 13, 13, 15, 22, 22});
            pdfTable.setWidthPercentage(100);
            pdfTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The first row is marked as the header and repeats at the top of each page the table
            // spills onto.
            pdfTable.setHeaderRows(1);

            // One header cell is reused for every column; addCell stores a copy each time.
            PdfPCell pdfTableHeaderCell = new PdfPCell();
            pdfTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTableHeaderCell.setMinimumHeight(20);

            // 输出表头
            for (Column column : getColumns()) {
                Paragraph item = new Paragraph(column.getName(), f10);
                pdfTableHeaderCell.setPhrase(item);
                pdfTableHeaderCell.setUseAscender(true);
                pdfTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfTable.addCell(pdfTableHeaderCell);
            }

            PdfPCell pdfTableContentCell = new PdfPCell();
            pdfTableContentCell.setUseAscender(true);
            pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTableContentCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            pdfTableContentCell.setMinimumHeight(20);

            // 输出记录
            dataSet.first();
            while (dataSet.fetch()) {
                DataRow record = dataSet.current();
                for (Column column : getColumns()) {
                    // Binding the record lets each column read its own field for this row.
                    column.setRecord(record);
                    String value = column.getValue().toString();
                    // 输出浮点数
                    if (column instanceof NumberColumn) {
                        // NumberColumn values are cast to Double and printed with up to four
                        // decimal places, so such a column must yield a Double.
                        value = Utils.formatFloat("#.####", (Double) column.getValue());
                    }
                    pdfTableContentCell.setPhrase(new Paragraph(value, f10));
                    // Only the column named "品名规格" is left-aligned; the else branch restores
                    // centring because the same cell is reused for each column.
                    if ("品名规格".equals(column.getName())) {
                        pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    } else
                        pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfTable.addCell(pdfTableContentCell);
                }
            }
            // After the records comes a fixed row 30 units high: "其它：" in the first column, then
            // one empty cell spanning the remaining columns.
            pdfTableContentCell.setPhrase(new Paragraph("其它：", f10));
            pdfTableContentCell.setColspan(1);
            pdfTableContentCell.setMinimumHeight(30);
            pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTable.addCell(pdfTableContentCell);

            pdfTableContentCell.setPhrase(new Paragraph("", f10));
            pdfTableContentCell.setColspan(getColumns().size() - 1);
            pdfTable.addCell(pdfTableContentCell);

            document.add(pdfTable);

            // 页尾
            {
                PdfPTable pdfTable2;
                int columns2 = 5;
                pdfTable2 = new PdfPTable(columns2);
                pdfTable2.setWidthPercentage(100);
                pdfTable2.setHorizontalAlignment(Element.ALIGN_LEFT);
                pdfTable2.setKeepTogether(true);

                PdfPCell pdfTableContentCell2;
                pdfTableContentCell2 = new PdfPCell();
                pdfTableContentCell2.setHorizontalAlignment(Element.ALIGN_TOP);
                pdfTableContentCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfTableContentCell2.setBorder(Rectangle.UNDEFINED);
                // The foot remark row appears only when type is non-empty.
                if (!Utils.isEmpty(getType())) {
                    pdfTableContentCell2.setPhrase(new Paragraph(head.getString("FootRemark_"), f10));
                    pdfTableContentCell2.setColspan(getColumns().size());
                    pdfTable2.addCell(pdfTableContentCell2);
                }

                // Two blank rows separate the remark from the signature line.
                pdfTableContentCell2.setPhrase(new Paragraph(" ", f10));
                pdfTableContentCell2.setColspan(getColumns().size());
                pdfTable2.addCell(pdfTableContentCell2);

                pdfTableContentCell2.setPhrase(new Paragraph(" ", f10));
                pdfTableContentCell2.setColspan(getColumns().size());
                pdfTable2.addCell(pdfTableContentCell2);

                // Colspan goes back to 1 so these five cells fill one row of the five-column
                // footer table.
                pdfTableContentCell2.setColspan(1);
                pdfTableContentCell2.setPhrase(new Paragraph("复核：", f10));
                pdfTable2.addCell(pdfTableContentCell2);

                pdfTableContentCell2.setPhrase(new Paragraph("审核：", f10));
                pdfTable2.addCell(pdfTableContentCell2);

                pdfTableContentCell2.setPhrase(new Paragraph("财务：", f10));
                pdfTable2.addCell(pdfTableContentCell2);

                pdfTableContentCell2.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), f10));
                pdfTable2.addCell(pdfTableContentCell2);

                // The printed date is the current date at output time, not a date from the
                // dataset.
                pdfTableContentCell2.setPhrase(new Paragraph(String.format("日期：%s", new Datetime().getDate()), f10));
                pdfTable2.addCell(pdfTableContentCell2);

                document.add(pdfTable2);

                // A new page is started only between sections, so the last section adds no
                // trailing blank page.
                if (i != getList().size() - 1) {
                    document.newPage();
                }
            }
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * Returns this so the list can be set in a chained call.
     */
    public TranARTemplate setList(List<DataSet> list) {
        this.list = list;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
