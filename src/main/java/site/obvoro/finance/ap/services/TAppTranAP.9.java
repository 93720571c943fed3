package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.finance.plugins.ISvrTranCRCPAPBill_UpdateStatus;

/**
 * 模块开发：应付事务处理模块
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    public interface TAppTranAP_Detail extends PluginsImpl {
        void appendDetail(IHandle handle, String tbNo, MysqlQuery ds);

        void removeDetail(IHandle handle, String tbNo, MysqlQuery ds);
    }

    private void OpenInitAndEndDetail(MysqlQuery ds, String ym,
                                      String currency, boolean hideHistory, Variant day) {
        ds.add("select ObjCode_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and TB_='AP'", getCorpNo());
        if (hideHistory) {
            // With hideHistory the period is today minus day days, moved one month ahead, instead
            // of the ym passed in.
            ds.add("and YM_='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth());
        } else {
            ds.add("and YM_='%s'", ym);
        }
        // An empty currency means every currency is included.
        if (!"".equals(currency)) {
            ds.add("and Currency_='%s'", currency);
        }
        ds.open();
    }

    /*
     * 功能：查询待核销应付帐款单身 参数说明： SupCode_：供应商代码，不为空 TBNo_：单号 SrcNo_：来源单号 Amount_：核销金额
     * isAPApply：是否请付核销 isAPOffset：是否按单据日期查询 SearchText_：查询关键字 SearchPayee_：收款账号
     * TBDate_From：日期（起） TBDate_To：日期（止） endorser_date_：到期日
     * MaxRecord_：记录笔数 return：待核销应付帐款单身资料
     */
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");
        double amount = headIn.getDouble("Amount_");
        boolean isAPApply = headIn.getBoolean("isAPApply");
        // 拼接到子查询中的供应商代码需转义
        String safeSupCode = supCode.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.SrcTB_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.BankAccount_,b.Remark_,b.ManageNo_,b.SrcTB_ as TB_,h.TBDate_,h.Remark_ as HRemark_ from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            String dateFrom = headIn.getFastDate("TBDate_From").getDate();
            // The end date is read only when TBDate_From is present, so a caller giving a start
            // date must also give TBDate_To.
            String dueDate = headIn.getFastDate("TBDate_To").getDate();
            if (headIn.hasValue("isAPOffset")) {
                where.between("h.TBDate_", dateFrom, dueDate); // 查询核销需用日期查询
            } else {
                where.between("h.DueDate_", dateFrom, dueDate);
            }
        }
        if (headIn.hasValue("endorser_date_")) {
            where.lte("h.DueDate_", headIn.getFastDate("endorser_date_"));
        }
        where.eq("h.SupCode_", supCode).eq("h.Final_", 1);
        // 只选择待冲帐和被请付的取出来
        if (isAPApply) {
            where.eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        } else {
            where.in("b.APStatus_", List.of(CPBillBEntity.APStatusEnum.待冲账, CPBillBEntity.APStatusEnum.已请付));
        }
        // 查询条件
        if (headIn.hasValue("TBNo_")) {
            where.like("b.TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                .or().like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchPayee_")) { // 这里按收款账号查询
            where.like("b.BankAccount_", headIn.getString("SearchPayee_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 排除掉已经在未生效付款单里占用了的冲账
        cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "APCashH");
        cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "APCashB");
        // This subquery is added as raw text after the built where clause, so the supplier code
        // has to go in as the escaped copy, not as the raw value.
        cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_='%s' and ap.Status_=%s", handle.getCorpNo(), safeSupCode, TBStatusEnum.未生效.ordinal());
        cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        if (isAPApply) {
            // For a payment request, lines already held by a 未生效 request are also excluded;
            // ordinary offsets skip this check.
            cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "apcash_applyh");
            cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "apcash_applyb");
            cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_='%s' and ap.Status_='%s'", handle.getCorpNo(), safeSupCode, TBStatusEnum.未生效.ordinal());
            cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        }
        // 设置最大返回笔数
        cdsTmp.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        // 绑订排序规则
        cdsTmp.add("order by b.Amount_,b.TBNo_,b.It_");
        cdsTmp.openReadonly().disableStorage();
        // 剩余核销金额不小于应付金额时设为勾选状态
        while (cdsTmp.fetch()) {
            // A row is ticked only when the amount left still covers its whole open amount. The
            // amount keeps shrinking even for rows left unticked, e.g. 100 against rows of 60, 30
            // and 20 ticks 60 and 30, leaves 10, and skips 20.
            if (amount >= cdsTmp.getDouble("Amount_")) {
                cdsTmp.setValue("Check_", true);
            }
            // Rounding to two decimals after each step keeps float drift from making an exact
            // remainder such as 0.00 look slightly negative.
            amount = Utils.roundTo(amount - cdsTmp.getDouble("Amount_"), -2);
        }
        return cdsTmp.setState(1);
    }

    /*
     * 功能：付款单导入应付帐款单身 参数说明： APNo_：付款单号,不允许为空 ChangeAmount：付款金额是否有变更
     * PayAmount_：付款金额 Remark_：单头说明 单身：TBNo_、It_：应付帐款单号及项次 Subject_：科目
     */
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet importCP(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String apNo = headIn.getString("APNo_");
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "APCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsB.add("order by It_");
        dsB.open();
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsH.open();
        // 若单头的金额有变更，去掉没核销的，这句在拷贝前位置，拷贝后dsb金额就变了
        if (headIn.hasValue("ChangeAmount")) {
            // Amount_为PayAmount_加单身BillAmount_之和，OriAmount_也一样
            dsH.edit();
            // The sum is taken before any import, so it covers only the offsets already on this
            // payment.
            double bSum = dsB.records().stream().mapToDouble(dr -> dr.getDouble("BillAmount_")).sum();
            double payAmount = headIn.getDouble("PayAmount_") + bSum;
            dsH.setValue("Amount_", payAmount);
            dsH.setValue("OriAmount_", payAmount);
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            // Only the first body row in record order can be kept. modified turns false after any
            // row, even one with a source number, so a blank-source row that comes later is
            // deleted instead of updated.
            boolean modified = true;
            // 首笔无来源单号的单身更新金额，其余无来源单号的单身删除
            while (dsB.fetch()) {
                if (Utils.isEmpty(dsB.getString("SrcNo_"))) {
                    if (modified) {
                        dsB.edit();
                        dsB.setValue("Amount_", payAmount);
                        dsB.post();
                    } else {
                        dsB.delete();
                    }
                }
                modified = false;
            }
        }
        // 要记录最后新增单身的UID_
        int uid = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_-BillAmount_ as Amount_,Subject_,BankAccount_,");
            cdsTmp.add("BankNo_,BankName_,Remark_,ManageNo_,APStatus_,APNo_ from %s", "cpbillb");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_"))
                    .eq("It_", dataIn.getString("It_")).build();
            cdsTmp.open();
            // A line already on the payment with the same source number and line is skipped. Lines
            // with an empty source number are never treated as duplicates.
            if (dsB.locate("SrcNo_;CPIt_", cdsTmp.getString("SrcNo_"), cdsTmp.getInt("It_"))) {
                if (!Utils.isEmpty(cdsTmp.getString("SrcNo_"))) {
                    continue;
                }
            }
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", apNo);
            // This is a temporary line number; all lines are renumbered at the end so that rows
            // deleted above leave no gaps.
            dsB.setValue("It_", dsB.recNo());
            dsB.copyRecord(cdsTmp.current(), "Subject_", "SrcNo_", "Subject_", "BankAccount_", "BankNo_", "BankName_", "SrcTB_");
            if (dataIn.current().hasValue("Subject_")) {
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
            }
            // Imported offset rows carry their open amount in BillAmount_ and zero in Amount_;
            // Amount_ holds only the direct payment amount.
            dsB.setValue("Amount_", 0);
            dsB.setValue("BillAmount_", cdsTmp.getDouble("Amount_"));
            String cpNo = cdsTmp.getString("TBNo_");
            int cpIt = cdsTmp.getInt("It_");
            dsB.setValue("CPNo_", cpNo);
            dsB.setValue("CPIt_", cpIt);
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));// 同步管理编号
            // 已请付的应付单身关联到请付单
            if (cdsTmp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已请付) {
                String pfNo = cdsTmp.getString("APNo_");
                // 现在假设只有一条已请付记录，关联也只关联一张
                var apCashApplyB = EntityOne.open(handle, APCashApplyBEntity.class, where -> where.eq("TBNo_", pfNo).eq("CPNo_", cpNo)
                        .eq("CPIt_", cpIt).eq("SrcNo_", cdsTmp.getString("SrcNo_")).neq("APStatus_", APCashApplyBEntity.APApplyStatusEnum.已付款)
                        .eq("Final_", true));
                if (apCashApplyB.isPresent()) {
                    // The request line is bound to this payment number before the body row is
                    // posted, and the request's number and line are kept on the row.
                    apCashApplyB.update(t -> t.setAPNo_(apNo));
                    var applyBEntity = apCashApplyB.get();
                    dsB.setValue("PFNo_", applyBEntity.getTBNo_());
                    dsB.setValue("PFIt_", applyBEntity.getIt_());
                }
            }
            dsB.post();
            // Only the UID_ of the last row appended is returned; it stays 0 when every input line
            // was skipped.
            uid = dsB.getInt("UID_");
            // The head remark is replaced, not appended, with the line remark when it is not
            // already in it and the caller sent no Remark_ of its own.
            if (!dsH.getString("Remark_").contains(cdsTmp.getString("Remark_"))
                    && !headIn.hasValue("Remark_")) {// 导入单身的备注放到单头去
                dsH.edit();
                dsH.setValue("Remark_", String.join(",", cdsTmp.getString("Remark_")));
                dsH.post();
            }
        }
        // 重新排序项次
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("UID_", uid);
        return dataSet.setState(1);
    }

    /*
     *
     * 功能：撤销生效并作废付款单
     * 参数说明：
     * TBNo_：单号，不为空
     */
    @DataValidate(value = "TBNo_", message = "付款单号不允许为空！")
    public DataSet directUpdateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsRevokeH = new MysqlQuery(handle);
        MysqlQuery cdsRevokeB = new MysqlQuery(handle);
        MysqlQuery cdsCancelH = new MysqlQuery(handle);
        MysqlQuery cdsCancelB = new MysqlQuery(handle);

        try (Transaction tx = new Transaction(handle)) {
            // dataIn is cleared and refilled with TBNo_ and Status_ 未生效 before the revoke, so the
            // request head is replaced by these two values for the rest of the call.
            dataIn().clear();
            dataIn().head().setValue("TBNo_", tbNo)
                    .setValue("Status_", TBStatusEnum.未生效);
            // 撤销生效
            UpdateStatus0(cdsRevokeH, cdsRevokeB, tbNo);

            // 状态变更插件
            for (ISvrTranCRCPAPBill_UpdateStatus plugins : PluginsFactory.getPluginsList(this, ISvrTranCRCPAPBill_UpdateStatus.class)) {
                // Plugins see the body rows as loaded by the revoke step and run inside the same
                // transaction, so an exception from any of them also discards the revoke.
                plugins.updateStatus_after(this, TBType.AP, TBStatusEnum.未生效, cdsRevokeB);
            }

            // 明细插件
            {
                Optional<TAppTranAP_Detail> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_Detail.class);
                if (pluginsOne.isPresent()) {
                    // At most one detail plugin is used; when none is registered, the step is
                    // skipped and the cancel still runs.
                    pluginsOne.get().removeDetail(this, tbNo, cdsRevokeB);
                }
            }

            // 作废
            UpdateStatus3(cdsCancelH, cdsCancelB, tbNo);

            tx.commit();
        }

        // Runs after the transaction has committed, so work done here is not rolled back if it
        // fails, and it is skipped entirely when anything inside the transaction throws.
        subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.未生效);
        // Passes the same revoke datasets as the 未生效 call, so both post-commit steps work from the
        // rows as they stood after the revoke, not from cdsCancelH/cdsCancelB.
        subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.已作废);

        return new DataSet().setState(1);
    }

    /*
     *
     * 功能：根据单身重新计算付款金额
     * 参数说明：
     * TBNo_：单号，不为空
     */
    public DataSet updateAmount(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 单身BillAmount_之和为单头Amount_
        double billAmount = cdsTranB.records().stream().mapToDouble(b -> b.getDouble("BillAmount_")).sum();
        // The whole sum goes onto the first body row's Amount_, so that row is expected to be the
        // payment's own line.
        cdsTranB.first();
        cdsTranB.edit();
        cdsTranB.setValue("Amount_", billAmount);
        cdsTranB.post();
        // 更新单头金额
        cdsTranH.edit();
        // Without the FrmCurrencyRate menu both amounts equal the sum. With it, Amount_ is rounded
        // for the document currency and OriAmount_ is converted at ExRate_, e.g. 100 at 7.1 gives
        // 710 in the default currency.
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            cdsTranH.setValue("Amount_", billAmount);
            cdsTranH.setValue("OriAmount_", billAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), billAmount));
            cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), billAmount * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.post();
        return new DataSet().setState(1);
    }

    public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        // The workflow is updated before the head is checked, so that step still runs for a
        // missing or already 已生效 document before the error is thrown.
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        } else if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        } else {
            dsH.edit();
            dsH.setValue("Status_", TBStatusEnum.未生效);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            return true;
        }
    }
}
