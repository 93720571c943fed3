/*
 * Computes current-month expense figures for the caller's corporation: totals for office-supply
 * requests, stock-ins, issues and reimbursements, plus top-four breakdowns by department and by
 * expense category with the rest grouped as "other". Each of the three statistics methods follows
 * the same path: build a Redis key from the method name and corp number, return the cached JSON if
 * it decodes to at least one row, otherwise run read-only MySQL aggregations over the month, build
 * the rows, and cache them with a five-minute expiry. Redis entries are the only state shared
 * between calls.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.finance.entity.ChargeTypeEntity;

/**
 * 费用管理MC统计
 */
@Component
@Scope("prototype")
@Description(value = "费用管理MC统计")
public class SvrChargeManageStatis implements IService {
    /**
     * Expiry in seconds passed to setex, here 300, so figures can lag new documents by up to five
     * minutes.
     */
    private static final int TIMEOUT_5_MINUTES = 60 * 5;
    /**
     * Every output value is rounded with this one scale, the quantity rows included.
     */
    private static final int amountScale = -2;

    @Description(value = "统计本月请购金额、本月入库数量、本月报销金额、本月领用数量")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // The key holds only the method name and corp number, and headIn is never read, so every
        // caller in one corporation gets the same cached result.
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".",
                "SvrChargeManageStatis.getData", handle.getCorpNo()), 10);
        DataSet ds = new DataSet();
        String json = null;
        try (var redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A cached set with no rows is not returned and is recomputed instead, so a month with no
        // data queries MySQL on every call.
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }
        // The month runs from the first day at day start to month end, and the SQL between on
        // these bounds includes both ends.
        var startTime = new Datetime().toMonthBof().toDayStart();
        var endTime = new Datetime().toMonthEof();
        // 本月请购金额、本月入库数量、本月领用数量
        var mq = new MysqlQuery(handle);
        // One pass over the supply lines splits the sums by document type, so FC line amounts, AU
        // quantities and BU quantities come from the same join and the same Status_=1 filter.
        mq.add("select sum(case when h.TB_='FC' then b.OriAmount_ else 0 end) as FCAmount,");
        mq.add("sum(case when h.TB_='AU' then b.Num_ else 0 end) as AUNum,");
        mq.add("sum(case when h.TB_='BU' then b.Num_ else 0 end) as BUNum");
        mq.add("from %s h", "t_office_supply_h");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        mq.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq.add("and h.TB_ in ('BU','AU','FC') and h.Status_=1");
        mq.openReadonly();
        // 本月报销金额
        var mq1 = new MysqlQuery(handle);
        // Reimbursement total is taken from header amounts, with no join to the body lines.
        mq1.add("select sum(Amount_) as ERAmount");
        mq1.add("from %s", "t_charge_reimbursed_h");
        mq1.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq1.add("and Status_=1");
        mq1.openReadonly();
        // 本月请购金额
        ds.append().setValue("key_", "本月请购金额").setValue("code_", "FCAmount").setValue("value_",
                mq.eof() ? 0 : Utils.roundTo(mq.getDouble("FCAmount"), amountScale));
        // 本月入库数量
        ds.append().setValue("key_", "本月入库数量").setValue("code_", "AUNum").setValue("value_",
                mq.eof() ? 0 : Utils.roundTo(mq.getDouble("AUNum"), amountScale));
        // 本月报销金额
        ds.append().setValue("key_", "本月报销金额").setValue("code_", "ERAmount").setValue("value_",
                mq1.eof() ? 0 : Utils.roundTo(mq1.getDouble("ERAmount"), amountScale));
        // 本月领用数量
        ds.append().setValue("key_", "本月领用数量").setValue("code_", "BUNum").setValue("value_",
                mq.eof() ? 0 : Utils.roundTo(mq.getDouble("BUNum"), amountScale));
        // Stores the four rows so calls in the next five minutes skip both queries.
        try (var redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    @Description(value = "本月各部门报销金额前4+其它")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".",
                "SvrChargeManageStatis.getLineData1", handle.getCorpNo()), 10);
        DataSet ds = new DataSet();
        String json = null;
        try (var redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }
        var startTime = new Datetime().toMonthBof().toDayStart();
        var endTime = new Datetime().toMonthEof();
        var mq = new MysqlQuery(handle);
        // Groups are sorted by amount descending, so the loop below keeps the four largest
        // departments.
        mq.add("select DeptCode_,sum(Amount_) as ERAmount");
        mq.add("from %s", "t_charge_reimbursed_h");
        mq.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq.add("and Status_=1");
        mq.add("group by DeptCode_");
        mq.add("order by ERAmount desc");
        mq.openReadonly();
        // 合计
        double totalAmount = mq.records().stream().mapToDouble(m -> m.getDouble("ERAmount")).sum();
        double sumAmount = 0;
        // 缓存部门名称
        var findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        mq.first();
        // Example: group amounts 50, 40, 30, 20, 10, 5 give four rows summing to 140; on the fifth
        // record recNo is 5, one "other" row of 155 - 140 = 15 is added and the loop stops. With
        // four or fewer groups no "other" row appears.
        while (mq.fetch()) {
            if (mq.recNo() > 4) {
                // 超过4个部门以 = 其它 = 表示
                ds.append()
                        .setValue("name_", "其他")
                        .setValue("value_", Utils.roundTo(totalAmount - sumAmount, amountScale));
                break;
            }
            sumAmount += mq.getDouble("ERAmount");
            // The display name comes from the batch-loaded department entities, keyed by the
            // grouped DeptCode_.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, mq.getString("DeptCode_"));
            ds.append()
                    .setValue("name_", deptName)
                    .setValue("value_", Utils.roundTo(mq.getDouble("ERAmount"), amountScale));
        }
        try (var redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    @Description(value = "本月费用分类别报销金额比例图")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(this.getClass(), String.join(".",
                "SvrChargeManageStatis.getPieData1", handle.getCorpNo()), 10);
        DataSet ds = new DataSet();
        String json = null;
        try (var redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }
        var startTime = new Datetime().toMonthBof().toDayStart();
        var endTime = new Datetime().toMonthEof();
        var mq = new MysqlQuery(handle);
        // Unlike getLineData1, amounts here come from the body lines joined to approved headers
        // and are grouped by each line's ExpenseCode_.
        mq.add("select b.ExpenseCode_,sum(b.Amount_) as ERAmount");
        mq.add("from %s h", "t_charge_reimbursed_h");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_charge_reimbursed_b");
        mq.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", handle.getCorpNo(), startTime, endTime);
        mq.add("and h.Status_=1");
        mq.add("group by b.ExpenseCode_");
        mq.add("order by ERAmount desc");
        mq.openReadonly();
        // 合计
        double totalAmount = mq.records().stream().mapToDouble(m -> m.getDouble("ERAmount")).sum();
        double sumAmount = 0;
        // Batch lookup over charge-type entities, which turns each ExpenseCode_ into a display
        // name.
        var findDeptBatch = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        mq.first();
        while (mq.fetch()) {
            // Same top-four rule as getLineData1: the fifth record triggers a single "other" row
            // carrying the remainder of the total.
            if (mq.recNo() > 4) {
                // 超过4个费用类别以 = 其它 = 表示
                ds.append()
                        .setValue("name_", "其他")
                        .setValue("value_", Utils.roundTo(totalAmount - sumAmount, amountScale));
                break;
            }
            sumAmount += mq.getDouble("ERAmount");
            String expenseName = findDeptBatch.getOrDefault(ChargeTypeEntity::getName_, mq.getString("ExpenseCode_"));
            ds.append()
                    .setValue("name_", expenseName)
                    .setValue("value_", Utils.roundTo(mq.getDouble("ERAmount"), amountScale));
        }
        try (var redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    /**
     * Only calls ServiceSign.buildSourceCode with this class and serves no requests.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeManageStatis.class);
    }
}
