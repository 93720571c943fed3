package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableAPCashOffset;
import site.obvoro.common.admin.options.corp.EnablePFControlAP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ap.queue.QueueAPCashApply;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAP.modify"); TranAPRecord obj = new TranAPRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // tbNo comes from the modify page's buffer, and an empty value means that page was not
            // opened first in this session.
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));
            String it = getRequest().getParameter("it");
            DataSet ds = obj.open(tbNo);
            DataRow msg = DataRow.of("APNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // The PF link is read before the delete because the line is gone afterwards. Only
            // lines that came from a payment application queue a status update back to it, marked
            // void.
            if (ds.locate("It_", it))
                msg.copyValues(ds.current(), "PFNo_", "PFIt_");
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
                if (msg.hasValue("PFNo_"))
                    new QueueAPCashApply().append(this, msg);
            }
        }
        // The result is true even when the delete fails; the outcome is told to the client only
        // through the message text.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage append() throws SupNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle("付款单建立");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine("账户名称、供应商名称、付款摘要不允许为空！");
        section0.addLine("本单付款金额若不填则默认取值供应商应付账款！");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                .setTarget("_blank");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
            // When bills must come from payment applications, manual creation is blocked. The
            // message is left in the list page's buffer, and the redirect returns before any
            // fields are built.
            if (EnablePFControlAP.isOn(this)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
                    buff2.setValue("msg", String.format("已开启【%s】，不允许手动建立付款单", "付款单必须通过付款申请单建立"));
                    return new RedirectPage(this, "TFrmPaidAP");
                }
            }
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_append.js");
            // The keypad is bound by element id, so it depends on the amount field keeping the
            // name oriAmount.
            jspPage.addScriptFunction(html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));

            String code = getRequest().getParameter("code");

            // 选项信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAP.appendSave");
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));
            DataRow init = search.current();

            // 基础信息
            StringField fdbankName = new StringField(search, "账户名称", "bankName");
            fdbankName.setShowStar(true).setPlaceholder("请选择银行账户");
            fdbankName.setDialog("showsaBankNameDialog");
            fdbankName.setReadonly(true);
            ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
            if (svr.isOk()) {
                search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
            }

            CodeNameField fdCode = new CodeNameField(search, "供应商名称", "objCode");
            fdCode.setNameField("objName").setDialog("clickShowSupDialog");
            fdCode.setShowStar(true).setPlaceholder("请选择供应商");
            fdCode.setRequired(true).setReadonly(true);

            StringField fdsubject = new StringField(search, "付款摘要", "subject");
            fdsubject.setShowStar(true).setPlaceholder("请输入付款摘要");
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
            EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                    where -> where.eq("EnableAP_", true).eq("IsDefault_", true));
            if (open.isPresent()) {
                search.current().setValue("subject", open.get().getName_());
            }

            new DoubleField(search, "应付账款", "APAmount_").setReadonly(true);
            search.current().setValue("APAmount_", 0);

            AbstractField fdOriAmount = new StringField(search, "付款金额", "oriAmount").setAutofocus(true);
            fdOriAmount.setOninput("payAmountModify(this)");

            DateField fdTbDate = new DateField(search, "付款日期", "tbDate");
            // The second setPattern replaces the first, so the field validates against the regex.
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdTbDate.getField(), new FastDate().toString());

            DateField fdDueDate = new DateField(search, "应付日期", "dueDate");
            fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdDueDate.getField(), new FastDate().toString());

            // Currency and rate fields appear only with the currency-rate menu. The rate starts at
            // 0 until a supplier is chosen.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);

                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                search.current().setValue(fdExRate.getField(), 0);
            }

            CodeNameField fdSalesCode = new CodeNameField(search, "经手人", "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
            fdSalesCode.setReadonly(true);

            BooleanField fdOffset = new BooleanField(search, "冲抵应付款", "offset");
            init.setValue(fdOffset.getField(), true);

            // Without the cash-offset option the user can mark the offset finished at creation,
            // and it defaults to checked.
            if (!EnableAPCashOffset.isOn(this)) {
                BooleanField fdOffsetStatus = new BooleanField(search, "冲账完成", "OffsetStatus_");
                init.setValue(fdOffsetStatus.getField(), true);
            }

            new TextAreaField(search, "备注", "remark");

            // A code parameter preselects the supplier. A missing currency record falls back to a
            // rate of 1.0.
            if (!Utils.isEmpty(code)) {
                DataSet supDs = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", code)).getDataOutElseThrow();
    
                search.current().setValue("objCode", code);
                search.current().setValue("objName", supDs.getString("Name_"));
                search.current().setValue("Currency_", supDs.getString("Currency_"));
    
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, supDs.getString("Currency_"));
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
    
                ServiceSign svrAP = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", code));
                if (svrAP.isOk()) {
                    // The service reports the balance with the opposite sign, so it is negated for
                    // display; a stored -1200.5 shows as "1200.5" in both the payable and amount
                    // fields.
                    double apAMount = -svrAP.dataOut().head().getDouble("APAmount_");
                    search.current().setValue("APAmount_", Utils.formatFloat("0.##", apAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", apAMount));
                }
            }
            search.readAll();

            // This shows a message left by a redirect from appendSave or a failed service call
            // once, then clears it so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);
        String supCode = getRequest().getParameter("supCode");
        String currency = getRequest().getParameter("currency");

        if (Utils.isEmpty(supCode)) {
            return jspPage.setResultMessage(false, "供应商代码不允许为空！");
        }

        // The rate is returned only when a currency is given and the rate menu is enabled; an
        // unknown currency gives 1.0.
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }

        ServiceSign svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", supCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        // Same sign flip as on the create page: the returned payable is negated so the browser
        // receives a positive amount owed.
        jspPage.put("APAmount_", -svr.dataOut().head().getDouble("APAmount_"));

        return jspPage.setResultMessage(true, "调用成功！");
    }

    public IPage appendSave() throws SupNotFindException, WorkingException, DataValidateException {
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        String offset = getRequest().getParameter("offset");
        String offsetStatus = getRequest().getParameter("OffsetStatus_");
        // Blank dates default to today, so the later non-empty checks on them always pass.
        if (tbDate == null || "".equals(tbDate))
            tbDate = new FastDate().getDate();
        if (dueDate == null || "".equals(dueDate))
            dueDate = new FastDate().getDate();

        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String bank = getRequest().getParameter("bankName");
        String oriAmount = getRequest().getParameter("oriAmount");
        // An empty amount becomes "0", which selects the whole-payable path below.
        if (Utils.isEmpty(oriAmount)) {
            oriAmount = "0";
        }
        oriAmount = oriAmount.trim();
        String salesCode = getRequest().getParameter("salesCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String accCode = getRequest().getParameter("accCode");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");
        String apAmount = getRequest().getParameter("APAmount_");
        try (TranAPRecord obj = new TranAPRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.append")) {
            DataSet ds = obj.getDataSet2();
            ds.append();

            if (objCode != null && !"".equals(objCode))
                ds.head().setValue("ObjCode_", objCode);
            if (objName != null && !"".equals(objName))
                ds.head().setValue("ObjName_", objName);
            if (bank != null && !"".equals(bank))
                ds.head().setValue("BankName_", bank);
            if (accCode != null && !"".equals(accCode))
                ds.head().setValue("AccCode_", accCode);
            if (tbDate != null && !"".equals(tbDate))
                ds.head().setValue("TBDate_", tbDate);
            if (dueDate != null && !"".equals(dueDate))
                ds.head().setValue("DueDate_", dueDate);

            DataSet dataCP = new DataSet();
            // A zero amount, whether typed or defaulted from an empty field, means "pay the whole
            // payable": the header and line take APAmount_ from the form, and the offset documents
            // are picked by the service. Double.valueOf throws on text that is not a number.
            if (Double.valueOf(oriAmount) != 0) {
                ds.head().setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
            } else {
                ds.head().setValue("OriAmount_", apAmount);
                ds.setValue("Amount_", apAmount);

                // 调用获取冲款单据明细的服务
                ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this,
                        DataRow.of("SupCode_", objCode, "Amount_", apAmount));
                // On failure the message goes into the append buffer, and the create page shows
                // and clears it after the redirect.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAP.append");
                }
                DataSet dataOut = svr.dataOut();
                // Only rows the service marks with Check_ are kept; they are linked to the new
                // bill after it is saved, once its number exists.
                while (dataOut.fetch()) {
                    if (dataOut.getBoolean("Check_")) {
                        dataCP.append().setValue("TBNo_", dataOut.getString("TBNo_")).setValue("It_", dataOut.getInt("It_"));
                    }
                }
            }
            // The handler defaults to the current user when the form does not send one.
            if (salesCode != null && !"".equals(salesCode))
                ds.head().setValue("SalesCode_", salesCode);
            else
                ds.head().setValue("SalesCode_", getUserCode());
            // The summary is written to both the line and the header so they stay the same.
            if (subject != null && !"".equals(subject)) {
                ds.setValue("Subject_", subject);
                ds.head().setValue("Subject_", subject);
            }
            if (remark != null && !"".equals(remark))
                ds.head().setValue("Remark_", remark);
            if (offset != null && !"".equals(offset))
                ds.head().setValue("Offset_", offset);
            // Without a currency the company default is used at rate 1. A submitted currency keeps
            // whatever rate was sent.
            if (currency != null && !"".equals(currency))
                ds.head().setValue("Currency_", currency);
            else
                ds.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            if (exRate != null && !"".equals(exRate))
                ds.head().setValue("ExRate_", exRate);
            else
                ds.head().setValue("ExRate_", 1);

            // A missing checkbox means not finished. When the cash-offset option is on, the field
            // is never rendered, so it is always saved as false.
            ds.head().setValue("OffsetStatus_", Utils.isEmpty(offsetStatus) ? false : offsetStatus);
            ds.head().setValue("isAppend", true);

            // 取银行账户对应的科目信息，保存到付款单中
            String bankName = getRequest().getParameter("bankName");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class,
                    where -> where.eq("Name_", bankName));
            // The bank's own account code is used only if it exists in Acctype2Entity; otherwise,
            // or when it is blank, the code is derived from the bank name. This overrides any
            // accCode set from the request above. loadOne.get() assumes a bank with that name
            // exists.
            if (!Utils.isEmpty(loadOne.get().getAccCode_())) {
                EntityOne<Acctype2Entity> accEntityOne = EntityOne.open(this, Acctype2Entity.class,
                        loadOne.get().getAccCode_());
                if (!accEntityOne.isEmpty()) {
                    ds.head().setValue("AccCode_", loadOne.get().getAccCode_());
                } else {
                    ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
                }
            } else {
                ds.head().setValue("AccCode_", FinanceTools.getBankAccCode(this, bankName));
            }
            ds.head().setValue("Final_", 0);
            // Supplier payee details are copied onto the bill. An unknown objCode, including an
            // empty one, aborts the save with SupNotFindException.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode)
                    .orElseThrow(() -> new SupNotFindException(objCode));
            ds.head().setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            ds.head().setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            ds.head().setValue("SupPayeeName_", supInfo.getName_());

            // 去掉金额为 0 的明细
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // fetch advances before each read, so first() resets the cursor. Deleting inside
                // the loop removes zero-amount lines only when the FrmCheckOrderBill menu is
                // ordered.
                ds.first();
                while (ds.fetch()) {
                    if (ds.getDouble("Amount_") == 0)
                        ds.delete();
                }
            }

            // 付款单选择冲抵费用
            if (ds.head().getBoolean("Offset_") && Double.valueOf(oriAmount) != 0) {
                // 转到冲抵费用
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                return new RedirectPage(this, "TFrmPaidAP.selectCP");
            }

            // On a failed save the reason goes back to the create page through the buffer.
            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPaidAP.append");
            }
            String tbNo = obj.getDataSet2().head().getString("TBNo_");
            // dataCP has rows only in the zero-amount branch. Its head carries the new bill number
            // so the service can attach each TBNo_/It_ pair to it.
            if (!dataCP.eof()) {
                dataCP.head().setValue("APNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAP.importCP.callLocal(this, dataCP);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAP.append");
                }
            }
            return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
        }
    }

}
