package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    private Map<String, DataRow> items = new HashMap<>();

    @Override
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.setPageTitle("从Excel文件导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        section.addLine("注：是否生效栏位中填入“是”，则导入收款单会自动生效");
        section.addLine("注：冲抵账款栏位中填入“是”，则导入收款单会冲抵客户应收账款");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaidAR.importExcel");
            // 初始化导入的excel文件
            imp.init();
            // 导出模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 导入收款单
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }
                Map<String, DataSet> items = new HashMap<>();
                while (dset.fetch()) {
                    // 读取单据明细数据
                    DataSet data = imp.readFileData(dset.current());
                    while (data.fetch()) {
                        DataSet dataIn = items.get(data.getString("ManageNo_"));
                        if (dataIn == null) {
                            dataIn = new DataSet();
                            dataIn.head().copyValues(data.current(), "ManageNo_", "ObjCode_", "ObjName_", "BankName_",
                                    "Subject_", "TBDate_", "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_",
                                    "OffsetStatus_");
                            items.put(data.getString("ManageNo_"), dataIn);
                        }
                        dataIn.append();
                        dataIn.setValue("Subject_", data.getString("Subject_"));
                        dataIn.setValue("Amount_", data.getString("Amount_"));
                        dataIn.post();
                    }
                }
                for (String key : items.keySet()) {
                    try {
                        appendAR(items.get(key), form);
                    } catch (Exception e) {
                        new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", key, e.getMessage()));
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 收款单追加
    private void appendAR(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
            CusNotFindException, WorkingException, DataValidateException {
        String objCode = data.head().getString("ObjCode_");
        String objName = data.head().getString("ObjName_");
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        String subject = data.head().getString("Subject_");
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String accCode = data.head().getString("accCode");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("Remark_");
        boolean offsetStatus = "是".equals(data.head().getString("OffsetStatus_").trim());

        checkData(data);

        DataSet body = new DataSet();
        // 表头数据：
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", objCode);
        headIn.setValue("ObjName_", objName);
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("BankName_", bankName);
        headIn.setValue("AccCode_", accCode);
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
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        headIn.setValue("Final_", 0);
        // 如果有冲抵账款则设置该状态
        headIn.setValue("OffsetStatus_", offsetStatus);
        // 设置币种
        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, objCode).orElse(null);
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        // 汇率
        headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1D));
        // 设置业态
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() != 0);
        double oriAmount = 0;
        // 表体数据：
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("Amount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);
        // 调用服务新增收款单
        ServiceSign svr1 = FinanceServices.TAppTranAR.save.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        // 是否生效
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        if (isStatus) {
            // 调用服务更新为已生效
            ServiceSign svr2 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
        }
        new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", tbNo));
    }

    private void checkData(DataSet data) throws CusNotFindException, WorkingException {
        DataRow head = data.head();
        // 判断客户代码是否存在
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity cusRecord = cusList.get(head.getString("ObjCode_")).orElse(null);
        if (cusRecord == null) {
            throw new CusNotFindException(String.format("客户代码：%s 不存在请核查！", head.getString("ObjCode_")));
        }
        if (!cusRecord.getShortName_().equals(head.getString("ObjName_"))) {
            throw new WorkingException(String.format("客户简称：%s 和系统中的客户简称：%s 不一致，不允许导入！", head.getString("ObjName_"),
                    cusRecord.getShortName_()));
        }
        if (cusRecord.getSalesMode_() == 1) {
            if (!head.hasValue("CardNo_")) {
                throw new WorkingException(String.format("客户 %s 为零售客户，会员卡号不允许为空！", cusRecord.getShortName_()));
            }
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this,
                    DataRow.of("Code_", head.getString("CardNo_"), "CusCode_", head.getString("ObjCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(
                        String.format("客户 %s 下不存在 %s 会员卡号请核查！", head.getString("ObjName_"), head.getString("CardNo_")));
            }
            if (svr.dataOut().getInt("Status_") == 2) {
                throw new WorkingException(String.format("会员卡 %s 为停用状态！", head.getString("CardNo_")));
            }
        } else {
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format("客户 %s 为批发客户，不允许存在会员卡号！", cusRecord.getShortName_()));
            }
        }
        // 判断银行账户是否存在
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        if (!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }

    @Override
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("TFrmPaidAR", "收款单");
        page.setOwnerPage("TFrmPaidAR");
        page.setAction("TFrmPaidAR.setCustomGrid");
        page.call();
        return page;
    }
    
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidAR.modify?tbNo=%s", tbNo);
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                // 判断未生效单据是否可以打印
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidAR.modify")) {

                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    // 判断非生效状态是否可以打印
                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.AR.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AR.name());
            buff.setValue("tableName", "ARCashH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入收款单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("收款单号：%s", escapeHtml(tbNo)));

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

    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
