// Replacement for the outside framework's cn.cerc.mis.print.ExportPdf: writes a PDF (iText 5) to the HTTP response,
// either a template's report or a plain message.
package cn.cerc.mis.print;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.excel.output.Templates;

public class ExportPdf {
    private final IHandle owner;
    private final HttpServletResponse response;
    private String templateId;
    private PrintTemplate template;

    public ExportPdf(IHandle owner, HttpServletResponse response) {
        this.owner = owner;
        this.response = response;
    }

    /** Chooses the template by id (see Templates.find); getTemplate then returns a new one of it. */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = null;
    }

    public PrintTemplate getTemplate() {
        if (template == null)
            template = templateId == null ? new PrintTemplate() : Templates.find(templateId, PrintTemplate.class, owner);
        return template;
    }

    /** Writes the template's report: its page size and margins, its header/footer events, its output. */
    public void export() throws DocumentException, IOException {
        PrintTemplate tpl = getTemplate();
        Rectangle size = new Rectangle(Utilities.millimetersToPoints(tpl.getPageWidth()),
                Utilities.millimetersToPoints(tpl.getPageHeight()));
        Document document = new Document(size, tpl.getMarginLeft(), tpl.getMarginRight(), tpl.getMarginTop(),
                tpl.getMarginBottom());
        PdfWriter writer = open(document, tpl.getFileName());
        if (tpl.getHeaderFooter() != null)
            writer.setPageEvent(tpl.getHeaderFooter());
        document.open();
        tpl.output(document, writer);
        document.close();
    }

    /** Writes an A4 page holding only the message (an error, mostly). */
    public void export(String message) throws DocumentException, IOException {
        Document document = new Document(PageSize.A4);
        open(document, "message");
        document.open();
        BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message == null ? "" : message, new Font(font, 12, Font.NORMAL)));
        document.close();
    }

    private PdfWriter open(Document document, String fileName) throws DocumentException, IOException {
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(fileName + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));
        return PdfWriter.getInstance(document, response.getOutputStream());
    }
}
