package site.obvoro.finance.ap.forms;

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
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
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
import site.obvoro.common.admin.options.corp.EnableVerifyCodePay;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ap.reports.TranAPReport;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new HashMap<String, DataRow>();

    // 作废付款单
    public IPage updateStatus3() {
        // The message is written into the modify page's buffer so the redirected page can show it
        // once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = FinanceServices.TAppTranAP.directUpdateStatus.callLocal(this, DataRow.of("TBNo_", tbNo));
            buff.setValue("msg", svr.isFail() ? svr.dataOut().message() : "单据作废成功！");
            return new RedirectPage(this, "TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    // 发起付款申请
    public IPage payAP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "单号为空，请重新进入该页面！");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
            if (!ps.isFinish()) {
                buff.setValue("msg", "您没有付款权限");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            String password = jspPage.getValue(buff, "password");
            if (Utils.isEmpty(password)) {
                buff.setValue("msg", "密码不允许为空！");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            String bankName = jspPage.getValue(buff, "bankName");
            // The bank record is looked up by name before the payment request, both to reject an
            // unknown bank and to read its payment settings below.
            ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, new DataRow().setValue("Name_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            // 验证码
            String phone = jspPage.getValue(buff, "phone");
            // Both verify-code checks only apply when the company option is on; with it off, phone
            // and code are neither checked nor sent.
            if (EnableVerifyCodePay.isOn(this) && phone.length() != 11) {
                buff.setValue("msg", "银行预留手机号为无效手机号，请选择其他付款方式!");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }
            String code = jspPage.getValue(buff, "code");
            if (EnableVerifyCodePay.isOn(this) && Utils.isEmpty(code)) {
                buff.setValue("msg", "验证码不允许为空!");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }
            
            DataSet dataOut = svr.dataOut();
            // Only banks marked Automatic_ = "1" with a non-zero DealType_ go through the online
            // payment call; for any other bank the page reports success without submitting
            // anything.
            boolean needPassword = "1".equals(dataOut.getString("Automatic_")) && dataOut.getInt("DealType_") != 0;
            if (!needPassword) {
                buff.setValue("msg", "付款成功");
                return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
            }

            ServiceSign paySvr = null;
            if (EnableVerifyCodePay.isOn(this)) {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this, DataRow.of("TBNo_", tbNo, "pwd", password, "phone", phone, "code", code));
            } else {
                paySvr = FinanceServices.TAppTranAP.payAP.callLocal(this, DataRow.of("TBNo_", tbNo, "pwd", password));
            }
            if (paySvr.isFail()) {
                buff.setValue("msg", String.format("%s 付款申请提交失败， %s", tbNo, paySvr.message()));
            } else {
                buff.setValue("msg", String.format("%s 付款申请提交成功，请等待银行信息返回!", tbNo));
            }
            return new RedirectPage().setUrl("TFrmPaidAP.modify").put("tbNo", tbNo);
        }
    }

    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置左边按钮
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.modify", "修改");
        header.setPageTitle("选择订单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sectionHelp = new UISheetHelp(toolbar);
        sectionHelp.addLine("查询付款供应商对应采购订单进行冲账");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            String arNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAP.selectDA");

            // 供应商
            BatchCache<SupInfoEntity> cusList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = cusList.getOrDefault(SupInfoEntity::getShortName_, supCode);
            AbstractField fdSupName = new StringField(search, "供应商简称", "SupName").setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);

            // 日期范围
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            // 其它条件
            new StringField(search, "单据编号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");

            // 状态选择
            OptionField fdStatus = new OptionField(search, "状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待付款");
            fdStatus.put("1", "已付款");
            fdStatus.put("2", "未入库");
            // The status filter defaults to unpaid orders ("0").
            search.current().setValue(fdStatus.getField(), "0");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            DataRow headIn = DataRow.of("SupCode_", supCode);
            // Search fields are copied over the supplier code row, so the service receives the
            // supplier plus the date range, numbers and status.
            headIn.copyValues(search.current());

            ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("TFrmPaidAP.appendDAToAP");
            form1.addHidden("apNo", arNo);
            form1.setId("form2");

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value packs four fields with backticks; appendDAToAP splits on the same
            // character and relies on this order.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkBoxName\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("TBNo_"),
                        record.getDouble("Amount_"),
                        record.getDouble("NotPayAmount_"),
                        record.getString("ManageNo_"));
            });
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "采购单号", "TBNo_");
            col1.setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            // For these two company numbers, ManageNo_ holds the prepay ratio used in
            // appendDAToAP, so the column is titled accordingly.
            String fieldName = "212011".equals(getCorpNo()) || "212016".equals(getCorpNo()) ? "预付方式" : "管理编号";
            var col3 = new StringField(grid, fieldName, "ManageNo_", 5);
            var col4 = new DoubleField(grid, "订单金额", "Amount_");
            var col6 = new DoubleField(grid, "入库金额", "ABAmount_");
            var col7 = new DoubleField(grid, "付款金额", "APAmount_");
            var col8 = new DoubleField(grid, "未付金额", "NotPayAmount_");
            var col5 = new StringField(grid, "备注", "Remark_", 8);

            // 配置表格显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col5);
            }

            // A message left by appendDAToAP is shown once and then cleared so it does not
            // reappear on the next search.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage appendDAToAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.selectDA");
                TranAPRecord obj = new TranAPRecord(this);) {
            String[] items = getRequest().getParameterValues("chkBoxName");
            String apNo = getRequest().getParameter("apNo");
            // The browser omits chkBoxName entirely when nothing is ticked, so the array is null
            // rather than empty.
            if (items == null) {
                buff.setValue("msg", "请先勾选需要导入的订单");
                return new RedirectPage(this, "TFrmPaidAP.selectDA");
            }
            // 表体正常以服务返回为准，此处只对同DA单号不进行重复添加
            DataSet ds = obj.open(apNo);
            boolean is212011 = "212011".equals(getCorpNo()) || "212016".equals(getCorpNo());
            for (String item : items) {
                // Each checkbox value is built in selectDA as "TBNo`Amount`NotPayAmount`ManageNo",
                // so index 0 is the order number, 1 the order amount, 2 the unpaid amount and 3
                // the ManageNo_ text read here as a prepay ratio. A non-numeric amount falls back
                // to 0 rather than failing.
                String[] arr = item.split("`");
                String odNo = arr[0]; // 单号
                double daAmount = Utils.strToDoubleDef(arr[1], 0); // 总金额
                double notPayAmount = Utils.strToDoubleDef(arr[2], 0); // 未付款金额
                // 若存在预付金比例，取按订单预付的比例折算
                double payType = 1;
                if (arr.length > 3) {
                    payType = Utils.strToDoubleDef(arr[3], 0);
                }
                // 若比例大于1或为0，默认还是按100%计算
                if (payType > 1 || payType <= 0) {
                    payType = 1;
                }
                double amount = notPayAmount;
                // The split only applies while nothing has been paid on the order (unpaid equals
                // order amount). For example, an order of 1000 with ratio 0.3 adds 300, and once
                // part is paid the remaining unpaid amount is added in full.
                if (is212011 && daAmount == notPayAmount) {
                    // 这里金额都根据预付方式进行折分
                    amount = notPayAmount * payType;
                }

                // Selecting an order already on the bill adds to its existing line instead of
                // appending a duplicate DANo_ line; selecting it again therefore increases that
                // line's amount.
                if (ds.locate("DANo_", odNo)) {
                    ds.edit();
                    ds.setValue("Amount_", ds.getDouble("Amount_") + amount);
                } else {
                    ds.append();
                    // The new line number is the dataset's current record number, which assumes
                    // existing It_ values run 1..n without gaps.
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Subject_", "采购订单冲账" + odNo);
                    ds.setValue("Amount_", amount);
                    ds.setValue("DANo_", odNo);
                }
            }

            // The whole bill, head and all lines, is saved in one call, so a failure leaves none
            // of the selected orders added.
            ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "订单导入完成");
            }
            return new RedirectPage(this, "TFrmPaidAP.selectDA");
        }
    }

    // 导出 pdf
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppTranAR.GetReportData1.id());
        // The report data comes from the receivables service, with TB_ set to AP to select
        // payables data. On failure, a PDF carrying the error message is returned instead.
        if (svr.exec("TBNo_", tbNo, "TB_", TBType.AP.name())) {
            TranAPReport export = new TranAPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        // 生成ap表数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            tbNo = buff.getString("tbNo");
            // The bill number comes from the modify page's buffer, not the request, so saving
            // depends on the modify page having been opened in this session.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        final LocalService svr1 = new LocalService(this, FinanceServices.TAppTranAP.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        final DataSet dataOut = svr1.dataOut();
        // 判断供应商是否改变
        boolean changeSup = !dataSet.head().getString("ObjCode_").equals(dataOut.head().getString("ObjCode_"));

        dataOut.head().copyValues(dataSet.head());
        // These flags are set again as booleans after the bulk copy so that whatever form the JSON
        // carries is normalised to true/false.
        dataOut.head().setValue("Offset_", dataSet.head().getBoolean("Offset_"));
        dataOut.head().setValue("OffsetStatus_", dataSet.head().getBoolean("OffsetStatus_"));

        // Only these body columns are taken from the client; any other field in an incoming line
        // keeps the stored value.
        var defs = new FieldDefs();
        for (var code : Arrays.asList("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "Amount_", "CPNo_", "CPIt_",
                "BankAccount_", "BankNo_", "BankName_", "SrcNo_")) {
            defs.add(code);
        }

        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));

        // 从前找到后，更新金额
        dataSet.first();
        while (dataSet.fetch()) {
            // Amounts are validated before any line is merged, and the first bad line stops the
            // save with its It_ in the message.
            if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                rm.setMessage(String.format("序%s【付款金额】栏位必须填写数字，请检查是否有空格或其它字符！", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // Lines are matched by It_ to existing stored lines; the client can only edit lines
            // that already exist, never add new ones here.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        // The merged stored dataset is saved, not the client's, so server-side fields and lines
        // the client did not send are preserved.
        ServiceSign svr = FinanceServices.TAppTranAP.save.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            if (changeSup) {
                rm.setData("reload");
            }
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 参数接收
        String subject = getRequest().getParameter("subject");
        String amount = getRequest().getParameter("amount");
        // 缓存接收
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));
            // An invalid amount is reported through the buffer and redirect, while a failing
            // service call is thrown as an exception instead.
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额不为数字，请重新输入！");
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
            }

            ServiceSign svr = FinanceServices.TAppTranAP.tranBappend.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "subject", subject, "amount", amount));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s", tbNo));
        }
    }
}
