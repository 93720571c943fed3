package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableAPCashOffset;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ap.queue.QueueARCashApply;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {

    /**
     * Removes one line, named by the "it" parameter, from the receipt document held in the buffer,
     * and writes the JSON result straight to the response, so it returns null instead of a page.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPaidAR.modify"); TranARRecord obj = new TranARRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            // The document number comes from the user's form buffer written by the edit page; an
            // empty value means that buffer is missing, so processing stops here.
            DataValidateException.stopRun("缓存出错，找不到收款单号！", "".equals(tbNo));
            DataSet ds = obj.open(tbNo);
            // The reversal message is built before deletion because the row's RFNo_ and RFIt_ can
            // no longer be read from the dataset once the line is deleted.
            DataRow msg = DataRow.of("ARNo_", tbNo, "Status_", TBStatusEnum.已作废);
            // If the line number is not in the document, RFNo_ stays unset and no reversal is
            // queued, even when the delete succeeds.
            if (ds.locate("It_", it)) {
                msg.copyValues(ds.current(), "RFNo_", "RFIt_");
            }
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
                // 若有核销则进行冲销
                if (msg.hasValue("RFNo_")) {
                    new QueueARCashApply().append(this, msg);
                }
            }
        }
        // The result flag is always true, even when the delete fails; the client has to read the
        // message text to tell the two cases apart.
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Builds the entry form for a new receipt. When a customer code is passed, customer details,
     * currency, exchange rate and outstanding receivable are filled in up front.
     */
    public IPage append() throws CusNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle("收款单建立");
        UIToolbar toolbar = jspPage.getToolBar(this);
        {// 工具栏上的帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("账户名称、客户名称、收款摘要不允许为空！");
        }
        { // 工具栏上的链接
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AR.name())
                    .setTarget("_blank");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")) {
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
            jspPage.addScriptFunction(
                    html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));
            jspPage.addScriptCode(html -> html.println("page_main();"));
            // 获取客户代码
            String code = this.getRequest().getParameter("code");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("TFrmPaidAR.appendSave");

            // 工具栏的按钮
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));

            // 基本信息
            DataRow init = search.current();
            {
                StringField fdbankName = new StringField(search, "账户名称", "bankName");
                fdbankName.setShowStar(true).setPlaceholder("请选择银行账户");
                fdbankName.setDialog("showsaBankNameDialog");
                fdbankName.setReadonly(true);
                // 设置默认银行账号
                ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (svr.isOk()) {
                    search.current().setValue("bankName", svr.dataOut().head().getString("Name_"));
                }
            }

            {
                // 显示客户的销售模式
                StringField fdSalesMode = new StringField(search, "客户类型", "salesMode");
                fdSalesMode.setReadonly(true);
            }

            {
                CodeNameField fdCusCode = new CodeNameField(search, "客户名称", "objCode");
                fdCusCode.setNameField("objName").setDialog("clickShowCusDialog");
                fdCusCode.setShowStar(true).setPlaceholder("请选择客戶");
                fdCusCode.setRequired(true).setReadonly(true);
            }

            CodeNameField fdCardNo = new CodeNameField(search, "会员简称", "cardNo");
            fdCardNo.setNameField("cardName").setDialog("showVipCardDialog");
            fdCardNo.setReadonly(true).setShowStar(true);

            {
                StringField fdsubject = new StringField(search, "收款摘要", "subject");
                fdsubject.setShowStar(true).setPlaceholder("请输入收款摘要");
                fdsubject.setDialog("showARAPSubjectDialog", new String[]{TBType.AR.name()});

                // 若存在默认的收款摘要，则自动填充
                EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                        (Consumer<SqlWhere>) where -> {
                            where.eq("EnableAR_", true).
                                    eq("IsDefault_", true);
                        });
                if (open.isPresent()) {
                    search.current().setValue("subject", open.get().getName_());
                }
            }

            {
                DoubleField fdARAmount = new DoubleField(search, "应收账款", "ARAmount_");
                fdARAmount.setReadonly(true);
                search.current().setValue("ARAmount_", 0);
            }

            {
                AbstractField fdOriAmount = new StringField(search, "收款金额", "oriAmount").setAutofocus(true);
                fdOriAmount.setOninput("payAmountModify(this)");
            }
            {
                DateField fdTbDate = new DateField(search, "收款日期", "tbDate");
                fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // The two setPattern calls overwrite each other, so only the regex pattern is
                // kept.
                init.setValue(fdTbDate.getField(), new FastDate());
            }

            {
                DateField fdDueDate = new DateField(search, "应收日期", "dueDate");
                fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                init.setValue(fdDueDate.getField(), new FastDate());
            }

            // 如果开启多币别，则在建立收款单时锁定币别与汇率
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);
                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                // Starts at 0 until a customer is chosen, which then fills in the real rate.
                search.current().setValue(fdExRate.getField(), 0);
            }

            {
                CodeNameField fdSalesCode = new CodeNameField(search, "经手人", "salesCode");
                fdSalesCode.setNameField("salesName");
                fdSalesCode.setDialog(DialogConfig.showUserDialog());
                init.setValue(fdSalesCode.getField(), getUserCode());
                init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
                fdSalesCode.setReadonly(true);
            }

            {
                new StringField(search, "备注", "remark");
            }

            {
                // 默认勾选冲抵应收款
                BooleanField fdOffset = new BooleanField(search, "冲抵应收款", "offset");
                init.setValue(fdOffset.getField(), true);
            }
            // Without the offset module nothing else marks a receipt as offset, so it is created
            // already marked as offset.
            if (!EnableAPCashOffset.isOn(this)) {
                // 若未开启冲账模块，则默认将冲账完成字段设为已冲账
                BooleanField fdOffsetStatus = new BooleanField(search, "冲账完成", "OffsetStatus_");
                init.setValue(fdOffsetStatus.getField(), true);
            }

            if (!Utils.isEmpty(code)) {
                Optional<CusInfoEntity> findOne = EntityQuery.findOne(this, CusInfoEntity.class, code);
                // An unknown customer code stops the build and returns the page with a message;
                // the fields filled above remain, but the customer, currency and amount fields
                // stay empty.
                if (findOne.isEmpty()) {
                    jspPage.setMessage(String.format("客户代码 %s 不存在", code));
                    return jspPage;
                }
                CusInfoEntity cusInfoEntity = findOne.get();
                // 自动填写客户代码与客户简称
                search.current().setValue("objCode", code);
                search.current().setValue("objName", cusInfoEntity.getShortName_());
                // 自动填写销售模式
                search.current().setValue("salesMode", cusInfoEntity.getSalesMode_());
                // 自动填写币别
                search.current().setValue("Currency_", cusInfoEntity.getCurrency_());
                // 客户会员简称查询附带客户代码条件
                fdCardNo.setDialog(DialogConfig.showVipCardDialog(), new String[]{code});
                // 根据币别自动填写汇率，如果无汇率则为1
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                        cusInfoEntity.getCurrency_());
                // A currency without a rate record falls back to 1.0, i.e. treated as the base
                // currency.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

                // 自动显示该客户的应收账款
                ServiceSign svrAR = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", code));
                if (svrAR.isOk()) {
                    // The service returns ARAmount_ with the opposite sign to what this form
                    // shows, so it is negated; e.g. a returned -1200.5 displays as 1200.5 and
                    // prefills the amount to collect with the full balance.
                    double arAMount = -svrAR.dataOut().head().getDouble("ARAmount_");
                    search.current().setValue("ARAmount_", Utils.formatFloat("0.##", arAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", arAMount));
                }
            }
            // Must run after every default value is set, including the customer prefill, so the
            // form reads the final row.
            search.readAll();
            // 读取缓存中的提示信息，显示后将其清空
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by a redirect shows only once, because it is cleared
            // after reading.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * AJAX lookup called when the customer or currency changes on the entry form; it returns the
     * outstanding receivable and, where applicable, the exchange rate.
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);
        String cusCode = this.getRequest().getParameter("cusCode");
        String currency = this.getRequest().getParameter("currency");
        if (Utils.isEmpty(cusCode)) {
            return jspPage.setResultMessage(false, "客户代码不允许为空！");
        }
        //获取客户
        CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        // Only these corporation numbers receive the customer's full name in the response; other
        // corporations get no cusName.
        boolean isCustom = "164003".equals(getCorpNo())
                || "194015".equals(getCorpNo())
                || "214009".equals(getCorpNo())
                || "214015".equals(getCorpNo());
        // A missing customer does not stop the request; the name is skipped and the receivable
        // lookup still runs with the given code.
        if (isCustom && entity != null) {
            jspPage.put("cusName", entity.getName_());
        }
        // The rate is returned only when a currency is supplied and multi-currency is enabled; an
        // unknown currency gives 1.0.
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                    currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        }
        ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        // Negated for the same reason as in append, so the client sees the receivable as a
        // positive figure; a failed call returns early instead of sending a zero balance.
        jspPage.put("ARAmount_", -svr.dataOut().head().getDouble("ARAmount_"));
        return jspPage.put("result", true);
    }

}
