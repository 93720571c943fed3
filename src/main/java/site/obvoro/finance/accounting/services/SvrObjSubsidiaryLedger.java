/*
 * Builds a subsidiary ledger for one accounting object over a range of months. A grouped query
 * gives each account's opening balance and prior year-to-date debit and credit totals. A second
 * query fetches the matching voucher lines, which are bucketed by account code and month. A final
 * pass then writes, per account, an opening row, each line with its running balance, and month and
 * year-to-date total rows. The summary query is walked three times and rewound with first() in
 * between, while the shared month cursor timeMin is reset to YM after each pass.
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

/**
 * Spring-managed service whose single operation is search.
 */
@Component
@LastModified(name = "张三", date = "2023-12-06")
public class SvrObjSubsidiaryLedger implements IService {

    /**
     * Expects StartYM_ and EndYM_ as yyyyMM strings (the header text is cut at character four),
     * ObjCode_ and ObjName_ for the object, optional StartCode_/EndCode_ account bounds and an
     * optional IsPosting flag; returns the ledger rows with state 1.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        // A start month that isLtAccOpening reports as before the accounting opening is replaced
        // by the opening month from getYearMonth.
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        MysqlQuery query = new MysqlQuery(handle);
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        // yearStart is true when startYM sorts after the month before YM; startYM is then lowered
        // to that month so the between ranges below are not inverted, and the prior totals are
        // later discarded.
        boolean yearStart = Integer.parseInt(startYM) > Integer.parseInt(endYM);
        if (yearStart) {
            startYM = endYM;
        }
        // When the month before the start lies before the opening, the opening balance is read
        // from init_amount_ instead of end_amount_.
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        String initEnd = ltAccOpening ? "ac.init_amount_" : "ac.end_amount_";
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);
        // Per account, EndAmount_ takes the balance from the endYM row only, while DrAmount_ and
        // CrAmount_ add up the months from startYM to endYM, giving the year-to-date totals before
        // the report starts.
        query.add("select acc.Code_ as AccCode_,DrCr_,Name_,sum(if(YM_ = '%s', %s, 0)) as EndAmount_,",
                endYM,
                initEnd
        );
        query.add("sum(if(ym_ between '%s' and '%s', dr_amount_, 0)) as DrAmount_,", startYM, endYM);
        query.add("sum(if(ym_ between '%s' and '%s', cr_amount_, 0)) as CrAmount_ from %s acc", startYM, endYM, "AccType2");
        // The left join keeps accounts that have no balance rows for this object; ObjCode_ is
        // formatted into the SQL text, so backslashes and single quotes are doubled first.
        query.add("left join %s ac on ac.corp_no_=acc.CorpNo_ and ac.acc_code_=acc.Code_ and ac.code_='%s' and ac.ym_ between '%s' and '%s'", "ac_accounting_obj_amount",
                handIn.getString("ObjCode_").replace("\\", "\\\\").replace("'", "''"), startYM, endDate.getYearMonth());
        SqlWhere where = query.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode)) {
            where.gte("acc.Code_", startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            where.lte("acc.Code_", endCode + "9");
        }
        where.build();
        query.add("group by acc.Code_");
        query.openReadonly();

        MysqlQuery detailQuery = new MysqlQuery(handle);
        detailQuery.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_ from %s h", "AC_TranH");
        detailQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        SqlWhere detailWhere = detailQuery.addWhere();
        detailWhere.eq("h.CorpNo_", handle.getCorpNo());
        detailWhere.between("TBDate_", startDate, endDate);
        if (!Utils.isEmpty(startCode)) {
            detailWhere.gte("AccCode_", startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            detailWhere.lte("AccCode_", endCode + "9");
        }
        detailWhere.eq("ObjCode_", handIn.getString("ObjCode_"));
        // With IsPosting present, both pending and effective vouchers count; otherwise only
        // effective ones.
        if (handIn.hasValue("IsPosting")) {
            detailWhere.in("Status_", Arrays.asList(TBStatusEnum.未生效,TBStatusEnum.已生效));
        } else {
            detailWhere.eq("Status_", TBStatusEnum.已生效);
        }
        detailWhere.build();
        // Date order matters because the running balance below is accumulated in row order.
        detailQuery.add("order by h.TBDate_");
        detailQuery.openReadonly();
        // 进行查询按月份分别查询
        DataSet dataSet = new DataSet();
        Datetime timeMin = new Datetime(YM);
        int timeMax = Integer.parseInt(new Datetime(handIn.getString("EndYM_")).getYearMonth());
        Map<String, List<DataRow>> dataRowMap = new HashMap<>();
        // Pre-creates an empty list for every account and month in the range, including each
        // parent code, so the output pass finds a list even for months with no lines.
        while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
            while (query.fetch()) {
                String accCode = query.getString("AccCode_");
                // 逐级截取上级科目代码（每级4位）
                do {
                    // For example, code 100200010003 in month 202305 yields the keys
                    // 100200010003202305, 10020001202305 and 1002202305.
                    dataRowMap.put(accCode + timeMin.getYearMonth(), new ArrayList<>());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
            // Rewinds the summary query so the next month, and the later passes, can read it
            // again.
            query.first();
            timeMin = timeMin.inc(Datetime.DateType.Month, 1);
        }
        timeMin = new Datetime(YM);
        // Each voucher line is added to its own account's list and to each shorter parent code's
        // list, so a parent account shows the lines of its children.
        if (!query.eof()) {
            while (detailQuery.fetch()) {
                String time = detailQuery.getDatetime("TBDate_").getYearMonth();
                String accCode = detailQuery.getString("AccCode_");
                do {
                    dataRowMap.get(accCode + time).add(detailQuery.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
        }
        while (query.fetch()) {
            String accCode = query.getString("AccCode_");
            // The prior totals seed the year-to-date figures; they are zeroed when the month
            // before the start precedes the opening or yearStart is set.
            double crAmount = ltAccOpening || yearStart ? 0 : query.getDouble("CrAmount_");
            double drAmount = ltAccOpening || yearStart ? 0 : query.getDouble("DrAmount_");
            double initAmount = query.getDouble("EndAmount_");
            String accName = query.getString("Name_");
            boolean drCr = query.getBoolean("DrCr_");
            // DrCr_ true marks a credit-side account (贷), false a debit-side one (借); any row
            // whose balance is exactly zero shows 平 instead.
            String drCrName = drCr ? "贷" : "借";
            dataSet.append();
            dataSet.setValue("TBDate_", startDate);
            dataSet.setValue("Desc_", "期初余额");
            dataSet.setValue("Code_", accCode);
            dataSet.setValue("CodeName_", accName);
            dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
            dataSet.setValue("Amount_", initAmount);
            boolean hasDetail = false;
            while (Integer.parseInt(timeMin.getYearMonth()) <= timeMax) {
                double crAmount1 = 0;
                double drAmount1 = 0;
                //跨年时本年累计清零
                if (timeMin.getYearMonth().endsWith("01")) {
                    crAmount = 0;
                    drAmount = 0;
                }
                List<DataRow> dataList = dataRowMap.get(accCode + timeMin.getYearMonth());
                for (int k = 0; k < dataList.size(); k++) {
                    hasDetail = true;
                    DataRow data = dataList.get(k);
                    dataSet.append();
                    dataSet.current().copyValues(data);
                    // The balance grows on the account's own side and shrinks on the other, and a
                    // row uses its debit amount when nonzero, otherwise its credit. Example: a
                    // debit-side account opening at 100 becomes 130 after a line debiting 30, then
                    // 80 after a line crediting 50.
                    if (drCr) {
                        if (dataSet.getDouble("DrAmount_") != 0.0) {
                            initAmount -= dataSet.getDouble("DrAmount_");
                        } else {
                            initAmount += dataSet.getDouble("CrAmount_");
                        }
                    } else {
                        if (dataSet.getDouble("DrAmount_") != 0.0) {
                            initAmount += dataSet.getDouble("DrAmount_");
                        } else {
                            initAmount -= dataSet.getDouble("CrAmount_");
                        }
                    }
                    crAmount += dataSet.getDouble("CrAmount_");
                    drAmount += dataSet.getDouble("DrAmount_");
                    crAmount1 += dataSet.getDouble("CrAmount_");
                    drAmount1 += dataSet.getDouble("DrAmount_");
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                    dataSet.setValue("Amount_", initAmount);
                }
                // hasDetail stays true once any month had lines, so later months without lines
                // still get total rows carrying the unchanged balance.
                if (hasDetail) {
                    dataSet.append();
                    dataSet.setValue("Desc_", "本期合计");
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrAmount_", drAmount1);
                    dataSet.setValue("CrAmount_", crAmount1);
                    dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                    // The month's last day is trimmed to its first ten characters, the date part.
                    dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                    dataSet.setValue("Amount_", initAmount);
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
                timeMin = timeMin.inc(Datetime.DateType.Month, 1);
            }
            // With no lines in any month, only the opening row was appended and it is still the
            // current record, so delete() removes it and the account is left out.
            if (!hasDetail) {
                dataSet.delete();
            }
            // Rewinds the shared month cursor for the next account.
            timeMin = new Datetime(YM);
        }

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        String lastYM = YM;
        // Turns yyyyMM into period text, e.g. 202305 becomes 2023年05期; when start and end differ,
        // the header reads start 至 end.
        lastYM = lastYM.substring(0, 4) + "年" + lastYM.substring(4, lastYM.length()) + "期";
        String nextYM = handIn.getString("EndYM_");
        nextYM = nextYM.substring(0, 4) + "年" + nextYM.substring(4, nextYM.length()) + "期";
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + " 至 " + nextYM;
        }
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ObjName_", handIn.getString("ObjName_"));
        dataSet.head().setValue("YM_", ym);
        return dataSet.setState(1);
    }

}
