/*
 * Serves dashboard figures for the asset module, each computed per company and cached in Redis for
 * five minutes under a key built from the class, the method name and the company number. getData
 * gathers three counts into code/value rows; each count reads the cache first and, on a miss,
 * counts records in its table with Status_ 0 dated within the last 30 days, then writes the count
 * back. getLineData1 and getPieData1 cache their whole result set as JSON. Each method uses one
 * short-lived Redis connection for the read and another for the write, with the database query
 * between them.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/**
 * Prototype scope gives each injection a new instance; the class holds no instance state, and
 * cached results live in Redis.
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Description("资产管理MC统计")
public class SvrPaStatis implements IService {

    /**
     * Expiry in seconds passed to setex: 60 × 5 = 300.
     */
    private static final int TIMEOUT_5_MINUTES = 60 * 5;

    @Description("待处理请购单数量、待处理采购单数量以及待处理进库单数量")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // Rows come in a fixed order, each with a code_ name and the integer count as value_.
        DataSet ds = new DataSet();
        ds.append().setValue("code_", "assets_number_total_")
                .setValue("value_", getAssetNumberTotal(handle));
        ds.append().setValue("code_", "assets_amount_total_")
                .setValue("value_", getAssetamountTotal(handle));
        ds.append().setValue("code_", "depreciation_total_")
                .setValue("value_", getDepreciationTotal(handle));
        return ds.setState(1);
    }

    private int getAssetNumberTotal(IHandle handle) {
        // The key ends in the company number, so each company keeps its own cached count.
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getAssetNumberTotal", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            // A cached value that is empty or not numeric counts as a miss and is recomputed.
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }
        Datetime now = new Datetime();
        // Window runs from 30 days before now up to now, with both ends included by between.
        Datetime before = now.inc(Datetime.DateType.Day, -30);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) total_ from %s", "ware_fbh");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", before, now)
                .eq("Status_", 0)
                .build();
        query.openReadonly();
        int total = query.getInt("total_");
        try (Jedis redis = JedisFactory.getJedis()) {
            // The fresh count overwrites any stale or unusable cache entry and expires after five
            // minutes.
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(total));
        }
        return total;
    }

    private int getAssetamountTotal(IHandle handle) {
        // Same cache-then-count flow as getAssetNumberTotal, counted over ware_dch.
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getAssetamountTotal", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }
        Datetime now = new Datetime();
        Datetime before = now.inc(Datetime.DateType.Day, -30);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) total_ from %s", "ware_dch");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", before, now)
                .eq("Status_", 0)
                .build();
        query.openReadonly();
        int total = query.getInt("total_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(total));
        }
        return total;
    }

    private int getDepreciationTotal(IHandle handle) {
        // Same cache-then-count flow, counted over ware_afh; its key uses its own method label, so
        // it never collides with the other two counts.
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getDepreciationTotal_", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.valueOf(num);
            }
        }
        Datetime now = new Datetime();
        Datetime before = now.inc(Datetime.DateType.Day, -30);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) total_ from %s", "ware_afh");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", before, now)
                .eq("Status_", 0)
                .build();
        query.openReadonly();
        int total = query.getInt("total_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(total));
        }
        return total;
    }

    @Description("最近5个月折旧费")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getLineData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A cached JSON that parses to no rows falls through to the query instead of being
        // returned.
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }
        Datetime now = new Datetime();
        // 查询最近5个月的折旧数据
        MysqlQuery query = new MysqlQuery(handle);
        // Sums Amount_ per YearMonth_ for status 1 details from five months back up to last month,
        // so the current month is excluded.
        query.add("select YearMonth_,sum(Amount_) as value_ from %s", "ware_share_detail");
        // 过滤出最近5个月的数据，截止到上一月
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .gte("YearMonth_", now.inc(Datetime.DateType.Month, -5).getYearMonth())
                .lte("YearMonth_", now.inc(Datetime.DateType.Month, -1).getYearMonth())
                .eq("Status_", 1)
                .build();
        // 按照年月分组
        query.add("group by YearMonth_");
        query.openReadonly();

        // 格式化输出
        for (int i = 5; i >= 1; i--) {
            // i runs from 5 down to 1, so rows go oldest first: in month M they are M-5 through
            // M-1, labelled yyyy-MM, each starting at 0 and overwritten only when the grouped
            // query has that month.
            dataSet.append()
                    .setValue("name_", now.inc(Datetime.DateType.Month, -i).format("yyyy-MM"))
                    .setValue("value_", 0);
            if (query.locate("YearMonth_", now.inc(Datetime.DateType.Month, -i).getYearMonth())) {
                dataSet.setValue("value_", query.getDouble("value_"));
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            // The filled five-row set is cached as JSON for five minutes.
            redis.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    @Description("资产类别分布图")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getPieData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setOk();
            }
        }
        // 根据【资产类别】分组，固定资产的【残值】进行求和，按金额倒序
        MysqlQuery query = new MysqlQuery(handle);
        // Sums SalvageValue_ per asset class, joined on company and class code, largest first, so
        // records 1 to 4 are the four biggest classes.
        query.add("select c.ClassName_ as name_,sum(w.SalvageValue_) value_ from %s w", "ware_info");
        query.add("inner join %s c on w.CorpNo_=c.CorpNo_ and w.ClassCode_=c.Code_", "ware_class");
        query.addWhere()
                .eq("w.CorpNo_", handle.getCorpNo())
                .build();
        query.add("group by w.ClassCode_ order by value_ DESC");
        query.openReadonly();

        // 如果没有数据，则生成一条默认的数据
        if (query.eof()) {
            // With no matching cards, one 暂无数据 row of value 0 is cached and returned, so the chart
            // still has a slice.
            try (Jedis redis = JedisFactory.getJedis()) {
                dataSet.append().setValue("name_", "暂无数据")
                  .setValue("value_", 0);
                redis.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
            }
            return dataSet.setState(1);
        }
        // 只保留前4个类别，其余合并为其他
        double total = 0;
        query.first();
        while (query.fetch()) {
            // recNo counts from 1; e.g. six classes give four named rows and one 其他 row holding
            // the sum of the fifth and sixth.
            if (query.recNo() > 4) {
                total += query.getDouble("value_");
                continue;
            }
            dataSet.append()
              .setValue("name_", query.getString("name_"))
              .setValue("value_", query.getDouble("value_", -2));
        }
        // No 其他 row is added when there are at most four classes or the remaining classes sum to
        // zero.
        if (total != 0) {
            dataSet.append().setValue("name_", "其他").setValue("value_", Utils.roundTo(total, -2));
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    public static void main(String[] args) {
        // Passes this class to ServiceSign.buildSourceCode when run on its own; the service
        // methods do not call it.
        ServiceSign.buildSourceCode(SvrPaStatis.class);
    }

}
