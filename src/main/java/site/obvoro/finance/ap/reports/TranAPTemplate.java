/*
 * Renders one PDF section per DataSet in the list, making each in turn the inherited dataSet and
 * then writing a bordered item table followed by a borderless sign-off row. The item table has a
 * header row of column names, one row per record in which each Column reads its value from the
 * current record, and a closing remarks row. The sign-off row shows the head's PrintUser_ and the
 * date of printing. setList must be called before output, and consecutive sections are separated
 * by page breaks.
 */
package site.obvoro.finance.ap.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

public class TranAPTemplate extends PrintTemplate {
    /**
     * Each element becomes one printed section; an empty list writes nothing into the document.
     */
    private List<DataSet> list;
    private String type;

    public TranAPTemplate() {
        setMarginTop(100f);
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        for (int i = 0; i < getList().size(); i++) {
            // dataSet.head() and the record loop below read the DataSet set here, so this
            // assignment must come first.
            setDataSet(getList().get(i));
            // A non-embedded CJK font so the Chinese captions and values render; the same 10-point
            // font serves every cell of both tables.
            BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            Font f10 = new Font(bfChinese, 10, Font.NORMAL);
            document.addTitle(getFileName());
            DataRow head = dataSet.head();

            // 创建表头内容
            PdfPTable pdfTable = new PdfPTable(getColumns().size());
            pdfTable.setWidthPercentage(100);
            pdfTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The first row, holding the column names, is repeated at the top of each page the
            // table spills onto.
            pdfTable.setHeaderRows(1);

            PdfPCell pdfTableHeaderCell = new PdfPCell();
            pdfTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTableHeaderCell.setMinimumHeight(20f);
            // 设置头内容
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
            // 设置内容
            dataSet.first();
            while (dataSet.fetch()) {
                DataRow record = dataSet.current();
                for (Column column : getColumns()) {
                    column.setRecord(record);
                    pdfTableContentCell.setPhrase(new Paragraph(column.getValue().toString(), f10));
                    // The shared cell keeps its last alignment, so alignment is reset for every
                    // column: 品名规格 is left-aligned and all others are centred.
                    if ("品名规格".equals(column.getName()))
                        pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    else
                        pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfTable.addCell(pdfTableContentCell);
                    // setWidths needs exactly one weight per column, so any record requires eight
                    // columns; the weights sum to 129, giving the last column 22/129 of the width.
                    pdfTable.setWidths(new int[] { 18, 18, 19, 13, 13, 13, 13, 22 });
                }
            }
            // Remarks row: a caption cell, then an empty cell spanning the remaining columns, so
            // with eight columns it spans seven and the row is full width.
            pdfTableContentCell.setPhrase(new Paragraph("备注：", f10));
            pdfTableContentCell.setColspan(1);
            // The shared cell keeps this minimum height, so the empty remark cell added next is
            // also at least 30 units tall.
            pdfTableContentCell.setMinimumHeight(30f);
            pdfTableContentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfTable.addCell(pdfTableContentCell);

            pdfTableContentCell.setPhrase(new Paragraph("", f10));
            pdfTableContentCell.setColspan(getColumns().size() - 1);
            pdfTable.addCell(pdfTableContentCell);
            document.add(pdfTable);

            // 创建表尾内容
            PdfPTable pdfTable2 = new PdfPTable(5);
            pdfTable2.setWidthPercentage(100);
            pdfTable2.setHorizontalAlignment(Element.ALIGN_LEFT);
            pdfTable2.setKeepTogether(true); // 设置不允许分页

            PdfPCell pdfTableContentCell2 = new PdfPCell();
            pdfTableContentCell2.setHorizontalAlignment(Element.ALIGN_TOP);
            pdfTableContentCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            pdfTableContentCell2.setBorder(Color.WHITE.getRGB());
            pdfTableContentCell2.setColspan(1);
            pdfTableContentCell2.setPhrase(new Paragraph("复核：", f10));
            pdfTable2.addCell(pdfTableContentCell2);
            pdfTableContentCell2.setPhrase(new Paragraph("审核：", f10));
            pdfTable2.addCell(pdfTableContentCell2);
            pdfTableContentCell2.setPhrase(new Paragraph("财务：", f10));
            pdfTable2.addCell(pdfTableContentCell2);
            pdfTableContentCell2.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), f10));
            pdfTable2.addCell(pdfTableContentCell2);
            // The date is taken when output runs, not from a stored document field.
            pdfTableContentCell2.setPhrase(new Paragraph(String.format("日期：%s", new Datetime().getDate()), f10));
            pdfTable2.addCell(pdfTableContentCell2);
            document.add(pdfTable2);
            // A break follows every section except the last, so three DataSets get breaks after
            // the first and second and no trailing blank page.
            if (i != getList().size() - 1)
                document.newPage();
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public TranAPTemplate setList(List<DataSet> list) {
        this.list = list;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) { this.type = type; }
}
