package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.finance.ap.reports.TranAPVoucherReport;

@Component
@Scope("prototype")
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
@Permission("acc.ap.manage")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;

    private void appendAP(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            SupNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject");
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String remark = data.head().getString("Remark_");

        // 导入excel时对数据的操作
        checkData(data);

        DataSet body = new DataSet();
        // 表头：
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Subject_", subject);
        headIn.setValue("Offset_", offset);
        headIn.setValue("OffsetStatus_", true);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // 查询供应商信息
        SupInfoEntity supInfo = EntityQuery
                .findOne(this, SupInfoEntity.class, objCode)
                .orElseThrow(() -> new SupNotFindException(objCode));
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
        headIn.setValue("ExRate_", EntityQuery
                .findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.00D));
        headIn.setValue("Final_", false);

        // 表体
        double oriAmount = 0;
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);

        ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(this, body);
        if (svr1.isFail())
            throw new WorkingException(svr1.message());
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // 导入即生效
        if (isStatus) {
            ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail())
                throw new WorkingException(svr2.message());
        }
        new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", tbNo));
    }

    /**
     * 校验数据完整性
     * 
     * @param data 付款单导入数据
     * @throws WorkingException 异常信息中断导入操作
     */
    private void checkData(DataSet data) throws WorkingException {
        DataRow head = data.head();
        SupInfoEntity supRecord = EntityQuery
                .findOne(this, SupInfoEntity.class, head.getString("ObjCode_"))
                .orElseThrow(() -> new WorkingException(
                        String.format("供应商代码：%s 不存在请核查！", head.getString("ObjCode_"))));
        if (!supRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(String.format("供应商简称：%s 和系统中的供应商简称：%s 不一致，不允许导入！", head.getString("ObjName_"),
                    supRecord.getShortName_()));
        }
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        if (!data.head().getString("BankName_").contains("*"))
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // 校验付款银行信息是否存在请核查，不存在拦截导入操作
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAP.modify?tbNo=%s", tbNo);
            // 只有待确认单据允许校验
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // 判断单据打印控制参数是否开启
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidAP.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        // 启用强行控制，不允许打印
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AP.name());
                    if (svr.exec()) {
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    } else {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AP.name());
            buff.setValue("tableName", "APCashH");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            // 单据类
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public void printAPVoucher() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        ServiceSign svr = FinanceServices.TAppTranAP.getVoucherData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isOk()) {
            TranAPVoucherReport export = new TranAPVoucherReport(getResponse());
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 拒签必须填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // 如果启用了签核签名功能
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAP.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAP.modify?tbNo=" + tbNo);
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入付款单号！");
            return jspPage;
        }

        ServiceSign svr = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        TBStatusEnum status = svr.dataOut().head().getEnum("Status_", TBStatusEnum.class);
        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();
        // 显示签核流程：
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText("<b>签核流程</b>：");
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");

        UIComponent line3 = new UIComponent(section);
        if (status == TBStatusEnum.已送签) {
            // 送签中显示待通知的抄送人：
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    ImageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");
            // 填充右侧文本
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText("<b>抄送人</b>(签核结束后消息通知)");
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        } else if (!Utils.isEmpty(dataOut.getString("notice")) && !"未设置".equals(dataOut.getString("notice"))) {
            int size = dataOut.getString("notice").split("&emsp;").length;
            // 其他状态下已设置抄送人时显示抄送人：
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");
            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />",
                    ImageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");
            // 填充右侧文本
            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText(String.format("抄送人员：(已抄送%s人)", size)).setCssStyle(
                    "display: flex;align-items: center;");
            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        return jspPage;
    }

    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TFrmPaidAP", "资金管理");
        build.addMenuPath("TFrmPaidAP", "付款单");
        build.addMenuPath("TFrmPaidAP.modify", "修改付款单");
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();

        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();

        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAP");
        build.isNewStatusEnum();

        return build.deleteFile();
    }

    public interface TFrmPaidAP_ModifyXiaoxiang extends PluginsImpl {

        public void addButton(IHandle handle, UICustomPage cusPage, DataRow headIn);

        public String getPassword(IHandle handle);
    }

    public IPage checkoutPwd() throws UserNotFindException {
        JsonPage page = new JsonPage(this);
        String pwd = getRequest().getParameter("password");
        String tbNo = getRequest().getParameter("tbNo");
        Optional<TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginsFactory.getPluginsOne(this,
                TFrmPaidAP_ModifyXiaoxiang.class);
        String password = "";
        if (pluginsOne.isPresent()) {
            password = pluginsOne.get().getPassword(this);
        }
        if (Utils.isEmpty(pwd)) {
            return page.setResultMessage(false, "支付密码不能为空！");
        }
        // 如果password为空，则不用判断密码
        if (!Utils.isEmpty(password) && !MessageDigest.isEqual(pwd.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8))) {
            return page.setResultMessage(false, "输入的密码错误，请重新输入！");
        }

        ServiceSign svr = FinanceServices.TAppTranAP.payThirdParty.callLocal(this,
                DataRow.of("tbNo", tbNo, "password", password));
        if (svr.isFail()) {
            return page.setResultMessage(false, svr.message());
        }
        return page.setResultMessage(true, "正在支付中，稍后查看交易结果！");
    }
}
