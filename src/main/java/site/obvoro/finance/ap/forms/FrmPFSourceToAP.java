/*
 * Lists unpaid payment-request lines that match a search and turns the checked ones into a payment
 * document. execute builds the search form and calls searchPFCanToAP when the form is submitted.
 * It renders the result as a checkbox grid and stores the result JSON under "selectSource" in a
 * per-user memory buffer. importTB reads that JSON back, together with the buffered ObjCode_ and
 * PayType_, the chosen bank and the posted checkboxes. It builds a header plus detail DataSet and
 * sends it to selectSourceToAP. Any rejection writes "msg" into the same buffer and redirects
 * back, where execute shows the message once and clears it; so a search must precede importTB.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "申请单付款作业", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, subname = "申请单作业", parent = "TFrmPaidAP")
@Component
@Permission("acc.ap.manage")
@Scope("prototype")
@LastModified(main = "王芳", name = "王芳", date = "2024-04-29")
public class FrmPFSourceToAP extends CustomForm {
    /**
     * Supplies the default currency for staff payments, and for supplier payments when the
     * currency-rate menu is not ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
        jspPage.addScriptFile("js/FrmPaidAP.js");

        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // If no default bank can be read, the page shows only the service message, with no search
        // form or grid.
        ServiceSign bankSvr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
        if (bankSvr.isFail()) {
            jspPage.setMessage(bankSvr.message());
            return jspPage;
        }
        String bankName = bankSvr.dataOut().head().getString("Name_");
        // Prefills the bank dialog's read-only field with the default bank; the confirm button
        // hands importTB's action and form2's id to submitFinish.
        jspPage.addScriptCode(html -> {
            String remark = "<p style='padding: 0 1rem 1rem 1rem;'>注：此处选择银行, 点击确认之后将生成付款单</p>";
            AbstractField input = new StringField(null, "账户名称", "bankName").setPlaceholder("请点击选择银行").setReadonly(true)
                    .setValue(bankName).setDialog("showsaBankNameDialog");
            String finish = "<div style='margin: 0.5em;'><p style='color:red;' id='checkMsg'></p><button onclick=\"submitFinish('FrmPFSourceToAP.importTB','form2');\">确认</button></div>";
            html.println("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish);
        });

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");
        footer.addButton("完成", "javascript:selectBank('请选择同一个付款对象进行操作！');");
        // The key is the user code plus this form name; importTB opens the same key, so both
        // requests share selectSource and msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPFSourceToAP")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            search.action("FrmPFSourceToAP").buffer(buff).dataRow(row).strict(false);

            // Phones get the hidden-by-default filter display and the plain template; other
            // clients switch to the PC template and a different display mode.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(formStyle.getNumber("付款类型", "PayType_").toList(APCashApplyHEntity.PayTypeEnum.values())).display(display);
            // These defaults are set on the row before loadConfig and readAll run.
            row.setValue("PayType_", APCashApplyHEntity.PayTypeEnum.企业.ordinal());

            search.addBlock(formStyle.getCodeName("付款对象", "ObjCode_", "showAPObjDialog")).display(ViewDisplay.强制显示.ordinal());

            search.addBlock(formStyle.getString("单据编号", "TBNo_")).display(display);

            search.addBlock(formStyle.getDateRange("日期范围", "dateFrom", "dateTo").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The date range defaults to today on both ends.
            row.setValue("dateFrom", new FastDate());
            row.setValue("dateTo", new FastDate());

            search.loadConfig(this);
            // Without a submit the grid is empty and an empty set is buffered, so a later importTB
            // stops at its re-query message.
            boolean submit = search.readAll(getRequest(), "submit");

            DataRow headIn = search.dataRow();
            DataSet dataOut;
            if (submit) {
                // On failure the service message replaces the grid entirely.
                ServiceSign svr = FinanceServices.SvrAPCashApply.searchPFCanToAP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    dataOut = svr.dataOut();
                }
            } else {
                dataOut = new DataSet();
            }

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmPFSourceToAP.importTB");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            new ItField(grid);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // The checkbox value joins TBNo_, It_ and ObjCode_ with backticks; importTB splits on
            // the backtick and uses the first two parts to locate the row.
            select.createText((record, html) -> html.print(
                    "<input onchange='PFtrChange(this)' type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                    record.getString("TBNo_"), record.getString("It_"), record.getString("ObjCode_")));

            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmAPCashApply.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, "日期", "TBDate_");
            StringField col3 = new StringField(grid, "付款对象", "ObjName_", 4);
            col3.createText((record, html) -> {
                var objName = record.getString("ObjName_");
                var objCode = record.getString("ObjCode_");
                // PayType_ 0 links to the supplier page and anything else to the staff page,
                // mirroring importTB's "0" test.
                if (record.getInt("PayType_") == 0) {
                    html.println("<a href=\"SupInfo?code=%s\">%s</a>", objCode, objName);
                } else {
                    html.println("<a href=\"FrmStaffMan.modify?code=%s\">%s</a>", objCode, objName);
                }
            });
            new UserField(grid, "经手人", "SalesCode_", "SalesName");
            new DoubleField(grid, "金额", "Amount_", 4);

            if (getClient().isPhone()) {
                grid.setBlock(new SsrBlock(this.getClass(), "excute_grid"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            var helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("查询未付款的付款申请单进行付款作业");
            helpSheet.addLine("只允许选择相同的付款对象进行付款作业");
            helpSheet.addLine("个人付款时需将整单申请单全部勾选！");
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName("付款单").setSite("TFrmPaidAP");

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            // Sums Amount_ over every returned row, checked or not.
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            new StrongItem(sumSheet).setName("总金额").setValue(totalAmount);

            // The JSON goes both into a hidden field and into the buffer; importTB reads only the
            // buffered copy.
            form.addHidden("selectSource", dataOut.json());
            buff.setValue("selectSource", dataOut.json());

            // A message left by an importTB redirect is shown on this render and then blanked so
            // it appears only once.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Returns a redirect back to this page with a buffered message on any rejected input, or to
     * the payment list after the service creates the payment document.
     */
    public IPage importTB() throws SupNotFindException, WorkingException, ServiceExecuteException, DataValidateException {
        // buff2 is the payment list page's buffer, used here only to pass the success message
        // across the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPFSourceToAP");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
            String selectSource = buff.getString("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // An empty or missing selectSource means no search has been run since the page was
            // opened.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmPFSourceToAP");
            }

            String bankName = getRequest().getParameter("bankName");
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", "请选择银行！");
                return new RedirectPage(this, "FrmPFSourceToAP");
            }
            // Each value has the form TBNo`It`ObjCode, as written by the grid checkbox.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmPFSourceToAP");
            }

            // The object comes from the last buffered search value, not from the third part of the
            // checkbox values.
            String supCode = buff.getString("ObjCode_");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "对象代码不允许为空！");
                return new RedirectPage(this, "FrmPFSourceToAP");
            }
            String objCode = supCode;
            String payType = buff.getString("PayType_");

            DataSet dsAP = new DataSet();
            DataRow head = dsAP.head();
            head.setValue("Final_", 0);
            head.setValue("PayType_", payType);
            head.setValue("ObjCode_", supCode);
            head.setValue("SalesCode_", getUserCode());
            head.setValue("BankName_", bankName);
            // Any PayType_ other than "0" is treated as a staff payment: the employee record
            // supplies name and account, the currency is the default, and the rate is 1.
            if (!"0".equals(payType)) {
                PhrEntity entity = EntityQuery.findOne(this, PhrEntity.class, objCode)
                        .orElseThrow(() -> new WorkingException("员工不存在！"));
                head.setValue("ObjName_", entity.getName_());
                head.setValue("SupAccountNo_", entity.getAccountNo_());
                head.setValue("SupAccountBank_", entity.getAccountBank_());
                head.setValue("SupPayeeName_", entity.getName_());
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                head.setValue("ExRate_", 1);

                String tbNo = "";
                // All checked lines must share one request number. For example, A`1`x with A`2`x
                // passes, while A`1`x with B`1`x is rejected; the first item is always accepted
                // because tbNo starts empty.
                for (var key : items) {
                    String[] split = key.split("`");
                    if (!Utils.isEmpty(tbNo) && !tbNo.equals(split[0])) {
                        buff.setValue("msg", "付款类型为个人时，只允许选择同一个付款申请单进行付款");
                        return new RedirectPage(this, "FrmPFSourceToAP");
                    }
                    tbNo = split[0];
                }
                // The whole request must be paid at once. For example, a request with 3 detail
                // lines and 2 boxes checked gives the message with counts 2 and 3.
                int pfSize = EntityMany.open(this, APCashApplyBEntity.class, tbNo).size();
                if (pfSize != items.length) {
                    buff.setValue("msg", String.format("个人付款时需整单申请单同时付款！当前勾选单数 %d, 应申请单数 %d, 请重新勾选！", items.length, pfSize));
                    return new RedirectPage(this, "FrmPFSourceToAP");
                }
            } else {
                // Supplier path: a missing supplier raises SupNotFindException instead of
                // redirecting with a message.
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                head.setValue("ObjName_", supInfo.getName_());
                head.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
                head.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
                head.setValue("SupPayeeName_", supInfo.getName_());
                // The supplier's own currency is used only when the FrmCurrencyRate menu is
                // ordered.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    head.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                // The exchange rate is the currency's newest rate, or 1.0 when that currency has
                // no record.
                head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                                head.getString("Currency_"))
                        .map(e -> e.getNewRate_()).orElse(1.0));
            }

            // This reads ds at its position before the locate loop below moves it.
            head.setValue("FirstPFNo_", ds.getString("TBNo_"));
            String[] files = new String[]{
                    "Subject_", "CPNo_", "CPIt_", "SrcNo_", "SrcTB_", "BankAccount_",
                    "BankNo_", "BankName_", "BankTradeNo_"};
            double amount = 0;
            for (var key : items) {
                String[] split = key.split("`");
                // Checked items that no longer match a buffered row are skipped without notice.
                if (ds.locate("TBNo_;It_", split[0], split[1])) {
                    dsAP.append();
                    dsAP.copyRecord(ds.current(), files);
                    // Lines with a source number carry their value as BillAmount_ and add to the
                    // offset total; other lines keep it as Amount_ and are not counted. For
                    // example, 100 and 30 with SrcNo_ plus 50 without give a header Amount_ of
                    // 130.
                    if (ds.current().hasValue("SrcNo_")) {
                        dsAP.setValue("BillAmount_", ds.getDouble("Amount_"));
                        amount += ds.getDouble("Amount_");
                    } else {
                        dsAP.setValue("Amount_", ds.getDouble("Amount_"));
                    }
                    dsAP.setValue("PFNo_", ds.getString("TBNo_"))
                            .setValue("PFIt_", ds.getString("It_"));
                }
            }
            amount = Utils.roundTo(amount, -2);
            head.setValue("Amount_", amount);
            // 当付款金额不为0的时, 要自动生成一张冲款单；
            if (amount != 0) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Amount_", amount);
                dataRow.setValue("Subject_", head.getString("Subject_"));
                // The offset row is inserted at index 0 so it precedes the detail lines, and
                // Offset_ marks the header accordingly.
                dsAP.records().add(0, dataRow);
                head.setValue("Offset_", true);
            }

            // getHeadOutElseThrow raises on service failure, so the success message below is
            // written only after the document exists.
            DataRow headOut = FinanceServices.SvrAPCashApply.selectSourceToAP.callLocal(this, dsAP).getHeadOutElseThrow();
            buff2.setValue("msg", String.format("生成付款单：[%s]", headOut.getString("TBNo_")));
            return new RedirectPage(this, "TFrmPaidAP");
        }
    }

    /**
     * Dispatches page function ids through the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
