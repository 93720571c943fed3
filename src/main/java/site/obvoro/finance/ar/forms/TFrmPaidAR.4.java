package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.finance.ar.reports.TranARReport;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new HashMap<>();

    public IPage exportSingleAR() throws WorkingException {
        // The receipt number comes from the modify page's buffer, so the export follows the
        // receipt last opened there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = buff.getString("tbNo");
            return new ExportExcelQueue(this, FinanceServices.TAppTranAR.download)
                    .setFileName(String.format("收款单-%s", tbNo))
                    .headIn("TBNo_", tbNo)
                    .export("TFrmPaidAR.modify", "TFrmPaidAR.exportSingleAR");
        }
    }

    public IPage selectOD() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.modify", "修改");
        header.setPageTitle("选择订单");
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("查询收款客户对应销售订单进行冲账");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer the order search cannot run, so the page stops with a message;
            // the code comes from the request or from the buffer kept by earlier visits.
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String arNo = jspPage.getValue(buff, "tbNo");
            var search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.selectOD");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            var cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            var fdCusName = new StringField(search, "客户简称", "CusName").setReadonly(true);
            search.current().setValue(fdCusName.getField(), cusName);
            search.getBuffer().setValue(fdCusName.getField(), cusName);
            var fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first and last day of the current month, and the
            // status defaults to "0" (awaiting payment); search.readAll then lets request values
            // override these defaults.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            var fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            new StringField(search, "单据编号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");
            var fdStatus = new OptionField(search, "状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待收款");
            fdStatus.put("1", "已收款");
            fdStatus.put("2", "未发货");
            search.current().setValue(fdStatus.getField(), "0");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The customer code is set first, then the search fields are copied into the same row
            // for searchODBill.
            var headIn = DataRow.of("CusCode_", cusCode);
            headIn.copyValues(search.current());

            ServiceSign svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmPaidAR.appendODToAR");
            form2.addHidden("arNo", arNo);
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> html.print(
                    "<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s\"/>",
                    ds.getString("TBNo_"), ds.getDouble("Amount_")));
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "订单编号", "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "管理编号", "ManageNo_", 5);
            var col4 = new DoubleField(grid, "订单金额", "Amount_");
            var col6 = new DoubleField(grid, "出货金额", "BCAmount_");
            var col7 = new DoubleField(grid, "收款金额", "ARAmount_");
            var col5 = new StringField(grid, "备注", "Remark_", 8);
            // The grid is laid out line by line only on phones; other clients use the grid's own
            // layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5);
            }
            // The message left by appendODToAR is shown once and then cleared, so a later refresh
            // does not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage appendODToAR() {
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.selectOD");
                TranARRecord obj = new TranARRecord(this)
        ) {
            // This local array hides the items field of the class.
            var items = getRequest().getParameterValues("chkBoxName");
            var arNo = getRequest().getParameter("arNo");
            // getParameterValues returns null when no checkbox was ticked, so the message is
            // parked in the selectOD buffer and shown once by the redirected page.
            if (items == null) {
                buff.setValue("msg", "请先勾选需要导入的订单");
                return new RedirectPage(this, "TFrmPaidAR.selectOD");
            }

            DataSet ds = obj.open(arNo);
            for (var item : items) {
                // 勾选值格式为：订单编号`订单金额
                String[] arr = item.split("`");
                // Each checkbox value is "order number`order amount", built from TBNo_ and Amount_
                // in selectOD; a value with no backtick makes arr[1] throw, and a non-numeric
                // amount falls back to 0.
                String odNo = arr[0];
                double amount = Utils.strToDoubleDef(arr[1], 0);
                // Ticking an order already on the receipt adds its amount to the existing line
                // instead of appending a second line for the same ODNo_.
                if (ds.locate("ODNo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + amount);
                } else {
                    ds.append();
                    // The new line's It_ is its record number after append, so for a receipt with
                    // 3 body lines the new line gets 3 + 1 = 4.
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", "销售订单冲账" + odNo);
                    ds.setValue("Amount_", amount);
                    ds.setValue("ODNo_", odNo);
                }
            }
            // Every ticked order is written in one save call; on failure none of the lines from
            // this submission are kept, and the service message is shown after the redirect.
            ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "订单导入完成");
            }
            return new RedirectPage(this, "TFrmPaidAR.selectOD");
        }
    }

    public IPage createRB() {
        var jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
        jspPage.addScriptFile("js/layer/layer.js");
        jspPage.addScriptCode(html -> html.println("initLabel();"));

        var footer = jspPage.getFooter();
        footer.addButton("生成应收减少单", "javascript:confirmCreateRB();");

        var tbNo = getRequest().getParameter("tbNo");
        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }

        var form = jspPage.createForm();
        // The whole receipt head is copied onto the form so the form fields show the stored
        // values; tbNo and cusCode are hidden fields for the confirm step.
        form.current().copyValues(svr1.dataOut().head());
        new StringField(form, "tbNo", "tbNo").setHidden(true);
        form.current().setValue("tbNo", tbNo);
        new StringField(form, "cusCode", "cusCode").setHidden(true);
        form.current().setValue("cusCode", svr1.dataOut().head().getString("ObjCode_"));
        new DoubleField(form, "收款金额", "OriAmount_").setReadonly(true);
        new DoubleField(form, "返点比例", "Scale_").setOninput("computeAmount()");
        new DoubleField(form, "调整金额", "AdjustAmount_").setOnclick("select();");
        new StringField(form, "摘要", "AdjustSubject_");
        new StringField(form, "备注", "AdjustRemark_");
        return jspPage;
    }

    public void confirmCreateRB() throws IOException {
        ResultMessage rm = new ResultMessage();
        String cusCode = getRequest().getParameter("cusCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String tbNo = getRequest().getParameter("tbNo");
        // A missing or non-numeric amount becomes 0 and is still sent to createRB.
        double amount = Utils.strToDoubleDef(getRequest().getParameter("amount"), 0);

        DataRow headIn = new DataRow();
        // The customer code from the receipt is sent as DeptCode_, and the receipt number as
        // ManageNo_, so the new reduction slip refers back to this receipt.
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Remark_", remark);
        headIn.setValue("ManageNo_", tbNo);

        ServiceSign svr = FinanceServices.TAppTranAR.createRB.callLocal(this, headIn);
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            String rbNo = svr.dataOut().head().getString("TBNo_");
            rm.setResult(true);
            // The reply links to the modify page of the reduction slip just created.
            rm.setMessage(String.format("已生成应收减少单：<a href=\"TFrmPaidRB.modify?tbNo=%s\">%s<a>", rbNo, rbNo));
        }
        getResponse().getWriter().print(rm);
    }

    public void exportPdf() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        // On success the report is written as a PDF; on failure the service message is written as
        // a PDF instead, so the response is a PDF either way.
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AR.name())) {
            TranARReport export = new TranARReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 在缓存的收款单中附加一条新的明细数据
     *
     * @return 跳转回收款单修改页面
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // A blank receipt number in the buffer stops the request with a DataValidateException
            // before the record is opened.
            DataValidateException.stopRun("缓存出错，找不到收款单号！", "".equals(tbNo));

            try (TranARRecord obj = new TranARRecord(this)) {
                DataSet ds = obj.open(tbNo);
                ds.append();
                ds.setValue("Subject_", getRequest().getParameter("subject"));
                // A missing or non-numeric amount is stored as 0.
                ds.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));
                // On failure the message goes into the modify buffer, and the redirect to the
                // modify page runs either way.
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                }
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Always returns null; the ResultMessage is written straight to the response as the answer to
     * the page's request.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        // 接收本页传过来的数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 用缓存中的单号来读取原始数据，并复制
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            tbNo = buff.getString("tbNo");
            // An empty number in the buffer means the modify page was not opened in this session,
            // so nothing is loaded or saved.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAR.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();

        // 如果修改了客户则传递刷新标识
        boolean changeCus = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));

        // The stored receipt from download is the base, and the posted head overwrites it; the two
        // offset flags are then set again from getBoolean so they are stored as booleans.
        dataOut.head().copyValues(dataSet.head());
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));

        FieldDefs defs = new FieldDefs();
        // Only these body fields are copied from the posted rows onto the stored rows; any other
        // field keeps the value loaded by download.
        for (String code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_", "HandlingFee_", "BankAccount_", "BankNo_", "BankName_", "CRNo_", "CRIt_", "SrcNo_"))
            defs.add(code);
        // 以修改后的表为准
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));
        dataOut.head().setValue("LockOffset_", dataSet.head().getString("LockOffset_"));
        // 表身数据只能由dataOut表中的数据组成，但应只复制APP传来的字段
        dataSet.first();
        // Every posted row must match a stored row by It_; a posted row with an unknown It_ stops
        // the save, so the page cannot add body lines here, only edit existing ones.
        while (dataSet.fetch()) {
            // The amount is checked as a string before any copy, so blanks or stray characters are
            // reported with the row's It_ instead of being read as 0.
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format("序%s【收款金额】栏位必须填写数字，请检查是否有空格或其它字符！", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        // 限制总金额必须为数字格式
        if (Utils.isNotNumeric(dataOut.head().getString("OriAmount_"))) {
            rm.setMessage("总金额不为数字，请重新输入！");
            getResponse().getWriter().print(rm);
            return null;
        }
        if (Utils.isNotNumeric(dataOut.head().getString("Amount_"))) {
            rm.setMessage("原币金额不为数字，请重新输入！");
            getResponse().getWriter().print(rm);
            return null;
        }
        // 调用保存服务
        ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            if (changeCus) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }
}
