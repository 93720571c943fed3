/*
 * Prints a goods-receipt slip (物品入库单) as a PDF, and the caller's paper argument can switch it to a
 * smaller page. The constructor fixes the name, the margin and the page size. initColumns defines
 * seven detail columns, and outputTableSum adds a matching totals row. outputReportFoot builds the
 * sign-off row. onEndPage draws a per-page header from the dataset's head row: a title, the page
 * number, a TBNo_ barcode, and lines for date, department, receiver, supplier and remark.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranAUReport extends AbstractTranReport {

	public TranAUReport(HttpServletResponse resp, String paper) {
		super(resp);

		// This name follows CorpName_ in the header title that onEndPage draws.
		getTemplate().setFileName("物品入库单");
		// The margin is larger than a header without a supplier line would need. The header here
		// has one more row, a full-width remark, which the body must clear.
		getTemplate().setMarginTop(120);
		// The comparison is null-safe, so a null paper or any value other than exactly "A4"
		// selects the smaller 216 × 139 page. "A4" keeps the template's default size.
		if (!"A4".equals(paper)) {
			getTemplate().setPageHeight(139);
			getTemplate().setPageWidth(216);
		}
	}

	@Override
	public void initColumns(PrintTemplate document) {
		// The seven columns have relative widths that sum to 38. The totals row must give spans
		// that add up to seven, as 3+1+1+1+1 does.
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
		// A single cell is changed and added again for each column, so each column sets its own
		// phrase and colspan. The blank 单价 cell keeps the centre alignment set for 数量.
		PdfPCell cell = createDataCell();
		final SumRecord sum = new SumRecord(getTemplate().dataSet());
		// Only quantity and amount are totalled across the detail rows. The unit-price and remark
		// columns get empty cells.
		sum.addField("Num_", "OriAmount_");
		sum.run();

		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		// Covers 序, 物品名称 and 单位, so the quantity total lands in the fourth column.
		cell.setColspan(3);
		tableBody.addCell(cell);
		// 数量
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// 单价
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 金额
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		// For example, amounts of 10 and 2.25 give 12.25, which is printed with the "#.##"
		// pattern.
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
		// With no widths set, the three sign-off cells share the width equally. setKeepTogether
		// stops the row from breaking across pages.
		PdfPTable table = new PdfPTable(3); // 不写死列宽，按比例显示
		table.setWidthPercentage(100f); // 设置页面宽度比例
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(5);

		// 打印 and 制单 take their names from the head row's PrintUser_ and AppUser_. 审核 is left blank
		// so it can be signed by hand.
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
			// The fonts are created on each call from getChineseFont, because the header is
			// rebuilt at the end of every page.
			Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font8_t = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			// 创建一个集合用来设置每页的字头
			PdfPTable title = new PdfPTable(4);// 4列的表格
			title.getDefaultCell().setMinimumHeight(5);
			// A total width must be set before writeSelectedRows can draw the table at absolute
			// coordinates. Here it is the page width less the side margins.
			title.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// 设置列宽比
			title.setWidths(new int[] { 19, 15, 13, 2 });

			// 第一行第一列
			PdfPCell cell_middle = new PdfPCell();// 创建一个单元格
			cell_middle.setBorder(Rectangle.UNDEFINED);
			cell_middle.setPhrase(new Paragraph("AF01-A4", font8_t));
			cell_middle.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell_middle.setColspan(4);
			title.addCell(cell_middle);

			// 第二行第一列
			PdfPCell cell_title_left = new PdfPCell();
			cell_title_left.setBorder(Rectangle.UNDEFINED);
			cell_title_left.setHorizontalAlignment(Element.ALIGN_TOP);
			cell_title_left.setColspan(2);
			cell_title_left.setRowspan(2); // 占两行
			// The title spans two columns and two rows, so it also fills the left half of the row
			// that follows.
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
			// Encodes the head row's TBNo_ as a Code 128 barcode with a bar height of 12. The
			// image fills a cell that spans all four columns.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell_tmp.setImage(image);
			title.addCell(cell_tmp);

			// 第四行
			PdfPCell cell_tb_date = new PdfPCell();
			cell_tb_date.setBorder(Rectangle.UNDEFINED);
			cell_tb_date.setColspan(1);
			cell_tb_date.setPadding(1);
			// Date and department share one row, and receiver and supplier share the next. In each
			// pair the first cell takes one column and the second takes the other three.
			cell_tb_date.setPhrase(new Paragraph(String.format("日期：%s", head.getFastDate("TBDate_")), font10));
			title.addCell(cell_tb_date);

			PdfPCell cell_tb_no = new PdfPCell();
			cell_tb_no.setBorder(Rectangle.UNDEFINED);
			cell_tb_no.setColspan(3);
			cell_tb_no.setPadding(1);
			cell_tb_no.setPhrase(new Paragraph(String.format("部门：%s", head.getString("DeptName_")), font10));
			title.addCell(cell_tb_no);

			PdfPCell cell_us = new PdfPCell();
			cell_us.setBorder(Rectangle.UNDEFINED);
			cell_us.setColspan(1);
			cell_us.setPadding(1);
			cell_us.setPhrase(new Paragraph(String.format("进库人：%s", head.getString("HrName_")), font10));
			title.addCell(cell_us);

			PdfPCell cell_cu = new PdfPCell();
			cell_cu.setColspan(3);
			cell_cu.setPadding(1);
			cell_cu.setBorder(Rectangle.UNDEFINED);
			cell_cu.setPhrase(new Paragraph(String.format("供应商名称：%s", head.getString("SupName_")), font10));
			title.addCell(cell_cu);

			PdfPCell cell_re = new PdfPCell();
			// The remark takes its own full-width row. This is the extra row that the larger top
			// margin leaves room for.
			cell_re.setColspan(4);
			cell_re.setPadding(1);
			cell_re.setBorder(Rectangle.UNDEFINED);
			cell_re.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
			title.addCell(cell_re);

			// 写入页面
			title.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// Checked errors from setWidths and the image calls are rethrown unchecked, because
			// the page-event method cannot declare them.
			throw new ExceptionConverter(de);
		}
	}

}
