package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.options.corp.EnableAPBank;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.DisableRegNotTodayAPAR;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.finance.ap.queue.QueueAPCashWriteback;
import site.obvoro.finance.ap.queue.data.QueueAPCashWritebackData;
import site.obvoro.finance.plugins.SvrTranARAPFP_CusinfoWallet;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    /**
     * Optional plugin that is told the bill, supplier and detail rows after the bill becomes
     * effective.
     */
    public interface TAppTranAP_ChannelImpl extends PluginsImpl {
        void updateStatus_Channel(IHandle handle, String tbNo, String objCode, MysqlQuery dsTranB, TBStatusEnum status);
    }

    /**
     * Every Spring bean of this type is run, in order, after the ledgers are written. An exception
     * from any one of them stops the remaining steps.
     */
    public interface TAppTranAP_UpdateStatus1 {
        void execute(IHandle iHandle, String tbNo) throws DataValidateException;
    }

    /**
     * 确认单据，产生金额
     */
    private void UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // isAsync relaxes two checks below: the acc.ap.manage permission check and the rule that
        // the bill date must be today.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 判断 单据是否已经开启了 工作流，如果开启了需要走流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.AP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, TBType.AP);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // 判断是否需要走流程
            if (!obj.check(cdsTranH.current())) {
                // 修改单据状态
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);

                // Once the bill is sent for sign-off, nothing else runs: no status change to
                // effective, no ledger update and no sync.
                return;
            }
        }

        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun("您没有付款单生效权限，不允许生效！", !ps.isFinish() && !isAsync);
        // Months are compared at their first day, so any date inside the current month passes, and
        // a date in any later month is rejected.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }
        if (EnableAPBank.isOn(this) && (Utils.isEmpty(cdsTranH.getString("SupAccountBank_")) || Utils.isEmpty(cdsTranH.getString("SupAccountNo_")) || Utils.isEmpty(cdsTranH.getString("SupPayeeName_")))) {
            throw new DataValidateException("银行信息填写不完整，不允许生效");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        // The day difference must be exactly 0, so both earlier and later days are rejected.
        if (DisableRegNotTodayAPAR.isOn(this) && !isAsync && cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Day, new FastDate()) != 0) {
            throw new DataValidateException("您不允许补登记非当天的登记付款单据！");
        }
        boolean syncErp = EnableSyncERP.isOn(this);
        // The mere presence of the key turns the ERP bank check off, whatever its value.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp && (Utils.isEmpty(cdsTranH.getString("SupAccountNo_")) || Utils.isEmpty(cdsTranH.getString("SupAccountBank_")))) {
            throw new DataValidateException("供应商银行不允许为空！");
        }
        // 付款类型，是否是供应商
        boolean isSup = cdsTranH.getInt("PayType_") == 0;
        // 核对月关, 月份关禁止更新数据
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查来源单据的状态
        Map<String, List<String>> map = cdsTranB.records().stream()
                .filter(t -> Utils.isNotEmpty(t.getString("CPNo_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                .collect(Collectors.groupingBy(
                        t -> t.getString("CPNo_"),
                        Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
        FinanceTools.checkCPBillState(this, map);

        // 开始更新金额
        UpdateManager um = new UpdateManager(this);
        // The ledger month comes from the bill date before TBDate_ may be overwritten with today
        // further down. The later steps also read the overwritten date: ledger rows, bank rows,
        // lock status and the balance key.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        double totalBill = 0;
        // Each detail row linked to a source bill marks that source line as effective. Every row
        // adds to the total, whether or not it is linked.
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_"))) {
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"), TBStatusEnum.已生效, tbNo,
                        cdsTranB.getDouble("BillAmount_"));
            }
            totalBill += cdsTranB.getDouble("BillAmount_");
        }

        // The bill total may exceed the payment amount only when Amount_ is zero or negative; both
        // sides are rounded to 2 decimals first, so 100.004 against 100.00 passes.
        if (cdsTranH.getDouble("Amount_") > 0 && Utils.roundTo(totalBill, -2) > Utils.roundTo(cdsTranH.getDouble("Amount_"), -2)) {
            throw new DataValidateException("冲账金额不允许大于付款金额");
        }

        // 生效单据
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        // The cash flow code is filled only when it is the exact empty string. If the lookup
        // returns no rows, the field stays empty.
        if ("".equals(cdsTranH.getString("CashCode_"))) {
            ServiceSign svr1 = FinanceServices.SvrCashFlow.collectBranch.callLocal(this, DataRow.of("CollectBranch_", 1));
            DataSet dataOut = svr1.dataOut();
            if (!dataOut.eof()) {
                cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
            }
        }
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0); // 用户ERP同步
        // The remaining amount is rounded to 2 decimals, so the equality test against 0 below is
        // reliable. Example: 500 - 300.004 gives 200.
        cdsTranH.setValue("RemainAmount_", Utils.roundTo(cdsTranH.getDouble("Amount_") - totalBill, -2)); // 剩余账款
        // 登记时间和生效时间是否可以是同一天
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // 是冲账的，也需要将这个状态打开
        if (totalBill != 0) {
            cdsTranH.setValue("OffsetStatus_", true);
        }
        // 如果是冲账单，那么自动加上一个属性冲账来源单据
        if (cdsTranH.getBoolean("OffsetStatus_") && !cdsTranH.getBoolean("Offset_")) {
            cdsTranH.setValue("Offset_", true);
        }
        // 非异步调用时，标记为待抛转
        if (!isAsync) {
            // Clearing BillNo_ together with setting 待抛转 queues the bill for a fresh transfer.
            // Async calls keep their existing values.
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        }
        cdsTranH.post();

        // 更新客户钱包
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent()) {
                SvrTranARAPFP_CusinfoWallet interface_Wallet = pluginsOneWallet.get();
                interface_Wallet.updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
            }
        }

        // 结存金额
        double amount = cdsTranH.getDouble("Amount_");

        // 有冲账记录于未清账款中，金额会调低
        if (cdsTranH.getBoolean("Offset_") && isSup) {
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount);
            // 全冲账时，记录冲账金额
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount * -1);
                data.setBackCrCpAmount(amount); // 统计全冲账金额
            }
        }

        // 银行账目处理
        um.addBook(new BankBook());
        BankData data = um.add(new BankData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setBankCode(cdsTranH.getString("BankName_"));
        data.setEndExRate(cdsTranH.getDouble("ExRate_"));
        // A positive amount is money going out of the bank. A zero or negative amount is booked as
        // money coming in, with its sign flipped, so zero lands on the incoming side. The local
        // balance carries the opposite sign of the original amount.
        if (amount > 0) {
            data.setOutAmount(amount);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        } else {
            data.setInAmount(amount * -1);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        }

        // 更新应付帐目
        um.execute();

        ApplicationContext context = Application.getContext();
        Collection<TAppTranAP_UpdateStatus1> apInterfaces = context.getBeansOfType(TAppTranAP_UpdateStatus1.class).values();
        for (TAppTranAP_UpdateStatus1 apInterface : apInterfaces) {
            apInterface.execute(this, tbNo);
        }

        // 更新锁定状态即可，该方法会判断是否需要锁月关
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 同步到ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        // Index_ is set on the shared input row before it is handed to the ERP upload.
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        // 记录确认单据日志
        String tempStr = String.format("%s 确认了草稿状态的付款单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        if (cdsTranH.getDouble("RemainAmount_") != 0) {
            // 如果有剩余金额，将余额放在redis里
            double billAmount = cdsTranH.getDouble("Amount_") * -1;
            MysqlQuery cdsAmount = new MysqlQuery(this);
            // Both values are escaped with sqlLiteral because they are placed directly into the
            // SQL text.
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AP'"
                    , "ARAPamount", sqlLiteral(this.getCorpNo()), sqlLiteral(cdsTranH.getString("ObjCode_")),
                    new Datetime().getYearMonth());
            cdsAmount.open();
            double endAmount;
            if (cdsAmount.eof()) {
                endAmount = billAmount;
            } else {
                endAmount = cdsAmount.getDouble("EndAmount_") + billAmount;
            }
            // The key is corp-object-bill number, the value is formatted to 2 decimals, and 180 is
            // passed as the expiry.
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo)
                    , Utils.formatFloat("#.##", endAmount ), 180);
        }

        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_", "Offset_");
        headOut.copyValues(dataIn().head(), "CPNo_", "CreateType_");
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("isAsync", dataIn().head().getBoolean("isAsync"));

        Optional<TAppTranAP_ChannelImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_ChannelImpl.class);
        if (pluginsOne.isPresent()) {
            TAppTranAP_ChannelImpl channelImpl = pluginsOne.get();
            channelImpl.updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.已生效);
        }
        // 现金付款时，回写来源单据
        List<Object> list = cdsTranB.records().stream().filter(row -> row.hasValue("SrcNo_")).map(row -> row.getValue("SrcNo_")).toList();
        // Source bills are written back only for cash payments. The queue is optional, and the
        // write-back is silently skipped if no such bean exists.
        if (!list.isEmpty() && "现金".equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class)) {
                queue = (QueueAPCashWriteback) Application.getBean(QueueAPCashWriteback.class);
            }
            if (queue != null) {
                queue.appendMsg(this, new QueueAPCashWritebackData(list, true));
            }
        }
    }

    /**
     * This does nothing when a payee bank is already set. It fills all three bank fields from the
     * staff record or the supplier record, chosen by PayType_. Any other pay type is left
     * untouched.
     */
    private void setBankInfo(MysqlQuery cdsTranH) throws ServiceExecuteException {
        if (!Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))) {
            return;
        }
        // 员工信息
        if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.个人.ordinal()) {
            DataRow data = HrServices.SvrStaffMan.download.callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_"))).getHeadOutElseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("AccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("AccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        } else if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.企业.ordinal()) {
            // 供应商信息
            DataSet data = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_"))).getDataOutElseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("SupAccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("SupAccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        }
    }

    /**
     * Null becomes an empty string. Backslashes are doubled before quotes are doubled, so the
     * backslash escaping does not affect the added quotes.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        // Example: a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 调用网银接口，进行付款、转账
     */
    public boolean payAP() throws WorkingException, TBNoNotFindException, DataValidateException, ServiceExecuteException, CorpNotFindException {
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun("您没有付款权限", !ps.isFinish());
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (headIn.hasValue("phone")) {
            String phone = headIn.getString("phone");
            String code = headIn.getString("code");
            // The verification code is checked only when a phone number is supplied.
            checkVerifyCode(phone, code);
        }
        // The per-corp, per-bill lock rejects concurrent payment requests for the same bill.
        var locker = new TranAPLocker(getCorpNo(), tbNo);
        if (!locker.lock()) {
            throw new DataValidateException("已经存在付款请求，不允许重复提交");
        }
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        final String prePassword = dataIn().head().getString("pwd");
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String bankName = cdsTranH.getString("BankName_");
        if("电子钱包".equals(bankName)) {
            throw new DataValidateException("电子钱包转账功能正在开发中");
        }
        if(BankInfoEntity.DealType.小象电子钱包.name().equals(bankName)) {
            // For this wallet type, the detail total and the header original amount must match at
            // 2 decimals and must be positive. The payee bank fields must also be filled. The
            // transfer itself is not made in this branch.
            double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);
            double totalBillAmount = cdsTranB.records().stream().mapToDouble(dataRow -> dataRow.getDouble("BillAmount_")).sum();
            totalBillAmount = Utils.roundTo(totalBillAmount, -2);
            if(totalBillAmount != totalAmount) {
                throw new DataValidateException(String.format("单身冲账金额汇总 %s 与单头付款金额不一致 %s", totalBillAmount, totalAmount));
            }
            if(totalAmount <= 0) {
                throw new DataValidateException(String.format("%s 付款单转账金额必须为正数", tbNo));
            }
            String bankCard = cdsTranH.getString("SupAccountNo_");
            if(Utils.isEmpty(bankCard)) {
                throw new DataValidateException("供应商银行卡号 不允许为空");
            }
            String supBankName = cdsTranH.getString("SupAccountBank_");
            if(Utils.isEmpty(supBankName)) {
                throw new DataValidateException("供应商开户银行 不允许为空");
            }
            String bankUser = cdsTranH.getString("SupPayeeName_");
            if(Utils.isEmpty(bankUser)) {
                throw new DataValidateException("供应商银行户名 不允许为空");
            }
        } else {
            this.bankPay(tbNo, prePassword, cdsTranH, cdsTranB);
        }
        // Unlock is reached only on success. Any exception thrown above leaves the lock in place.
        locker.unlock();
        return true;
    }

}
