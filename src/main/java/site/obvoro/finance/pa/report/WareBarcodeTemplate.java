/*
 * Prints barcode labels as a PDF. For each record of the data set it adds the Name_ text and then
 * a Code 39 barcode of Code_ with its readable text. Font size and bar height are kept in fields,
 * so callers can change them before output runs.
 */
package site.obvoro.finance.pa.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode39;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class WareBarcodeTemplate extends PrintTemplate {
	private float fontSize;
	private float barHeight;

	public WareBarcodeTemplate() {
		super();
	
		this.setPageWidth(60);
		this.setPageHeight(40);
		this.setMarginTop(12f);
		this.setMarginBottom(0f);
		this.setMarginLeft(20f);
		this.setMarginRight(10f);
		this.setFileName("条码打印");

		fontSize = 12;
		barHeight = 48f;
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();// 获取直接内容层
		// STSong-Light with UniGB-UCS2-H is an unembedded CJK font, so Chinese names render.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);
		DataSet dataSet = this.dataSet();
		dataSet.first();
		// Each fetched record adds one name paragraph and then one barcode image, in that order.
		while (dataSet.fetch()) {
			Paragraph paragraph1 = new Paragraph(dataSet.getString("Name_"), f10);
			paragraph1.setAlignment(Element.ALIGN_LEFT);
			document.add(paragraph1);

			Barcode39 code39 = new Barcode39();
			code39.setBarHeight(barHeight);
			String code = dataSet.getString("Code_");
			code39.setCode(code);
			// 0.68 sets the narrow bar width; the height comes from barHeight, 48 unless changed.
			code39.setX(0.68f);
			code39.setTextAlignment(0);
			document.add(code39.createImageWithBarcode(cb, null, null));
		}
	}

	public float getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(float barHeight) {
		this.barHeight = barHeight;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
}
