/*
 * Serves three dashboard figures for the cost module, each computed per company and cached in
 * Redis for five minutes. getData, getLineData1 and getPieData1 share the same flow: build a key
 * from the class, the method label and the company number, and return the cached DataSet if it
 * decodes to at least one row. Otherwise they run read-only MySQL queries, build name/value or
 * code/value rows, and store the JSON under the key. main only hands the class to
 * ServiceSign.buildSourceCode.
 */
package site.obvoro.finance.cost.services;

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

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;

@Scope("prototype")
@Component
@Description("成本管理MC统计")
public class SvrMcCostStatis implements IService {
    // 定义过期时间: 5分钟
    private static final int TIMEOUT_5_MINUTES = 5 * 60;
    /**
     * Passed to Utils.roundTo for every amount this class returns.
     */
    private static final int amountScale = -2;

    @Description("当日成本新增、订单新增，成本管理人员")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // The company number is part of the key, so companies never read each other's cached
        // figures.
        String key = MemoryBuffer.buildObjectKey(this.getClass(),
                String.join(".", "SvrMcCostStatis.getData", handle.getCorpNo()), 10);
        var ds = new DataSet();

        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }

        // Cached JSON that decodes to zero rows is treated as a miss and the figures are
        // recomputed.
        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }

        MysqlQuery mq1 = new MysqlQuery(handle);
        // Rows of types AB, AG, AI, AO and AE add their amount, and BG, BC, BE and BO subtract it;
        // other types are filtered out by the where clause. Example: AB 100 and BC 30 today give
        // 70.
        mq1.add("select sum(case when tb_='AB' or tb_='AG' or tb_='AI' or tb_='AO' or tb_='AE'");
        mq1.add("then amount_ else -amount_ end) as sumAmount_");
        mq1.add("from %s", "t_shift_cost");
        mq1.add("where corp_no_='%s' and tb_ in ('AB','AG','AI','BG','BC','BE','AO','BO','AE')", handle.getCorpNo());
        // The window runs from the start of today up to the moment of the call.
        mq1.add("and created_time_ between '%s' and '%s'", new Datetime().toDayStart(), new Datetime());
        mq1.openReadonly();

        MysqlQuery mq2 = new MysqlQuery(handle);
        mq2.add("select count(*) as num_ from %s", "t_shift_cost");
        mq2.add("where corp_no_='%s' and created_time_ between '%s' and '%s'", handle.getCorpNo(),
                new Datetime().toDayStart(),
                new Datetime());
        mq2.openReadonly();

        int num = 0;
        // num counts the rows returned for users with access to base.product.manage. A failed
        // remote call leaves it at 0.
        var svr = AdminServices.TAppUserAccesss.getUserByAccess.callRemote(new CenterToken(handle),
                DataRow.of("CorpNo_", handle.getCorpNo(), "ProcCode_", "base.product.manage"));
        if (svr.isOk()) {
            num = svr.dataOut().size();
        }

        // sale_total_ carries the signed sum, cost_total_ today's t_shift_cost row count, and
        // profit_total_ the user count from the remote call.
        ds.append().setValue("code_", "sale_total_")
                .setValue("value_", mq1.eof() ? 0 : Utils.roundTo(mq1.getDouble("sumAmount_"), amountScale));
        // A count(*) query without grouping always yields one row, so no eof check is needed here.
        ds.append().setValue("code_", "cost_total_").setValue("value_", mq2.getDouble("num_"));
        ds.append().setValue("code_", "profit_total_").setValue("value_", num);

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }

        return ds.setState(1);
    }

    @Description("统计近半年每个月库存成本总金额")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(this.getClass(),
                String.join(".", "SvrMcCostStatis.getLineData1", handle.getCorpNo()), 10);
        var ds = new DataSet();

        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }

        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }

        // 计算近半年的月份范围
        String startYm = new Datetime().inc(Datetime.DateType.Month, -5).getYearMonth();
        String endYm = new Datetime().getYearMonth();

        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select sum(amount_) as amount_,ym_ from %s", "t_stock_cost_total");
        mq.add("where corp_no_='%s' and ym_ between '%s' and '%s'", handle.getCorpNo(), startYm, endYm);
        mq.add("group by ym_");
        mq.add("order by ym_");
        mq.openReadonly();

        // 确保返回6个月的数据，即使某些月份没有数据
        int j = 0;
        // Rows are emitted oldest first. A month with no row gets 0, and j counts how many months
        // were empty.
        for (int i = 5; i >= 0; i--) {
            String ym = new Datetime().inc(Datetime.DateType.Month, -i).getYearMonth();
            if (mq.locate("ym_", ym)) {
                ds.append().setValue("name_", ym).setValue("value_", Utils.roundTo(mq.getDouble("amount_"), amountScale));
            } else {
                ds.append().setValue("name_", ym).setValue("value_", 0);
                j++;
            }
        }

        // 6个月均无数据时不写入缓存
        if (j == 6) {
            return ds.setState(1);
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }

        return ds.setState(1);
    }

    @Description("统计销售金额占比最高的前4个商品+其它比例")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(this.getClass(),
                String.join(".", "SvrMcCostStatis.getPieData1", handle.getCorpNo()), 10);
        var ds = new DataSet();

        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }

        if (!Utils.isEmpty(json)) {
            ds.setJson(json);
            if (ds.size() > 0) {
                return ds.setOk();
            }
        }

        // The window covers seven days: from the start of six days ago to the end of today.
        Datetime startTime = new Datetime().inc(Datetime.DateType.Day, -6).toDayStart();
        Datetime endTiem = new Datetime().toDayEnd();

        MysqlQuery mq = new MysqlQuery(handle);
        // Each part code's amount is the sum of quantity times unit price. The join with PartInfo
        // supplies the description and spec, and rows come largest first.
        mq.add("select sum(t.num_*t.inup_) as amount_,p.Desc_,p.Spec_ from %s t", "t_shift_cost");
        mq.add("inner join %s p on t.corp_no_=p.CorpNo_ and t.part_code_=p.Code_", "PartInfo");
        mq.add("where t.corp_no_='%s' and t.created_time_ between '%s' and '%s'", handle.getCorpNo(), startTime,
                endTiem);
        mq.add("group by t.part_code_");
        mq.add("order by amount_ desc");
        mq.openReadonly();

        // The grand total is taken over every part before the loop, so the remainder row can
        // include parts beyond the top four.
        double totalAmount = mq.records().stream().mapToDouble(m -> m.getDouble("amount_")).sum();
        double sumAmount = 0;

        mq.first();
        while (mq.fetch()) {
            // The first four records become their own rows, and reaching a fifth emits one "其他"
            // row with the rest. Example: 50, 30, 10, 5, 3, 2 gives four rows and 100 - 95 = 5.
            // With four or fewer parts there is no remainder row.
            if (mq.recNo() > 4) {
                ds.append().setValue("name_", "其他").setValue("value_", Utils.roundTo(totalAmount - sumAmount, amountScale));
                break;
            }

            sumAmount += mq.getDouble("amount_");
            ds.append().setValue("name_", mq.getString("Desc_") + "," + mq.getString("Spec_")).setValue("value_",
                    Utils.roundTo(mq.getDouble("amount_"), amountScale));
        }

        // An empty result is still stored, but the size check on read treats it as a miss.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, ds.json());
        }
        return ds.setState(1);
    }

    public static void main(String[] args) {
        // A standalone entry point that passes this class to ServiceSign.buildSourceCode; the
        // service methods never call it.
        ServiceSign.buildSourceCode(SvrMcCostStatis.class);
    }
}
