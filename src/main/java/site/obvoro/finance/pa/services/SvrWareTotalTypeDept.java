/*
 * Supports the monthly department allocation of asset costs for the current company. search lists
 * the stored monthly summary rows (ware_month_to_acc joined to ware_class) and adds account and
 * department names to each row. yearMonthTotal builds those summary rows for a past month from the
 * processed share-detail rows, grouped by department and debit/credit account. wareToAccBook then
 * turns the summary rows that have no voucher number yet into one accounting voucher, and stamps
 * the voucher number on both the summary and detail rows. The steps must run in that order, and
 * once a month's rows are marked ToAcc_=1 that month can no longer be summed again.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WareMonthToAccEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinancialDocument;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.finance.entity.WareClassEntity;

@LastModified(main = "张三", name = "王五", date = "2024-03-01")
@Component
@Scope("prototype")
public class SvrWareTotalTypeDept extends CustomService {

    @Description("资产部门分摊查询")
    public boolean search() {
        // Every filter is optional: Date matches YearMonth_, DeptCode_ narrows to one department,
        // and MaxRecord_ caps the row count, so an empty head returns every summary row of the
        // company.
        BuildQuery builder = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        builder.add("select wt.*,wc.ClassName_,wc.WareName_ from %s wt", "ware_month_to_acc");
        builder.add("inner join %s wc on wt.CorpNo_=wc.CorpNo_ and wt.ClassCode_=wc.ClassCode_", "ware_class");
        builder.byField("wt.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Date"))
            builder.byField("wt.YearMonth_", headIn.getString("Date"));
        if (headIn.hasValue("DeptCode_"))
            builder.byField("wt.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("MaxRecord_"))
            builder.setMaximum(headIn.getInt("MaxRecord_"));
        MysqlQuery ds = builder.open();

        // The batch caches resolve names for each fetched row, so the loop does not need one
        // lookup query per code.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<Acctype2Entity> findAccBatch = EntityQuery.findBatch(this, Acctype2Entity.class);

        for (ds.first(); ds.fetch(); ) {
            // append moves the output cursor to the new copied row, so the three setValue calls
            // below write onto that same row.
            this.dataOut().append().copyRecord(ds.current());

            String crAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, ds.getString("CrAccCode_"));
            this.dataOut().setValue("CrAccName", crAccName);

            String drAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, ds.getString("DrAccCode_"));
            this.dataOut().setValue("DrAccName", drAccName);

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    @Description("资产按年月进行分摊汇总")
    public boolean yearMonthTotal() throws DataValidateException, ParseException, DataQueryException {
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            // Stays true only when the month has never been summed; it decides whether asset
            // ChangeDate_ is advanced at the end.
            boolean isUpdate = true;
            DataValidateException.stopRun("分摊汇总年月不允许为空！", !headIn.hasValue("YearMonth"));
            String yearMonth = headIn.getString("YearMonth");
            // compareTo > -1 means the month start is on or after the current month start, so the
            // current month and any later month are rejected and only earlier months pass.
            boolean dataMax = new Datetime(yearMonth).toMonthBof().compareTo(new Datetime().toMonthBof()) > -1;
            DataValidateException.stopRun(String.format(" %s " + "分摊汇总失败，原因：分摊汇总年月需要小于当前年月 ", yearMonth), dataMax);

            //控制分摊汇总月份之前资产还有待处理完成的才不允许汇总，否则任意操作只要在当前月份之前就是可以操作的
            MysqlQuery mq = new MysqlQuery(this);
            // Finds a detail row at or before the month that is still unprocessed (Status_=0)
            // under a share total not yet finished (Finish_=0); one such row blocks the whole
            // summary.
            mq.add("select d.YearMonth_,d.AssetNo_ from %s t", "ware_share_total");
            mq.add("inner join %s d on t.CorpNo_=d.CorpNo_ and t.AssetNo_=d.AssetNo_", "ware_share_detail");
            mq.addWhere().eq("d.CorpNo_", this.getCorpNo()).lte("d.YearMonth_", yearMonth).build();
            mq.add("and d.Status_=0 and t.Finish_=0");
            // Only existence matters and just the first offending asset and month go into the
            // message, so one row is enough.
            mq.setMaximum(1);
            mq.openReadonly();
            if (!mq.eof())
                throw new DataValidateException(String.format(" %s " + "分摊汇总失败，原因：资产编号 %s 年月 %s 未进行 <a href='FrmWareShareTotal.shareProcess'>每月分摊作业</a>", yearMonth, mq.getString("AssetNo_"), mq.getString("YearMonth_")));

            //该月份已经分摊汇总过时，若尚未生成会计凭证则删除原汇总记录后重新汇总
            EntityMany<WareMonthToAccEntity> monthtoAcc = EntityMany.open(this, WareMonthToAccEntity.class, yearMonth);
            if (monthtoAcc.isPresent()) {
                isUpdate = false;

                // Every row is checked before deleteAll, so a single posted row (ToAcc_=1) aborts
                // the run and nothing is deleted.
                for (WareMonthToAccEntity item : monthtoAcc) {
                    if (item.getToAcc_().intValue() == 1)
                        DataValidateException.stopRun(String.format("%s已生成会计凭证不允许重新汇总", headIn.getString("YearMonth")), true);
                }
                monthtoAcc.deleteAll();
            }

            //按照部门和借贷科目汇总后写入 ware_month_to_acc
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select wi.ClassCode_,wi.ChangeDate_,wi.AssetNo_,wi.DeprecationMonth_,wsd.DrAccCode_,wsd.CrAccCode_");
            // An empty department on the detail row falls back to the asset's own department, so
            // grouping uses the effective department.
            ds.add(",sum(wsd.Amount_) as Amount_,wsd.STuid_,if(wsd.DeptCode_='',wi.DeptCode_,wsd.DeptCode_) as DeptCode_ from %s wi", "ware_info");
            ds.add("inner join %s wsd on wi.CorpNo_=wsd.CorpNo_ and wi.AssetNo_=wsd.AssetNo_", "ware_share_detail");
            ds.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wsd.YearMonth_", yearMonth).build();
            // Only processed (Status_=1) rows not yet carried into a voucher (Trans_=0) are
            // summed; for example two such rows for one department and the same debit/credit pair
            // with amounts 100 and 50 give one row with Amount_ 150.
            ds.add("and wsd.Status_=1 and wsd.Trans_=0");
            ds.add("group by DeptCode_,wsd.DrAccCode_,wsd.CrAccCode_");
            ds.open();
            List<WareMonthToAccEntity> list = new ArrayList<>();
            for (ds.first(); ds.fetch(); ) {
                WareMonthToAccEntity entity = new WareMonthToAccEntity();
                entity.setCorpNo_(this.getCorpNo());
                entity.setYearMonth_(yearMonth);
                // Source_ 0 marks rows built here; ToAcc_ 0 below keeps them open for
                // wareToAccBook, which later sets it to 1.
                entity.setSource_(0);
                entity.setClassCode_(ds.getString("ClassCode_"));
                entity.setDeptCode_(ds.getString("DeptCode_"));
                entity.setAmount_(ds.getDouble("Amount_"));
                entity.setDrAccCode_(ds.getString("DrAccCode_"));
                entity.setCrAccCode_(ds.getString("CrAccCode_"));
                entity.setToAcc_(0);

                entity.setUpdateUser_(this.getUserCode());
                entity.setUpdateDate_(new Datetime());
                entity.setAppUser_(this.getUserCode());
                entity.setAppDate_(new Datetime());
                list.add(entity);
            }
            monthtoAcc.insert(list);
            //修改对应月份的下次折旧月分字段进度
            if (isUpdate) {
                // Collects every asset with a detail row in the month, with no status filter, so
                // their next change date can be advanced once.
                MysqlQuery assetNo = new MysqlQuery(this);
                assetNo.add("select wi.AssetNo_ as AssetNo_ from %s wi", "ware_info");
                assetNo.add("inner join %s wsd on wi.CorpNo_=wsd.CorpNo_ and wi.AssetNo_=wsd.AssetNo_", "ware_share_detail");
                assetNo.addWhere().eq("wi.CorpNo_", this.getCorpNo()).eq("wsd.YearMonth_", yearMonth).build();
                List<String> assetNoList = assetNo.openReadonly().records().stream().map(record -> record.getString("AssetNo_")).toList();
                if (!Utils.isEmpty(assetNoList)) {
                    EntityMany<WareInfoEntity> entities = EntityMany.open(this, WareInfoEntity.class,
                            (Consumer<SqlWhere>) where -> where.in("AssetNo_", assetNoList));
                    entities.isEmptyThrow(() -> new DataQueryException("找不到资产 %s !"))
                            .updateAll(entity -> {
                                // Sets ChangeDate_ to one month after the summed month, so each
                                // asset moves forward exactly one step on the first summary.
                                entity.setChangeDate_(new Datetime(yearMonth).inc(Datetime.DateType.Month, 1));
                                entity.post();
                            });
                }
            }

            // Commit comes last, so any exception thrown earlier, including the posted-row check,
            // leaves the deletion and inserts uncommitted.
            tx.commit();
            return true;
        }
    }

    @Description("资产按年月生成会计凭证")
    public boolean wareToAccBook() throws ParseException, ServiceException, DataException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("生成会计凭证年月不允许为空！", !headIn.hasValue("YearMonth"));
        String yearMonth = headIn.getString("YearMonth");
        // Same month rule as yearMonthTotal, checked before the transaction opens.
        boolean dataMax = new Datetime(yearMonth).toMonthBof().compareTo(new Datetime().toMonthBof()) > -1;
        DataValidateException.stopRun(String.format("生成 %s " + "会计凭证失败，原因：生成会计凭证年月需要小于当前年月 ", yearMonth), dataMax);

        try (Transaction tx = new Transaction(this);) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "ware_month_to_acc");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("YearMonth_", yearMonth).build();
            // Rows that already carry a voucher number are skipped, so re-running only posts what
            // is left.
            ds.add("and (AccNo_='' or AccNo_ is null)");
            ds.open();
            DataValidateException.stopRun("没有待生成会计凭证的记录", ds.eof());

            Map<String, String> classMap = new HashMap<>();
            EntityQuery.findMany(this, WareClassEntity.class)
                    .forEach(item -> classMap.put(item.getClassCode_(), item.getClassName_()));

            BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);

            FinancialDocument financeDoc = Application.getBean(this, FinancialDocument.class);
            financeDoc.setSubject("分摊汇总");
            financeDoc.setTB(TBType.AC.name());
            financeDoc.setTBDate(new Datetime(yearMonth));
            for (ds.first(); ds.fetch(); ) {
                String classCode = ds.getString("ClassCode_");
                // The line text is the month, a fixed label and the class name, e.g.
                // "<YearMonth_>-分摊汇总-<class name>".
                String desc = String.format("%s-分摊汇总-%s", ds.getString("YearMonth_"), classMap.get(classCode));
                String deptCode = ds.getString("DeptCode_");
                String drObjCode = "";
                String crObjCode = "";
                // Object codes are looked up only for a department that exists; otherwise both
                // lines carry an empty object code.
                if (dept.get(deptCode).isPresent()) {
                    drObjCode = FinanceTools.getDeptObjCode(this, deptCode, ds.getString("DrAccCode_"));
                    crObjCode = FinanceTools.getDeptObjCode(this, deptCode, ds.getString("CrAccCode_"));
                }
                // Each summary row adds a debit and a credit line with the same amount, so every
                // pair balances on its own.
                financeDoc.addRecord(AccBaseImpl.accDr, ds.getString("DrAccCode_"), ds.getDouble("Amount_"), "", "", drObjCode, desc, 0);
                financeDoc.addRecord(AccBaseImpl.accCr, ds.getString("CrAccCode_"), ds.getDouble("Amount_"), "", "", crObjCode, desc, 0);
            }
            DataRow data = new DataRow();
            // checkAcc writes its reason into data's Result_, which becomes the exception message
            // when the check fails.
            boolean checkAcc = financeDoc.checkAcc(data);
            if (!checkAcc)
                throw new DataValidateException(data.getString("Result_"));
            // Only after the voucher is saved are the summary rows marked ToAcc_=1, which stops
            // yearMonthTotal from summing this month again.
            if (financeDoc.saveToBook(1, TAccType.记账凭证)) {
                for (ds.first(); ds.fetch(); ) {
                    ds.edit();
                    ds.setValue("AccNo_", financeDoc.getAccNo());
                    ds.setValue("ToAcc_", 1);
                    ds.post();
                }
                MysqlQuery dsDetail = new MysqlQuery(this);
                dsDetail.add("select * from %s", "ware_share_detail");
                dsDetail.addWhere().eq("CorpNo_", this.getCorpNo()).eq("YearMonth_", yearMonth).build();
                // Marking the month's detail rows Trans_=true removes them from yearMonthTotal's
                // Trans_=0 filter.
                dsDetail.add("and Trans_=false");
                dsDetail.open();
                for (; dsDetail.fetch(); ) {
                    dsDetail.edit();
                    dsDetail.setValue("AccNo_", financeDoc.getAccNo());
                    dsDetail.setValue("Trans_", true);
                    dsDetail.post();
                }
            } else
                return false;


            tx.commit();
            return true;
        }
    }
}
