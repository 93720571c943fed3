/*
 * Builds an item-level trial balance for one item code over a range of months. A single aggregate
 * query joins the account table to per-month accounting amounts and yields, for each account, the
 * opening, period, year-to-date and closing figures. When IsPosting is given, entries from
 * vouchers still at the not-yet-effective status are folded in through getPosting, keyed by each
 * account and all of its parent accounts. Opening and closing amounts are then split into debit or
 * credit columns by the account's side, top-level accounts are summed into an appended total row,
 * header fields are filled, and all-zero rows are removed. download separately returns the stored
 * amounts of one account and item for the current month.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.accounting.entity.AccoutingAmountEntity;

@Component
@LastModified(name = "王小明", date = "2023-12-06")
public class SvrItemBookAll implements IService {

    /**
     * Expects StartYM_ and EndYM_ as yyyyMM strings and ItemCode_; StartCode_ and EndCode_ are
     * optional bounds on the account code. Returns the query's own data set, extended with split
     * columns and a total row, with state 1.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        // A start month earlier than the accounts' opening month is replaced by the year-month
        // AccGeneralInitYearMonth returns.
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");

        // initYM is startYM cut back to the first month of its year, then passed through
        // getAccOpening; it is the lower bound of the year-to-date columns DrAmount2_ and
        // CrAmount2_ and of the month filter below.
        String initYM = new Datetime(startYM).cut(Datetime.DateType.Month).getYearMonth();
        initYM = AccGeneralInitYearMonth.getAccOpening(handle, initYM);
        String endYM = handIn.getString("EndYM_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,");
        // Opening comes only from startYM's row and closing only from endYM's row, while DrAmount_
        // and CrAmount_ add up every month in between; for example, 202403 to 202405 sums three
        // months of movement.
        query.add("sum(if(YM_='%s',am.init_amount_,0)) as InitAmount_,", escapeSql(startYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.dr_amount_,0)) as DrAmount_,", escapeSql(startYM),
                escapeSql(endYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.cr_amount_,0)) as CrAmount_,", escapeSql(startYM),
                escapeSql(endYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.dr_amount_,0)) as DrAmount2_,", escapeSql(initYM),
                escapeSql(endYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.cr_amount_,0)) as CrAmount2_,", escapeSql(initYM),
                escapeSql(endYM));
        query.add("sum(if(YM_='%s',am.end_amount_,0)) as EndAmount_", escapeSql(endYM));
        query.add("from %s ac", "AccType2");
        // The item code sits in the join condition rather than the WHERE clause, so accounts with
        // no amounts for this item still appear, with null sums.
        query.add("left join %s am on am.corp_no_=ac.CorpNo_ and am.acc_code_=ac.Code_ and am.code_ = '%s'",
                "ac_accounting_amount", escapeSql(handIn.getString("ItemCode_")));
        SqlWhere where = query.addWhere();
        where.eq("ac.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode)) {
            where.gte("ac.Code_", startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            // include sub-accounts of the end code
            where.lte("ac.Code_", endCode + "9");
        }
        where.build();
        // This is added after build, so it is ANDed onto the WHERE clause. The is-null branch
        // keeps accounts that matched no amount row, but an account whose only rows fall outside
        // initYM to endYM is dropped entirely.
        query.add("and (am.ym_ between '%s' and '%s' or am.corp_no_  is null)", escapeSql(initYM),
                escapeSql(endYM));
        // One row per account, so the sums above are per account code.
        query.add("group by ac.Code_");
        query.openReadonly();
        // datasMap maps an account code to the unposted entry rows that count toward it, including
        // entries on its sub-accounts.
        Map<String, List<DataRow>> datasMap = new HashMap<>();
        Map<String, List<DataRow>> objDatasMap = new HashMap<>();
        MysqlQuery postingQuery = new MysqlQuery(handle);
        if (handIn.hasValue("IsPosting")) {
            postingQuery.add("select b.* from %s h", "AC_TranH");
            postingQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_",
                    "AC_TranB");
            SqlWhere postingWhere = postingQuery.addWhere();
            postingWhere.eq("h.CorpNo_", handle.getCorpNo());
            // Voucher dates run from the first day of startYM to the last day of endYM.
            postingWhere.between("h.TBDate_", new Datetime(startYM), new Datetime(endYM).toMonthEof());
            postingWhere.eq("h.Status_", TBStatusEnum.未生效);
            postingWhere.eq("b.ItemCode_", handIn.getString("ItemCode_"));
            postingWhere.build();
            postingQuery.add("order by AccCode_");
            postingQuery.openReadonly();
            while (postingQuery.fetch()) {
                String accCode = postingQuery.getString("AccCode_");
                String objCode = postingQuery.getString("ItemCode_");
                // register the entry under the account and each of its parent accounts (4 digits per level)
                do {
                    List<DataRow> datas = datasMap.get(accCode);
                    if (datas == null) {
                        datasMap.put(accCode, datas = new ArrayList<>());
                    }
                    datas.add(postingQuery.current());
                    // Drops the last four characters, so an entry on 10020001 is listed under
                    // 10020001 and then under 1002. The loop ends once fewer than four characters
                    // remain, which means AccCode_ needs at least four.
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
                if (!Utils.isEmpty(objCode)) {
                    List<DataRow> objDataList = objDatasMap.get(accCode + objCode);
                    if (objDataList == null) {
                        objDatasMap.put(postingQuery.getString("AccCode_") + objCode, objDataList = new ArrayList<>());
                    }
                    objDataList.add(postingQuery.current());
                }
            }
        }

        // Running totals for the appended total row, fed only by top-level accounts.
        double initDrAmount = 0.00;
        double initCrAmount = 0.00;
        double drAmount = 0.00;
        double crAmount = 0.00;
        double drAmount2 = 0.00;
        double crAmount2 = 0.00;
        double endDrAmount = 0.00;
        double endCrAmount = 0.00;
        // dataSet aliases query, so the columns set below are added to the query's own rows.
        DataSet dataSet = query;
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            boolean drCr = dataSet.getBoolean("DrCr_");
            double initAmount = dataSet.getDouble("InitAmount_");
            double endAmount = dataSet.getDouble("EndAmount_");
            // getPosting adds the unposted entries to this row's movement columns in place and
            // returns the adjusted closing balance.
            if (handIn.hasValue("IsPosting")) {
                endAmount = getPosting(dataSet, datasMap, code, drCr, endAmount);
            }
            // DrCr_ true marks a credit-side account, whose opening and closing go into the credit
            // columns; other accounts use the debit columns, and the opposite pair is left unset.
            if (drCr) {
                dataSet.setValue("InitCrAmount_", initAmount);
                dataSet.setValue("EndCrAmount_", endAmount);
            } else {
                dataSet.setValue("InitDrAmount_", initAmount);
                dataSet.setValue("EndDrAmount_", endAmount);
            }
            // Only four-character, top-level codes feed the totals. With postings, a sub-account's
            // entries are already in its parent's row, so summing every level would count them
            // again.
            if (code.length() == 4) {
                initCrAmount += dataSet.getDouble("InitCrAmount_");
                initDrAmount += dataSet.getDouble("InitDrAmount_");
                crAmount += dataSet.getDouble("CrAmount_");
                drAmount += dataSet.getDouble("DrAmount_");
                crAmount2 += dataSet.getDouble("CrAmount2_");
                drAmount2 += dataSet.getDouble("DrAmount2_");
                endCrAmount += dataSet.getDouble("EndCrAmount_");
                endDrAmount += dataSet.getDouble("EndDrAmount_");
            }
        }
        dataSet.first();
        // The total row goes after the last account row, and its Code_ stays unset.
        dataSet.append();
        dataSet.setValue("Name_", "合计");
        dataSet.setValue("InitDrAmount_", initDrAmount);
        dataSet.setValue("InitCrAmount_", initCrAmount);
        dataSet.setValue("DrAmount_", drAmount);
        dataSet.setValue("CrAmount_", crAmount);
        dataSet.setValue("DrAmount2_", drAmount2);
        dataSet.setValue("CrAmount2_", crAmount2);
        dataSet.setValue("EndDrAmount_", endDrAmount);
        dataSet.setValue("EndCrAmount_", endCrAmount);
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // For example, 202403 becomes 2024年03期; a range from 202401 to 202403 shows as 2024年01期 至
        // 2024年03期, while a single month is shown once.
        String lastYM = startYM.substring(0, 4) + "年" + startYM.substring(4, startYM.length()) + "期";
        String nextYM = endYM.substring(0, 4) + "年" + endYM.substring(4, endYM.length()) + "期";
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + " 至 " + nextYM;
        }
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ItemName_", handIn.getString("ItemName_"));
        dataSet.head().setValue("YM_", ym);
        while (dataSet.fetch()) {
            // Rows with all amounts at zero are dropped; the total row has no InitAmount_ or
            // EndAmount_ set, so its debit and credit opening and closing columns are checked too.
            if (dataSet.getDouble("InitAmount_") == 0 && dataSet.getDouble("DrAmount_") == 0
                    && dataSet.getDouble("CrAmount_") == 0 && dataSet.getDouble("DrAmount2_") == 0
                    && dataSet.getDouble("CrAmount2_") == 0 && dataSet.getDouble("EndAmount_") == 0
                    && dataSet.getDouble("InitDrAmount_") == 0 && dataSet.getDouble("InitCrAmount_") == 0
                    && dataSet.getDouble("EndDrAmount_") == 0 && dataSet.getDouble("EndCrAmount_") == 0) {
                dataSet.delete();
            }
        }
        return dataSet.setState(1);
    }


    /**
     * AccCode_ and ObjCode_ are both required. The entity is opened by the current year-month,
     * ObjCode_ and AccCode_ in that key order, so no month from headIn is used.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String accCode = headIn.getString("AccCode_");
        if (Utils.isEmpty(accCode)) {
            throw new WorkingException("科目代码不得为空！");
        }
        String objCode = headIn.getString("ObjCode_");
        if (Utils.isEmpty(objCode)) {
            throw new WorkingException("项目代码不得为空！");
        }
        String ym = new Datetime().getYearMonth();
        DataSet dataSet = EntityOne.open(handle, AccoutingAmountEntity.class, new String[]{ym, objCode, accCode}).dataSet().disableStorage();
        return dataSet.setState(1);
    }

    /**
     * Doubles backslashes and single quotes so that a value can be placed inside a '%s' literal;
     * null is returned unchanged.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Adds each unposted entry listed under code to the current row: credit entries (DrCr_ true)
     * go to CrAmount_ and CrAmount2_, all others to the debit pair. The closing balance grows with
     * entries on the account's own side and shrinks with the rest. For example, a debit account
     * closing at 100 with a 30 debit and a 10 credit entry returns 120. With no entries the row is
     * unchanged and endAmount comes back as given.
     */
    private double getPosting(DataSet dataSet, Map<String, List<DataRow>> datasMap, String code, boolean drCr, double endAmount) {
        List<DataRow> datas = datasMap.get(code);
        if (datas == null) {
            datas = new ArrayList<>();
        }
        if (datas.size() > 0) {
            // isBoolean is written only when at least one entry exists.
            dataSet.setValue("isBoolean", 0);
        }
        for (int i = 0; i < datas.size(); i++) {
            DataRow data = datas.get(i);
            boolean itemDrCr = data.getBoolean("DrCr_");
            if (itemDrCr) {
                dataSet.setValue("CrAmount_", dataSet.getDouble("CrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("CrAmount2_", dataSet.getDouble("CrAmount2_") + data.getDouble("Amount_"));
            } else {
                dataSet.setValue("DrAmount_", dataSet.getDouble("DrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("DrAmount2_", dataSet.getDouble("DrAmount2_") + data.getDouble("Amount_"));
            }
            if (drCr) {
                if (itemDrCr) {
                    endAmount = endAmount + data.getDouble("Amount_");
                } else {
                    endAmount = endAmount - data.getDouble("Amount_");
                }
            } else {
                if (itemDrCr) {
                    endAmount = endAmount - data.getDouble("Amount_");
                } else {
                    endAmount = endAmount + data.getDouble("Amount_");
                }
            }
        }
        return endAmount;
    }
}
