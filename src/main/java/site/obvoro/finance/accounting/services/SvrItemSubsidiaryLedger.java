/*
 * Builds a subsidiary ledger for one accounting item across a range of accounts and months. search
 * first reads, per account, the closing balance of the month before the start and the debit and
 * credit sums carried into the period, all from the item amount table. It then reads the matching
 * voucher lines ordered by date. Voucher lines are bucketed in a map keyed by account code plus
 * year-month. Each line is also filed under the shorter codes got by stripping four characters at
 * a time, so a parent account collects its children's lines. The result holds, per account, an
 * opening row, detail lines with a running balance, and per-month total and year-to-date rows,
 * plus a report title in the head.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;

@Component
@LastModified(name = "张三", date = "2023-12-06")
public class SvrItemSubsidiaryLedger implements IService {
    /**
     * Reads StartYM_, EndYM_ and ItemCode_ from handIn; StartCode_ and EndCode_ optionally bound
     * the account codes, IsPosting widens the status filter and ItemName_ only feeds the title.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        //起始年月早于开账年月时取开账年月
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");

        MysqlQuery query = new MysqlQuery(handle);
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        // endYM is the month before YM, whose closing balance becomes the opening balance of the
        // report.
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        //起始年月晚于上月时以上月为准
        boolean yearStart = Integer.parseInt(startYM) > Integer.parseInt(endYM);
        if (yearStart) {
            startYM = endYM;
        }
        //上个月是建账期间则期末余额等于期初余额，建账期间不从余额表中取数
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        // Before opening the balance table holds only the initial amount, so the previous month's
        // closing balance is read from init_amount_ instead of end_amount_.
        String initEnd = ltAccOpening ? "ac.init_amount_" : "ac.end_amount_";
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);

        //查询期初余额:期初余额+本期借贷，用于计算期末余额
        query.add("select acc.Code_ as AccCode_,DrCr_,Name_,sum(if(YM_ = '%s', %s, 0)) as EndAmount_,", endYM, initEnd);
        query.add("sum(if(ym_ between '%s' and '%s', dr_amount_, 0)) as DrAmount_,", startYM, endYM);
        query.add("sum(if(ym_ between '%s' and '%s', cr_amount_, 0)) as CrAmount_ from %s acc", startYM, endYM, "AccType2");
        // The left join keeps accounts with no amount rows for the item, so they still appear with
        // zero sums.
        query.add("left join %s ac on ac.corp_no_=acc.CorpNo_ and ac.acc_code_=acc.Code_ and ac.code_='%s' and ac.ym_ between '%s' and '%s'", "ac_accounting_amount",
                Utils.safeString(handIn.getString("ItemCode_")), startYM, endDate.getYearMonth());
        SqlWhere where = query.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode))
            where.gte("acc.Code_", startCode);
        if (!Utils.isEmpty(endCode))
            where.lte("acc.Code_", endCode + "9");
        where.build();
        query.add("group by acc.Code_");
        query.openReadonly();

        //查询传票数据:关联凭证子表的核算项目
        MysqlQuery query21 = new MysqlQuery(handle);
        query21.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_ from %s h", "AC_TranH");
        query21.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        // The code-range filters mirror the balance query so both queries cover the same accounts.
        SqlWhere where2 = query21.addWhere();
        where2.eq("h.CorpNo_", handle.getCorpNo());
        where2.between("TBDate_", startDate, endDate);
        if (!Utils.isEmpty(startCode))
            where2.gte("AccCode_", startCode);
        if (!Utils.isEmpty(endCode))
            where2.lte("AccCode_", endCode + "9");
        //核算项目
        where2.eq("ItemCode_", handIn.getString("ItemCode_"));
        //查询未推账
        if (handIn.hasValue("IsPosting"))
            where2.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        else
            where2.eq("Status_", TBStatusEnum.已生效);
        where2.build();
        query21.add("order by h.TBDate_");
        query21.openReadonly();

        DataSet dataSet = new DataSet();
        Datetime timeMin = new Datetime(YM);
        // timeMax is the end month as an integer so months compare numerically while timeMin steps
        // forward one month at a time.
        int timeMax = Integer.parseInt(new Datetime(handIn.getString("EndYM_")).getYearMonth());
        //历史数据Map<科目代码+YM, List<DataRow>>
        Map<String, List<DataRow>> dataRowMap = new HashMap<>();

        // Pre-creates an empty list for every account, month and four-character prefix, so the
        // lookups further down find a list for those keys.
        for (; Integer.parseInt(timeMin.getYearMonth()) <= timeMax; timeMin = timeMin.inc(Datetime.DateType.Month, 1)) {
            while (query.fetch()) {
                //科目代码
                String accCode = query.getString("AccCode_");
                //根据科目代码存放
                do {
                    dataRowMap.put(accCode + timeMin.getYearMonth(), new ArrayList<>());
                    // Drops the last four characters; e.g. 10010101 registers itself and then
                    // 1001, while 100101 registers only itself because 10 is shorter than four
                    // characters.
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
            // Rewinds the account query so the next month walks every account again, and leaves it
            // ready for the report loop.
            query.first();
        }
        //重置时间
        timeMin = new Datetime(YM);
        //将传票数据对应科目代码+YM存入Map中
        if (!query.eof()) {
            // Each voucher line is filed under its own account code and month and under every
            // four-character-shorter prefix, the same keys created above, so a parent account
            // lists its children's lines too.
            while (query21.fetch()) {
                //凭证日期
                String time = query21.getDatetime("TBDate_").getYearMonth();
                //科目代码
                String accCode = query21.getString("AccCode_");
                do {
                    dataRowMap.get(accCode + time).add(query21.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
        }

        while (query.fetch()) {
            //科目代码
            String accCode = query.getString("AccCode_");
            //累计借贷方金额 建账前则等于0
            double crAmount = ltAccOpening || yearStart ? 0 : query.getDouble("CrAmount_");
            double drAmount = ltAccOpening || yearStart ? 0 : query.getDouble("DrAmount_");
            //期初金额 或期末金额
            double initAmount = query.getDouble("EndAmount_");
            //科目名称
            String accName = query.getString("Name_");
            //借贷代码
            boolean drCr = query.getBoolean("DrCr_");
            // DrCr_ true marks a credit-side account; every label written below becomes the
            // balanced mark when the amount is zero.
            String drCrName = drCr ? "贷" : "借";

            //期初金额
            dataSet.append();
            dataSet.setValue("TBDate_", startDate);
            dataSet.setValue("Desc_", "期初余额");
            dataSet.setValue("Code_", accCode);
            dataSet.setValue("CodeName_", accName);
            dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
            dataSet.setValue("Amount_", initAmount);
            // Set once any month has lines for the account and not cleared between months; it
            // decides whether total rows are written and whether the opening row is kept.
            boolean bool = false;
            for (; Integer.parseInt(timeMin.getYearMonth()) <= timeMax; timeMin = timeMin.inc(Datetime.DateType.Month, 1)) {
                double crAmount1 = 0;
                double drAmount1 = 0;
                //跨年时本年累计清零
                if (timeMin.getYearMonth().endsWith("01")) {
                    // A month ending in 01 starts a new year, so the year-to-date totals restart
                    // before that month's lines are added.
                    crAmount = 0;
                    drAmount = 0;
                }
                //根据科目代码+YM查传票数据
                List<DataRow> dataList = dataRowMap.get(accCode + timeMin.getYearMonth());
                //遍历该科目的传票数据
                for (int k = 0; k < dataList.size(); k++) {
                    bool = true;
                    DataRow data = dataList.get(k);
                    //交易明细
                    dataSet.append();
                    // Copies the voucher fields, then overwrites code and name with the account
                    // being reported, which for a parent differs from the line's own AccCode_.
                    dataSet.current().copyValues(data);
                    //结余金额
                    if (drCr) {
                        // For a credit-side account a debit lowers the balance and a credit raises
                        // it, applying only the debit when it is non-zero; e.g. balance 500 with
                        // credit 200 gives 700.
                        if (dataSet.getDouble("DrAmount_") != 0) {
                            initAmount -= dataSet.getDouble("DrAmount_");
                        } else {
                            initAmount += dataSet.getDouble("CrAmount_");
                        }
                    } else {
                        // Debit-side accounts reverse the signs: balance 500 with debit 300 gives
                        // 800.
                        if (dataSet.getDouble("DrAmount_") != 0) {
                            initAmount += dataSet.getDouble("DrAmount_");
                        } else {
                            initAmount -= dataSet.getDouble("CrAmount_");
                        }
                    }
                    //累计金额
                    crAmount += dataSet.getDouble("CrAmount_");
                    drAmount += dataSet.getDouble("DrAmount_");
                    //月累计金额
                    crAmount1 += dataSet.getDouble("CrAmount_");
                    drAmount1 += dataSet.getDouble("DrAmount_");
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                    dataSet.setValue("Amount_", initAmount);
                }
                if (bool) {
                    //本期合计
                    dataSet.append();
                    dataSet.setValue("Desc_", "本期合计");
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrAmount_", drAmount1);
                    dataSet.setValue("CrAmount_", crAmount1);
                    dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                    // The date is the month's last day, cut to its first ten characters, the date
                    // part.
                    dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                    dataSet.setValue("Amount_", initAmount);
                    //本年累计
                    dataSet.append();
                    dataSet.setValue("Desc_", "本年累计");
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrAmount_", drAmount);
                    dataSet.setValue("CrAmount_", crAmount);
                    dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                    dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                    dataSet.setValue("Amount_", initAmount);
                }
            }
            //此科目没有交易明细则删除期初余额
            if (!bool) {
                // The opening row is still the current record because nothing was appended after
                // it, so delete removes exactly that row.
                dataSet.delete();
            }
            // Resets the month cursor so the next account walks the same months.
            timeMin = new Datetime(YM);
        }
        //标题
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        String lastYM = YM;
        // E.g. 202301 becomes 2023年01期; when start and end match, the title shows a single period.
        lastYM = lastYM.substring(0, 4) + "年" + lastYM.substring(4, lastYM.length()) + "期";
        String nextYM = handIn.getString("EndYM_");
        nextYM = nextYM.substring(0, 4) + "年" + nextYM.substring(4, nextYM.length()) + "期";
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + " 至 " + nextYM;
        }
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ItemName_", handIn.getString("ItemName_"));
        dataSet.head().setValue("YM_", ym);
        return dataSet.setState(1);
    }


}
