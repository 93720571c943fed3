package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 应收对账单
 */
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * Checks that the waybill given by srcNo may be imported into a receivable statement. It
     * returns true or throws WorkingException with the first failing rule; it never returns false.
     * On success head is mutated by setting CusCode_ from the cargo order.
     */
    public boolean verifyTCStatus(IHandle handle, DataRow head, String srcNo) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select co.cargo_no_,co.cargo_status_,co.settle_status_,ac.delivery_status_,ac.arrange_car_status_,");
        query.add("co.cus_code_,ac.review_status_,ac.bill_cr_no_ from %s co", "p_cargo_order");
        query.add("inner join %s ac on ac.corp_no_=co.corp_no_ and ac.cargo_no_=co.cargo_no_", "p_arrange_car");
        SqlWhere where = query.addWhere();
        where.eq("co.corp_no_", handle.getCorpNo()).eq("ac.tb_no_", srcNo).build();
        query.openReadonly();
        // The checks run in a fixed order: missing row, order status 3, delivery status 4,
        // arrange-car status 1 or 4, review status 1, then not yet billed. Only the first failing
        // rule is reported. Only the first joined row is read when several match.
        if (query.eof())
            throw new WorkingException(String.format("找不到物流运单 %s 请检查单号是否正确！", srcNo));
        else if (query.getInt("cargo_status_") != 3)
            throw new WorkingException(String.format("物流订单 %s 未生效！不合理的运单 %s", query.getString("cargo_no_"), srcNo));
        else if (query.getInt("delivery_status_") != 4)
            throw new WorkingException(String.format("物流运单 %s 未完成！无法进行对账操作！", srcNo));
        else if(query.getInt("arrange_car_status_") != 1 && query.getInt("arrange_car_status_") != 4)
            throw new WorkingException(String.format("物流运单 %s 不是生效状态，请检查单据！", srcNo));
        else if (query.getInt("review_status_") != 1)
            throw new WorkingException(String.format("物流运单 %s %s，无法进行对账操作！", srcNo, (query.getInt("review_status_") == 2 ? "审核拒绝！" : "未审核")));
        else if(query.current().hasValue("bill_cr_no_"))
            throw new WorkingException(String.format("物流运单 %s 已导入生成对账单，不允许重复导入！", srcNo));
        // The customer comes from the cargo order, not from the caller, so the statement head
        // always matches the waybill's customer.
        head.setValue("CusCode_", query.getString("cus_code_"));
        return true;
    }

    //变更对账单单头
    public IPage changeCRHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill.modify", "修改对账单");
        header.setPageTitle("变更单头");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("变更应收对账单单头");
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.changeCRHead");
        try {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // The statement number comes from the user's form buffer, so opening this page without
            // first choosing a statement shows an error instead of a form.
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到对账单单号！");
                return jspPage;
            }

            ServiceSign sign = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                jspPage.setMessage(sign.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = sign.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            new StringField(form, "对账单号", "TBNo_").setReadonly(true);
            new StringField(form, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, "客户简称", "CusName_").setReadonly(true);
            new StringField(form, "预估付款日", "DueDate_").setReadonly(true);
            new DoubleField(form, "本期应收", "Amount_").setReadonly(true);
            new DoubleField(form, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(form, "冲账金额", "BillAmount_").setReadonly(true);
            new StringField(form, "应收类型", "CrBillTypeName_").setReadonly(true);
            new StringField(form, "备注", "Remark_");
            UIFooter footer = jspPage.getFooter();
            UIDiv div1 = new UIDiv(footer);
            UIText text1 = new UIText(div1).setText("变更原因：");
            UITextBox reason = new UITextBox(text1);
            reason.setId("Reason");
            footer.addButton("变更", String.format("javascript:changeHead('%s', 'FrmTranCRBill.changeDataHead')", form.getId()));
            // The message left by a failed changeDataHead is shown once and then cleared, so it
            // does not reappear on reload.
            String msg = jspPage.getValue(buff, "msg");
            // msg is assumed non-null here. An empty string means there is nothing to show.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // The buffer is closed in finally so it is released even when building the form
            // throws.
            buff.close();
        }
        return jspPage;
    }

    //点击后再修改单头，跳转到变更page
    public IPage changeDataHead() throws IOException {
        // Both buffers are closed on every return. Errors go to the changeCRHead buffer, which
        // that page shows and then clears. Success goes to the FrmCrChange.modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.changeCRHead");
             MemoryBuffer newBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCrChange.modify")) {
            // The change reason comes from the opera parameter, not from the Reason text box id
            // used on the form page.
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");
            // Only TBDate_ and Remark_ form the new data. Other head fields are read-only on the
            // form and are not changed here.
            DataSet dataSet = new DataSet();
            dataSet.append()
                    .setValue("TBDate_", tbDate)
                    .setValue("Remark_", remark);
            ServiceSign sign = FinanceServices.SvrTranCRBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet oldDataSet = sign.dataOut();
            DataRow dr1 = new DataRow();
            dr1.setValue("tbNo", oldDataSet.head().getString("TBNo_"));
            dr1.setValue("bankName", oldDataSet.head().getString("BankName_"));
            dr1.setValue("changeReason", reason);
            // newData and oldData are stored as JSON snapshots so the change record can compare
            // the edited fields with the stored head.
            dr1.setValue("newData", dataSet.current().json());
            dr1.setValue("oldData", oldDataSet.head().json());
            dr1.setValue("tb", TBType.CR.name());
            dr1.setValue("tbDate", oldDataSet.head().getString("TBDate_"));
            dr1.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrCrChange.change.callLocal(this, dr1);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // 变更失败，回到变更单头页
                return new RedirectPage(this, "FrmTranCRBill.changeCRHead");
            }
            DataSet dataSet1 = svr.dataOut();
            newBuff.setValue("msg", "变更成功!");
            // The redirect uses the number returned by the change service, which may differ from
            // the statement number.
            return new RedirectPage(this, String.format("FrmCrChange.modify?tbNo=%s", dataSet1.head().getString("tbNo")));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCRBill.modify?tbNo=%s", tbNo);
            // A draft (未生效) may be printed only when report security is off and the CR document
            // options allow draft printing. Any other status skips this gate.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    modifyBuff.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                } else {
                    var svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this,
                            DataRow.of("TB_", TBType.CR.name()));
                    if (svr.isFail()) {
                        modifyBuff.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        modifyBuff.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                modifyBuff.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }
            // The print page reads tbNo, printClassName and lastUrl from the FrmSendPrint buffer.
            // All three are written before the redirect so it can return to this statement.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Plugin hook that lets other modules add total lines to the statement sheet.
     */
    public interface FrmTranCRBill_modifyImpl extends PluginsImpl {
        void modify_addSheetTotal(UISheetLine section, DataSet dataSet);
    }

    /**
     * Plugin hook that lets other modules add links to the sheet URL area.
     */
    public interface FrmTranCRBill_executeImpl extends PluginsImpl {
        public void execute_addSheetUrl(UISheetUrl sheetUrl);
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranCRBill.modify";
            // 如果选择否的时候必须填写拒绝备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow head = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // Signature fields are read and checked only when workflow signing is on. Otherwise
            // they are never sent to the check service.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days. A signature is required only for an
                // explicit "1", so a null isAgree passes here without one.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                head.setValue("expiration_time_", expirationTime);
                head.setValue("isReuse", isReuse);
                head.setValue("sign_", sign);
                head.setValue("choose", choose);
            }

            ServiceSign sign = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            // On success flowIt is dropped from the redirect and work_flow_ is set in the modify
            // buffer for the next page.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // This page is shown embedded, so the shared header is hidden with a script.
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入对账单号！");
            return jspPage;
        } else {
            ServiceSign sign = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                jspPage.setMessage(sign.message());
                return jspPage;
            }
            DataRow cdsTranH = sign.dataOut().head();
            // An empty head means the statement has no sign-off records. This check must come
            // before reading Subject_ or Remark.
            if (cdsTranH.size() == 0) {
                jspPage.setMessage("暂无签核记录");
                return jspPage;
            }

            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");

            UIComponent line1 = new UIComponent(section);
            new UIText(line1).setText(String.format("对账单号：%s", tbNo));

            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));

            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));

            UIComponent line4 = new UIComponent(section);
            // These texts contain raw HTML separators. Remark is printed next to them as returned
            // by the service.
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");

            return jspPage;
        }
    }

}
