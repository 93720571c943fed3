/*
 * Spring prototype-scoped form that turns a saved report query into a PDF profit preview. Each
 * export method reads the service name, export key and optional title from the request. It loads
 * the JSON input from the current user's export buffer and runs the named service locally. It then
 * stamps the result head with the query date, company title, printing user and print date, and
 * streams an A4 layout to the response. The two export methods differ only in which report class
 * renders the output, and a failed service call is written out as a PDF holding just its message.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.ui.CustomForm;

@Component
@Scope("prototype")
public class FrmProfitDayReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // No page is returned, so the export methods are the only way this form produces output.
        return null;
    }

    /*
     * 利润预览
     */
    public void exportProfitDay01_A4() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String reportRptHead = getRequest().getParameter("reportRptHead");//打印抬头

        DataSet dataIn = new DataSet();
        // The buffer key joins the export-key kind, the current user code and the request's
        // exportKey, so the data must have been stored by the same user; try-with-resources closes
        // the buffer once the JSON is read.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        // The date is taken from the input head before the call so that it can be copied onto the
        // output head, which the report prints.
        String tbDate = dataIn.head().getFastDate("TBDate_").getDate();
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("TBDate_", tbDate);
            // An empty reportRptHead parameter falls back to the company name from ReportOptions;
            // otherwise the caller's title is printed as CorpName_.
            if (Utils.isEmpty(reportRptHead)) {
                ReportOptions app = new ReportOptions(this);
                dataOut.head().setValue("CorpName_", app.getCorpName());
            } else {
                dataOut.head().setValue("CorpName_", reportRptHead);
            }
            dataOut.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataOut.head().setValue("PrintDate_", new FastDate());
            ProfitDay01_A4_Report export = new ProfitDay01_A4_Report(this.getResponse());
            export.export(dataOut);
        } else {
            // A failed call still gets a PDF response, but it holds only the service message
            // instead of the report.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /*
     * 利润预览
     */
    public void exportProfitDay02_A4() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String reportRptHead = getRequest().getParameter("reportRptHead");//打印抬头

        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        // Same flow as exportProfitDay01_A4; only the report class used on success differs.
        String tbDate = dataIn.head().getFastDate("TBDate_").getDate();
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("TBDate_", tbDate);
            if (Utils.isEmpty(reportRptHead)) {
                ReportOptions app = new ReportOptions(this);
                dataOut.head().setValue("CorpName_", app.getCorpName());
            } else {
                dataOut.head().setValue("CorpName_", reportRptHead);
            }
            dataOut.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataOut.head().setValue("PrintDate_", new FastDate());
            // This layout class is the only difference from the first export method.
            ProfitDay02_A4_Report export = new ProfitDay02_A4_Report(this.getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
