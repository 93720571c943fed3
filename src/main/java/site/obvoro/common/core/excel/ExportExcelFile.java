package site.obvoro.common.core.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.UUID;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.Templates;
import jxl.Workbook;
import jxl.write.WritableWorkbook;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.WorkingException;

/**
 * Writes an excel template's sheet as a file into the storage, for a download link.
 */
public class ExportExcelFile {
    private final AbstractForm form;
    private final ExcelTemplate template;

    public ExportExcelFile(AbstractForm form, String templateId) {
        this.form = form;
        // The template is looked up once. Changes made through getTemplate() before write() go
        // into the file.
        this.template = Templates.find(templateId, ExcelTemplate.class, form);
    }

    public ExcelTemplate getTemplate() {
        return template;
    }

    /** Stores the file; returns its object (corp/export/uuid/name.xls). */
    public String write() throws WorkingException {
        // A null or empty template file name becomes "export", which also names the sheet.
        String name = template.getFileName() == null || template.getFileName().isEmpty() ? "export"
                : template.getFileName();
        // The random UUID keeps two exports of the same name apart. For example, corp A1 and name
        // stock give A1/export/<uuid>/stock.xls.
        String object = String.format("%s/export/%s/%s.xls", form.getCorpNo(), UUID.randomUUID(), name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WritableWorkbook book = Workbook.createWorkbook(out);
            template.output(book.createSheet(name, 0));
            book.write();
            book.close();
            ObvoroOss.save(object, new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
            // Any failure, whether in building the sheet or in storing it, surfaces as one
            // WorkingException carrying the cause's message.
            throw new WorkingException("导出失败：" + e.getMessage());
        }
        return object;
    }

    /** The address of the stored file; the local storage keeps files, so the expiry is not enforced. */
    public static String buildUrl(String object, Date expire) {
        return ObvoroOss.host() + "/" + object;
    }
}
