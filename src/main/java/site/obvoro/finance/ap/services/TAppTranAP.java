package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.ap.queue.QueueAPToThreePaymentImpl;

/**
 * @功能: 应付款维护主服务
 */
@Component
@Scope("prototype")
@LastModified(main = "赵明", name = "赵明", date = "2024-04-29")
public class TAppTranAP extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);
    @Autowired
    public CurrencyRate currencyRate;

    // 从ARAPamount中读取供应商本月期末应付余额
    public boolean GetTotal() throws DataValidateException {
        String supCode = dataIn().head().getString("SupCode_");
        if ("".equals(supCode))
            throw new DataValidateException("supCode is null");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select EndAmount_ from %s", "ARAPamount");
        // The balance is always for the current calendar month.
        ds.add("where CorpNo_='%s' and YM_=%s", getCorpNo(), new Datetime().getYearMonth());
        ds.add("and TB_='AP' and ObjCode_='%s'", escapeSql(supCode));
        ds.open();
        // When the supplier has no balance row for this month, dataOut is left without a Total0
        // row.
        if (!ds.eof()) {
            dataOut().append().setValue("Total0", ds.getDouble("EndAmount_"));
        }
        return true;
    }

    // 下载单据
    public boolean download() throws TBNoNotFindException, DataValidateException, DataQueryException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号为空，请重新进入单据！");
        // The header row is expected to be positioned after this call, because its fields are read
        // directly below.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (!"".equals(cdsTranH.getString("CashCode_"))) {
            Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty()) {
                headOut.setValue("CashName_", optional.get().getName_());
            }
        }
        // 表头信息输出到dataOut
        headOut.copyValues(cdsTranH.current());
        // 科目名称
        if (!"".equals(cdsTranH.getString("AccCode_")))
            headOut.setValue("AccName_", FinanceTools.GetAccName(this, cdsTranH.getString("AccCode_")));
        // 采购员名称
        String salesCode = cdsTranH.getString("SalesCode_");
        headOut.setValue("SellsName_", UserList.getName(salesCode));
        // 创建人名称
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", UserList.getName(appUser));
        // 更新人名称
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));

        // 明细信息
        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            // 核算对象
            BatchCache<AccountingObjEntity> phrBatch2 = EntityQuery.findBatch(this, AccountingObjEntity.class);
            // 核算项目
            BatchCache<AccountingItemEntity> phrBatch3 = EntityQuery.findBatch(this, AccountingItemEntity.class);
            if (!Utils.isEmpty(code))
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            if (!Utils.isEmpty(objCode)) {
                // An object code with prefix P is looked up as an accounting item and prefix O as
                // an accounting object. Codes with other prefixes get no name.
                if (objCode.startsWith("P")) {
                    // 核算项目
                    cdsTranB.setValue("ObjName_", phrBatch3.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else if (objCode.startsWith("O")) {
                    // 核算对象
                    cdsTranB.setValue("ObjName_", phrBatch2.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            // The stored flag is turned into text for display: true shows as 贷, false as 借.
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? "贷" : "借");
        }
        // The cursor is moved back to the first row after the loop so the whole detail set is
        // appended.
        cdsTranB.first();
        dataOut.appendDataSet(cdsTranB);
        // 指定帐套需显示采购单金额及付款比例
        boolean is212011 = "212011".equals((this.getCorpNo())) || "212016".equals((this.getCorpNo()));

        dataOut.first();
        while (dataOut.fetch()) {
            // 保留原始款项名称
            dataOut.setValue("Subject1_", dataOut.getString("Subject_"));
            if (dataOut.getBoolean("ExistDetail_")) {
                dataOut.setValue("Subject_", dataOut.getString("Subject_") +
                        String.format(" (<a href='TFrmPaidAP.apDetail?tbNo=%s&it=%s'>明细</a>)", dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }

            // The purchase amount and ratio are filled only for these two corp numbers, and only
            // on rows that carry a DANo_.
            if (is212011) {
                MysqlQuery ds = new MysqlQuery(this);
                if (!Utils.isEmpty(dataOut.getString("DANo_"))) {
                    // 总采购金额
                    double daAmount = getDAAmount(ds, dataOut.getString("DANo_"));
                    dataOut().setValue("DAAmount_", daAmount);

                    // 支付比例
                    if (daAmount != 0 && daAmount != dataOut().getDouble("Amount_"))
                        dataOut().setValue("PayScale_", Utils.roundTo(dataOut().getDouble("Amount_") / daAmount * 100.0, -2) + "%");
                    else
                        dataOut().setValue("PayScale_", "0 预付");
                }
            }
        }

        TBStatusEnum status = headOut.getEnum("Status_", TBStatusEnum.class);
        // The workflow flag is queried only for sent or effective vouchers. Other statuses never
        // receive ExistWorkFlow_.
        if (status == TBStatusEnum.已送签 || status == TBStatusEnum.已生效) {
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            // 查询是否存在工作流
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(this, headIn);
            if (svr.isOk()) {
                this.dataOut().head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
            }
        }

        return true;
    }

    private double getDAAmount(MysqlQuery ds, String daNo) {
        ds.clear();
        ds.add("select TOriAmount_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(daNo));
        ds.openReadonly();
        return ds.getDouble("TOriAmount_");
    }

    private static String escapeSql(String value) {
        // A null value becomes an empty string, which matches no real voucher or supplier code.
        if (value == null)
            return "";
        // Backslashes are doubled before quotes, so a backslash in the input cannot escape the
        // quote that follows it.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 保存应付单据信息
    public boolean save() throws TBNoNotFindException, DataValidateException, SupNotFindException, WorkingException, ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            String corpCode = ObvoroCommon.getBelongCorpCode(this);

            // 付款单主档与明细数据集
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow headIn = this.dataIn().head();
            // 防止已生效数据被保存
            DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_") && headIn.getBoolean("OffsetStatus_"));

            // 单号为空时生成新单号
            String tbNo = headIn.getString("TBNo_");
            // A new number is generated only when the input has none. The belonging corp code is
            // part of the number when one exists.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AP, corpCode);
                }
            }

            // 打开单据档，准备修改数据
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // No stored header means this is a new voucher. Creator, creation date, cost corp, and
            // an initial not-effective status are set only here, and are never overwritten on
            // later saves.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                if (headIn.hasValue("AppUser_")) {
                    cdsTranH.setValue("AppUser_", (headIn.getString("AppUser_")));
                } else {
                    cdsTranH.setValue("AppUser_", this.getUserCode());
                }
                if (headIn.hasValue("AppDate_")) {
                    cdsTranH.setValue("AppDate_", headIn.getDatetime("AppDate_"));
                } else {
                    cdsTranH.setValue("AppDate_", new Datetime());
                }
                cdsTranH.setValue("CostCorpNo_", corpCode);

                cdsTranH.setValue("Status_", TBStatusEnum.未生效);
                cdsTranH.setValue("Final_", false);

                if (headIn.hasValue("Source_")) {
                    cdsTranH.setValue("Source_", headIn.getString("Source_"));
                }
            } else {
                cdsTranH.edit();
                // The supplier may change only while no detail row carries a SrcNo_ (an offset
                // source). The first such row found aborts the whole save.
                if (!headIn.getString("ObjCode_").equals(cdsTranH.getString("ObjCode_"))) {
                    while (cdsTranB.fetch()) {
                        if (!Utils.isEmpty(cdsTranB.getString("SrcNo_"))) {
                            throw new DataValidateException("已存在冲账明细，不允许变更付款供应商，请先删除冲账明细后再修改收款客户");
                        }
                    }
                }
            }

            // 主档内容赋值
            cdsTranH.copyRecord(headIn, new String[]{
                    "BankName_", "ObjCode_", "ObjName_",
                    "OriAmount_", "Remark_",
                    "SalesCode_", "ManageNo_", "AccCode_"});

            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("DueDate_", headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());

            // 冲账状态
            if (headIn.hasValue("Offset_")) {
                cdsTranH.setValue("Offset_", headIn.getBoolean("Offset_"));
            } else {
                cdsTranH.setValue("Offset_", false);
            }
            // 款项名称
            if (headIn.hasValue("Subject_")) {
                String subject = headIn.getString("Subject_");
                EntityMany<PaidProjectEntity> subjectEntity = EntityMany.open(this, PaidProjectEntity.class, where -> {
                    where.eq("Name_", subject);
                });
                // The Offset_ flag set just above is overridden by the payment item's own setting.
                // This happens only when the request is marked isAppend and an item with that
                // exact name exists.
                if (headIn.hasValue("isAppend") && subjectEntity.isPresent()) {
                    // 按款项设置带出冲账状态
                    cdsTranH.setValue("Offset_", subjectEntity.get(0).getOffset_());
                }
                cdsTranH.setValue("Subject_", subject);
            }
            // 全额冲账状态
            if (cdsTranH.getBoolean("Offset_") && headIn.hasValue("OffsetStatus_")) {
                cdsTranH.setValue("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            } else {
                cdsTranH.setValue("OffsetStatus_", false);
            }
            // 付款类型
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));
            // 关联单号
            if (headIn.hasValue("ABNo_")) {
                cdsTranH.setValue("ABNo_", headIn.getString("ABNo_"));
            }

            // When no salesperson is given, the current user is recorded as salesperson.
            if (Utils.isEmpty(cdsTranH.getString("SalesCode_"))) {
                // 更新业务员
                cdsTranH.setValue("SalesCode_", this.getUserCode());
            }

            //对象类型
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // 供应商收款银行
            cdsTranH.setValue("SupAccountBank_", headIn.getString("SupAccountBank_"));
            // 供应商收款账号
            cdsTranH.setValue("SupAccountNo_", headIn.getString("SupAccountNo_"));
            // 供应商收款户名
            cdsTranH.setValue("SupPayeeName_", headIn.getString("SupPayeeName_"));
            cdsTranH.setValue("OriAmount_", headIn.getDouble("OriAmount_"));
            // The account number is cleared when no receiving bank is given, so the two fields
            // cannot disagree.
            if (Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))) {
                cdsTranH.setValue("SupAccountNo_", "");
            }
            cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));

            // 设置银行名称
            this.setBankInfo(cdsTranH);
            // The header is posted before the details are rebuilt. Its amounts are then rewritten
            // once the detail total is known.
            cdsTranH.post();

            //删除明细数据
            cdsTranB.first();
            // Every existing detail row is deleted and the input rows are then inserted again. The
            // saved details therefore always match dataIn exactly, and rows left out of the input
            // are dropped.
            while (cdsTranB.fetch()) {
                cdsTranB.delete();
            }

            double OriAmount = 0;
            // The 500-row limit is checked before any detail is written, so an oversized input
            // fails without inserting details.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);
            // 明细表数据更新
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ comes from the record position after the old rows are deleted, so items are
                // renumbered 1..n in input order on every save. Any It_ sent in the input is not
                // kept.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.copyRecord(this.dataIn().current(), new String[]{
                        "Subject_", "DANo_", "SrcNo_", "BankAccount_", "BankNo_", "BankName_", "CPNo_", "ManageNo_"});
                // 涉及相关金额时重置值为浮点数
                cdsTranB.setValue("Amount_", this.dataIn().getDouble("Amount_"));
                cdsTranB.setValue("BillAmount_", this.dataIn().getDouble("BillAmount_"));
                cdsTranB.setValue("CPIt_", this.dataIn().getInt("CPIt_"));
                cdsTranB.setValue("AccCode_", this.dataIn().getString("AccCode_"));
                cdsTranB.setValue("ObjCode_", this.dataIn().getString("ObjCode_"));
                cdsTranB.setValue("BillNumber_", this.dataIn().getString("BillNumber_"));
                if (this.dataIn().current().hasValue("DrCr_"))
                    if ("借".equals(this.dataIn().getString("DrCr_"))) {
                        cdsTranB.setValue("DrCr_", false);
                    } else {
                        cdsTranB.setValue("DrCr_", true);
                    }
                if (this.dataIn().current().hasValue("SrcTB_"))
                    cdsTranB.setValue("SrcTB_", this.dataIn().getString("SrcTB_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                //预付关联采购
                if (this.dataIn().current().hasValue("PFNo_")) {
                    cdsTranB.setValue("PFNo_", this.dataIn().getString("PFNo_"));
                    cdsTranB.setValue("PFIt_", this.dataIn().getString("PFIt_"));
                }
                cdsTranB.post();
                // The total is the sum of the detail Amount_ values as posted. It replaces
                // whatever header amount was sent in.
                OriAmount += cdsTranB.getDouble("Amount_");
            }

            cdsTranH.edit();
            // 更新主表金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", OriAmount);
                cdsTranH.setValue("OriAmount_", OriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), OriAmount));
                // OriAmount_ is the detail total converted to the default currency. For example, a
                // total of 100 at ExRate_ 7 is stored as 700, while Amount_ stays 100 in the
                // voucher currency.
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), OriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();
            QueueAPToThreePaymentImpl queue = null;
            if (Application.containsBean(QueueAPToThreePaymentImpl.class))
                queue = Application.getBean(QueueAPToThreePaymentImpl.class);
            // 付款方式为小象电子钱包时，加入三方付款队列
            if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
                queue.append(this, tbNo, true);
            }
            // 返回表头及明细
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // Nothing in this method is committed unless this line is reached. Any exception above
            // leaves the transaction uncommitted.
            tx.commit();
        }

        return true;
    }

    // 查询付款单明细
    public boolean searchTranb() {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            BuildQuery tbs = new BuildQuery(this);
            tbs.byField("CorpNo_", getCorpNo());
            if (headIn.hasValue("TBNo_"))
                tbs.byField("TBNo_", headIn.getString("TBNo_"));
            // Each filter is applied only when its field is present. With neither field, every
            // APCashB row of the corp is returned.
            if (headIn.hasValue("It"))
                tbs.byField("It_", headIn.getString("It"));
            tbs.add("select * from %s", "APCashB");
            tbs.openReadonly();
            dataOut().appendDataSet(tbs.dataSet());
            tx.commit();
        }
        return true;
    }

    // 追加付款明细并更新表头金额
    public boolean tranBappend() throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // 付款单主档与明细数据集
            MysqlQuery dsH = new MysqlQuery(this);
            MysqlQuery dsB = new MysqlQuery(this);

            // 已生效单据不允许修改
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            // 单号
            String tbNo = headIn.getString("TBNo_");
            // An empty voucher number is reported as a message and false, not as an exception.
            if ("".equals(tbNo)) {
                this.setMessage("单据编号为空，请核查！");
                return false;
            }

            this.openData(dsH, dsB, tbNo);

            double amount1 = headIn.getDouble("amount");
            double amount2 = dsH.getDouble("Amount_");

            // Details are read ordered by It_ descending, so the first row holds the largest item
            // number. The new line gets that number plus one, or 1 when the voucher has no details
            // yet.
            int It = 0;
            if (!dsB.eof()) {
                dsB.first();
                It = dsB.getInt("It_");
            }
            It = It + 1;//添加默认单身项次++
            // 追加明细
            dsB.append();
            dsB.setValue("CorpNo_", getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", It);
            dsB.setValue("Subject_", headIn.getString("subject"));
            dsB.setValue("Amount_", headIn.getDouble("amount"));
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.post();

            // The header total is the stored header Amount_ plus the new line's amount, not a
            // fresh sum of all details. For example, a stored 500 plus an appended 120 gives 620.
            double OriAmount = amount2 + amount1;
            dsH.edit();
            // 更新主表金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dsH.setValue("Amount_", OriAmount);
                dsH.setValue("OriAmount_", OriAmount);
            } else {
                dsH.setValue("Amount_", currencyRate.formatAmount(this, dsH.getString("Currency_"), OriAmount));
                dsH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), OriAmount * dsH.getDouble("ExRate_")));
            }

            dsH.post();
            tx.commit();
        }
        return true;
    }

    /**
     * 打开付款单表头与明细，明细按项次倒序
     */
    private void openData(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "APCashH", this.getCorpNo(),
                escapeSql(tbNo));
        cdsTranH.open();
        // A voucher number with no header row stops the append before any detail is written.
        if (cdsTranH.eof())
            throw new DataValidateException("错误的调用方法，找不到该单据信息！");

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_ desc", "APCashB",
                this.getCorpNo(), escapeSql(tbNo));
        cdsTranB.open();
    }
}
