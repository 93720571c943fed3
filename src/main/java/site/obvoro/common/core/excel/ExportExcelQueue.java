package site.obvoro.common.core.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.ExportExcel;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.excel.output.Templates;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;

/**
 * Exports a page's data as an Excel file into the response. The data comes from the service when
 * one is given (called with setDataIn or the headIn values), or the service and exportKey that the
 * page's export link carries (the search input kept by ServiceSign.getExportKey()), otherwise from the data
 * set that the page kept in the user's buffer (value exportDataOut); with a download service, the
 * documents of that data are downloaded one by one (see setDownloadService). The sheet follows the excel
 * template of the given id, or lists every field of the data when there is no such template.
 */
public class ExportExcelQueue {
    private final AbstractForm form;
    private ServiceSign service;
    private ServiceSign download;
    private DataSet dataIn;
    private final Map<String, Object> headIn = new LinkedHashMap<>();
    private String fileName;

    public ExportExcelQueue(AbstractForm form) {
        this.form = form;
    }

    public ExportExcelQueue(AbstractForm form, ServiceSign service) {
        this.form = form;
        this.service = service;
    }

    /** The service that downloads one document (TBNo_): the export holds each document of the data in turn. */
    public ExportExcelQueue setDownloadService(ServiceSign download) {
        this.download = download;
        return this;
    }

    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    public ExportExcelQueue headIn(String field, Object value) {
        headIn.put(field, value);
        return this;
    }

    public ExportExcelQueue setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** backUrl: the page the data belongs to; templateId: the excel template. */
    public IPage export(String backUrl, String templateId) throws WorkingException {
        // With a download service, the loaded rows are only the list of documents, and each row's
        // TBNo_ is then fetched in full.
        DataSet data = download != null ? loadDocuments(loadData(backUrl)) : loadData(backUrl);
        ExcelTemplate template;
        try {
            // An IllegalArgumentException from Templates.find is taken to mean there is no
            // template of that id. The sheet then lists every field, using its name as caption and
            // a width of 10.
            template = Templates.find(templateId, ExcelTemplate.class, form);
        } catch (IllegalArgumentException e) {
            template = new ExcelTemplate();
            for (String field : data.fields().names())
                template.addColumn(new StringColumn(field, field, 10));
        }
        template.setDataSet(data);
        // The file name comes from setFileName first, then the template's own name, then the
        // template id.
        if (fileName != null)
            template.setFileName(fileName);
        else if (template.getFileName() == null || template.getFileName().isEmpty())
            template.setFileName(templateId);
        try {
            // The file is written straight into the response, so export returns no page.
            ExportExcel.write(form.getResponse(), template);
        } catch (Exception e) {
            throw new WorkingException("导出失败：" + e.getMessage());
        }
        return null;
    }

    /** As export(backUrl, templateId); the detail template is used when the page has one. */
    public IPage export(String backUrl, String pageId, String templateId) throws WorkingException {
        return export(backUrl, templateId);
    }

    /** The lines of each listed document as the download service gives them, each with its document's head (where the line has no value). */
    private DataSet loadDocuments(DataSet list) throws WorkingException {
        DataSet result = new DataSet();
        for (DataRow row : list) {
            // Each document is a separate call, and one failing call stops the whole export.
            ServiceSign svr = download.callLocal(form, DataRow.of("TBNo_", row.getString("TBNo_")));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataRow head = svr.dataOut().head();
            for (DataRow line : svr.dataOut()) {
                // Line values are copied over the head, so a field present in both keeps the
                // line's value. Head fields for which the line has no value are filled in
                // afterwards.
                DataRow out = result.append().current().copyValues(head).copyValues(line);
                head.items().forEach((field, value) -> {
                    if (!line.hasValue(field))
                        out.setValue(field, value);
                });
            }
        }
        return result;
    }

    private DataSet loadData(String backUrl) throws WorkingException {
        if (service != null) {
            DataSet in = dataIn != null ? dataIn : new DataSet();
            // headIn values are set on the input's head after dataIn, so they win over the same
            // fields in it.
            headIn.forEach((k, v) -> in.head().setValue(k, v));
            ServiceSign svr = service.callLocal(form, in);
            if (svr.isFail())
                throw new WorkingException(svr.message());
            return svr.dataOut();
        }
        String serviceId = form.getRequest().getParameter("service"), key = form.getRequest().getParameter("exportKey");
        if (serviceId != null && !serviceId.isEmpty() && key != null && !key.isEmpty()) {
            // the export link of a search: run its service again with the input kept under exportKey
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), key)) {
                String json = buff.getString("data");
                // The saved search input replaces any dataIn. A missing or empty entry runs the
                // service with an empty input.
                dataIn = json == null || json.isEmpty() ? new DataSet() : new DataSet().setJson(json);
            }
            service = new ServiceSign(serviceId);
            // service is now set, so this call takes the first branch and does not recurse again.
            return loadData(backUrl);
        }
        // The buffer key is the page without its query string. For example, FrmStock?page=2 reads
        // the entry of FrmStock.
        String page = backUrl.contains("?") ? backUrl.substring(0, backUrl.indexOf('?')) : backUrl;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), page)) {
            String json = buff.getString("exportDataOut");
            // A page that saved nothing exports an empty sheet.
            return json == null || json.isEmpty() ? new DataSet() : new DataSet().setJson(json);
        }
    }
}
