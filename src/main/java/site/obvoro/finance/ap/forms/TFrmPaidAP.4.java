package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import com.google.gson.Gson;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.admin.options.corp.EnableElectronicPayment;
import site.obvoro.common.admin.options.corp.EnablePFControlAP;
import site.obvoro.common.admin.options.corp.EnableVerifyCodePay;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.BankConfigInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ARAPSearchCondition;
import site.obvoro.finance.accounting.config.bank.BankConfig;
import site.obvoro.finance.plugins.FrmThreeMergeWay_Execute;

/**
 * Payment (AP) form. The modify page loads the payment document, builds its
 * header and detail grid, handles status changes and adds the toolbar buttons
 * and plugin hooks.
 */
@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;

    public interface TFrmPaidAP_ModifyXiaoxiang extends PluginsImpl {

        void addButton(IHandle handle, UICustomPage page, DataRow headIn);

        String getPassword(IHandle handle);
    }

    public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmPaidAP.css");

        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");

        // 是否启用账套标识
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        OurInfoEntity ourinfo = OurInfoList.get(getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        // These two corp numbers add the purchase amount and pay scale columns to the grid.
        boolean is212011 = "212011".equals(getCorpNo()) || "212016".equals(getCorpNo());
        // 付款申请单推付款单方式是否开启
        boolean enablePFControlAP = EnablePFControlAP.isOn(this);

        // 取出单号
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify");
        // The buffer is closed in the finally block on every return path, including the redirects
        // and early error pages.
        try {
            // 修改页插件
            Optional<TFrmPaidAP_ModifyXiaoxiang> pluginsOne = PluginsFactory.getPluginsOne(this, TFrmPaidAP_ModifyXiaoxiang.class);
            // 取得传递参数
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty document number means the buffer holds none for this user, so the page only
            // shows the error.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的付款单单号！");
                return jspPage;
            }

            // 下载单据数据
            ServiceSign svr1 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 创建表单
            UIFormVertical form = jspPage.createForm();
            form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setRecord(dataOut.head());
            form.setAction("TFrmPaidAP.modify");
            form.addGroup("基本信息");
            new StringField(form, "付款单号", "TBNo_").setReadonly(true);
            new StringField(form, "PayType_", "PayType_").setHidden(true);
            new StringField(form, "单据状态", "Status_").setHidden(true);
            new StringField(form, "单别", "TB_").setValue(TBType.AP.name()).setHidden(true);

            // PayType_ 0 is a business payee and any other value is a person, matching the "付款类型"
            // text below. Only business payees get a supplier dialog and supplier bank selection.
            if (dataOut.head().getInt("PayType_") == 0) {
                CodeNameField objCodeField = new CodeNameField(form, "付款对象", "ObjCode_").setNameField("ObjName_");
                objCodeField.setReadonly(enablePFControlAP);
                // 启用付款申请推付款单时，付款对象为只读
                if (!enablePFControlAP) {
                    objCodeField.setDialog(DialogConfig.showSupDialog());
                }
            } else {
                new StringField(form, "付款对象", "ObjName_").setReadonly(true);
            }

            new StringField(form, "账户名称", "BankName_").setReadonly(true).setDialog("showsaBankNameDialog");
            StringField fdsubject = new StringField(form, "付款摘要", "Subject_");
            fdsubject.setShowStar(true).setPlaceholder("请输入付款摘要");
            // 付款摘要
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
            new DateField(form, "付款日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DateField(form, "应付日期", "DueDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            DoubleField fdOriAmount = new DoubleField(form, "付款金额", "OriAmount_");
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                StringField currencyField = new StringField(form, "币别", "Currency_");
                currencyField.setReadonly(true);
                DoubleField exRateField = new DoubleField(form, "汇率", "ExRate_");
                exRateField.setReadonly(true);
                DoubleField amountField = new DoubleField(form, "原币金额", "Amount_");
                amountField.setReadonly(true);
                // 原币小数位精度
                DoubleField point1Field = new DoubleField(form, "原币小数位", "Point1_");
                point1Field.setHidden(true);
                // A currency that cannot be found gives 0 decimal places.
                int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                form.current().setValue("Point1_", point1);
                // 母币小数位精度
                DoubleField point2Field = new DoubleField(form, "母币小数位", "Point2_");
                point2Field.setHidden(true);
                int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                form.current().setValue("Point2_", point2);
            }
            // 供应商银行
            if (dataOut.head().getInt("PayType_") == 0) {
                StringField col = new StringField(form, "供应商银行", "SupAccountBank_");
                if (!enablePFControlAP) {
                    col.setDialog("selectSupBank", dataOut.head().getString("ObjCode_"));
                    col.getDialog().setInputId("SupAccountBank_,SupAccountNo_");
                }
                col.setReadonly(true);
            } else {
                StringField col = new StringField(form, "员工银行", "SupAccountBank_");
                col.setReadonly(true);
            }

            // 银行帐号
            new StringField(form, "银行帐号", "SupAccountNo_").setReadonly(true);
            // 户名
            new StringField(form, "户名", "SupPayeeName_").setReadonly(true);

            // 查询接受短信验证码手机
            String bankName = dataOut.head().getString("BankName_");
            // Any failure while reading the bank config leaves an empty phone: no config row, an
            // unknown config class or JSON that does not parse. The payment dialog then shows no
            // masked number.
            try {
                BankConfigInfoEntity config = EntityOne.open(this, BankConfigInfoEntity.class,
                                (Consumer<SqlWhere>) sqlWhere -> sqlWhere.eq("Name_", bankName))
                        .get();
                // The stored class name picks the BankConfig subtype that the JSON content is
                // parsed into.
                var configClass = Application.getBean(config.getConfigClass_(), Object.class).getClass();
                BankConfig bankConfig = (BankConfig) new Gson().fromJson(config.getConfigContent_(), configClass);
                form.current().setValue("phone", bankConfig.getPhoneNum());
            } catch (Exception exception) {
                form.current().setValue("phone", "");
            }

            fdOriAmount.setReadonly(true);
            new CodeNameField(form, "经手人", "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
            new StringField(form, "备注", "Remark_");
            new BooleanField(form, "冲抵账款", "Offset_");
            new BooleanField(form, "冲账完成", "OffsetStatus_");
            // --- 其他信息
            form.addGroup("其他信息");
            new StringField(form, "付款类型", "PayType").setReadonly(true).createText((record, html) -> {
                html.print(record.getInt("PayType_") == 0 ? "企业" : "个人");
            });
            CodeNameField fdAccCode = new CodeNameField(form, "现金流量", "CashCode_");
            fdAccCode.setNameField("CashName_");
            fdAccCode.setDialog("showCashFlowDialog");
            fdAccCode.setReadonly(true);
            if (isEnableAccBook) {
                new CodeNameField(form, "会计科目", "AccCode_").setNameField("AccName_").setDialog("showAccountEditDialog");
            }
            new StringField(form, "管理编号", "ManageNo_");
            new StringField(form, "对账单号", "BillNo_").setReadonly(true);
            new UserField(form, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new StringField(form, "更新时间", "UpdateDate_").setReadonly(true);
            new UserField(form, "建档人员", "AppUser_", "AppName").setReadonly(true);
            new StringField(form, "建档时间", "AppDate_").setReadonly(true);

            TBStatusEnum statusEnum = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            if (statusEnum == TBStatusEnum.已生效) {
                form.getButton("撤销", "status").setValue(String.valueOf(TBStatusEnum.未生效.ordinal()))
                        .setOnclick("updateStatus()")
                        .setCssClass("revoke");
                form.getButton("变更", "status").setValue("change");
            } else if (statusEnum == TBStatusEnum.已送签) {
                form.getButton("撤销", "status").setValue(String.valueOf(TBStatusEnum.已送签.ordinal()))
                        .setOnclick("updateStatus()")
                        .setCssClass("revoke");
            } else if (statusEnum == TBStatusEnum.未生效) {
                form.getButton("保存", "status").setValue("save").setOnclick("saveTran('TFrmPaidAP.saveData',this)").setCssProperty("type", "button");
                form.getButton("生效", "status").setValue(String.valueOf(TBStatusEnum.已生效.ordinal())).setOnclick("updateStatus()");
                form.getButton("作废", "status").setValue(String.valueOf(TBStatusEnum.已作废.ordinal())).setType("button").setOnclick("cancelAlter(this)");
            }

            String submit = getRequest().getParameter("status");
            TBStatusEnum updateStatus = TBStatusEnum.未生效;
            if (!Utils.isEmpty(submit)) {
                // 变更单据
                if ("change".equals(submit)) {
                    return new RedirectPage(this, "TFrmPaidAP.changeAPHead").put("TBNo_", tbNo);
                }

                // A non-empty "status" other than "change" is read as a TBStatusEnum ordinal, so
                // the button values set above must stay ordinals; a non-numeric or out-of-range
                // value throws here.
                updateStatus = TBStatusEnum.values()[Integer.parseInt(submit)];
                // 撤销送签中的单据
                if (updateStatus == TBStatusEnum.已送签) {
                    ServiceSign svr2 = FinanceServices.TAppTranAP.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr2.isFail()) {
                        // Every outcome redirects back to modify with the message kept in the user
                        // buffer, so it is shown once after the reload and then cleared at the end
                        // of this method.
                        updateStatus = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                        buff.setValue("msg", String.format("单据签核失败，原因：%s", svr2.dataOut().message()));
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    } else {
                        buff.setValue("msg", "单据撤销成功！");
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    }
                } else {
                    ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    String name = "作废";
                    if (updateStatus == TBStatusEnum.未生效) {
                        name = "撤销";
                    } else if (updateStatus == TBStatusEnum.已生效) {
                        name = "生效";
                    }

                    if (svr2.isFail()) {
                        updateStatus = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                        buff.setValue("msg", String.format("单据%s失败，原因：%s", name, svr2.dataOut().message()));
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    } else if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                        jspPage.addScriptCode(html -> html.println("$('button').val('%s');", TBStatusEnum.已送签.ordinal()));
                        buff.setValue("msg", "单据送签成功！");
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    } else {
                        buff.setValue("msg", String.format("单据%s成功！", name));
                        return new RedirectPage(this, "TFrmPaidAP.modify");
                    }
                }
            }

            // The document is downloaded again because the status handling above may have changed
            // it; the page is rendered from this fresh copy, not from svr1.
            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }

            dataOut = svr3.dataOut();
            form.setRecord(dataOut.head());
            // 处理单据状态
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // 引用特定的js文件
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");
            jspPage.addScriptCode(html -> {
                html.println("initTabModel();");
                html.println("page_main(%s);", form.current().getInt("Status_"));
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 付款弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='payAP' style='display: none;'>");
                html.println("<p style='padding: 0 1rem 1rem 1rem;'>注：此处请输入密码, 点击确认之后将进行付款</p>");
                html.println("<form method='post' action='TFrmPaidAP.payAP' class='sendVerifyCodeForm'>");
                // 银行
                html.println("<div><label>银行：</label><input type='text' id='bankName' name='bankName' value='%s'></div>",
                        form.current().getString("BankName_"));

                // 密码
                html.println("<div><label>密码：</label><input autocomplete='off' name='password' id='password' type='password'></div>");
                if (EnableVerifyCodePay.isOn(this)) {
                    // 手机号码
                    html.print("<input type='hidden' name='phone' value='%s' />", form.current().getString("phone"));
                    // Only an 11-digit number is masked, keeping 3 leading and 4 trailing digits
                    // visible. Any other length is shown as stored.
                    if (form.current().getString("phone").length() != 11) {
                        html.println("<div class='phoneDiv'><label>手机号：</label><input name='phone_view' id='phone' type='text' value='%s' ></div>", form.current().getString("phone"));
                    } else {
                        html.println("<div class='phoneDiv'><label>手机号：</label><input name='phone_view' id='phone' type='text' value='%s' ></div>", Utils.confused(form.current().getString("phone"), 3, 4));
                    }
                    // 发送验证码
                    html.println("<div class='sendVerifyCodeDiv'><label>验证码：</label><input name='code' id='code' type='text' ><button type='button' onclick=\"getSendVerifyCode('%s')\">获取验证码</button></div>", form.current().getString("phone"));
                }
                // 确认
                html.println("<div style='margin: 0.5em;'><button name='payAP'>确认</button></div>");
                html.println("</form>");
                html.println("</div>");
            });


            // 流程处理-审核弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                // 填写签核备注
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                // 提示
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmPaidAP.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流提醒页面
            UICustomPage pageWorkFlow = ObvoroCommon.workFlowAltert(jspPage, buff);
            // When a workflow reminder page is returned it replaces this page entirely.
            if (pageWorkFlow != null) {
                return pageWorkFlow;
            }


            // 表单-开始
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmPaidAP.deleteBody");
            // 提交审核隐藏域
            if (status == TBStatusEnum.已送签) {
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
            }
            // --- grid
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all detail lines on one page, so the totals and the
            // row-based script work on the whole document.
            grid.getPages().setPageSize(10000);

            // 工具 - 删除
            OperaField fdDelete = new OperaField(null);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, link) -> {
                link.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s)", record.getInt("It_")));
            });

            // Grid amounts are locked once the document is not 未生效, or when payment requests push
            // the payment document.
            boolean readonly = enablePFControlAP || status != TBStatusEnum.未生效;
            // -
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            // 付款摘要
            StringField col1 = new StringField(grid, "付款摘要", "Subject_", 8);
            col1.setReadonly(status != TBStatusEnum.未生效);
            // 付款金额
            DoubleField col2 = new DoubleField(grid, "付款金额", "Amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(readonly);
            // 判断该功能模块对应的菜单是否存在
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // 采购单号
                new StringField(grid, "采购单号", "DANo_", 5).setReadonly(true);
            }
            // 联查源单
            TBLinkField col4 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            // 源单金额
            DoubleField col5 = new DoubleField(grid, "冲账金额", "BillAmount_", 5);
            // 科目代码
            StringField accCode = new StringField(grid, "科目代码", "AccCode_", 0);
            accCode.setReadonly(status != TBStatusEnum.未生效);
            accCode.setShortName("");
            // 科目名称
            StringField accName = new StringField(grid, "科目名称", "AccName_", 6);
            accName.setReadonly(status != TBStatusEnum.未生效);
            // 核算代码
            StringField objCode = new StringField(grid, "辅助代码", "ObjCode_", 0);
            objCode.setReadonly(status != TBStatusEnum.未生效);
            objCode.setShortName("");
            // 核算名称
            StringField objName = new StringField(grid, "辅助核算", "ObjName_", 6);
            // 选择科目
            String clearCode = String.format("%s,%s", objCode.getField(), objName.getField());
            accName.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", accCode.getField(), clearCode));
            // 方向
            StringField drCr = new StringField(grid, "方向", "DrCr_", 4);
            drCr.createText((record, html) -> {
                if (status != TBStatusEnum.未生效) {
                    html.print("%s", record.getString("DrCr_"));
                } else {
                    html.print("<input");
                    html.print(" id='DrCr_%s'", record.dataSet().recNo());
                    html.print(" value='%s' data_code_='%s'", record.getString("DrCr_"), record.getString("AccCode_"));
                    html.print(" style='border: 1px solid #dcdcdc;'");
                    html.print(" type='text' name='DrCr_' autocomplete='off'");
                    html.print(">");
                }
            });

            objName.setOnclick(String.format("selectObjDialog(this, '%s')", objCode.getField()));
            objName.setReadonly(status != TBStatusEnum.未生效);

            StringField col9 = new StringField(grid, "对账单号", "CPNo", 6);
            col9.createText((ds, html) -> {
                if (ds.hasValue("CPNo_")) {
                    html.println("<a href=\"FrmTranCPBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
                            ds.getString("CPNo_"), ds.getString("CPNo_"), ds.getString("CPIt_"));
                }
            });

            StringField col6 = new StringField(grid, "户名", "BankAccount_", 4);
            StringField col7 = new StringField(grid, "银行账号", "BankNo_", 10);
            StringField col8 = new StringField(grid, "银行名称", "BankName_", 9);
            RadioField col10 = new RadioField(grid, "交易状态", "TradeStatus_", 5).add(Apcashb.TradeStatus.values());
            StringField col11 = new StringField(grid, "交易结果", "TradeInfo_", 6);

            if (is212011) {
                // 采购金额
                new DoubleField(grid, "采购金额", "DAAmount_");

                // 付款比例 pay scale
                new StringField(grid, "付款比例", "PayScale_", 4);
            }

            if (Application.containsBean(ARAPSearchCondition.class)) {
                var materialList = Application.getBean(ARAPSearchCondition.class);
                if (materialList != null) {
                    // 管理编号
                    new StringField(grid, "管理编号", "ManageNo_", 6);
                }
            }

            if (status == TBStatusEnum.未生效 &&
                    dataOut.head().getInt("PayType_") == 0 && !enablePFControlAP) {
                // This counts detail lines with a non-zero amount. A plain amount line can be
                // deleted only while more than one such line exists, so the last amount line
                // stays. Lines with a settlement amount are deletable unless they hold a
                // BillNumber_.
                long apCount = dataOut.records().stream().filter(ds -> ds.getDouble("Amount_") != 0).count();
                if (status == TBStatusEnum.未生效) {
                    fdDelete.createUrl((record, link) -> {
                        // The && binds tighter than ||, so apCount applies only to the Amount_
                        // check. Any line with BillNumber_ is never given a delete link.
                        if ((record.getDouble("BillAmount_") != 0 || record.getDouble("Amount_") != 0 && apCount > 1)
                                && !record.hasValue("BillNumber_")) {
                            link.setSite(String.format("javascript:deleteAlter('TFrmPaidAP.deleteBody',%s,'',deleteCall)",
                                    record.getInt("It_")));
                        }
                    });
                    grid.addComponent(fdDelete);
                }
                grid.addComponent(fdDelete);
            }

            new StringField(grid, "对账单号", "CPNo_");
            new StringField(grid, "对账单序", "CPIt_");

            OperaField fdOpera = null;
            if (status == TBStatusEnum.已生效) {
                fdOpera = new OperaField(grid);
                fdOpera.setWidth(3);
                fdOpera.setShortName("");
                fdOpera.createUrl((record, link) -> {
                    if (Utils.isEmpty(record.getString("SrcNo_"))) {
                        link.setSite("TFrmPaidAP.changeAPDetail");
                        link.putParam("TBNo_", record.getString("TBNo_"));
                        link.putParam("It_", record.getString("It_"));
                    }
                });
            }

            // 手机版
            if (this.getClient().isPhone()) {
                if (readonly) {
                    grid.addLine().addItem(it, col1);
                } else {
                    grid.addLine().addItem(it, col1, fdDelete);
                }
                grid.addLine().addItem(col2, col9).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }

            // 工具栏
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            PageHelp.get(toolbar, "TFrmPaidAP.modify");

            // 合计
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                String supCode = dataOut.head().getString("ObjCode_");
                // 总金额
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section3).setName("总金额").setValue(totalAmount).setId("totalAmount");

                // 此供应商的应付账款
                ServiceSign svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this,
                        DataRow.of("SupCode_", supCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // The supplier balance comes back negated for display. A cached value under
                // corp-supplier-tbNo overrides it as the amount after offsetting debts, e.g.
                // "212011-S01-AP001".
                double apAmount = -svr.dataOut().head().getDouble("APAmount_");
                // 从缓存判断冲减欠款的金额
                String redisAmount = Redis.getValue(String.join("-", this.getCorpNo(), supCode, tbNo));
                if (!Utils.isEmpty(redisAmount)) {
                    apAmount = Double.parseDouble(redisAmount);
                }
                UIComponent line5 = new UIComponent(section3);
                new StrongItem(line5).setName("应付账款").setValue(apAmount).setId("apAmount");
            }

            TBStatusEnum status2 = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            // 选择源单据的供应商
            String supCode = dataOut.head().getString("ObjCode_");
            UISheetUrl section = new UISheetUrl(toolbar);

            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status2 == TBStatusEnum.未生效) {
                // 导入采购订单
                section.addUrl().setName("导入采购订单").setSite("TFrmPaidAP.selectDA")
                        .putParam("supCode", supCode).putParam("tbNo", tbNo);
            }

            if (status2 == TBStatusEnum.已生效) {
                // 直接作废
                section.addUrl().setSite("TFrmPaidAP.updateStatus3").setName("直接作废").putParam("tbNo", tbNo);
                // 查看会计凭证
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    // With no voucher number, a source-records lookup is linked instead, limited
                    // to the document date as both start and end.
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord accUrl = FinanceTools.FrmSourceRecordsUrl(TBType.AP.name(), tbNo, tbDate, tbDate);
                        section.addUrl(accUrl);
                    } else {
                        UrlRecord accUrl = section.addUrl();
                        accUrl.setName("查看会计凭证");
                        accUrl.setSite("TFrmAccBook.modify");
                        // The "-1" suffix opens the first entry of the voucher number stored in
                        // ToAccNo_.
                        accUrl.putParam("tbNo", String.format("%s-1", accNo));
                        accUrl.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            if (status2 == TBStatusEnum.已送签 && dataOut.head().getBoolean("ExistWorkFlow_")) {
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            if (status2 != TBStatusEnum.已作废) {
                // 夹带附档
                section.addUrl().setName("夹带附档")
                        .setSite("TFrmPaidAP.uploadFile").putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status2.ordinal()))
                        .setTarget("_blank");
            }

            UISheetLine sheetLine = new UISheetLine(toolbar);
            sheetLine.setCaption("运费余额");
            List<FrmThreeMergeWay_Execute> threePlugins = PluginsFactory.getPluginsList(this, FrmThreeMergeWay_Execute.class);
            threePlugins.forEach(item -> item.execute_attachMenu(this, section,
                    svr3.dataOut().head().getString("ObjCode_"), sheetLine));

            // 打印报表
            if (dataOut.size() > 0) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印报表");
                UrlRecord printUrl = section3.addUrl();
                printUrl.setName("财务支出报表");
                printUrl.setSite("TFrmPaidAP.sendPrint");
                printUrl.putParam("service", svr1.id());
                printUrl.putParam("key", svr1.getExportKey());
                printUrl.putParam("tbNo", tbNo);
                printUrl.putParam("status", dataOut.head().getString("Status_"));
                printUrl.putParam("class", "TExportPaidAP");
                printUrl.putParam("printClassName", "TRptPaidAP");
            }

            // 操作按钮：添加
            PassportRecord ps = new PassportRecord(this, "acc.ap.manage");

            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.未生效 && !enablePFControlAP) {
                // 增加，传入付款摘要字段的id
                footer.addButton("增加", "javascript:appendAP('%s')".formatted(fdsubject.getField()));
                if (dataOut.head().getBoolean("Offset_") && dataOut.head().getInt("PayType_") == 0) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.selectCP").putParam("supCode", dataOut.head().getString("SupCode_"))
                            .putParam("tbNo", tbNo);
                    footer.addButton("导入冲账明细", url.getUrl());
                }
            } else if (status == TBStatusEnum.已生效 && ps.isFinish()) {
                if (ourinfo.getOriginal_() == Original.FPL) {
                    ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, new DataRow().setValue("Name_", bankName));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    // 银行信息
                    DataSet bankDataOut = svr.dataOut();
                    // A password is asked for only when the bank is set to automatic ("1") and its
                    // DealType_ is non-zero.
                    boolean needPwd = "1".equals(bankDataOut.getString("Automatic_")) && bankDataOut.getInt("DealType_") != 0;
                    if (EnableElectronicPayment.isOn(this)) {
                        footer.addButton("付款", String.format("javascript:payAP(%s)", needPwd));
                    }
                    // Alipay payment is offered only when every line that has a source number
                    // comes from a TC document. Lines without SrcNo_ are ignored, so a document
                    // with no source lines also matches.
                    boolean match = dataOut.records().stream().filter(row -> row.hasValue("SrcNo_")).allMatch(row -> row.getString("SrcNo_").startsWith(TBType.TC.name()));
                    if (match && EnableElectronicPayment.isOn(this)) {
                        String alipayUrl = UrlRecord.builder("FrmFplAlipayPage").put("tbNo", tbNo).build().getUrl();
                        footer.addButton("支付宝付款", alipayUrl);
                    }
                }
            } else if (status == TBStatusEnum.已送签) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmPaidAP.check");
            }
            // 增加单据
            if (status == TBStatusEnum.已生效 && ps.isAppend() && !enablePFControlAP) {
                footer.addButton("增加单据", "TFrmPaidAP.append");
            }

            // 插件追加按钮
            if (pluginsOne.isPresent()) {
                // The plugin gets the status from the reloaded document, not the one requested.
                pluginsOne.get().addButton(this, jspPage, DataRow.of("tbNo", tbNo, "supCode", supCode, "status", status));
            }

            // 显示提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

}
