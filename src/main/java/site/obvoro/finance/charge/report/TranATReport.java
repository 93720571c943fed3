/*
 * Prints a goods-return slip (物品还库单) as a PDF. The constructor names the document and reserves a
 * top margin. initColumns defines the seven detail columns, outputTableSum appends a totals row
 * that lines up with them, and outputReportFoot builds the sign-off row. onEndPage redraws a
 * header block on every page from the dataset's head row, including a Code 128 barcode of TBNo_
 * and the page number. The header, the totals and the footer all read the same dataset held by the
 * template.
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

import com.itextpdf.text.BaseColor;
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

import site.obvoro.common.core.AbstractTranReport;

public class TranATReport extends AbstractTranReport {

	public TranATReport(HttpServletResponse resp) {
		super(resp);

		// The file name is also appended to CorpName_ to form the header title drawn in onEndPage.
		getTemplate().setFileName("物品还库单");
		// The header table is drawn at absolute coordinates at the top of each page, so the body
		// needs this top margin to start below it.
		getTemplate().setMarginTop(110);
	}

	@Override
	public void initColumns(PrintTemplate document) {
		// The relative widths are 2+14+3+3+3+3+10 = 38. outputTableSum fills exactly these seven
		// columns with cell spans of 3+1+1+1+1.
		document.addColumn(new StringColumn("It_", "序", 2));
		document.addColumn(new ComplexColumn(new String[] { "WareName_", "WareSpec_" }, "物品名称", 14).setAlign("left"));
		document.addColumn(new StringColumn("Unit_", "单位", 3));
		document.addColumn(new NumberColumn("Num_", "数量", 3));
		document.addColumn(new NumberColumn("Price_", "单价", 3));
		document.addColumn(new NumberColumn("OriAmount_", "金额", 3));
		document.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	// 输出汇总行
	public void outputTableSum(PdfPTable tableBody) {
		// One cell object is reused for every column, so alignment, phrase and colspan are set
		// again before each addCell. Any setting that is not set again carries over from the
		// previous column.
		PdfPCell cell = createDataCell();
		// Totals Num_ and OriAmount_ over the rows of the template's dataset. Price_ is not
		// summed, so its column gets an empty cell.
		final SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("Num_", "OriAmount_");
		sum.run();

		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		// Spans the 序, 物品名称 and 单位 columns so that the next cell falls under 数量.
		cell.setColspan(3);
		tableBody.addCell(cell);
		// 数量
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		// For example, rows with Num_ 2 and 3.5 sum to 5.5, which is printed with the "#.##"
		// pattern.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// 单价
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 金额
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// 备注
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Three columns of equal width fill the full text width. setKeepTogether keeps the
		// sign-off row from being split across a page break.
		PdfPTable table = new PdfPTable(3); // 不写死列宽，按比例显示
		table.setWidthPercentage(100f); // 设置页面宽度比例
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(5);

		// The footer values come from the head row, not from the detail rows. The 审核 cell is left
		// without a name.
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

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// onEndPage runs once at the end of each page. It builds a new header table on each
			// call so that the page number matches the page being finished.
			Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font8_t = new Font(getChineseFont(), 8, Font.NORMAL);
			font8_t.setColor(BaseColor.GRAY);
			Font font18 = new Font(getChineseFont(), 16, Font.BOLD);

			DataRow head = getTemplate().dataSet().head();
			// 创建一个集合用来设置每页的字头
			PdfPTable title = new PdfPTable(4);// 4列的表格
			title.getDefaultCell().setMinimumHeight(5);
			// writeSelectedRows places the table at absolute coordinates, which needs a total
			// width. That width is the page width minus the left and right margins.
			title.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// 设置列宽比
			title.setWidths(new int[] { 19, 15, 13, 2 });

			// 第一行第一列
			PdfPCell cell_middle = new PdfPCell();// 创建一个单元格
			cell_middle.setBorder(Rectangle.UNDEFINED);
			cell_middle.setPhrase(new Paragraph("AJ01-A4", font8_t));
			cell_middle.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell_middle.setColspan(4);
			title.addCell(cell_middle);

			// 第二行第一列
			PdfPCell cell_title_left = new PdfPCell();
			cell_title_left.setBorder(Rectangle.UNDEFINED);
			cell_title_left.setHorizontalAlignment(Element.ALIGN_TOP);
			cell_title_left.setColspan(2);
			// Because it spans two rows, the title also takes the first two columns of the row
			// below it.
			cell_title_left.setRowspan(2); // 占两行
			cell_title_left.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
			title.addCell(cell_title_left);

			// 第二行第三列
			PdfPCell cell_title_right = new PdfPCell();
			cell_title_right.setBorder(Rectangle.UNDEFINED);
			cell_title_right.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell_title_right.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell_title_right.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8));
			title.addCell(cell_title_right);

			// 总页数  占位符
			Image total_mark_image = Image.getInstance(getTotalPage());
			PdfPCell cell_total = new PdfPCell(total_mark_image);
			cell_total.setBorder(Rectangle.UNDEFINED);
			cell_total.setRight(0);
			title.addCell(cell_total);

			// 第三行
			PdfPCell cell_tmp = new PdfPCell();
			cell_tmp.setBorder(Rectangle.UNDEFINED);
			cell_tmp.setColspan(4);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// The barcode encodes the head row's TBNo_ with a bar height of 12. It is rendered
			// into an image for a cell that spans all four columns.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell_tmp.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", getPageNumFont()));
			cell_tmp.setImage(image);
			title.addCell(cell_tmp);

			// 第四行
			PdfPCell cell_tb_no = new PdfPCell();
			cell_tb_no.setBorder(Rectangle.UNDEFINED);
			cell_tb_no.setColspan(1);
			cell_tb_no.setPadding(1);
			cell_tb_no.setPhrase(new Paragraph(String.format("部门：%s", head.getString("DeptName_")), font10));
			title.addCell(cell_tb_no);

			PdfPCell cell_tb_date = new PdfPCell();
			cell_tb_date.setBorder(Rectangle.UNDEFINED);
			cell_tb_date.setColspan(3);
			cell_tb_date.setPadding(1);
			cell_tb_date.setPhrase(new Paragraph(String.format("日期：%s  ", head.getFastDate("TBDate_")), font10));
			title.addCell(cell_tb_date);

			PdfPCell cell_us = new PdfPCell();
			cell_us.setBorder(Rectangle.UNDEFINED);
			cell_us.setColspan(1);
			cell_us.setPadding(1);
			cell_us.setPhrase(new Paragraph(String.format("还库人：%s", head.getString("HrName_")), font10));
			title.addCell(cell_us);

			PdfPCell cell_cu = new PdfPCell();
			cell_cu.setColspan(3);
			cell_cu.setPadding(1);
			cell_cu.setBorder(Rectangle.UNDEFINED);
			cell_cu.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
			title.addCell(cell_cu);

			// 写入页面
			title.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot throw checked exceptions, so the table-width and image errors are
			// wrapped in iText's unchecked ExceptionConverter.
			throw new ExceptionConverter(de);
		}
	}

}
