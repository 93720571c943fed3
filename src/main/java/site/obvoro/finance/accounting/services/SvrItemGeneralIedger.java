/*
 * Builds an item-level general ledger for one month. Each account of the company is left-joined to
 * a subquery that sums this item's accounting amounts from the year's first month up to the chosen
 * month. Every account yields three rows in a new data set (opening balance, the month's totals
 * and the year-to-date totals), each carrying a 借, 贷 or 平 side label. The header gets the company
 * name, the item name and the month.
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

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;

@Component
public class SvrItemGeneralIedger implements IService {

    /**
     * Takes YM_ as yyyyMM, ItemCode_ and optional StartCode_ and EndCode_. No account rows are
     * removed, so accounts without amounts still get their three rows.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        // A month earlier than the accounts' opening month is replaced by the year-month
        // AccGeneralInitYearMonth returns.
        String endYm = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("YM_");
        Datetime datetime = new Datetime(endYm);
        // ym is the month number alone (for example 5 for 202405) and is written to each row's
        // YM_; the header gets the full endYm.
        int ym = datetime.get(Datetime.DateType.Month);
        // startYm is the first month of endYm's year, passed through getAccOpening; it bounds the
        // year-to-date sums.
        String startYm = datetime.cut(Datetime.DateType.Month).getYearMonth();
        startYm = AccGeneralInitYearMonth.getAccOpening(handle, startYm);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.DrAmount_,am.CrAmount_,am.InitAmount_,am.EndAmount_,am.DrAmount2_,am.CrAmount2_ from");
        query.add("%s ac left join", "AccType2");
        // The subquery filters by company, month range and item before grouping, so the outer left
        // join keeps every account. DrAmount2_ and CrAmount2_ sum the whole range, while the other
        // four take only endYm's row.
        query.add("(select corp_no_,acc_code_,sum(dr_amount_) as DrAmount2_,sum(cr_amount_) as CrAmount2_,");
        query.add("sum(if(ym_='%s', dr_amount_, 0)) as DrAmount_,", escapeSql(endYm));
        query.add("sum(if(ym_='%s', cr_amount_, 0)) as CrAmount_,", escapeSql(endYm));
        query.add("sum(if(ym_='%s', init_amount_, 0)) as InitAmount_,", escapeSql(endYm));
        query.add("sum(if(ym_='%s', end_amount_, 0)) as EndAmount_ from %s", escapeSql(endYm),
                "ac_accounting_amount");
        query.add("where corp_no_='%s' and ym_ between '%s' and '%s' and code_='%s' group by acc_code_) am",
                escapeSql(handle.getCorpNo()), escapeSql(startYm), escapeSql(endYm),
                escapeSql(handIn.getString("ItemCode_")));
        query.add("on ac.CorpNo_=am.corp_no_ and ac.Code_=am.acc_code_");
        SqlWhere where = query.addWhere();
        where.eq("ac.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode)) {
            where.gte("ac.Code_", startCode);
        }
        // Unlike the item book, no trailing 9 is added, so a sub-account such as 10020001 sorts
        // after 1002 and is excluded when EndCode_ is 1002.
        if (!Utils.isEmpty(endCode)) {
            where.lte("ac.Code_", endCode);
        }
        where.build();
        query.add("order by ac.Code_");
        query.openReadonly();
        // it numbers the accounts from 1; only the first of each account's three rows carries It_,
        // Code_ and Name_.
        int it = 1;
        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            String drCr = "平";
            // The side shows 平 when there is no year-to-date movement or balance; otherwise
            // credit-balance accounts show 贷 and the rest 借.
            if (query.getDouble("DrAmount2_") != 0 || query.getDouble("CrAmount2_") != 0
                    || query.getDouble("InitAmount_") != 0 || query.getDouble("EndAmount_") != 0) {
                drCr = query.getBoolean("DrCr_") ? "贷" : "借";
            }
            query.getString("DrCr");
            dataSet.append();
            dataSet.setValue("It_", it);
            dataSet.setValue("Code_", query.getString("Code_"));
            dataSet.setValue("Name_", query.getString("Name_"));
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", "期初余额");
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("InitAmount_"));

            // The month-total and year-to-date rows both report EndAmount_, the closing balance of
            // endYm, as their balance.
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", "本期合计");
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount_"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("EndAmount_"));

            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", "本年累计");
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount2_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount2_"));
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("EndAmount_"));
            it++;
        }
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ItemName_", handIn.getString("ItemName_"));
        dataSet.head().setValue("YM_", endYm);
        return dataSet.setState(1);
    }

    /**
     * Doubles backslashes and single quotes so that a value can be placed inside a '%s' literal;
     * null is returned unchanged.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
