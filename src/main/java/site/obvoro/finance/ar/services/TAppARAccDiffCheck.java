/*
 * Reconciles receivable amounts from the AR subledger against general-ledger amounts for the
 * current company, writing one output row per customer or per source document. The monthly check
 * sums ARAPamount by customer, then getAccAndOutput fills the ledger side from accounting-object
 * balances or, failing that, from account balances tied to the customer. The detail check first
 * gathers final receipt-bill lines by source number into dataOut and collects those numbers, then
 * getAccAmount adds posted voucher amounts for them. The helpers read and write the shared dataOut
 * cursor, so each must run while its row is current or can be located. Both checks can then drop
 * rows that show no difference.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMonthAccNo;
import site.obvoro.common.admin.options.corp.EstimatedARAccParameter;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.accounting.entity.AccoutingObjAmountEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so dataIn and dataOut are not
 * shared between requests.
 */
@LastModified(name = "王小明", date = "2023-10-09")
@Component
@Scope("prototype")
public class TAppARAccDiffCheck extends CustomService {
    // 应收-总账来源金额一致性校对
    public boolean ARAccDiffCheck() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String ym = headIn.getString("YM_");
        // An empty YM_ stops the request before any query runs.
        DataValidateException.stopRun("年月不允许为空", "".equals(ym));
        boolean diff = headIn.getBoolean("Diff_");
        // 客户每个月应收的与总账的差异金额核对
        BuildQuery buildQuery = new BuildQuery(this);
        buildQuery.byField("CorpNo_", this.getCorpNo());
        // Rows with TB_ AR and AS are summed together, so the subledger side covers both record
        // types.
        buildQuery.byRange("TB_", new String[]{TBType.AR.name(), "AS"});
        buildQuery.byField("YM_", ym);
        buildQuery.add("select ObjCode_,sum(InitAmount_) as InitAmount_,sum(EndAmount_) as EndAmount_ from %s", new Object[]{"ARAPamount"});
        // The grouping is passed as order text so it comes after the filter conditions; the result
        // has one row per ObjCode_, so each customer gets exactly one output row.
        buildQuery.setOrderText("group by ObjCode_");
        MysqlQuery ds = buildQuery.open();
        ds.first();
        // 获取客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("CusCode_", ds.getString("ObjCode_"));
            // Falls back to the customer code itself when the cache has no short name.
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("ObjCode_")));
            this.dataOut().setValue("ARInitAmount_", ds.getDouble("InitAmount_"));
            this.dataOut().setValue("AREndAmount_", ds.getDouble("EndAmount_"));
            // Must run after append so the helper writes into, or can locate, this customer's row;
            // it fills AccInitAmount_ and AccEndAmount_ used just below.
            this.getAccAndOutput(ds.getString("ObjCode_"), ym);
            // 期初差异金额
            double diffInit = this.dataOut().getDouble("ARInitAmount_") - this.dataOut().getDouble("AccInitAmount_");
            this.dataOut().setValue("DiffInitAmount_", diffInit);
            // 期末差异金额
            double diffEnd = this.dataOut().getDouble("AREndAmount_") - this.dataOut().getDouble("AccEndAmount_");
            this.dataOut().setValue("DiffEndAmount_", diffEnd);
        }
        // The cursor advances only when a row is kept, relying on delete to leave the cursor on
        // the following row; equality is exact, so any rounding gap keeps the row.
        if (diff) {
            this.dataOut().first();
            while (!this.dataOut().eof()) {
                if (this.dataOut().getDouble("ARInitAmount_") == this.dataOut().getDouble("AccInitAmount_")
                        && this.dataOut().getDouble("AREndAmount_") == this.dataOut().getDouble("AccEndAmount_")) {
                    this.dataOut().delete();
                } else {
                    this.dataOut().next();
                }
            }
        }
        return true;
    }

    private void getAccAndOutput(String cusCode, String ym) {
        // Both account codes come from company settings; balances for either code are fetched in
        // one query below.
        String eAccdCode = EstimatedARAccParameter.getAccCode(this);
        String accCode = AccBaseFactory.get(this).ACC_1400_ROOT();
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 获取会计对象代码
        String objCode = cl.getOrDefault(CusInfoEntity::getObjCode_, cusCode);
        DataRow accData = new DataRow();
        if (!Utils.isEmpty(objCode)) {
            EntityMany<AccoutingObjAmountEntity> accObjAmountMany = EntityMany.open(this, AccoutingObjAmountEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("ym_", ym);
                where.eq("code_", objCode);
                where.in("acc_code_", Arrays.asList(eAccdCode, accCode));
            });
            // 如果有数据
            if (accObjAmountMany.isPresent()) {
                // For example, a root row with opening 1000 and an estimated row with opening 200
                // give AccInitAmount_ 800 and EAccInitAmount_ 200.
                accObjAmountMany.forEach(item -> {
                    if (accCode.equals(item.getAcc_code_())) {
                        accData.setValue("AccInitAmount_", accData.getDouble("AccInitAmount_") + item.getInit_amount_());
                        accData.setValue("AccEndAmount_", accData.getDouble("AccEndAmount_") + item.getEnd_amount_());
                        // Marks that a root-account row was seen; only then are the
                        // accounting-object balances taken as the result.
                        accData.setValue("iBoolAcc", true);
                    }
                    // 如果是记录暂估应收明细
                    if (eAccdCode.equals(item.getAcc_code_())) {
                        // The estimated-receivable balance is subtracted from the receivable-root
                        // balance. Both rows accumulate into the same fields, so the result does
                        // not depend on which row comes first.
                        accData.setValue("AccInitAmount_", accData.getDouble("AccInitAmount_") - item.getInit_amount_());
                        accData.setValue("AccEndAmount_", accData.getDouble("AccEndAmount_") - item.getEnd_amount_());
                        // Estimated amounts are assigned, not added, so the values from the last
                        // estimated row are the ones kept.
                        accData.setValue("EAccInitAmount_", item.getInit_amount_());
                        accData.setValue("EAccEndAmount_", item.getEnd_amount_());

                    }
                });
                // 如果存在“应收账款”科目的记录就不往下搜索
                if (accData.getBoolean("iBoolAcc")) {
                    // copyRecord writes the accumulated fields into the current dataOut row, which
                    // is the row the caller just appended.
                    this.dataOut().copyRecord(accData);
                    return;
                }
            }
        }
        // 根据客户获取客户对应的“应收账款”科目
        // 累计计算-应收账款科目的数据
        MysqlQuery query = new MysqlQuery(this);
        query.add("select aa.*,at.ObjCode_ from %s aa inner join %s at ", new Object[]{"AC_Amount2", "AccType2"});
        query.add("on aa.CorpNo_=at.CorpNo_ and aa.AccCode_=at.Code_");
        SqlWhere where = query.addWhere();
        where.eq("aa.CorpNo_", this.getCorpNo());
        where.eq("at.ObjCode_", cusCode);
        where.eq("aa.YM_", ym);
        where.like("aa.AccCode_", "1", SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.openReadonly();
        // Only the first matching balance row is read. Estimated amounts gathered above are still
        // carried over here, even though the root amount comes from this query.
        if (!query.eof() && this.dataOut().locate("CusCode_", cusCode)) {
            this.dataOut().setValue("AccInitAmount_", query.getDouble("InitAmount_"));
            this.dataOut().setValue("AccEndAmount_", query.getDouble("EndAmount_"));
            this.dataOut().setValue("EAccInitAmount_", accData.getDouble("EAccInitAmount_"));
            this.dataOut().setValue("EAccEndAmount_", accData.getDouble("EAccEndAmount_"));
        }
    }

    // 应收-总账来源金额一致性校对(明细)
    public boolean ARAccDiffDetailCheck() throws DataValidateException, ParseException {
        DataRow headIn = this.dataIn().head();
        // 客户代码
        String objCode = headIn.getString("CusCode_");
        // The customer code and month are both required; either empty value stops the request.
        DataValidateException.stopRun("客户代码不允许为空", "".equals(objCode));
        // 年月
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空", "".equals(ym));
        // 获取客户简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        List<String> tbNos = new ArrayList<>();
        // Fills dataOut with one row per source number and adds each new number to tbNos for the
        // ledger lookup.
        this.getCRYMDetail(objCode, ym, cusList, tbNos);
        // 获取总账来源对应的金额
        if (!Utils.isEmpty(tbNos)) {
            this.getAccAmount(objCode, tbNos);
        }
        // 是否只保留有差异的单据
        boolean diff = this.dataIn().head().getBoolean("Diff_");
        this.dataOut().first();
        while (!this.dataOut().eof()) {
            // Only AccAmount_ is compared; EAccAmount_ is reported but left out of the difference.
            // For example, ARAmount_ 150 and AccAmount_ 100 give 50.
            double diffEnd = this.dataOut().getDouble("ARAmount_") - this.dataOut().getDouble("AccAmount_");
            this.dataOut().setValue("DiffAmount_", diffEnd);
            if (diff && diffEnd == 0) {
                this.dataOut().delete();
            } else {
                this.dataOut().next();
            }
        }
        return true;
    }

    private DataSet getCRYMDetail(String cusCode, String ym, BatchCache<CusInfoEntity> cusList, List<String> tbNos) {

        // The first and last moment of the month named by ym bound the between filter on TBDate_.
        Datetime TBDate_From = new Datetime(ym).toMonthBof();
        Datetime TBDate_To = new Datetime(ym).toMonthEof();
        // 查找该客户该月份已生效的单据明细
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_ from %s h", new Object[]{"crbillh"});
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"crbillb"});
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo()).between("h.TBDate_", TBDate_From, TBDate_To);
        where.eq("h.CusCode_", cusCode).eq("b.Final_", 1);
        where.build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        while (query.fetch()) {
            // 同一来源单号已存在时更新其金额
            if (this.dataOut().locate("TBNo_", query.getString("SrcNo_"))) {
                this.dataOut().edit();
                this.dataOut().setValue("ARAmount_", this.dataOut().getDouble("ARAmount_") + query.getDouble("Amount_"));
                this.dataOut().post();
            } else {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", query.getString("SrcNo_"));
                this.dataOut().setValue("CusCode_", cusCode);
                this.dataOut().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                this.dataOut().setValue("ARAmount_", query.getDouble("Amount_"));
                this.dataOut().post();
                // Added only when the row is first appended, so tbNos holds each source number
                // once.
                tbNos.add(query.getString("SrcNo_"));
            }
        }
        return query.setState(1);
    }

    private void getAccAmount(String objCode, List<String> tbNos) throws ParseException {
        // 暂估应收账款科目代码
        String eAccCode = EstimatedARAccParameter.getAccCode(this);
        // 应收账款科目代码
        String accCode = AccBaseFactory.get(this).ACC_1400_ROOT();
        // 查找类别2表
        EntityOne<Acctype2Entity> accOne = EntityOne.open(this, Acctype2Entity.class, accCode);
        // Without the root account's type record the debit/credit direction is unknown, so the
        // ledger columns are left unfilled.
        if (accOne.isEmpty()) {
            return;
        }
        // 获取科目的借贷方向
        Boolean drCr = accOne.get().getDrCr_();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.BusNo_,b.AccCode_,b.DrCr_,b.DrAmount_,b.CrAmount_ from %s h inner join %s b", new Object[]{"AC_TranH", "AC_TranB"});
        // Header It_ joined to body Pit_ ties each voucher header to its body lines.
        query.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo());
        boolean on = EnableMonthAccNo.isOn(this);
        // With monthly voucher numbering on, vouchers are matched on BusNo_; otherwise the source
        // numbers are matched directly against TBNo_.
        if (on) {
            where.in("h.BusNo_", tbNos);
        } else {
            where.in("h.TBNo_", tbNos);
        }
        where.eq("h.Final_", true);
        where.build();
        query.openReadonly();
        while (query.fetch()) {
            String tbNo = on ? query.getString("BusNo_") : query.getString("TBNo_");
            // 找到了该单号且科目代码属于应收账款
            if (this.dataOut().locate("TBNo_", tbNo)) {
                // The prefix match keeps the root account and its sub-accounts; other accounts on
                // the same voucher are ignored.
                if (!query.getString("AccCode_").startsWith(accCode)) continue;
                // 借贷金额合计
                double amount = query.getDouble("DrAmount_") + query.getDouble("CrAmount_");
                // 获取实际借贷金额
                amount = drCr == query.getBoolean("DrCr_") ? amount * -1 : amount;
                this.dataOut().edit();
                // 如果是“暂估应收账款”科目的代码
                if (query.getString("AccCode_").endsWith(eAccCode)) {
                    this.dataOut().setValue("EAccAmount_", this.dataOut().getDouble("EAccAmount_") + amount);
                } else {
                    this.dataOut().setValue("AccAmount_", this.dataOut().getDouble("AccAmount_") + amount);
                }
                this.dataOut().post();

            }
        }
    }
}
