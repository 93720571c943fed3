package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAP extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    // 采购单已生效的付款记录
    public boolean getDetailAP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(purNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Amount_,b.Subject_");
        ds.add("from %s b", "APCashB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH");
        // Only effective payment headers count, so draft payments do not show as paid against the
        // order.
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.DANo_", purNo).eq("h.Status_", TBStatusEnum.已生效).build();
        ds.openReadonly();

        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 采购单已生效的进货明细
    public boolean getDetailIn() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(purNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byField("t.PurNo_", purNo);
        f.byField("t.Final_", true);
        f.add("select t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,t.Unit_,t.OriUP_,t.OriAmount_,ph.ManageNo_,");
        f.add("pb.Num_ as DANum_,t.Remark_");
        f.add("from %s t", "TranA2B");
        // Only receipt documents of type AB are joined, so other document types sharing TranA2B
        // are excluded.
        f.add("inner join %s d on t.CorpNo_=d.CorpNo_ and t.TBNo_=d.TBNo_ and d.TB_='%s'", "TranA2H",
                TBType.AB.name());
        f.add("inner join %s pb on t.CorpNo_=pb.CorpNo_ and t.PurNo_=pb.TBNo_ and t.PurIt_=pb.It_", "PurB");
        f.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and ph.TBNo_=pb.TBNo_", "PurH");
        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 明细
    public boolean getDetailDA() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(tbNo));
        // 转义后再拼入 SQL
        tbNo = tbNo.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.InNum_,(b.Num_-b.InNum_) as NotFNum,");
        ds.add("ifnull(s.Amount_,0) as PayAmount_,h.TOriAmount_,(h.TOriAmount_-ifnull(s.Amount_,0)) as NotPayAmount_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        // The subquery filters to this one order, so its sum is the total paid against it; with no
        // payments, ifnull turns the amount into 0 and NotPayAmount_ equals the order total.
        ds.add("left join (select sum(Amount_) as Amount_,CorpNo_,DANo_ from %s where CorpNo_='%s' and DANo_='%s')s",
                "APCashB", this.getCorpNo(), tbNo);
        ds.add("on s.CorpNo_=h.CorpNo_ and s.DANo_=h.TBNo_");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.add("order by b.It_");
        ds.openReadonly();

        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 产生付款单
    public boolean createAP() throws DataValidateException, TBNoNotFindException, SupNotFindException,
            WorkingException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空！", Utils.isEmpty(supCode));

        DataSet dataIn = this.dataIn();
        // 获取一个付款单号
        try (Transaction tx = new Transaction(this);) {
            // The number is taken inside the transaction, so a failure later in this method rolls
            // back the whole document.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 打开付款单主单明细
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            cdsTranH.append();
            cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("DueDate_", new FastDate());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("SalesCode_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("CostCorpNo_", "");
            cdsTranH.setValue("Status_", TBStatusEnum.未生效);
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Subject_", "商品采购");
            cdsTranH.setValue("ObjCode_", supCode);
            cdsTranH.setValue("Offset_", true);
            cdsTranH.setValue("Final_", false);

            // 供应商资料字段赋值
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            cdsTranH.setValue("ObjName_", supInfo.getShortName_());
            cdsTranH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            cdsTranH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());

            // 币别、汇率赋值
            double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, supInfo.getCurrency_())
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1d);
            cdsTranH.setValue("Currency_", supInfo.getCurrency_());
            cdsTranH.setValue("ExRate_", exRate);
            // This throws when the company has no default bank, which stops the document before
            // any detail is written.
            String bankName = this.getDefaultBank();
            cdsTranH.setValue("BankName_", bankName);

            cdsTranH.setValue("OriAmount_", 0);
            cdsTranH.setValue("Amount_", 0);
            // The header is posted with zero totals first and edited again after the loop, once
            // the detail sum is known.
            cdsTranH.post();
            double oriAmount = 0;
            // 循环生成明细
            while (dataIn.fetch()) {
                // PayType_ is the fraction of the order to pay now; text that cannot be parsed,
                // zero, negative or above 1 all fall back to 1, meaning full payment.
                double payType = Utils.strToDoubleDef(dataIn.getString("PayType_"), 1);
                if (payType > 1 || payType <= 0) {
                    payType = 1;
                }
                // 未付金额与采购单金额不相等时按未付金额付款，否则 付款金额 = 采购单金额*预付款方式
                double daAmount = dataIn.getDouble("DAAmount_");
                // DAAmount_ is the purchase order total and Amount_ is what is still unpaid; an
                // exact double equality decides whether this is a first payment, so any earlier
                // partial payment makes the row pay the full remainder and ignore PayType_.
                double notPayAmount = dataIn.getDouble("Amount_");
                double amount = notPayAmount;
                if (daAmount == notPayAmount) {
                    // Worked example: a 1000 order with nothing paid yet and PayType_ 0.3 produces
                    // a detail of 300; with 700 still unpaid the detail is 700.
                    amount = notPayAmount * payType;
                }

                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // The line number comes from the record position in cdsTranB, so lines are
                // numbered 1, 2, 3 in input order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("DANo_", dataIn.getString("TBNo_"));
                cdsTranB.setValue("Subject_", "采购订单冲账" + dataIn.getString("TBNo_"));
                cdsTranB.setValue("Amount_", amount);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();

                // The header total is summed from the posted detail values rather than from the
                // local amount, so it always matches what is written to the detail rows.
                oriAmount += cdsTranB.getDouble("Amount_");
            }

            cdsTranH.edit();
            // Without the currency-rate menu both amounts equal the plain detail sum; with it,
            // Amount_ is rounded in the supplier currency and OriAmount_ is the sum times ExRate_,
            // rounded in the default currency.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("OriAmount_", oriAmount);
            } else {
                // 本位币金额
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                // 原币金额
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            // 将生成的单号第一时间返回
            this.dataOut().head().copyValues(cdsTranH.current());
            // 付款单细单不需重新查询，直接由该服务返回
            this.dataOut().appendDataSet(cdsTranB);
            // The commit is the last step; any exception before it leaves no payment document
            // behind.
            tx.commit();
        }

        return true;
    }

    // 获取凭证主单内容
    public boolean getVoucherData() throws DataValidateException, ServiceExecuteException {
        String tbNo = this.dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("付款单号不允许为空！", Utils.isEmpty(tbNo));
        // 转义后再拼入 SQL
        tbNo = tbNo.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.ObjCode_,h.TBDate_,h.OriAmount_,s.ShortName_,s.SupAccountNo_,s.Mobile_,s.Tel1_,");
        cdsTmp.add("h.AppUser_ from %s h", "APCashH");
        cdsTmp.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.ObjCode_=s.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        this.dataOut().head().copyValues(cdsTmp.current());
        this.dataOut().head().setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));

        // 凭证细单内容
        cdsTmp.clear();
        cdsTmp.add("select pb.DANo_,pb.Amount_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,h.TOriAmount_,");
        cdsTmp.add("b.Remark_ as RemarkB,h.ManageNo_ from %s pb", "APCashB");
        cdsTmp.add("inner join %s b on pb.CorpNo_=b.CorpNo_ and pb.DANo_=b.TBNo_", "PurB");
        cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        cdsTmp.add("where pb.CorpNo_='%s' and pb.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.add("order by pb.It_,b.TBNo_,b.It_");
        cdsTmp.openReadonly();
        String daNo = "";
        while (cdsTmp.fetch()) {
            // When DANo_ changes between rows, the order info is set on the current output row, so
            // each new order after the first carries its own Remark_.
            if (!"".equals(daNo) && !daNo.equals(cdsTmp.getString("DANo_"))) {
                this.dataOut().setValue("Remark_", this.getDAInfo(cdsTmp.current(), tbNo));
            }
            // The first order's info goes into the output head instead of onto a row.
            if (cdsTmp.recNo() == 1) {
                this.dataOut().head().setValue("Remark_", this.getDAInfo(cdsTmp.current(), tbNo));
            }
            this.dataOut().append().copyRecord(cdsTmp.current());
            daNo = cdsTmp.getString("DANo_");
        }
        return true;
    }

    private String getDAInfo(DataRow record, String tbNo) {
        String daNo = record.getString("DANo_");
        // 转义后再拼入 SQL
        String daNoSql = daNo.replace("\\", "\\\\").replace("'", "''");
        double payType = record.getDouble("ManageNo_");
        double amount = record.getDouble("Amount_");
        double oriAmount = record.getDouble("TOriAmount_");

        MysqlQuery ds = new MysqlQuery(this);
        // Only existence matters here: any other payment document on the same order makes this the
        // final payment, otherwise it is the first payment.
        ds.setMaximum(1);
        ds.add("select TBNo_ from %s", "APCashB");
        ds.add("where CorpNo_='%s' and TBNo_<>'%s' and DANo_='%s'", this.getCorpNo(), tbNo, daNoSql);
        ds.openReadonly();

        // ManageNo_ is read as the prepayment fraction; 0.3 is shown as 30%, and 0 is shown as the
        // zero-prepayment text.
        String result = String.format("采购单号：%s　采购金额：%s　预付方式：%s　本次付款：%s　支付阶段：%s", daNo,
                Utils.formatFloat("#.##", oriAmount),
                payType == 0 ? "0预付" : Utils.formatFloat("#.##", Utils.roundTo(payType * 100, -2)) + "%",
                Utils.formatFloat("#.##", amount),
                ds.eof() ? "首付款" : "尾款");
        return result;
    }

    private String getDefaultBank() throws WorkingException, DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s", "scmbank");
        ds.add("where CorpNo_='%s' and IsDefault_=1", this.getCorpNo());
        ds.openReadonly();

        if (ds.eof()) {
            throw new DataValidateException("请先到银行资料设置中设置默认银行！");
        }
        return ds.getString("Name_");
    }

    private void GetObjTypesumAmount(String objType, String ymFrom, String ymTo, String currency,
                                     boolean hideHistory, Variant day) {
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsInit = new MysqlQuery(this);
        MysqlQuery cdsEnd = new MysqlQuery(this);
        MysqlQuery cdsJanuary = new MysqlQuery(this);
        String newObjType = "";

        f.byField("si.CorpNo_", this.getCorpNo());
        if (this.dataIn().head().exists("Disable_")) {
            f.byField("si.Disable_", this.dataIn().head().getBoolean("Disable_"));
        }
        // When objType has no wildcard, * is appended for a prefix match. When it already has one,
        // newObjType stays empty.
        if (Utils.pos("*", objType) == 0) // 未含通配符时追加 *
            newObjType = objType + "*";
        f.byField("si.ObjType_", newObjType);

        f.add("select sum(ifnull(a.AddAmount_,0)) as AddAmount_,sum(ifnull(a.BackAmount_,0)) as BackAmount_,");
        f.add("sum(ifnull(a.ActualAmount_,0)) as ActualAmount_,sum(ifnull(a.AdjAmount_,0)) as AdjAmount_,");
        f.add("sum(ifnull(a.TaxAmount_,0)) as TaxAmount_,sum(ifnull(a.BillAmount_,0)) as BillAmount_");
        f.add("from %s si", "supinfo");
        f.add("left join (select CorpNo_,ObjCode_,Remark_,");
        f.add("sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,sum(ActualAmount_) as ActualAmount_,");
        f.add("sum(AdjAmount_) as AdjAmount_,sum(TaxAmount_) as TaxAmount_,sum(BillAmount_) as BillAmount_");
        f.add("from %s ", "ARAPamount");
        if (!"".equals(currency)) // 如果外币币种有输入，则按外币统计
            f.add("where CorpNo_='%s' and TB_='AP' and YM_ between %s and %s and Currency_='%s' ",
                    this.getCorpNo(), ymFrom, ymTo, currency);
        else
            f.add("where CorpNo_='%s' and TB_='AP' and YM_ between %s and %s ", this.getCorpNo(), ymFrom, ymTo);
        // hideHistory narrows the range to months from one month after today minus the given
        // number of days.
        if (hideHistory)
            f.add("and YM_>=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        f.add("group by ObjCode_) a");
        f.add("on a.CorpNo_='%s' and si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_ ", this.getCorpNo());
        MysqlQuery ds = f.open();
        // 取得初期数
        this.OpenInitAndEndSum(objType, cdsInit, ymFrom, currency, hideHistory, day);
        // 取得期末数
        this.OpenInitAndEndSum(objType, cdsEnd, ymTo, currency, false, day);
        // 取得年初数
        this.OpenInitAndEndDetail(objType, cdsJanuary, new FastDate().format("yyyy01"), currency, hideHistory, day);

        // Each query is read at its current row, so only the first aggregated row of each result
        // is reported.
        this.dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));
        this.dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
        this.dataOut().setValue("AddAmount_", ds.getDouble("AddAmount_"));
        this.dataOut().setValue("BackAmount_", ds.getDouble("BackAmount_"));
        this.dataOut().setValue("AdjAmount_", ds.getDouble("AdjAmount_"));
        this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
        this.dataOut().setValue("BillAmount_", ds.getDouble("BillAmount_"));
        this.dataOut().setValue("TaxAmount_", cdsEnd.getDouble("TaxAmount_"));
        this.dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
    }

    private void OpenInitAndEndDetail(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
                                      Variant day) {
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s' and aa.TB_='AP'", this.getCorpNo());
        if (hideHistory)
            ds.add("and aa.YM_='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        else
            ds.add("and aa.YM_='%s'", ym);
        // The object type filter only applies when a currency is given; otherwise every supplier
        // type is summed.
        if (!"".equals(currency))
            ds.add("and aa.Currency_='%s' and ci.ObjType_ like '%s%%'", currency, objType);
        ds.open();
    }

    private void OpenInitAndEndSum(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
                                   Variant day) {
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s'", this.getCorpNo());
        if (hideHistory) // 对于隐藏以前年份资料的情况，只查询最近一个月
            ds.add("and aa.YM_=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        else
            ds.add("and aa.YM_=%s", ym);
        // The trailing %% becomes a literal %, so ObjType_ is matched by prefix.
        ds.add("and aa.TB_='AP' and ci.ObjType_ like '%s%%'", objType);
        if (!"".equals(currency)) {
            ds.add("and aa.Currency_='%s'", currency);
        }
        ds.open();
    }
}
