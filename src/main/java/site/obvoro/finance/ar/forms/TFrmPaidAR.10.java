package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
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
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "王晓明", name = "王晓明", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    public IPage changeData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidAR.changeARDetail"); MemoryBuffer buffAdjust = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmBankAdjust.modify")) {
            String reason = getRequest().getParameter("opera");
            String subject = getRequest().getParameter("newSubject");
            String amount = getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到收款单单号！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", "缓存出错，找不到收款单单序！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", "原因不允许为空！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", "金额不允许为空！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额必须是数字！");
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet newSet = new DataSet();
            newSet.append().setValue("Subject_", subject).setValue("Amount_", amount);
            // 查询修改前的历史数据
            ServiceSign svrDownload = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                buff.setValue("msg", svrDownload.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            // 历史数据
            DataSet dataOut = svrDownload.dataOut();
            DataRow oldSet = new DataRow();
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("Amount_", dataOut.getDouble("Amount_"));
                    oldSet.setValue("Subject_", dataOut.getString("Subject_"));
                    break;
                }
            }
            // 将 oldSet 和 newSet 传递给 SvrBankAdjust.change
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("bankName", dataOut.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.AR.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);
            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAR.changeARDetail");
            }
            DataSet changeOut = svr.dataOut();
            buffAdjust.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", changeOut.head().getString("tbNo")));
        }
    }

    private Map<String, DataRow> items = new HashMap<>();
    private Map<String, Long> count;

    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("ObjName_", "客户简称");
        page.addColumn("BankName_", "银行账户");
        page.addColumn("TBDate_", "收款日期");
        page.addColumn("DueDate_", "应收日期");
        page.addColumn("Remark_", "单据备注");
        page.addColumn("Offset_", "冲抵账款");
        page.addColumn("CardNo_", "会员卡号");
        page.addColumn("Subject_", "收款摘要");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
        //导入之前执行的代码
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        // 记录管理编号
        String manageNo = data.getString("ManageNo_");
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0, "管理编号不允许为空！").fail();
        }
        try {
            // 初始化各管理编号的明细数
            if (count == null) {
                count = data.dataSet().records().stream()
                        .collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            }
            DataSet dataIn = new DataSet();
            // 表头
            dataIn.head().copyValues(data,
                    new String[]{"ManageNo_", "ObjName_", "BankName_", "Subject_", "TBDate_", "DueDate_", "Remark_", "Offset_", "CardNo_", "Status_"});
            // 表身
            dataIn.append();
            dataIn.setValue("Subject_", data.getString("Subject_"));
            dataIn.setValue("Amount_", data.getString("Amount_"));
            dataIn.setValue("SrcNo_", data.getString("SrcNo_"));
            int uid = appendAR(handle, dataIn);
            // 明细只有一条时直接重算、如果有两条则减一后在最后一条导入时重算金额
            DataRow ds = items.get(manageNo);
            if (count.get(manageNo) - 1 <= 0) {
                updateStatus(handle, ds);
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(true, uid, "导入成功");
        } catch (Exception e) {
            if (count.get(manageNo) - 1 <= 0 && !e.getMessage().contains("生效失败")) {
                try {
                    // 最后一条发送异常时如果导入成功了那就计算下金额
                    updateStatus(handle, items.get(manageNo));
                } catch (WorkingException ex) {
                    return new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else {
                count.put(manageNo, count.get(manageNo) - 1);
            }
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity,
                                   ResultMessage result) throws Exception {

    }

    private void updateStatus(IHandle handle, DataRow dr) throws WorkingException {
        // 是否生效
        if (!dr.getBoolean("isStatus") || !dr.hasValue("TBNo_")) {
            return;
        }
        DataRow headIn = DataRow.of("TBNo_", dr.getString("TBNo_"), "Status_", TBStatusEnum.已生效);
        ServiceSign svrAmount = FinanceServices.TAppTranAR.updateAmount.callLocal(handle, headIn);
        if (svrAmount.isFail()) {
            throw new WorkingException(String.format("收款单 %s 回算金额失败，原因：%s", dr.getString("TBNo_"), svrAmount.message()));
        }
        ServiceSign svrStatus = FinanceServices.TAppTranAR.update_status.callLocal(handle, headIn);
        if (svrStatus.isFail())
            throw new WorkingException(String.format("收款单 %s 生效失败，原因：%s", dr.getString("TBNo_"), svrStatus.message()));
    }

    private int appendAR(IHandle handle, DataSet data)
            throws IllegalArgumentException, SecurityException, WorkingException, ServiceExecuteException, DataValidateException {
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        // 检查是否已存在业务单头，如果未存在则直接保存
        DataRow dr = items.get(data.head().getString("ManageNo_"));
        String tbNo = "";
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            items.put(data.head().getString("ManageNo_"), dr);
        } else {
            tbNo = dr.getString("TBNo_");
        }
        // 检查客户是否存在
        String objName = data.head().getString("ObjName_");
        CusInfoEntity cusInfo = null;
        EntityOne<CusInfoEntity> cus = EntityOne.open(handle, CusInfoEntity.class, where -> {
            where.eq("ShortName_", objName).eq("Final_", true)
                    .eq("Disable_", false);
        });
        if (cus.isEmpty()) {
            cusInfo = (CusInfoEntity) EntityMany
                    .open(handle, CusInfoEntity.class,
                            where -> where.eq("Name_", objName)
                                    .eq("Final_", true).eq("Disable_", false))
                    .isEmptyThrow(() -> new WorkingException(String.format("客户 %s 不存在！", objName))).get(0);
        } else {
            cusInfo = cus.get();
        }
        // 读取单据表头
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String accCode = data.head().getString("accCode");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("Remark_");

        // 若有会员卡号，则检查会员卡号是否存在
        // 若客户为零售客户，则该会员卡号不为空
        checkData(handle, data, cusInfo);

        // 将数据放入表头中
        DataSet body = new DataSet();
        DataRow headIn = body.head();
        headIn.setValue("ObjCode_", cusInfo.getCode_());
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
            headIn.setValue("SalesCode_", handle.getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // 是否终审
        headIn.setValue("Final_", 0);
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", cusInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }
        headIn.setValue("ExRate_", EntityQuery
                .findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
                .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        headIn.setValue("IsBE_", cusInfo.getSalesMode_() != 0);

        // 根据业务单号查询对账单明细，放入 ds 中
        DataSet ds = new DataSet();
        double amount = 0;
        data.first();
        while (data.fetch()) {
            if (!data.current().hasValue("SrcNo_")) {
                throw new WorkingException("业务单号不允许为空！");
            }
            String srcNo = data.getString("SrcNo_");
            // 查询是否已生成对账单？若未生成则弹出提示
            MysqlQuery cr = new MysqlQuery(handle);
            cr.add("select TBNo_,It_,Amount_,Subject_,ARStatus_ from %s", "crbillb");
            cr.add("where CorpNo_='%s' and SrcNo_='%s' and Final_=1", handle.getCorpNo(), srcNo);
            cr.openReadonly();
            if (cr.eof()) {
                throw new WorkingException(String.format("单据 %s 未生成对账单！", srcNo));
            }
            // 若对账单已冲账，则弹出提示
            if (cr.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) != CRBillBEntity.ARStatusEnum.待冲账) {
                throw new WorkingException(String.format("单据 %s 已冲账！", srcNo));
            }
            ds.append().copyRecord(cr.current(), "TBNo_", "It_");
            if (data.current().hasValue("Subject_")) {
                ds.setValue("Subject_", data.getString("Subject_"));
            } else {
                ds.setValue("Subject_", cr.getString("Subject_"));
            }
            amount += cr.getDouble("Amount_");
        }
        amount = Utils.roundTo(amount, -2);
        // 将 amount 放入表身
        body.append().setValue("Amount_", amount).setValue("Subject_", "应收登记").setValue("It_", body.recNo());
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Subject_", "应收登记");
        headIn.setValue("OffsetStatus_", true);
        // 保存
        int uid = 0;
        if (Utils.isEmpty(tbNo)) {
            ServiceSign svrSave = FinanceServices.TAppTranAR.save.callLocal(handle, body);
            if (svrSave.isFail()) {
                throw new WorkingException(svrSave.message());
            }
            tbNo = svrSave.dataOut().head().getString("TBNo_");
        }
        dr.setValue("TBNo_", tbNo);
        if (!ds.eof()) {
            // 开始冲账
            ds.head().setValue("ARNo_", tbNo);
            uid = FinanceServices.TAppTranAR.importCR.callLocal(handle, ds).getHeadOutElseThrow().getInt("UID_");
        }
        return uid;
    }

    // 检查数据
    private void checkData(IHandle handle, DataSet data, CusInfoEntity cusRecord) throws WorkingException {
        DataRow head = data.head();
        if (cusRecord.getSalesMode_() == 1) {
            // 若客户为零售客户，则该会员卡号不为空
            if (!head.hasValue("CardNo_")) {
                throw new WorkingException(String.format("客户 %s 为零售客户，会员卡号不允许为空！", cusRecord.getShortName_()));
            }
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(handle, DataRow.of(
                    "Code_", head.getString("CardNo_"),
                    "CusCode_", head.getString("ObjCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            if (svr.dataOut().eof()) {
                throw new WorkingException(String.format("客户 %s 下不存在 %s 会员卡号请核查！", head.getString("ObjName_"), head.getString("CardNo_")));
            }
            // 会员卡为停用状态则不允许使用
            if (svr.dataOut().getInt("Status_") == 2) {
                throw new WorkingException(String.format("会员卡 %s 为停用状态！", head.getString("CardNo_")));
            }
        } else {
            if (!"".equals(head.getString("CardNo_"))) {
                throw new WorkingException(String.format("客户 %s 为批发客户，不允许存在会员卡号！", cusRecord.getShortName_()));
            }
        }

        // 检查银行账户是否存在
        DataRow headIn = new DataRow();
        headIn.setValue("Name_", data.head().getString("BankName_"));
        if(!data.head().getString("BankName_").contains("*")) {
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        }
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }
}
