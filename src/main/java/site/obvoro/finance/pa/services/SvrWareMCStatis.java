/*
 * Serves asset-centre dashboard counts, and every method follows the same read-through cache
 * pattern. Each method builds a Redis key from the class, the method name and the caller's account
 * set, and returns the cached JSON when it decodes to a non-empty DataSet. Otherwise it runs a
 * read-only count query and stores the result for TIMEOUT_5_MINUTES seconds before returning it.
 * All results are returned with state 1.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

/// 资产管理中心的资产数量统计
@Component
@Scope("prototype")
public class SvrWareMCStatis implements IService {
    // 设置缓存时间5分钟
    final static int TIMEOUT_5_MINUTES = 300;

    // 待处理资产请购单数量
    @Description("待处理资产请购单数量")
    public DataSet getTarnFBNum(IHandle handle, DataRow headIn) {
        // The account set is part of the key, so each account set has its own cached value.
        var redisKey = MemoryBuffer.buildObjectKey(this.getClass(), "getTarnFBNum" + handle.getCorpNo(), 10);
        var json = new DataSet();
        String dataJson = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            dataJson = redis.get(redisKey);
        }
        // A missing key, an empty string or JSON that decodes to zero rows all count as a miss and
        // lead to a fresh query.
        if (!Utils.isEmpty(dataJson)) {
            json.setJson(dataJson);
            if (json.size() > 0) {
                return json.setState(1);
            }
        }

        // 最近三年时效，然后加入缓存redis
        Datetime beginDatetime = new Datetime().inc(Datetime.DateType.Year, -3).toMonthBof();
        // The window starts at the beginning of the month three years before today and ends at the
        // end of today. Documents dated outside it are not counted.
        Datetime endDatetime = new Datetime().toDayEnd();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as fb_num_ from %s", "ware_fbh");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", beginDatetime, endDatetime)
                .gt("Status_", -1)
                .build();
        // A count(*) query always yields one row. The cached JSON is therefore non-empty, and the
        // next call within five minutes returns the cached value.
        sql.openReadonly();

        // 放入缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            // Redis and the database are accessed through separate connections, each closed by
            // try-with-resources. Concurrent misses may each query the database and overwrite the
            // key.
            redis.setex(redisKey, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    // 待处理资产采购单数量
    @Description("待处理资产采购单数量")
    public DataSet getTarnDCNum(IHandle handle, DataRow headIn) {
        // Same pattern as getTarnFBNum, applied to the purchase header table ware_dch.
        String redisKey = MemoryBuffer.buildObjectKey(this.getClass(), "getTarnDCNum" + handle.getCorpNo(), 10);
        DataSet json = new DataSet();

        String dataJson = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            dataJson = redis.get(redisKey);
        }
        if (!Utils.isEmpty(dataJson)) {
            json.setJson(dataJson);
            if (json.size() > 0) {
                return json.setState(1);
            }
        }

        // 最近三年时效，然后加入缓存redis
        Datetime beginDatetime = new Datetime().inc(Datetime.DateType.Year, -3).toMonthBof();
        Datetime endDatetime = new Datetime().toDayEnd();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as dc_num_ from %s", "ware_dch");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", beginDatetime, endDatetime)
                .gt("Status_", -1)
                .build();
        sql.openReadonly();

        // 放入缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(redisKey, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    // 待处理资产入库单数量
    @Description("待处理资产入库单数量")
    public DataSet getTarnAFNum(IHandle handle, DataRow headIn) {
        // Same pattern as getTarnFBNum, applied to the stock-in header table ware_afh.
        String redisKey = MemoryBuffer.buildObjectKey(this.getClass(), "getTarnAFNum" + handle.getCorpNo(), 10);
        DataSet json = new DataSet();

        String dataJson = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            dataJson = redis.get(redisKey);
        }
        if (!Utils.isEmpty(dataJson)) {
            json.setJson(dataJson);
            if (json.size() > 0) {
                return json.setState(1);
            }
        }

        // 最近三年时效，然后加入缓存redis
        Datetime beginDatetime = new Datetime().inc(Datetime.DateType.Year, -3).toMonthBof();
        Datetime endDatetime = new Datetime().toDayEnd();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as af_num_ from %s", "ware_afh");
        sql.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", beginDatetime, endDatetime)
                .gt("Status_", -1)
                .build();
        sql.openReadonly();

        // 放入缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(redisKey, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    // 现有器具类别数量
    @Description("现有器具类别数量")
    public DataSet wareCategory(IHandle handle, DataRow headIn) {
        // Unlike the count methods, this one has no date window and no status filter.
        String redisKey = MemoryBuffer.buildObjectKey(this.getClass(), "wareCategory" + handle.getCorpNo(), 10);
        DataSet json = new DataSet();

        String dataJson = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            dataJson = redis.get(redisKey);
        }
        if (!Utils.isEmpty(dataJson)) {
            json.setJson(dataJson);
            if (json.size() > 0) {
                return json.setState(1);
            }
        }

        // Only wares whose class exists in ware_class are counted, because of the inner join. num_
        // adds stock on hand and quantity in use.
        var sql = new MysqlQuery(handle);
        // Grouped by ClassCode_, so each class yields one row whose num_ is the sum over all
        // its wares; WareName_ is taken from one of them.
        sql.add("select wc.ClassName_,max(wb.WareName_) as WareName_,sum(wb.Stock_+wb.UseNum_) as num_ from %s wb", "ware_basic");
        sql.add("inner join %s wc on wb.CorpNo_=wc.CorpNo_ and wb.ClassCode_=wc.ClassCode_", "ware_class");
        sql.addWhere().eq("wb.CorpNo_", handle.getCorpNo()).build();
        sql.add("group by wc.ClassCode_,wc.ClassName_");
        sql.openReadonly();

        // 放入缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            // An account set with no classes caches an empty result. Because an empty set counts
            // as a miss, such calls query the database every time.
            redis.setex(redisKey, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }
}
