// Replacement for the outside framework's cn.cerc.mis.excel.input.ImportExcel: reads an uploaded .xls file
// (commons-fileupload, jxl) into a data set by the columns of an excel template, and sends the empty template.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.ExportExcel;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.Templates;
import jxl.Cell;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.WriteException;

/**
 * After init, dataSet's head holds the form fields of the request and each record one uploaded file
 * (_FieldName_, _FileName_, _FileSize_).
 */
public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DataSet dataSet = new DataSet();
    private final List<FileItem> files = new ArrayList<>();
    private String templateId;
    private ExcelTemplate template;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = null;
    }

    /** The template named by the id (a bean of the running Spring context). */
    public ExcelTemplate getTemplate() {
        if (template == null)
            template = Templates.find(templateId, ExcelTemplate.class, null);
        return template;
    }

    /** Reads the request: its form fields into the head, its non-empty uploaded files as records. */
    public void init() throws FileUploadException, IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
            return;
        }
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (item.isFormField())
                dataSet.head().setValue(item.getFieldName(), item.getString("UTF-8"));
            else if (item.getSize() > 0) {
                dataSet.append();
                dataSet.setValue("_FieldName_", item.getFieldName());
                dataSet.setValue("_FileName_", item.getName());
                dataSet.setValue("_FileSize_", item.getSize());
                files.add(item);
            }
        }
        dataSet.first();
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** Sends the template as an .xls file holding only the captions row. */
    public void exportTemplate() throws IOException, WriteException {
        ExportExcel.write(response, getTemplate());
    }

    /**
     * Reads the first sheet of the uploaded file of the record: row 1 holds the captions, each further row
     * becomes a record with the template's columns in order (numbers as double, dates as yyyy-MM-dd).
     */
    public DataSet readFileData(DataRow file) throws IOException, BiffException, ColumnValidateException {
        FileItem item = files.get(dataSet.records().indexOf(file));
        List<Column> columns = getTemplate().getColumns();
        DataSet result = new DataSet();
        Workbook book;
        try (InputStream in = item.getInputStream()) {
            book = Workbook.getWorkbook(in);
        }
        try {
            Sheet sheet = book.getSheet(0);
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                boolean empty = true;
                for (Cell cell : cells)
                    empty = empty && cell.getContents().trim().isEmpty();
                if (empty)
                    continue;
                result.append();
                for (int col = 0; col < columns.size(); col++) {
                    Cell cell = col < cells.length ? cells[col] : null;
                    result.setValue(columns.get(col).getCode(), read(columns.get(col), cell, row + 1, col));
                }
            }
        } finally {
            book.close();
        }
        result.first();
        return result;
    }

    private Object read(Column column, Cell cell, int row, int col) throws ColumnValidateException {
        String text = cell == null ? "" : cell.getContents().trim();
        if (column instanceof NumberColumn) {
            if (cell instanceof NumberCell number)
                return number.getValue();
            try {
                return text.isEmpty() ? 0d : Double.parseDouble(text.replace(",", ""));
            } catch (NumberFormatException e) {
                throw new ColumnValidateException(String.format("%s 不是数字：%s", column.getName(), text), row, col);
            }
        }
        if (column instanceof DateColumn) {
            if (cell instanceof DateCell date) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format.format(date.getDate());
            }
            try {
                return text.isEmpty() ? "" : new FastDate(text).getDate();
            } catch (RuntimeException e) {
                throw new ColumnValidateException(String.format("%s 不是日期：%s", column.getName(), text), row, col);
            }
        }
        return text;
    }
}
