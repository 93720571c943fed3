package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.FrmUploadFile;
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
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {

    public IPage check() {
        // The buffer is keyed to the modify page, so "msg" and "work_flow_" written here are shown
        // by that page after the redirect, not by this one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A rejection ("0") must carry a remark. Any other isAgree value, including a missing
            // one, skips this check and is sent to the service as an approval.
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            DataRow headIn = dataIn.head();
            // Anything except the literal "0", including null, counts as agreement, so an absent
            // parameter becomes an approval.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // TB_ is the first two characters of the document number; a null flowTBNo fails here
            // with an exception, and one shorter than two characters fails in substring.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // The signature fields are read and sent only when workflow signing is on for the
            // corp. When it is off, the service never receives expiration_time_, isReuse, sign_ or
            // choose.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days. The check applies only when isReuse
                // is exactly "true".
                if ("true".equals(isReuse)) {
                    if (Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                // Only an explicit "1" requires a signature. Approvals arriving through the
                // lenient rule above (any value other than "0") are not checked here.
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // Every failure path before and after this call returns to the same modify URL with
            // tbNo and flowIt, so the user lands back on the workflow step they were signing. The
            // message is passed through the user-form buffer under "msg".
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // On success the redirect drops flowIt, and work_flow_ is left in the buffer for the
            // modify page to read.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmPaidAR.modify?tbNo=" + tbNo);
        }
    }

    @Override
    public IPage uploadFile() throws Exception {
        // The three upload handlers each set the form id and the new status enum before
        // delegating, so files stay attached to this form id whichever action is called.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmCashManage", "资金管理");
        build.addMenuPath("TFrmPaidAR", "收款单");
        build.addMenuPath("TFrmPaidAR.modify", "修改收款单");
        build.setFormId("TFrmPaidAR");
        build.isNewStatusEnum();
        return build.execute();
    }

    @Override
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAR");
        build.isNewStatusEnum();
        return build.upload();

    }

    @Override
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmPaidAR");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    // 变更收款单抬头
    public IPage changeARHead() throws DataValidateException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", "内容");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更付款明细");

        // The document number comes from this page's buffer, not the request. Another page must
        // store TBNo_ before redirecting here, and it must be non-empty or nothing is shown.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到收款单单号！");
                return jspPage;
            }

            ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                // The message is read from dataOut() here, while changeDataHead reads
                // svr.message(). Both paths show the service's failure text.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            {
                UIFormVertical form = jspPage.createForm();
                form.setCssClass("modify");
                form.setId("modify");
                form.setRecord(ds.head());

                new StringField(form, "收款单号", "TBNo_").setReadonly(true);
                new StringField(form, "单据状态", "Status_").setHidden(true);

                new StringField(form, "收款对象", "ObjName_").setReadonly(true);
                new StringField(form, "账户名称", "BankName_").setReadonly(true);
                new StringField(form, "收款摘要", "Subject_").setReadonly(true);
                // TBDate_ is the only editable head field. Its pattern expects yyyy-MM-dd, for
                // example 2024-04-29, and changeDataHead sends only this value as the new data.
                new DateField(form, "收款日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(form, "应付日期", "DueDate_").setReadonly(true);
                new DoubleField(form, "收款金额", "OriAmount_").setReadonly(true);

                UIFooter footer = jspPage.getFooter();

                UIDiv div0 = new UIDiv(footer);
                UIText text = new UIText(div0).setText("变更原因：");
                UITextBox uiTextBox = new UITextBox(text);
                uiTextBox.setId("Reason");

                // The button posts form "modify" to changeDataHead. The reason text box is outside
                // the form, and changeDataHead reads it as the "opera" parameter.
                footer.addButton("变更", String.format("javascript:changeHead('%s', 'TFrmPaidAR.changeDataHead')", form.getId()));

                // The message is cleared after display so it appears only once. This relies on
                // getValue giving "" rather than null when nothing is stored.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage changeDataHead() throws IOException {
        // This uses the changeARHead buffer so that failures written to "msg" are shown when the
        // redirect lands there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARHead")) {
            // This buffer belongs to the bank adjustment page, and the success message goes there
            // because the user is sent to the new adjustment document.
            try (MemoryBuffer buffBank = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
                String reason = getRequest().getParameter("opera");
                String tbNo = getRequest().getParameter("TBNo_");
                String tbDate = getRequest().getParameter("TBDate_");

                DataSet newSet = new DataSet();
                DataRow newData = newSet.append();
                newData.setValue("TBDate_", tbDate);

                // The current head is reloaded from the service instead of trusted from the
                // request. The old JSON and the key values therefore come from stored data, and
                // tbNo from the request serves only as the lookup key.
                ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAR.changeARHead");
                }
                DataSet oldSet = svr.dataOut();

                DataRow dataIn = new DataRow();
                dataIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
                dataIn.setValue("bankName", oldSet.head().getString("BankName_"));
                dataIn.setValue("changeReason", reason);
                // The new data carries only TBDate_. The old data is the full head, so the change
                // service compares one field against the whole original record.
                dataIn.setValue("newData",newSet.current().json());
                dataIn.setValue("oldData", oldSet.head().json());
                dataIn.setValue("tb", TBType.AR.name());
                // tbDate is the original document date, not the requested new one; the new date is
                // carried only inside newData.
                dataIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
                dataIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);

                svr = FinanceServices.SvrBankAdjust.change.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPaidAR.changeARHead");
                }

                DataSet data = svr.dataOut();

                buffBank.setValue("msg", "变更成功!");
                // The redirect goes to the adjustment document created by the change, not back to
                // this receipt, using the tbNo key returned by the service.
                return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", data.head().getString("tbNo")));
            }
        }
    }

    // 变更收款单明细
    public IPage changeARDetail() throws WorkingException, ServiceExecuteException, DataValidateException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR.modify", "内容");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更付款明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.changeARDetail")) {
            try (MemoryBuffer buffCash = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");

                // Both the document number and the line sequence must already be in this page's
                // buffer. A missing line sequence stops the page before any service call.
                String tbNo = jspPage.getValue(buff, "TBNo_");
                String it = jspPage.getValue(buff, "It_");
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到收款单单号！");
                    return jspPage;
                }

                if (Utils.isEmpty(it)) {
                    jspPage.setMessage("缓存出错，找不到收款单单序！");
                    return jspPage;
                }

                ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet ds = svr.dataOut();
                {
                    UIFormVertical form = jspPage.createForm();
                    form.setCssClass("modify");
                    form.setId("modify");
                    form.setRecord(ds.head());

                    new StringField(form, "收款单号", "TBNo_").setReadonly(true);
                    new StringField(form, "单据状态", "Status_").setHidden(true);

                    new StringField(form, "收款对象", "ObjName_").setReadonly(true);
                    new StringField(form, "账户名称", "BankName_").setReadonly(true);
                    new StringField(form, "收款摘要", "Subject_").setReadonly(true);
                    new StringField(form, "收款日期", "TBDate_").setReadonly(true);
                    new StringField(form, "应付日期", "DueDate_").setReadonly(true);
                    new DoubleField(form, "收款金额", "OriAmount_").setReadonly(true);

                    // 只保留要变更的那一行明细
                    ds.first();
                    while (ds.fetch()) {
                        // This comparison is plain string equality. "1" and "01" do not match, and
                        // a row with a null It_ would throw an exception.
                        if (!ds.getString("It_").equals(it)) {
                            ds.delete();
                        }
                    }

                    UIForm form2 = new UIForm(jspPage.getContent());
                    form2.setId("form2");
                    // These hidden fields start empty, and the page script changeAR is expected to
                    // fill them from the editable subject and amount cells before posting to
                    // changeData.
                    form2.addHidden("newSubject", "");
                    form2.addHidden("newAmount", "");

                    {
                        DataGrid grid = jspPage.createGrid(form2, ds);
                        {
                            StringField it1 = new StringField(grid, "序", "It_", 2);
                            it1.setAlign("center");
                            it1.setShortName("");

                            StringField colSubject = new StringField(grid, "收款摘要", "Subject_", 8);
                            // Only the subject and amount columns are made editable; the other
                            // detail columns keep their defaults.
                            colSubject.setReadonly(false);

                            DoubleField colAmount = new DoubleField(grid, "收款金额", "Amount_", 5);
                            colAmount.setReadonly(false);

                            StringField colBankAccount = new StringField(grid, "户名", "BankAccount_", 4);
                            StringField colBankNo = new StringField(grid, "银行账号", "BankNo_", 10);
                            StringField colBankName = new StringField(grid, "银行名称", "BankName_", 9);

                            RadioField colTradeStatus = new RadioField(grid, "交易状态", "TradeStatus_", 5);
                            colTradeStatus.add(Apcashb.TradeStatus.values());

                            StringField colTradeInfo = new StringField(grid, "交易结果", "TradeInfo_", 6);

                            // Line layout is set up only for phone clients. Other clients use the
                            // grid's default column layout.
                            if (this.getClient().isPhone()) {
                                grid.addLine().addItem(it1, colSubject);
                                grid.addLine().addItem(colAmount, colTradeInfo).setTable(true);
                                grid.addLine().addItem(colBankAccount, colBankNo).setTable(true);
                                grid.addLine().addItem(colBankName, colTradeStatus).setTable(true);
                            }
                        }
                    }

                    UIFooter footer = jspPage.getFooter();

                    UIDiv div0 = new UIDiv(footer);
                    UIText text = new UIText(div0).setText("变更原因：");
                    UITextBox uiTextBox = new UITextBox(text);
                    uiTextBox.setId("Reason");

                    footer.addButton("变更", String.format("javascript:changeAR('TFrmPaidAR.changeData','%s')", form2.getId()));

                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
                return jspPage;
            }
        }
    }
}
