package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.Optional;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.entity.ApcashbDetailEntity;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.finance.plugins.SvrTranARAPFP_CusinfoWallet;

@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TAppTranAP extends CustomService {

    public DataSet createAndFinalAP(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        if (!headIn.hasValue("SupCode_")) {
            throw new DataValidateException("供应商代码不允许为空！");
        }

        if (!headIn.hasValue("TBDate_From")) {
            throw new DataValidateException("开始时间不允许为空！");
        }

        if (!headIn.hasValue("TBDate_To")) {
            throw new DataValidateException("截止时间不允许为空！");
        }

        // Create, import, offset and status change share one transaction; any exception before
        // commit discards the new payment together with all offsets.
        try (Transaction tx = new Transaction(handle)) {
            String supCode = headIn.getString("SupCode_");
            String from = headIn.getString("TBDate_From");
            String to = headIn.getString("TBDate_To");

            // 先新增
            DataRow apH = new DataRow();

            // s3.供应商主档
            SupInfoEntity supInfo = EntityOne
                    .open(handle, SupInfoEntity.class, supCode)
                    .getElseThrow(() -> new DataValidateException(String.format("找不到供应商： %s ！", supCode)));

            apH.setValue("ObjCode_", supCode);
            apH.setValue("ObjName_", supInfo.getName_());

            // 取得本国币种信息
            String currency = supInfo.getCurrency_();
            // Falls back to the system default currency when the supplier has none; the rate
            // lookup below uses the same code.
            if (Utils.isEmpty(currency)) {
                currency = new CurrencyRate().getDefaultCurrency(handle);
            }
            apH.setValue("Currency_", currency);

            apH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            apH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            apH.setValue("SupPayeeName_", supInfo.getName_());

            // m4.默认银行账号
            BankInfoEntity bankInfo = EntityOne.open(handle, BankInfoEntity.class, e -> {
                e.eq("IsDefault_", true);
            }).getElseThrow(() -> new DataValidateException("您还未设置默认银行卡号，无法直接登记相关财务单据！"));

            // 设置银行信息
            String bankName = bankInfo.getName_();
            apH.setValue("BankName_", bankName);
            String bankAccCode = bankInfo.getAccCode_();
            if (Utils.isEmpty(bankAccCode)) {
                apH.setValue("AccCode_", FinanceTools.getBankAccCode(handle, bankName));
            } else {
                apH.setValue("AccCode_", bankAccCode);
            }

            // d6.付款项目，取启用应付且为默认的项目
            EntityOne<PaidProjectEntity> open = EntityOne.open(handle, PaidProjectEntity.class, (e) -> {
                e.eq("EnableAP_", true).eq("IsDefault_", true);
            });
            if (open.isPresent()) {
                apH.setValue("Subject_", open.get().getName_());
            } else {
                // 默认取“应付登记”
                apH.setValue("Subject_", "应付登记");
            }

            // 默认值
            apH.setValue("TBDate_", new FastDate());
            apH.setValue("DueDate_", new FastDate());
            apH.setValue("SalesCode_", handle.getUserCode());
            apH.setValue("Offset_", true);
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency);
            // A currency with no CurrencyHeadEntity row is booked at rate 1.0.
            apH.setValue("ExRate_", ch
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            apH.setValue("Final_", false);

            // 应付明细
            DataSet dataCP = selectCP(handle, DataRow.of("SupCode_", supCode, "TBDate_From", from, "TBDate_To", to));
            DataSet dataSet = new DataSet();
            // Checked before the header is saved, so an empty date range creates no payment at
            // all.
            if (dataCP.eof()) {
                throw new DataValidateException("找不到应付明细！");
            }

            // 合计应付金额
            double amount = 0;
            for (DataRow row : dataCP) {
                dataSet.append()
                        .setValue("TBNo_", row.getString("TBNo_"))
                        .setValue("It_", row.getInt("It_"));

                // Sum of all selected payable lines; it becomes both OriAmount_ and the single
                // detail line's amount, so the import below offsets exactly the whole payment.
                amount += row.getDouble("Amount_");
            }
            apH.setValue("OriAmount_", amount);

            // dataIn of this service is reused as the input to save, so any leftover header values
            // must be cleared first.
            dataIn().head().clear();
            dataIn().head().copyValues(apH);

            dataIn().append()
                    .setValue("Amount_", amount)
                    .setValue("Subject_", apH.getString("Subject_"));
            // The payment holds exactly one detail line, numbered 1.
            dataIn().setValue("It_", 1);

            this.save();

            // 更新状态欲使用的单号
            String tbNo = dataOut().head().getString("TBNo_");

            dataSet.head().setValue("APNo_", tbNo);

            // 导入+自动核销
            this.importCP(handle, dataSet);

            // 自动生效
            dataIn().head().clear();
            dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", TBStatusEnum.已生效);
            this.update_status();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet payThirdParty(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        String tbNo = headIn.getString("tbNo");
        String password = headIn.getString("password");
        try (Transaction tx = new Transaction(handle)) {
            Optional<TAppTranAP_PayThirdParty> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_PayThirdParty.class);
            // With no plugin registered this is a no-op and still reports success.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().execute(handle, tbNo, password);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet apDetail(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");

        EntityMany<ApcashbDetailEntity> apDetailMany = EntityMany.open(handle, ApcashbDetailEntity.class, tbNo, it);
        // An empty result still returns OK, so callers cannot tell "no detail" from "not found".
        if (apDetailMany.isEmpty()) {
            return new DataSet().setOk();
        }

        return apDetailMany.dataSet().setOk();
    }

    @Description("付款单冲账作业导入操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetImportCP(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Import requires append rights on the hedge permission.
        DataValidateException.stopRun("您没有付款单冲账作业的新增权限，不允许导入！", !ps.isAppend());

        try (Transaction tx = new Transaction(handle)) {
            DataSet importCP = this.importCP(handle, dataIn);

            // Rollback and commit run only when import returned state 1; any other result returns
            // without commit, so the transaction closes without saving.
            if (importCP.state() == 1) {
                DataRow headIn = dataIn.head();
                String apNo = headIn.getString("APNo_");
                this.apAmountRollback(dataIn, apNo, TBStatusEnum.已生效);

                tx.commit();
                return new DataSet().setState(1);
            } else {
                return importCP;
            }
        }
    }

    private void apAmountRollback(DataSet data, String tbNo, TBStatusEnum status) throws ServiceException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // Runs only when the header is both final and effective; any other state throws, so a
        // header that is not yet effective cannot be offset or rolled back.
        if (cdsTranH.getBoolean("Final_") && cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            // 核销
            double totalBill = 0;  // 累计本次冲账的金额
            // totalBill sums every detail line's BillAmount_, not only the lines matched in data,
            // so RemainAmount_ reflects all offsets held by this payment after the change.
            while (cdsTranB.fetch()) {
                if (data.locate("TBNo_;It_", cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_"))) {
                    // Only lines whose CPNo_/CPIt_ appear in data are written back; when status is
                    // 未生效 the link to this payment is cleared with an empty number, otherwise tbNo
                    // is stored.
                    this.updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"), status, status == TBStatusEnum.未生效 ? "" : tbNo,
                            cdsTranB.getDouble("BillAmount_"));
                }
                totalBill += cdsTranB.getDouble("BillAmount_");
            }

            // Rounded to two decimals before comparing, so float noise such as 100.000000001
            // against an amount of 100 does not trip the limit.
            totalBill = Utils.roundTo(totalBill, -2);   // 保留两位

            // 冲账金额不允许大于付款金额，否则更新未冲金额
            if (totalBill > cdsTranH.getDouble("Amount_")) {
                throw new DataValidateException("冲账金额不允许大于付款金额");
            }
            cdsTranH.edit();
            cdsTranH.setValue("RemainAmount_", cdsTranH.getDouble("Amount_") - totalBill);
            cdsTranH.post();
        } else {
            throw new DataValidateException(String.format("单据 %s 不是已生效状态, 请重新进入单据！", tbNo));
        }
    }


    @Description("付款单冲账作业删除操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetDelete(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("APNo_");
        String it = headIn.getString("It_");

        try (Transaction tx = new Transaction(handle)) {
            // 打开单据
            this.dataIn().head().setValue("TBNo_", tbNo);
            this.download();
            // A payment already marked fully offset cannot lose lines.
            if (this.dataOut().head().getBoolean("OffsetStatus_")) {
                throw new DataValidateException(String.format("单据 %s 已冲账完成, 删除失败!", tbNo));
            }

            this.dataIn().clear();
            this.dataIn().head().copyValues(this.dataOut().head());

            this.dataOut().first();
            // Kept rows are renumbered from 1 with no gaps; the deleted row is left out of dataIn,
            // so save rewrites the detail without it.
            int NO = 0;
            while (this.dataOut().fetch()) {
                // Only rows with zero or negative Amount_ may be removed; a positive amount means
                // a real payment line and is refused.
                if (this.dataOut().getString("It_").equals(it)) {
                    if (dataOut().getDouble("Amount_") > 0) {
                        throw new DataValidateException(String.format("单序 %s 删除失败！如需删除付款金额, 请撤销收款单！", it));
                    } else {
                        DataSet data = new DataSet().append().setValue("TBNo_", this.dataOut().getString("CPNo_")).setValue("It_", this.dataOut().getString("CPIt_"));
                        // Unlinks the payable line this row offset, then recomputes RemainAmount_
                        // from the rows still in the table.
                        this.apAmountRollback(data, tbNo, TBStatusEnum.未生效);
                    }
                } else {
                    this.dataIn().append();
                    this.dataIn().copyRecord(this.dataOut().current(), new String[0]);
                    this.dataIn().setValue("It_", ++NO);
                    // download returns the subject under Subject1_ while save reads Subject_, so
                    // the value is copied across.
                    this.dataIn().setValue("Subject_", dataOut().current().getString("Subject1_"));
                }
            }

            // Cleared before save so stale download output is not mixed into the output of save.
            this.dataOut().clear();

            this.save();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    public DataSet workFinish(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("APNo_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 单据是否本次核销完成
            if (!cdsTranH.getBoolean("OffsetStatus_")) {
                cdsTranH.edit();
                cdsTranH.setValue("OffsetStatus_", true);
                cdsTranH.post();

                // 账期表更新
                if (cdsTranH.getDouble("RemainAmount_") == 0) {
                    UpdateManager um = new UpdateManager(this);
                    um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                    um.addBook(new APAmountBook());
                    APAmountData apData = um.add(new APAmountData());
                    apData.setObjCode(cdsTranH.getString("ObjCode_"));
                    apData.setDate(cdsTranH.getFastDate("TBDate_"));
                    apData.setCurrency(cdsTranH.getString("Currency_"));
                    // Stored negated so the book records a reduction of the payable, e.g. 500.00
                    // becomes -500.00.
                    apData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    um.execute();
                }
            }

            // 生成请款单
            DataRow of = DataRow.of("TBNo_", tbNo, "SupCode_", cdsTranH.getString("ObjCode_"));
            of.setValue("TBDate_", cdsTranH.getString("TBDate_"));
            of.setValue("TB_", cdsTranH.getString("TB_"));
            ServiceSign svr = FinanceServices.SvrTranCPBill.createCPBill.callLocal(handle, of);
            // Wallet update and commit happen only when the bill was created; on failure nothing
            // is committed and the failed output is returned.
            if (!svr.isFail()) {
                Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
                }
                tx.commit();
            }
            return svr.dataOut();
        }
    }

    public interface TAppTranAP_ChannelImpl extends PluginsImpl {
        void updateStatus_Channel(IHandle handle, String tbNo, String channel, MysqlQuery cdsTranH, TBStatusEnum status);
    }

    public interface TAppTranAP_Detail extends PluginsImpl {
        void appendDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);

        void removeDetail(IHandle handle, String tbNo, MysqlQuery cdsTranB);
    }

    public interface TAppTranAP_PayThirdParty extends PluginsImpl {
        void execute(IHandle handle, String tbNo, String password) throws ServiceExecuteException, DataValidateException;
    }

    public interface TAppTranAP_UpdateStatus1 {
        void execute(IHandle handle, String tbNo) throws DataValidateException;
    }
}
