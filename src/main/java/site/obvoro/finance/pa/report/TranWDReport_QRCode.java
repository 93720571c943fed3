/*
 * Builds a PDF of fixed-asset label cards, one card per DataSet in the list. outputBody walks the
 * list, makes each DataSet the template's current data set, adds its one-column body table, and
 * starts a new page between cards. The visible card is drawn by onEndPage. It reads the head of
 * whichever DataSet is current when a page ends and writes a table with the title, a QR code of
 * the external address plus the asset code, and the department, class, name, spec and print time.
 * The pages come from the list set through setList, not from the ds argument.
 */
package site.obvoro.finance.pa.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.admin.Original;
import site.obvoro.common.core.AbstractTranReport;

public class TranWDReport_QRCode extends AbstractTranReport {
	/**
	 * Holds one DataSet per label card, and each one's head row supplies that card's fields; an
	 * empty list adds no body tables.
	 */
	private List<DataSet> list = new ArrayList<>();

	public TranWDReport_QRCode(HttpServletResponse response) {
		super(response);
		// Small label-sized page with no border on body cells; the file name set here also appears
		// in each card's title line.
		super.setShowBorder(false);
		this.getTemplate().setPageWidth(80);
		this.getTemplate().setPageHeight(40);
		this.getTemplate().setMarginLeft(10);
		this.getTemplate().setMarginRight(10);
		this.getTemplate().setMarginBottom(10);
		this.getTemplate().setFileName("固定资产标签卡");
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// A single narrow column keyed It, with an empty title, is the only body column each
		// card's table gets.
		template.addColumn(new StringColumn("It", "", 2));
	}

	@Override
	public void outputBody(Document pdfDoc, DataSet ds) throws DocumentException, IOException {
		for (int i = 0; i < this.getList().size(); i++) {
			// Must come before the table is added: onEndPage reads the head of the template's
			// current data set, so the page for card i, ended by newPage or by closing the
			// document, shows data set i.
			this.getTemplate().setDataSet(this.getList().get(i));
			PdfPTable tableBody = super.createBodyTable(super.getTemplate().getColumns(), this.getList().get(i));
			// 表尾数据与合计输出
			this.outputTableSum(tableBody);
			// 每页文件正文核心输出
			pdfDoc.add(tableBody);

			// Breaks come only between cards, after every card but the last, so three data sets
			// give three pages.
			if (i != this.getList().size() - 1) {
				// 报表底部内容输出
				PdfPTable tableSum = this.outputReportFoot(ds);
				// outputReportFoot returns null in this class, so here only the page break takes
				// effect.
				if (tableSum != null) {
					pdfDoc.add(tableSum);
				}
				pdfDoc.newPage();
			}
		}

	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 标签卡不输出合计行
	}

	@Override
	public PdfPTable outputReportFoot(DataSet ds) {
		return null;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		// Page events cannot throw checked exceptions, so any failure is rethrown wrapped in
		// ExceptionConverter.
		try {
			// 设置字体及字号
			Font f8 = new Font(this.getChineseFont(), 9, Font.NORMAL);
			DataRow head = this.getTemplate().dataSet().head();

			// Three columns at 25:20:20 of the width between the margins. The first row spans all
			// three, then the QR cell fills column one for four rows while the four text rows each
			// span columns two and three.
			PdfPTable table = new PdfPTable(3);
			table.getDefaultCell().setMinimumHeight(10);// 设置行高

			// 设置表格总宽度
			table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight());
			table.setWidths(new int[]{25, 20, 20});

			PdfPCell cell1 = new PdfPCell();

			cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell1.setVerticalAlignment(0);
			cell1.setColspan(3);
			cell1.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f8));
			table.addCell(cell1);

			// 二维码：外部地址 + 资产编码
			String url1 = String.join("/", Original.external(), "i." + head.getString("code_"));
			BarcodeQRCode bar = new BarcodeQRCode(url1, 90, 90, null);
			Image image = bar.getImage();
			image.setAlignment(Element.ALIGN_CENTER);
			// The true flag fits the 90 by 90 QR image to the cell, inside 5 of padding on each
			// side.
			PdfPCell column8row14 = new PdfPCell(image, true);
			column8row14.setPaddingTop(5);
			column8row14.setPaddingBottom(5);
			column8row14.setPaddingLeft(5);
			column8row14.setPaddingRight(5);
			column8row14.setColspan(1);
			column8row14.setRowspan(4);
			column8row14.setVerticalAlignment(Element.ALIGN_TOP);
			column8row14.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(column8row14);

			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(PdfPCell.UNDEFINED);
			cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell2.setVerticalAlignment(0);
			cell2.setColspan(2);
			cell2.setBorder(10);
			cell2.setPhrase(new Paragraph(head.getString("DeptName_") + " | " + head.getString("ClassName_"), f8));
			table.addCell(cell2);

			PdfPCell cell7row2 = new PdfPCell();
			cell7row2.setBorder(PdfPCell.UNDEFINED);
			cell7row2.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell7row2.setVerticalAlignment(0);
			cell7row2.setColspan(2);
			cell7row2.setBorder(10);
			cell7row2.setPhrase(new Paragraph(head.getString("WareName_"), f8));
			cell7row2.setFixedHeight(25);
			table.addCell(cell7row2);

			PdfPCell column7row3 = new PdfPCell();
			column7row3.setBorder(PdfPCell.UNDEFINED);
			column7row3.setHorizontalAlignment(Element.ALIGN_LEFT);
			column7row3.setVerticalAlignment(0);
			column7row3.setColspan(2);
			column7row3.setBorder(10);
			column7row3.setPhrase(new Paragraph(head.getString("WareSpec_"), f8));
			column7row3.setFixedHeight(25);
			table.addCell(column7row3);

			PdfPCell cell3 = new PdfPCell();
			cell3.setBorder(PdfPCell.UNDEFINED);
			cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell3.setVerticalAlignment(0);
			cell3.setColspan(2);
			cell3.setBorder(10);
			// The print time is taken when the page ends, not from the data set.
			cell3.setPhrase(new Paragraph("打印时间：" + String.format("%s ", new FastDate()), f8));
			// This is the last of the five rows. The table is then written from row 0 to 20, which
			// covers them all, at the left margin and 10 below the page top on the direct content
			// layer.
			table.addCell(cell3);

			// 写入页眉

			table.writeSelectedRows(0, 20, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 10,
					writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

	public List<DataSet> getList() {
		return list;
	}

	public void setList(List<DataSet> list) {
		this.list = list;
	}
}
