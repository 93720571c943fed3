package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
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
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    /**
     * Throws rather than returning false, so a caller importing several rows stops at the first
     * row that is not eligible.
     */
    private void verify(IHandle handle, DataRow tbItem, String supCode)
            throws WorkingException, ServiceExecuteException {
        String srcNo = tbItem.getString("SrcNo_");
        // 若为物流作业单，需自行判断通过
        boolean canImport;
        // TC source documents are checked directly against the waybill tables. Every other source
        // type must appear in the list of importable documents that the service returns.
        TBType tb = TBType.of(tbItem.getString("SrcTB_"));
        switch (tb) {
            case TC:
                canImport = verifyTC(handle, supCode, srcNo);
                break;
            default:
                // The candidate list is fetched fresh on every call, dated up to today and
                // filtered to this supplier. A source number outside that list is treated as
                // already imported or not eligible.
                ServiceSign sign = FinanceServices.SvrTranCPBill.selectSourceToCP.callLocal(handle,
                        DataRow.of(
                                "TBDate_To", new FastDate(),
                                "SupCode_", supCode
                        ));
                // locate only reports whether the number is present in the returned set. Returning
                // no rows makes every non-TC import fail.
                canImport = sign.getDataOutElseThrow().locate("TBNo_", srcNo);
                break;
        }
        // Both branches end here, so a failed check always surfaces as the same import-refused
        // message naming the source number.
        if (!canImport)
            throw new WorkingException(String.format("业务单据 %s 已导入或不满足生成对账单的条件，请检查！", srcNo));
    }

    /**
     * Checks run in a fixed order, and the first unmet condition decides the message. Reaching the
     * end means every condition passed, so this never returns false.
     */
    public boolean verifyTC(IHandle handle, String supCode, String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select a.delivery_status_,a.bill_cr_no_,a.bill_cp_no_,a.ar_status_,a.is_receipt_,c.cargo_no_");
        ds.add("from %s a", "p_arrange_car");
        ds.add("inner join %s c on a.cargo_no_=c.cargo_no_ and a.corp_no_=c.corp_no_", "p_cargo_order");
        SqlWhere sqlWhere = ds.addWhere();
        sqlWhere.eq("a.corp_no_", handle.getCorpNo())
                .eq("a.tb_no_", tbNo)
                .build();
        ds.openReadonly();
        // No row means the waybill number does not exist for the current company; the query is
        // always scoped by corp_no_.
        if (ds.eof())
            throw new WorkingException(String.format("找不到物流运单 %s 请检查单号是否正确！", tbNo));

        // Only delivery status 4 counts as finished for a logistics waybill; any other value
        // rejects the import before the billing columns are checked.
        if (ds.getInt("delivery_status_") != 4)
            throw new WorkingException(String.format("物流运单 %s 未完成！无法进行对账操作！", tbNo));

        // A waybill must already carry a receivable statement number before it can go onto a
        // payable statement, so receivable reconciliation always comes first.
        if (!ds.current().hasValue("bill_cr_no_"))
            throw new WorkingException(String.format("物流运单 %s 未生成应收对账单，不允许导入！", tbNo));

        // A non-empty bill_cp_no_ means the waybill is already on a payable statement; this is
        // what stops the same waybill being imported twice.
        if (ds.current().hasValue("bill_cp_no_"))
            throw new WorkingException(String.format("物流运单 %s 已导入生成对账单，不允许重复导入！", tbNo));

        if (ds.getInt("ar_status_") == 0)
            throw new WorkingException(String.format("物流运单 %s 未收款，不允许进行应付对账！", tbNo));

        // An is_receipt_ value of 1 is rejected as "not received", so the flag is tested for 1,
        // not 0.
        if (ds.getInt("is_receipt_") == 1)
            throw new WorkingException(String.format("物流运单 %s 未收单，不允许进行应付对账！", tbNo));

        return true;
    }

    // 修改应付对账单单头
    public IPage changeCPHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("FrmTranCPBill.modify", "修改对账单");
        header.setPageTitle("变更单头");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更应付对账单单头");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");
            // The statement number comes from the per-user buffer for this page. An empty value
            // means the page was opened without first choosing a statement.
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到对账单单号！");
                return jspPage;
            }
            // 下载对账单
            ServiceSign callHandle = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (callHandle.isFail()) {
                jspPage.setMessage(callHandle.dataOut().message());
                return jspPage;
            }

            // 显示表单头数据
            DataSet dataOut = callHandle.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            new StringField(form, "对账单号", "TBNo_").setReadonly(true);
            new StringField(form, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setReadonly(true);
            new StringField(form, "供应商简称", "SupName_").setReadonly(true);
            new StringField(form, "预估付款日", "DueDate_").setReadonly(true);
            new DoubleField(form, "本期应付", "Amount_").setReadonly(true);
            new DoubleField(form, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(form, "冲账金额", "BillAmount_").setReadonly(true);
            new StringField(form, "应付类型", "CpBillTypeName_").setReadonly(true);
            new StringField(form, "备注", "Remark_");

            // 底部显示变更原因文本框和按钮
            UIFooter footer = jspPage.getFooter();
            UIDiv uiDiv = new UIDiv(footer);
            // 变更原因
            UIText text = new UIText(uiDiv).setText("变更原因：");
            UITextBox memo = new UITextBox(text);
            memo.setId("Reason");
            footer.addButton("变更", String.format("javascript:changeHead('%s', '%s')", form.getId(),
                    "FrmTranCPBill.changeDataHead"));
            // A message left by changeDataHead after a failed change is shown once, then cleared
            // so it does not appear on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 变更应付对账单单头数据
    public IPage changeDataHead() throws IOException {
        // The first buffer uses the changeCPHead key, so error messages written here show up on
        // that page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.changeCPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCpChange.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");
            String tbDate = getRequest().getParameter("TBDate_");
            String remark = getRequest().getParameter("Remark_");
            DataSet newSet = new DataSet();
            // Only the date and remark are sent as new values. The page shows every other field
            // read-only.
            newSet.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);

            // 下载对账单
            ServiceSign callHandle = FinanceServices.SvrTranCPBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (callHandle.isFail()) {
                buff.setValue("msg", callHandle.message());
                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }
            DataSet oldSet = callHandle.dataOut();
            // 通过服务发起变更
            DataRow headIn = new DataRow();
            // The current head is downloaded again so the old values recorded with the change come
            // from stored data, not from the posted form.
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            headIn.setValue("bankName", oldSet.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.head().json());
            headIn.setValue("tb", TBType.CP.name());
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

            ServiceSign svr = FinanceServices.SvrCpChange.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCPBill.changeCPHead");
            }
            DataSet dataOut = svr.dataOut();
            // The success message is written to the change page's buffer because the redirect goes
            // there, not back to this form.
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this,
                    String.format("FrmCpChange.modify?tbNo=%s", dataOut.head().getString("tbNo")));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmTranCPBill.modify");) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCPBill.modify?tbNo=%s", tbNo);
            // 判断该单是否生效，若未生效，则判断打印权限中是否允许未生效打印，若允许，则传递单号进行打印，反之则弹出提示
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // With report security on, draft printing is refused outright and the per-type
                // allow option is never consulted.
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                } else {
                    ServiceSign ssPrint = AdminServices.TAppTBOptions.GetAllowDraftPrint.
                            callLocal(this, DataRow.of("TB_", TBType.CP.name()));
                    if (ssPrint.isFail()) {
                        buff1.setValue("msg", ssPrint.message());
                        return new RedirectPage(this, url);
                    } else {
                        // Without report security, the document-type option for CP decides whether
                        // a draft may be printed.
                        if (!ssPrint.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }
            // These values hand the print job to FrmSendPrint through its per-user buffer. lastUrl
            // lets that page return to this statement.
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
        }
        // 页面跳转在缓存关闭之后
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify");) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            //欲被签核的单据编号
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranCPBill.modify";
            //当单据被拒绝且备注为空时，不执行签核操作
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            //设定参数
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // 启用工作流签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature requires a number of days. Without it the request goes back
                // to the page with the step still selected.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                // A signature is required only for approval; a rejection may be sent without one.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            // Only set after a successful check, so the modify page can tell that a workflow step
            // has just completed.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, url).put("tbNo", tbNo);
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // This view is meant to be embedded, so the page header is hidden on the client side.
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入对账单号！");
            return jspPage;
        }
        // 从MyWorkFlow中下载
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download
                .callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataRow cdsTranH = dataOut.head();
        // An empty head row means the document has no sign-off history, so no section is drawn.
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
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }
}
