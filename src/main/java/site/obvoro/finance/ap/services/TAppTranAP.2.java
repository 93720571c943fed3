package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.config.SvrArrangeCarModifyChild_Center;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.finance.ap.queue.QueueAPCashApply;
import site.obvoro.finance.ap.queue.QueueAPCashWriteback;
import site.obvoro.finance.ap.queue.QueueAPWriteBX;
import site.obvoro.finance.ap.queue.data.APWriteBXData;
import site.obvoro.finance.ap.queue.data.QueueAPCashWritebackData;
import site.obvoro.finance.plugins.ISvrTranCRCPAPBill_UpdateStatus;
import site.obvoro.finance.plugins.SvrTranARAPFP_CusinfoWallet;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TAppTranAP extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);

    public interface TAppTranAP_Detail extends PluginsImpl {
        void removeDetail(IHandle IHandle, String tbNo, MysqlQuery cdsTranB);

        void appendDetail(IHandle IHandle, String tbNo, MysqlQuery cdsTranB);
    }

    public interface TAppTranAP_ChannelImpl extends PluginsImpl {
        public void updateStatus_Channel(IHandle handle, String tbNo,
                                         String corpNo, MysqlQuery cdsTranB, TBStatusEnum newStatus);
    }

    /**
     * 用于更新单据状态
     *
     * @return true
     * @throws ServiceException
     * @throws DataException
     */
    public boolean update_status() throws ServiceException, DataException {
        var status = dataIn().head().getEnum("Status_", TBStatusEnum.class);
        // 开启数据库连接
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // 查询条件的值开始
        var tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            // 根据传入的状态执行不同方法
            switch (status) {
                case 未生效:
                    UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 已生效:
                    UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                case 已作废:
                    UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + status.ordinal());
            }
            // 处理本地调用的插件（如生效、未生效）;
            for (var plugins : PluginsFactory.getPluginsList(this, ISvrTranCRCPAPBill_UpdateStatus.class)) {
                plugins.updateStatus_after(this, TBType.AP, status, cdsTranB);
            }

            Optional<TAppTranAP_Detail> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_Detail.class);
            if (pluginsOne.isPresent() && !dataOut().head().getBoolean("WorkFlow_")) {
                // 处理生效和撤销是否通知实收明细变更
                if (status == TBStatusEnum.已生效) {
                    pluginsOne.get().appendDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                } else if (status == TBStatusEnum.未生效) {
                    pluginsOne.get().removeDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                }
            }
            tx.commit();
        }

        subProcessing(cdsTranH, cdsTranB, tbNo, status);
        return true;
    }

    private void subProcessing(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, TBStatusEnum status)
            throws ServiceException, DataException {
        // 供应商付款且非抵消单据抛转总账模块
        if (cdsTranH.getInt("PayType_") == 0 && !cdsTranH.getBoolean("Offset_")) {
            AcSourceDataEntity.TbStateEnum tbStateEnum = switch (status) {
                case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
                case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
            };
            ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
            if (bean != null)
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AP, tbStateEnum);
        }

        cdsTranB.first();
        List<String> srcNos = new ArrayList<>();
        while (cdsTranB.fetch()) {
            EntityOne<CPBillBEntity> entity = EntityOne.open(this, CPBillBEntity.class,
                    new String[]{cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_")});
            if (entity.isPresent() && !Utils.isEmpty(cdsTranB.getString("SrcNo_")) && "TC".equals(entity.get().getSrcTB_()))
                srcNos.add(cdsTranB.getString("SrcNo_"));
        }

        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(this)) {
            for (SvrArrangeCarModifyChild_Center plugins : PluginsFactory.getPluginsList(this, SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(this, srcNos);
            }
        }

        if (cdsTranH.getBoolean("OffsetStatus_") && cdsTranH.getInt("PayType_") == 0) {
            DataRow row = dataOut().head();
            if (status == TBStatusEnum.未生效) {
                FinanceTools.CreateType createType = row.getEnum("createType", FinanceTools.CreateType.class);
                if (createType != FinanceTools.CreateType.手动建立 && row.getInt("Source_") == 0)
                    new QueueCP().request_作废(this, row);
            } else if (status == TBStatusEnum.已生效 && row.getBoolean("Offset_")) {
                new QueueCP().request_创建(this, row);
            }
        }

        QueueAPCashApply queue = new QueueAPCashApply();
        DataRow row = DataRow.of("APNo_", tbNo, "Status_", status,
                "PayType_", cdsTranH.getInt("PayType_"), "PayDate_", cdsTranH.getFastDate("TBDate_"));
        queue.append(this, row);

        //单据撤销生效同步明细
        try {
            if (Application.containsBean(QueueAPWriteBX.class)) {
                QueueAPWriteBX queueBX = Application.getBean(QueueAPWriteBX.class);
                if (queueBX != null) {
                    queueBX.appendMsg(this, new APWriteBXData(tbNo, status));
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws DataValidateException {
        // 单号转义后再拼入SQL
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "''");
        // 开启cdsTranH查询
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashH", getCorpNo(), safeTbNo);
        cdsTranH.open();

        if (!AllowEof) {
            if (cdsTranH.eof()) {
                throw new DataValidateException(String.format("找不到单据编号：%s", tbNo));
            }
        }

        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashB", getCorpNo(), safeTbNo);
        cdsTranB.open();

        if (!AllowEof && cdsTranB.eof() && !CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", 1);
            cdsTranB.setValue("Subject_", cdsTranH.getString("Remark_"));
            cdsTranB.setValue("Amount_", cdsTranH.getDouble("OriAmount_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
        }
    }

    private void UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 明确"操作码"，用于进一步安全验证
        var ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun("您没有付款单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.AP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
        // 如果已抛转至财务正式账，不允许撤销；
        if (bean != null && bean.isToAccAP(this, tbNo))
            throw new DataValidateException("此单已抛转至财务不允许撤销！");

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效)
            throw new DataValidateException("不可以重复撤消单据！");
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().hasValue("SyncERPToVine"))
            syncErp = false;

        // 判断ERP是否已锁定单据
        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException("ERP中此付款单已抛转传票，不允许撤销！");

        String billNo = cdsTranH.getString("BillNo_");
        // 验证对应应付款单
        var createType = IBillSource.verifyCP(this, cdsTranH.getString("BillNo_"), tbNo, false,
                cdsTranH.getString("ObjCode_"));
        boolean isManual = cdsTranH.getInt("Source_") == 0;
        if (!isManual && !isAsync)
            throw new DataValidateException(String
                    .format("此付款单不是手动建立，不允许手动撤销！如需撤销，请撤销对账单据 %s", billNo));

        // 验证交易状态
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            int it = cdsTranB.getInt("It_");
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            String bankTradeNo = cdsTranB.getString("BankTradeNo_");
            if (!Utils.isEmpty(bankTradeNo)) { // 调用的银行交易
                if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus) {
                    throw new DataValidateException(String.format("单序 %s 银行交易受理中，不允许撤销单据", it));
                }
                if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus) {
                    throw new DataValidateException(String.format("单序 %s 银行交易已成功，不允许撤销单据", it));
                }
            }
        }

        boolean isSup = cdsTranH.getInt("PayType_") == 0;
        // 验证财务是否已关账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // u8单据判断
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("pay"));
        }

        // 处理财务账
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());

        // 正常采购对账逻辑，自动生成、修改账期
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_")))
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"), TBStatusEnum.未生效, "",
                        cdsTranB.getDouble("BillAmount_"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);

        // 如果是扣款，需要将单号取消。 
        if (billNo.contains(cdsTranH.getString("ObjCode_"))) {
            cdsTranH.setValue("OffsetStatus_", true);
        }
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);

        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        //付款单撤消同时将钱包余额退回
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent()) {
                pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
            }
        }

        // ---------------------------------------------------------------
        // 登记总账，包括应付账、银行现金账
        // ---------------------------------------------------------------
        double amount = cdsTranH.getDouble("Amount_");

        // 仅对扣款单生效，通知账期管理更新账期
        if (isSup && cdsTranH.getBoolean("Offset_")) {
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount * -1);
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount);
                // 更新扣款金额
                data.setBackCrCpAmount(-1 * amount);
            }
        }

        um.addBook(new BankBook());
        BankData data = um.add(new BankData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setBankCode(cdsTranH.getString("BankName_"));
        data.setEndExRate(cdsTranH.getDouble("ExRate_"));
        if (amount > 0) {// 正数为减
            data.setOutAmount(amount * -1);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        } else {// 负数为加
            data.setInAmount(amount);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        }
        um.execute();

        // 若启用ERP，则需要撤销单据状态信息
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        var head = dsErp.head();
        head.copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);

        // 指定为撤销
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        // 仅撤消当前企业编号相关缓存信息
        Redis.delete(String.join("-", getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo));

        // 履历记录处理
        String tempStr = String.format("%s 撤消了已生效的付款单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo);
        headOut.setValue("SrcNo_", tbNo);
        headOut.setValue("createType", createType);
        headOut.setValue("isAsync", isAsync);
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        headOut.setValue("Source_", cdsTranH.getInt("Source_"));

        Optional<TAppTranAP_ChannelImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_ChannelImpl.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.未生效);
        }

        List<Object> list = cdsTranB.records().stream().filter(row -> row.hasValue("SrcNo_")).map(row -> row.getValue("SrcNo_")).toList();
        if (!list.isEmpty() && "现金".equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class)) {
                queue = Application.getBean(QueueAPCashWriteback.class);
            }
            if (queue != null) {
                queue.appendMsg(this, new QueueAPCashWritebackData(list, false));
            }
        }
    }

}
