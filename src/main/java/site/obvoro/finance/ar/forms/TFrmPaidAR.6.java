package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.ARDetailSummary;
import site.obvoro.common.admin.options.corp.EnableAPCashOffset;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.finance.ARAPSearchCondition;

@Component
@Scope("prototype")
@Webform(module = "FrmCashManage", group = MenuGroupEnum.日常操作, name = "收款单")
@Permission("acc.ar.manage")
@LastModified(name = "张三", date = "2024-04-29", main = "张三")
public class TFrmPaidAR extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    // 新增收款单
    public IPage appendSave() throws CusNotFindException, WorkingException, DataValidateException {
        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String cardNo = getRequest().getParameter("cardNo");
        String bankName = getRequest().getParameter("bankName");
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        String oriAmount = getRequest().getParameter("oriAmount");
        String subject = getRequest().getParameter("subject");
        String offset = getRequest().getParameter("offset");

        String salesCode = getRequest().getParameter("salesCode");
        String accCode = getRequest().getParameter("accCode");
        String remark = getRequest().getParameter("remark");
        String salesMode = getRequest().getParameter("salesMode");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");
        String offsetStatus = getRequest().getParameter("OffsetStatus_");

        // The buffer key "TFrmPaidAR.append" is shared with selectCR, which reads the stashed
        // "formData", "tbNo" and "msg" from the same per-user buffer. Both resources are closed on
        // every return path.
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            // 检查收款日期是否正确
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            // Blank dates were already replaced with today. This check only tests the shape
            // yyyy-MM-dd, so a value like 2024-13-45 still passes.
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的收款日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", tbDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // 检查应收日期是否正确
            if (dueDate == null || "".equals(dueDate)) {
                dueDate = new FastDate().toString();
            }
            if (!dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的应收日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", dueDate));
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            // A missing offset is stored as "0". The blank test further down then always holds for
            // null input.
            if (offset == null) {
                offset = "0";
            }
            DataSet ds = obj.dataSet();
            DataRow headIn = ds.head();
            // Adds the single body row. From here on ds.setValue writes to that row, while headIn
            // writes to the head.
            ds.append();
            // Only an explicit "0" means not IsBE_. A missing salesMode (null) sets IsBE_ to true.
            headIn.setValue("IsBE_", !"0".equals(salesMode));
            if (objCode != null && !"".equals(objCode)) headIn.setValue("ObjCode_", objCode);
            if (objName != null && !"".equals(objName)) headIn.setValue("ObjName_", objName);
            if (cardNo != null && !"".equals(cardNo)) headIn.setValue("CardNo_", cardNo);
            if (bankName != null && !"".equals(bankName)) headIn.setValue("BankName_", bankName);
            if (accCode != null && !"".equals(accCode)) headIn.setValue("AccCode_", accCode);
            if (tbDate != null && !"".equals(tbDate)) headIn.setValue("TBDate_", tbDate);
            if (dueDate != null && !"".equals(dueDate)) headIn.setValue("DueDate_", dueDate);
            // The amount goes to both the head OriAmount_ and the body row as line 1. Without an
            // amount the body row keeps no Amount_ or It_.
            if (oriAmount != null && !"".equals(oriAmount)) {
                headIn.setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
                ds.setValue("It_", 1);
            }
            if (salesCode != null && !"".equals(salesCode))
                headIn.setValue("SalesCode_", salesCode);
            else
                headIn.setValue("SalesCode_", getUserCode());

            // 获取收款单科目编码 
            String bankNameFromRequest = getRequest().getParameter("bankName");
            // The bank's own AccCode_ is used only when it exists in Acctype2Entity; otherwise
            // FinanceTools resolves one from the bank name. Either way this overwrites any accCode
            // taken from the request above.
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    e -> e.eq("Name_", bankNameFromRequest));
            if (loadOne.isPresent() && !Utils.isEmpty(loadOne.get().getAccCode_())) {
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class,
                        loadOne.get().getAccCode_());
                if (!accEntityOne.isEmpty())
                    headIn.setValue("AccCode_", loadOne.get().getAccCode_());
                else
                    headIn.setValue("AccCode_", FinanceTools.getBankAccCode(this, bankNameFromRequest));
            } else {
                headIn.setValue("AccCode_", FinanceTools.getBankAccCode(this, bankNameFromRequest));
            }

            // 按客户的业务员（无则按单据业务员）取得费用归属公司
            BatchCache<CusInfoEntity> supCache = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer must exist in CusInfoEntity, or CusNotFindException aborts the save. If
            // the customer has no salesman, the head SalesCode_ is used, which already defaults to
            // the current user.
            String s = ObvoroCommon.getBelongCorpCode(this,
                    supCache.get(objCode).orElseThrow(() -> new CusNotFindException(objCode)).getSalesCode_() != null
                            ? supCache.get(objCode).orElseThrow(() -> new CusNotFindException(objCode)).getSalesCode_()
                            : headIn.getString("SalesCode_"));
            headIn.setValue("CostCorpNo_", s);
            if (remark != null && !"".equals(remark))
                headIn.setValue("Remark_", remark);
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                headIn.setValue("Subject_", subject);
            }
            if (offset != null && !"".equals(offset))
                headIn.setValue("Offset_", offset);
            if (currency != null && !"".equals(currency))
                headIn.setValue("Currency_", currency);
            else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // Without an exchange rate the receipt is taken at rate 1, in the default currency
            // when none is given.
            if (exRate != null && !"".equals(exRate))
                headIn.setValue("ExRate_", exRate);
            else
                headIn.setValue("ExRate_", 1);
            headIn.setValue("Final_", 0);
            // OffsetStatus_ defaults to false when the request leaves it out or blank.
            headIn.setValue("OffsetStatus_", Utils.isEmpty(offsetStatus) ? Boolean.valueOf(false) : offsetStatus);
            // Marks the head as a new record for later steps that read the stashed form data.
            headIn.setValue("isAppend", true);

            // When this menu is enabled, body rows whose Amount_ is 0 are removed. A blank
            // oriAmount therefore leaves no body row here.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0) {
                        ds.delete();
                    }
                }
            }

            // With cash offset on, nothing is saved here. The head and body are stashed as JSON
            // with an empty tbNo, and the next page builds the record from that JSON. An empty
            // tbNo tells selectCR to treat it as a new receipt and show "下一步" instead of "保存".
            if (EnableAPCashOffset.isOn(this)) {
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                if (ARDetailSummary.isOn(this)) {
                    return new RedirectPage(this, "TFrmPaidAR.createARPool");
                } else {
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }

            } else if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPaidAR.append");
            } else {
                String tbNo = obj.dataSet().head().getString("TBNo_");
                // On success the new document number comes from the head that append() filled in.
                return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
            }
        }
    }

    public IPage selectCR() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("选择应收对账明细");
        var toolBar = jspPage.getToolBar(this);
        var helpSection = new UISheetHelp(toolBar);
        helpSection.addLine("选择应收对账明细");
        jspPage.addScriptFile("js/FrmPaidAP.js");
        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (TranARRecord obj = new TranARRecord(this)) {
            try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.append")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");

                String tbNo = jspPage.getValue(buff, "tbNo");
                var search = jspPage.createSearch(buff);
                search.setAction("TFrmPaidAR.selectCR");
                // The head values come from the JSON stashed by appendSave. When a tbNo is
                // present, the saved receipt below overrides customer, name and amount.
                DataSet data = new DataSet().setJson(buff.getString("formData"));
                new StringField(search, "客户代码", "CusCode_").setHidden(true);
                search.current().setValue("CusCode_", data.head().getString("ObjCode_"));
                search.getBuffer().setValue("CusCode_", data.head().getString("ObjCode_"));
                new StringField(search, "收款客户", "objName").setReadonly(true);
                search.current().setValue("objName", data.head().getString("ObjName_"));
                search.getBuffer().setValue("objName", data.head().getString("ObjName_"));
                new StringField(search, "收款金额", "Amount_").setReadonly(true);
                search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

                // 已有单号时，以该收款单资料为准
                if (!Utils.isEmpty(tbNo)) {
                    header.addLeftMenu("TFrmPaidAR", "收款单");
                    header.addLeftMenu("TFrmPaidAR.modify", "修改");
                    DataRow tbRow = obj.open(tbNo).head();
                    search.current().setValue("CusCode_", tbRow.getString("ObjCode_"));
                    search.getBuffer().setValue("CusCode_", tbRow.getString("ObjCode_"));
                    search.current().setValue("objName", tbRow.getString("ObjName_"));
                    search.getBuffer().setValue("objName", tbRow.getString("ObjName_"));
                    search.current().setValue("Amount_", tbRow.getDouble("OriAmount_"));
                    search.getBuffer().setValue("Amount_", tbRow.getDouble("OriAmount_"));
                    footer.addButton("保存", "javascript:appendAR('form2')");
                } else {
                    footer.addButton("下一步", "javascript:appendAR('form2')");
                }

                DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());

                new StringField(search, "对账单号", "TBNo_");
                new StringField(search, "冲账单号", "SrcNo_");
                new StringField(search, "查询条件", "SearchText_");
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                // Reads submitted search values into the fields defined above. IsBE_ and CardNo_
                // are set afterwards, so the form cannot overwrite them.
                search.readAll();

                // IsBE_ 为真时带入查询条件及卡号
                if (data.head().getBoolean("IsBE_")) {
                    search.current().setValue("IsBE_", data.head().getBoolean("IsBE_"));
                    search.current().setValue("CardNo_", data.head().getString("CardNo_"));
                }
                // The selection service gets the search row, including IsBE_ and CardNo_ when set.
                // On failure only the message is shown, with no grid.
                var svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // The opening total counts only rows the service marked Check_. For example,
                // checked rows of 100 and 50.5 show 150.5.
                double checkAmout = dataOut.records().stream().filter(item -> item.getBoolean("Check_"))
                        .mapToDouble(item -> item.getDouble("Amount_")).sum();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setAction("TFrmPaidAR.createAR");
                form2.setId("form2");
                form2.addHidden("tbNo", tbNo);

                var grid = jspPage.createGrid(form2, dataOut);
                var it = new ItField(grid);
                var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((ds, output) -> {
                    // The checkbox value joins TBNo_, It_ and Amount_ with backticks, e.g.
                    // "AR001`2`150.5". All boxes share one id, which the footer's check-all and
                    // the page script use.
                    output.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                            ds.getString("TBNo_"), ds.getString("It_"), ds.getString("Amount_"));
                    if (ds.getBoolean("Check_"))
                        output.print("checked=checked");
                    output.print("/>");
                });
                var col1 = new TBLinkField(grid, "对账单号", "TBNo_", "It_").setShortName("");
                var col2 = new DateField(grid, "预估收款日", "DueDate_");
                var col5 = new StringField(grid, "摘要", "Subject_", 10);
                var col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
                var col4 = new DoubleField(grid, "冲账金额", "Amount_");
                // The amount is wrapped in role='amount' so the page script can find it when
                // recalculating the total.
                col4.createText((ds, output) -> {
                    output.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", ds.getDouble("Amount_")));
                });
                // The management number column appears only when an ARAPSearchCondition bean is
                // registered.
                if (Application.containsBean(ARAPSearchCondition.class)) {
                    ARAPSearchCondition bean = Application.getBean(ARAPSearchCondition.class);
                    if (bean != null) {
                        new StringField(grid, "管理编号", "ManageNo_", 4);
                    }
                }
                var col7 = new StringField(grid, "备注", "Remark_", 8);
                // Up to 500 rows per page, so most statements fit on one page for selection.
                grid.getPages().setPageSize(500);
                // The phone layout stacks the columns into lines, since a wide table does not fit.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5);
                    grid.addLine().addItem(col7);
                }
                if (getClient().isPhone()) {
                    // 手机端在总金额前换行
                    new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
                }
                new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
                var exportSection = new UISheetExportUrl(toolBar);
                // 导出调用Excel导出方式
                exportSection.addUrl().setSite("TFrmPaidAR.exportCrDetail").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // The message is cleared after it is shown, so it appears only once.
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 选择应收对账明细导出事件
    public IPage exportCrDetail() throws WorkingException {
        ExportExcelQueue exportExcel = new ExportExcelQueue(this);
        // The first name is the page whose service call is exported, and the second is this export
        // entry.
        return exportExcel.export("TFrmPaidAR.selectCR", "TFrmPaidAR.exportCrDetail");
    }

}
