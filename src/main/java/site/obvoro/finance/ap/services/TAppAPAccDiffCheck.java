/*
 * Reconciles supplier payables against the ledger for one month. APAccDiffCheck turns each cached
 * AP balance row into an output row and fills its ledger balance through getAccAndOutput, first
 * from per-object account balances and otherwise from account balance rows tied to the supplier.
 * APAccDiffDetailCheck works per source document: getCPYMDetail gathers the month's final
 * statement lines into one row per source number, and getAccAmount adds posted voucher amounts for
 * those numbers. Both take the difference as AP amount minus ledger amount minus estimate amount
 * and, when Diff_ is set, drop rows where it is zero. The helpers write to dataOut's current or
 * located record, so the call order matters.
 */
package site.obvoro.finance.ap.services;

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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMonthAccNo;
import site.obvoro.common.admin.options.corp.EstimatedAPAccParameter;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AccoutingObjAmountEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.scm.entity.SupInfoEntity;

@LastModified(name = "陈明", date = "2023-10-09")
@Component
@Scope("prototype")
public class TAppAPAccDiffCheck extends CustomService {

    /**
     * Example: APInitAmount_ 1000 against AccInitAmount_ 800 and EAccInitAmount_ 200 gives
     * DiffInitAmount_ 0. With Diff_ on, that row is removed if the end difference is also 0.
     */
    public boolean APAccDiffCheck() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空", "".equals(ym));
        boolean diff = headIn.getBoolean("Diff_");
        //查询出此时间前，属于当前年月的缓存余额抓出来
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AP.name());
        f.byField("YM_", ym);
        // Each ARAPamount row for this corporation, AP type and month becomes one output row keyed
        // by the supplier code from ObjCode_.
        f.add("select ObjCode_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        MysqlQuery ds = f.open();
        ds.first();
        BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            // The row is appended first because getAccAndOutput writes into dataOut's current or
            // located record. The differences are computed only after it has filled the Acc and
            // EAcc fields.
            dataOut().append();
            dataOut().setValue("SupCode_", ds.getString("ObjCode_"));
            dataOut().setValue("SupName_", cl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("ObjCode_")));
            dataOut().setValue("APInitAmount_", ds.getDouble("InitAmount_"));
            dataOut().setValue("APEndAmount_", ds.getDouble("EndAmount_"));

            //抓出每个供应商的科目余额
            this.getAccAndOutput(ds.getString("ObjCode_"), ym);
            //计算初始、期末差异数
            double diffInit = dataOut().getDouble("APInitAmount_") - dataOut().getDouble("AccInitAmount_") - dataOut().getDouble("EAccInitAmount_");
            dataOut().setValue("DiffInitAmount_", diffInit);
            double diffEnd = dataOut().getDouble("APEndAmount_") - dataOut().getDouble("AccEndAmount_") - dataOut().getDouble("EAccEndAmount_");
            dataOut().setValue("DiffEndAmount_", diffEnd);
        }
        if (diff) {
            dataOut().first();
            // The cursor moves on only when a row is kept, because delete leaves it on the
            // following row, and advancing after a delete would skip a row.
            while (!dataOut().eof()) {
                // The computed differences, which include the estimate, are compared here, so only
                // rows with a zero DiffInitAmount_ and DiffEndAmount_ are removed.
                if (dataOut().getDouble("DiffInitAmount_") == 0
                        && dataOut().getDouble("DiffEndAmount_") == 0) {
                    dataOut().delete();
                } else {
                    dataOut().next();
                }
            }
        }
        return true;
    }

    /**
     * Fills AccInitAmount_, AccEndAmount_, EAccInitAmount_ and EAccEndAmount_ for one supplier.
     * Per-object balances for the payable root account and the estimate account are used when a
     * payable row exists. Otherwise the first account balance row for a code starting with 2 whose
     * object is this supplier supplies the Acc figures, and any estimate figures already found are
     * kept.
     */
    private void getAccAndOutput(String supCode, String ym) {
        //获取预估科目
        String eAccdCode = EstimatedAPAccParameter.getAccCode(this);
        //获取应付账款科目
        String accCode = AccBaseFactory.get(this).ACC_2100_ROOT();
        //获取供应商代码
        BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The supplier's object code comes from the supplier cache. When it is empty, the
        // per-object lookup is skipped and only the account balance fallback runs.
        String objCode = cl.getOrDefault(SupInfoEntity::getObjCode_, supCode);


        // Amounts are gathered here before touching dataOut, so a supplier without a payable row
        // leaves the output record untouched until the fallback.
        DataRow accData = new DataRow();
        if (!Utils.isEmpty(objCode)) {
            //通过客商余额表获取对应科目与预估科目的数据
            EntityMany<AccoutingObjAmountEntity> accObjAmountMany = EntityMany.open(this, AccoutingObjAmountEntity.class, whereAcc -> {
                whereAcc.eq("ym_", ym);
                whereAcc.eq("code_", objCode);
                whereAcc.in("acc_code_", Arrays.asList(eAccdCode, accCode));
            });

            if (accObjAmountMany.isPresent()) {
                accObjAmountMany.forEach(item -> {
                    // Payable rows are added together, so several rows for the same account sum
                    // up.
                    if (accCode.equals(item.getAcc_code_())) {
                        accData.setValue("AccInitAmount_", accData.getDouble("AccInitAmount_") + item.getInit_amount_());
                        accData.setValue("AccEndAmount_", accData.getDouble("AccEndAmount_") + item.getEnd_amount_());
                        accData.setValue("iBoolAcc", true);
                    }
                    if (eAccdCode.equals(item.getAcc_code_())) {
                        // The estimate is subtracted from the payable figures because the estimate
                        // rows are counted inside the payable totals. Both rows accumulate into the
                        // same fields, so the result does not depend on which row comes first.
                        accData.setValue("AccInitAmount_", accData.getDouble("AccInitAmount_") - item.getInit_amount_());
                        accData.setValue("AccEndAmount_", accData.getDouble("AccEndAmount_") - item.getEnd_amount_());
                        // The estimate fields take the row's values directly rather than adding to
                        // them, unlike the Acc fields. Example: payable init 1000 and estimate
                        // init 200 give AccInitAmount_ 800 and EAccInitAmount_ 200.
                        accData.setValue("EAccInitAmount_", item.getInit_amount_());
                        accData.setValue("EAccEndAmount_", item.getEnd_amount_());
                    }
                });
                //若存在数据,则填进去
                if (accData.getBoolean("iBoolAcc")) {
                    dataOut().copyRecord(accData);
                    return;
                }
            }
        }
        //若未获取到客商余额表数据，则通过科目余额表获取金额
        MysqlQuery query = new MysqlQuery(this);
        // Joins balances to account types to find accounts whose object code is the supplier code
        // itself, not the object code used above.
        query.add("select aa.*,at.ObjCode_ from %s aa inner join %s at ", "AC_Amount2", "AccType2");
        query.add("on aa.CorpNo_=at.CorpNo_ and aa.AccCode_=at.Code_");
        SqlWhere where = query.addWhere();
        where.eq("aa.CorpNo_", getCorpNo());
        where.eq("at.ObjCode_", supCode);
        where.eq("aa.YM_", ym);
        //查找以2开头的科目的科目余额
        where.like("aa.AccCode_", "2", SqlWhere.LinkOptionEnum.Right);
        where.build();
        query.openReadonly();
        // Only the first returned row is read. When nothing matches, the Acc fields stay unset on
        // the output record.
        if (!query.eof()) {
            // locate moves dataOut to the first row with this supplier code, which is the row just
            // appended unless an earlier row has the same code.
            if (dataOut().locate("SupCode_", supCode)) {
                //赋值科目余额表信息
                dataOut().setValue("AccInitAmount_", query.getDouble("InitAmount_"));
                dataOut().setValue("AccEndAmount_", query.getDouble("EndAmount_"));
                dataOut().setValue("EAccInitAmount_", accData.getDouble("EAccInitAmount_"));
                dataOut().setValue("EAccEndAmount_", accData.getDouble("EAccEndAmount_"));
            }
        }
    }


    /**
     * Validates SupCode_ and YM_, builds the per-document rows, then computes DiffAmount_.
     * Example: APAmount_ 500, AccAmount_ 450 and EAccAmount_ 50 give 0, and such rows are dropped
     * when Diff_ is set.
     */
    public boolean APAccDiffDetailCheck() throws DataValidateException, ParseException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空", "".equals(supCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空", "".equals(ym));
        //查询缓存
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        //查找当月的所有对账单明细
        List<String> tbNos = new ArrayList<>();
        this.getCPYMDetail(supCode, ym, supList, tbNos);
        //根据单号到 科目发生表 查找相应的记账金额
        if (!Utils.isEmpty(tbNos)) {
            // Skipped when no statement lines were found, so the voucher query never runs with an
            // empty IN list.
            this.getAccAmount(supCode, tbNos);
        }


        boolean diff = this.dataIn().head().getBoolean("Diff_");
        dataOut().first();
        // Uses the same delete-or-advance loop as APAccDiffCheck: the cursor moves on only when a
        // row is kept.
        while (!dataOut().eof()) {
            double diffEnd = dataOut().getDouble("APAmount_") - dataOut().getDouble("AccAmount_") - dataOut().getDouble("EAccAmount_");
            dataOut().setValue("DiffAmount_", diffEnd);
            if (diff && diffEnd == 0) {
                dataOut().delete();
            } else {
                dataOut().next();
            }
        }
        return true;
    }

    /**
     * The month in ym bounds the statement header dates from its first to its last day, and only
     * lines marked final count. Each distinct SrcNo_ gets one output row keyed as TBNo_ and is
     * added to tbNos once, and getAccAmount later matches those numbers against vouchers.
     */
    private DataSet getCPYMDetail(String supCode, String ym, BatchCache<SupInfoEntity> supList, List<String> tbNos) {
        Datetime TBDate_From = new Datetime(ym).toMonthBof();
        Datetime TBDate_To = new Datetime(ym).toMonthEof();
        //查找当月已生效的对账单明细
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo()).between("h.TBDate_", TBDate_From, TBDate_To);
        where.eq("h.SupCode_", supCode).eq("b.Final_", 1);
        where.build();
        query.add("order by h.TBDate_,b.TBNo_,b.It_");
        query.openReadonly();
        while (query.fetch()) {
            // A repeated source number adds its amount to APAmount_, and its
            // number is collected only once.
            if (dataOut().locate("TBNo_", query.getString("SrcNo_"))) {
                dataOut().edit();
                dataOut().setValue("APAmount_", dataOut().getDouble("APAmount_") + query.getDouble("Amount_"));
                dataOut().post();
            } else {
                dataOut().append();
                dataOut().setValue("TBNo_", query.getString("SrcNo_"));
                dataOut().setValue("SupCode_", supCode);
                dataOut().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
                dataOut().setValue("APAmount_", query.getDouble("Amount_"));
                dataOut().post();
                tbNos.add(query.getString("SrcNo_"));
            }
        }
        return query.setState(1);
    }

    /**
     * Adds posted voucher amounts to the output rows whose TBNo_ matches. Returns without changes
     * when the payable root account has no record, because its debit/credit direction is needed
     * for the signs.
     */
    private void getAccAmount(String objCode, List<String> tbNos) throws ParseException {
        //获取预估科目
        String eAccCode = EstimatedAPAccParameter.getAccCode(this);
        //获取应付账款科目代码
        String accCode = AccBaseFactory.get(this).ACC_2100_ROOT();
        //获取应付账款科目的借贷方向
        EntityOne<Acctype2Entity> accOne = EntityOne.open(this, Acctype2Entity.class, accCode);
        if (accOne.isEmpty()) {
            return;
        }
        Boolean drCr = accOne.get().getDrCr_();
        //查找这些单号对应科目的发生金额
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.BusNo_,b.AccCode_,b.DrCr_,b.DrAmount_,b.CrAmount_ from %s h inner join %s b",
                "AC_TranH", "AC_TranB");
        query.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", this.getCorpNo());
        // The same flag picks the column matched in the query and the one read back below. Rows
        // are matched by the voucher's business number when it is on, and by the voucher number
        // otherwise.
        boolean on = EnableMonthAccNo.isOn(this);
        if (on) {
            where.in("h.BusNo_", tbNos);
        } else {
            where.in("h.TBNo_", tbNos);
        }
        where.eq("h.Final_", true);
        where.build();
        query.openReadonly();
        while (query.fetch()) {
            String tbNo;
            double amount;
            if (on) {
                tbNo = query.getString("BusNo_");
            } else {
                tbNo = query.getString("TBNo_");
            }

            // Voucher lines without an output row are ignored, and only lines under the payable
            // root account count. Estimate lines are recognised among those by the ending of their
            // code, so an estimate account outside that prefix is never counted.
            if (dataOut().locate("TBNo_", tbNo)) {
                //判断是否为应付科目
                if (query.getString("AccCode_").startsWith(accCode)) {
                    // Debit and credit amounts are added, then negated when the line's direction
                    // equals the payable account's own direction. Example: DrAmount_ 0 and
                    // CrAmount_ 300 on a line with that same direction yields -300.
                    amount = query.getDouble("DrAmount_") + query.getDouble("CrAmount_");
                    amount = drCr == query.getBoolean("DrCr_") ? amount * -1 : amount;
                    dataOut().edit();
                    //判断是否为预估科目
                    if (query.getString("AccCode_").endsWith(eAccCode)) {
                        dataOut().setValue("EAccAmount_", dataOut().getDouble("EAccAmount_") + amount);
                    } else {
                        dataOut().setValue("AccAmount_", dataOut().getDouble("AccAmount_") + amount);
                    }
                    dataOut().post();
                }
            }
        }
    }
}
