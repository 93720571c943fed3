package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.custom.MoneyConvertToChinese;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ar.reports.HeaderFooterAR;
import site.obvoro.finance.ar.reports.TranARArrearsVoucher;
import site.obvoro.finance.ar.reports.TranARTemplate;
import site.obvoro.finance.ar.reports.TranCheckARTBDetailReport;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    public IPage exportCheckAR() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR");
    }

    public IPage exportCheckAR_new() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportCheckAR_new");
    }

    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        ExportPdf export = new ExportPdf(this, this.getResponse());
        String[] cusCodes = getRequest().getParameterValues("cusCodes");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCheckAR.checkARNew"})) {
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", "请先勾需要打印的应收明细！");
                return new RedirectPage(this, "TFrmCheckAR.checkARNew?submit=true");
            }
        }
        List<DataSet> list = new ArrayList<>();
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions options = new ReportOptions(this);
        for (String cusCode : cusCodes) {
            DataSet dataSet = new DataSet();
            String[] arr = cusCode.split("`");
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("CusCode_", arr[0]);
            headIn.setValue("TBDate_From", arr[1]);
            headIn.setValue("TBDate_To", arr[2]);
            headIn.setValue("TB_", TBType.AR.name());
            headIn.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
            }
            dataSet.head().setValue("CusCode_", arr[0]);
            dataSet.head().setValue("ShortName_",
                    cusList.getOrDefault(CusInfoEntity::getShortName_, arr[0]));
            dataSet.head().setValue("Date_From", arr[1]);
            dataSet.head().setValue("Date_To", arr[2]);
            dataSet.head().setValue("CorpName_", options.getCorpName());
            dataSet.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataSet.appendDataSet(svr.dataOut());
            list.add(dataSet);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        TranARTemplate template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
        return null;
    }

    public void batchPrintCusDetailPDF() throws DocumentException, IOException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        String type = getRequest().getParameter("type");
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }
        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        ExportPdf export = new ExportPdf(this, this.getResponse());

        List<DataSet> list = new ArrayList<>();
        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");
            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                export.export(svr2.message());
            }

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            dataSet.head().setValue("ShortName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataSet.head().setValue("Date_From", beginDate);
            dataSet.head().setValue("Date_To", endDate);
            dataSet.head().setValue("CorpName_", app.getCorpName());
            dataSet.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            dataSet.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataSet.appendDataSet(svr2.dataOut());
            list.add(dataSet);
        }

        export.setTemplateId("TFrmCheckAR.printPDF");
        TranARTemplate template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType(type);
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    public void batchPrintCusArrearsVoucher()
            throws DocumentException, IOException, CusNotFindException, WorkingException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String ymFrom = getRequest().getParameter("ymFrom");
        String beginDate = new FastDate().toMonthBof().getDate();
        if (!Utils.isEmpty(ymFrom)) {
            beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        }
        String ymTo = getRequest().getParameter("ymTo");
        String endDate = new FastDate().toMonthEof().getDate();
        if (!Utils.isEmpty(ymTo)) {
            endDate = new Datetime(ymTo).toMonthEof().getDate();
        }
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        List<DataSet> list = new ArrayList<>();
        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("Code_");
            LocalService svr2 = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr2.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", beginDate);
            head.setValue("TBDate_To", endDate);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr2.exec()) {
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr2.message());
            }
            DataSet data = svr2.dataOut();
            // 查询最后一条合计数据
            data.last();
            double total = data.getDouble("Amount3");
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("CusCode_", cusCode);
            dataSet.head().setValue("ShortName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataSet.head().setValue("Date_From", beginDate);
            dataSet.head().setValue("Date_To", endDate);
            dataSet.head().setValue("CorpName_",
                    cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode))
                            .getContact_());
            dataSet.head().setValue("Mobile_",
                    cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode))
                            .getMobile_());
            dataSet.head().setValue("Total", total);
            dataSet.head().setValue("ChineseTotal", MoneyConvertToChinese.convert(total));
            dataSet.appendDataSet(data);
            list.add(dataSet);
        }
        TranARArrearsVoucher export = new TranARArrearsVoucher(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    public void printDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ExportPdf export = new ExportPdf(this, this.getResponse());
        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        List<DataSet> list = new ArrayList<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCheckAR.showDetail"})) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String dateFrom = jspPage.getValue(buff, "dateFrom");
            String dateTo = jspPage.getValue(buff, "dateTo");
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateFrom", dateFrom);
                buff.setValue("dateTo", dateTo);
            }

            DataSet dataOut = new DataSet();
            LocalService svr = new LocalService(this, FinanceServices.TAppCusBook.get_custrade_history.id());
            DataRow head = svr.dataIn().head();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("TB_", TBType.AR.name());
            head.setValue("AdjAmountTag", true);
            if (!svr.exec()) {
                export.export(svr.message());
            }
            dataOut.head().setValue("CusCode_", cusCode);
            dataOut.head().setValue("ShortName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.head().setValue("Date_From", dateFrom);
            dataOut.head().setValue("Date_To", dateTo);
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("FootRemark_", app.GetReportCheckARFoot());
            dataOut.head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
            dataOut.appendDataSet(svr.dataOut());
            list.add(dataOut);
        }
        export.setTemplateId("TFrmCheckAR.printPDF");
        TranARTemplate template = (TranARTemplate) export.getTemplate();
        template.setList(list);
        template.setType("Detail");
        template.setHeaderFooter(new HeaderFooterAR(template));
        export.export();
    }

    public void printTBDetailPDF() throws DocumentException, IOException, ServiceExecuteException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        String cusCode = getRequest().getParameter("cusCode");
        String showManageNo = getRequest().getParameter("showManageNo");
        // 定制打印开关
        String customization = getRequest().getParameter("customization");

        DataSet dataIn = new DataSet();
        String dateFrom;
        String dateTo;
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, this.getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            if (!"true".equals(showManageNo)) {
                dataIn.head().setValue("Print_", true);
            }
            dateFrom = dataIn.head().getString("TBDate_From");
            dateTo = dataIn.head().getString("TBDate_To");
        }
        dataIn.head().setValue("isExportPrintTBDetail", true);
        dataIn.head().setValue("customerPrint", "224023".equals(this.getCorpNo()));
        // 查询客户对帐明细
        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
            return;
        }

        // 定制：相同工单号的金额合并到首条记录，其余记录仍保留并清空金额
        int sum = -1;
        DataSet dataOut = svr.dataOut();
        List<DataRow> records = null;
        Map<String, DataRow> daMap = null;
        if ("true".equals(customization)) {
            records = dataOut.records();
            daMap = new HashMap<>();
        }

        while (dataOut.fetch()) {
            sum++;
            if (TBType.AR.name().equals(dataOut.getString("TB_"))) {
                dataOut.delete();
                continue;
            }

            if ("true".equals(customization)) {
                DataRow dataRow = records.get(sum);
                String manageNo = dataRow.getString("ManageNo_");
                // 有的时候有些单身就是不写工单号的,故需要去掉(不一定要写工单号)
                if (daMap.containsKey(manageNo) && !Utils.isEmpty(manageNo)) {
                    DataRow dataRow2 = daMap.get(manageNo);
                    dataRow2.setValue("OriUP_", dataRow2.getDouble("OriUP_") + dataRow.getDouble("OriUP_"));
                    dataRow2.setValue("OriAmount_",
                            dataRow2.getDouble("OriAmount_") + dataRow.getDouble("OriAmount_"));
                    dataRow.setValue("OriUP_", "");
                    dataRow.setValue("OriAmount_", "");
                    dataRow.setValue("ShowNull", "true");
                } else {
                    daMap.put(manageNo, dataRow);
                }
            }
        }

        // 查询客户
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        ReportOptions app = new ReportOptions(this);
        // 导出PDF
        TranCheckARTBDetailReport export = new TranCheckARTBDetailReport(this.getResponse());
        export.setShowManageNo("true".equals(showManageNo));
        dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
        dataOut.head().setValue("CusCode_", cusCode);
        dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        dataOut.head().setValue("CorpName_", app.getCorpName());
        dataOut.head().setValue("Date_From", dateFrom);
        dataOut.head().setValue("Date_To", dateTo);
        dataOut.head().setValue("CorpNo_", this.getCorpNo());
        export.export(dataOut);
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmSendPrint"})) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("lastUrl", "TFrmCheckAR");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
            buff.setValue("ymFrom", getRequest().getParameter("YMFrom"));
            buff.setValue("ymTo", getRequest().getParameter("YMTo"));
            buff.setValue("tb", "");
            JSONObject params = new JSONObject();
            params.element("service", getRequest().getParameter("service"));
            params.element("exportKey", getRequest().getParameter("key"));
            params.element("YMFrom", getRequest().getParameter("YMFrom"));
            params.element("YMTo", getRequest().getParameter("YMTo"));
            params.element("type", getRequest().getParameter("type"));
            params.element(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.element("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 返点优惠券余额查询
    public IPage searchCusCoupon() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("返点剩余查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户返点优惠券剩余金额");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCheckAR.searchCusCoupon")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.searchCusCoupon");

            StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            CodeNameField fdCusCode = new CodeNameField(search, "客户简称", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog(), "true");

            CodeNameField fdSalesCode = new CodeNameField(search, "主责业务", "SalesCode_");
            fdSalesCode.setPlaceholder("请点击获取主责业务");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = TradeServices.SvrCoupon.searchCusCoupon.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "ShortName_");
            col1.setShortName("");

            UserField col2 = new UserField(grid, "责任业务", "SalesCode_", "SalesName_");

            DoubleField col3 = new DoubleField(grid, "返点剩余", "CouponAmount_");
            col3.createUrl((ds, url) -> {
                url.setSite("TFrmCheckAR.couponDetail");
                url.putParam("cusCode", ds.getString("CusCode_"));
            });

            DoubleField col4 = new DoubleField(grid, "应收账款", "EndAmount_");

            // 手机模式下布局
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }

        return jspPage;
    }

}
