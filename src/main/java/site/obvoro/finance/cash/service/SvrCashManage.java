/*
 * Supplies the data behind the cash-management dashboard cards. searchEchartsData reads the server
 * key and dispatches to one of three private builders: left for pending-work counts, right for
 * document counts, down for monthly amounts. Each builder first seeds a DataSet with every label
 * and a zero value. Then, per permission checked through PassportRecord, it runs read-only MySQL
 * count or sum queries limited to the caller's corporation and overwrites the matching rows.
 * Results are marked with setState(1) even when no query ran.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.finance.entity.ARCashApplyBEntity;

/**
 * 收付款管理相关的卡片服务
 */
@Component
public class SvrCashManage
        implements IService {
    /**
     * Any server value other than left, right or down raises IllegalArgumentException. A null
     * server makes the string switch throw NullPointerException.
     */
    public DataSet searchEchartsData(IHandle handle, DataRow headIn) {
        String server = headIn.getString("server");
        DataSet set = null;
        switch (server) {
            case "left" -> {
                set = searchLeftPieData(handle, headIn);
            }
            case "right" -> {
                set = searchRightPieData(handle, headIn);
            }
            case "down" -> {
                set = searchBarData(handle, headIn);
            }
            default -> {
                throw new IllegalArgumentException("找不到服务：" + server);
            }
        }
        return set;
    }

    /**
     * 应收应付
     */
    private DataSet searchLeftPieData(IHandle handle, DataRow headIn) {
        // Seeding zeros first lets the card show all three labels whatever happens next. The later
        // setRecNo(1), (2) and (3) calls rely on this exact order, so inserting or reordering a
        // seed row would put counts under the wrong label.
        DataSet dataOut = new DataSet();

        //-----------------初始化字段
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", "待处理付款申请单");
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", "待处理请款单");
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", "可冲账收款单");

        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        // Without acc.ar.manage none of the three queries runs and the zero-filled rows are
        // returned as they are.
        if(!ps.isExecute()) {
            return dataOut.setState(1);
        }

        // One query object serves all three counts. clear() before each later count drops the
        // previous SQL, and each openReadonly() replaces the previous result.
        MysqlQuery query = new MysqlQuery(handle);
        // =============== 待处理的付款申请单
        // 查询最近 6 个月已生效且未关联付款单的付款申请单
        query.add("select count(*) as Num_ from %s h", "apcash_applyh");
        // The count runs over the joined detail lines, not headers, so one request with three
        // qualifying lines adds 3 to the total.
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "apcash_applyb");
        query.add("where h.CorpNo_='%s'", handle.getCorpNo());
        // The window runs from six months before now up to now; for example, run on day 15 of a
        // month, it starts on day 15 six months earlier.
        query.add("and TBDate_ between date_sub(now(),interval 6 month) and now()");
        // 已冲账状态的无需在左侧提醒用户操作
        query.add("and b.APStatus_<>%d and (b.APNo_='' or b.APNo_ is null)", CPBillBEntity.APStatusEnum.已冲账.ordinal());
        query.add("and h.Status_='%s' and h.Final_=1", TBStatusEnum.已生效.ordinal());
        query.openReadonly();
        dataOut.setRecNo(1);
        dataOut.setValue("Value_", query.getDouble("Num_"));

        // =============== 待处理的请款单
        query.clear();
        query.add("select count(*) as Num_ from %s h", "arcash_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");
        query.add("where h.CorpNo_='%s'", handle.getCorpNo());
        query.add("and TBDate_ between date_sub(now(),interval 6 month) and now()");
        // Lines already marked as collected, or already linked to an AR document, are excluded, so
        // only collection requests still needing action are counted.
        query.add("and b.ARStatus_<>%d and (b.ARNo_='' or b.ARNo_ is null)", ARCashApplyBEntity.ARApplyStatusEnum.已收款.ordinal());
        query.add("and h.Status_=%s and h.Final_=1", TBStatusEnum.已生效.ordinal());
        query.openReadonly();
        dataOut.setRecNo(2);
        dataOut.setValue("Value_", query.getDouble("Num_"));

        // =============== 收款单-未冲账
        query.clear();
        // This count reads headers only, so each receipt counts once. It keeps effective receipts
        // flagged for offset, not yet offset, and not tied to any bill.
        query.add("select count(*) as Num_ from %s", "ARCashH");
        query.add("where CorpNo_='%s'", handle.getCorpNo());
        query.add("and TBDate_ between date_sub(now(),interval 6 month) and now()");
        query.add("and Status_=%s and Offset_=1 and OffsetStatus_=0", TBStatusEnum.已生效.ordinal());
        query.add("and (BillNo_='' or BillNo_ is null)");
        query.openReadonly();
        dataOut.setRecNo(3);
        dataOut.setValue("Value_", query.getDouble("Num_"));

        return dataOut.setState(1);
    }

    private DataSet searchRightPieData(IHandle handle, DataRow headIn) {
        // Only the exact value year switches to the longer window; anything else, including an
        // absent key, falls through to the current month.
        String dateType = headIn.getString("DateType_");

        DataSet dataOut = new DataSet();
        //-----------------初始化字段
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", "付款单数");
        dataOut.append().setValue("Value_", 0);
        dataOut.setValue("Name_", "收款单数");

        // The two counts are guarded separately, acc.ap.manage for payments and acc.ar.manage for
        // receipts. A user holding one right sees the other slice stay 0.
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        MysqlQuery query = new MysqlQuery(handle);
        // timeSql is built once and reused by both queries, so the payment and receipt counts
        // always cover the same period and corporation.
        String timeSql = "";
        if ("year".equals(dateType)) {// 查询全年
            timeSql = String.format("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<'%s'", handle.getCorpNo(), new Datetime().cut(Datetime.DateType.Month), new Datetime().inc(Datetime.DateType.Year, 1).cut(Datetime.DateType.Month));
        } else {// 查询当月
            // The monthly range includes both ends, from toMonthBof through toMonthEof.
            timeSql = String.format("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<='%s'", handle.getCorpNo(), new Datetime().toMonthBof(), new Datetime().toMonthEof());
        }
        if (ps.isExecute()) {
            query.add("select count(*) as Num_ from %s", "APCashH");
            query.add(timeSql);
            query.add("and Status_=%s", TBStatusEnum.已生效.ordinal());
            query.openReadonly();
            dataOut.setRecNo(1);
            dataOut.setValue("Value_", query.getDouble("Num_"));
        }

        // 查询收款单
        ps = new PassportRecord(handle, "acc.ar.manage");
        if (ps.isExecute()) {
            query.clear();
            query.add("select count(*) as Num_ from %s", "ARCashH");
            query.add(timeSql);
            query.add("and Status_=%s", TBStatusEnum.已生效.ordinal());
            query.openReadonly();
            dataOut.setRecNo(2);
            dataOut.setValue("Value_", query.getDouble("Num_"));
        }

        return dataOut.setState(1);
    }

    private DataSet searchBarData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        // The output has one row per month of the current year up to and including this month: the
        // seed row plus month - 1 more. For example, in month 9 the loop adds 8 rows, for 9 in
        // total.
        FastDate now = new FastDate();
        String year = now.getYear();
        int month = now.get(Datetime.DateType.Month);

        FastDate start = new FastDate(year);
        //-----------------初始化字段
        dataOut.append().setValue("XName_", start.format("yyyy-MM"));
        dataOut.setValue("APAmount_", 0);
        dataOut.setValue("ARAmount_", 0);
        for (int i = 1; i < month; i++) {
            dataOut.append().setValue("XName_", start.inc(Datetime.DateType.Month, i).format("yyyy-MM"));
            dataOut.setValue("APAmount_", 0);
            dataOut.setValue("ARAmount_", 0);
        }

        MysqlQuery query = new MysqlQuery(handle);
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        if (ps.isExecute()) {
            query.add("select date_format(TBDate_, '%%Y-%%m') as TBDate_,sum(OriAmount_) as Amount_ from %s", "APCashH");
            query.add("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<'%s' and Status_=%s"
                    , handle.getCorpNo(), new Datetime().cut(Datetime.DateType.Month)
                    , new Datetime().inc(Datetime.DateType.Year, 1).cut(Datetime.DateType.Month), TBStatusEnum.已生效.ordinal());
            query.add("group by date_format(TBDate_, '%Y-%m')");
            query.openReadonly();
            // first() rewinds dataOut before each seeded month is looked up by label in the query
            // result. Months with no effective payments keep their seeded 0.
            dataOut.first();
            while (dataOut.fetch()) {
                if (query.locate("TBDate_", dataOut.getString("XName_"))) {
                    dataOut.setValue("APAmount_", query.getDouble("Amount_"));
                }
            }
        }

        // The receipt pass repeats the same label matching for ARAmount_ under acc.ar.manage, so
        // either series can be filled while the other stays 0.
        ps = new PassportRecord(handle, "acc.ar.manage");
        if (ps.isExecute()) {
            query.clear();
            query.add("select date_format(TBDate_, '%%Y-%%m') as TBDate_,sum(OriAmount_) as Amount_ from %s", "ARCashH");
            query.add("where CorpNo_='%s' and TBDate_>='%s' and TBDate_<'%s' and Status_=%s"
                    , handle.getCorpNo(), new Datetime().cut(Datetime.DateType.Month)
                    , new Datetime().inc(Datetime.DateType.Year, 1).cut(Datetime.DateType.Month), TBStatusEnum.已生效.ordinal());
            query.add("group by date_format(TBDate_, '%Y-%m')");
            query.openReadonly();
            dataOut.first();
            while (dataOut.fetch()) {
                if (query.locate("TBDate_", dataOut.getString("XName_"))) {
                    dataOut.setValue("ARAmount_", query.getDouble("Amount_"));
                }
            }
        }
        // State 1 is set even when both permission checks fail, in which case every month carries
        // zero amounts.
        return dataOut.setState(1);
    }
}
