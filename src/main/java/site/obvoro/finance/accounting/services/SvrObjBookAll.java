/*
 * Builds a balance report for one customer or supplier (ObjCode_) across a range of accounts. One
 * grouped SQL query over AccType2 and ac_accounting_obj_amount yields, per account, the opening
 * amount at the start month, debit and credit sums for the period and from initYM, and the closing
 * amount at the end month. When IsPosting is set, pending voucher lines are loaded first and filed
 * under each account code and its 4-character-shorter prefixes, and getPosting folds them into
 * each row. Signed opening and closing amounts are then split into debit and credit columns, a 合计
 * row totals the 4-character accounts, and the header gets the company name, the object name and
 * the period text.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;

/**
 * 查询某客户/供应商所有科目的余额
 *
 */
@Component
@LastModified(name = "王明", date = "2023-12-06")
public class SvrObjBookAll implements IService {

    /**
     * Expects StartYM_ and EndYM_ in year-month form; the code range is optional. The returned set
     * is the query object itself with computed columns added to its rows, not a copy.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        String StartCode_ = handIn.getString("StartCode_");//科目编号
        String EndCode_ = handIn.getString("EndCode_");
        //起始年月检查是否小于等于期初结账年月,如果有小于,则使用期初结账年月;
        // 注意只是给查询时使用,不能改变界面的值.
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");

        //初笔余额年月
        Datetime datetime = new Datetime(startYM).cut(Datetime.DateType.Month);
        // initYM is startYM after cut(Month). It bounds the DrAmount2_/CrAmount2_ sums and the
        // month filter below, while startYM bounds the period columns.
        String initYM = datetime.getYearMonth();
        //初笔余额不能小于等于期初余额结账年月
        initYM = AccGeneralInitYearMonth.getAccOpening(handle, initYM);

        // EndYM_ is used as given, with no opening-month adjustment, and it also feeds toMonthEof
        // and the header period text below.
        String endYM = handIn.getString("EndYM_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,");
        // Each sum(if(...)) picks amounts by month inside one grouped pass: the opening amount
        // comes only from the startYM row, and period debits and credits come from startYM through
        // endYM.
        query.add("sum(if(YM_='%s',am.init_amount_,0)) as InitAmount_,", escape(startYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.dr_amount_,0)) as DrAmount_,", escape(startYM), escape(endYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.cr_amount_,0)) as CrAmount_,", escape(startYM), escape(endYM));
        // The ...2_ columns read the same debit and credit amounts but start at initYM instead of
        // startYM.
        query.add("sum(if(YM_ between '%s' and '%s',am.dr_amount_,0)) as DrAmount2_,", escape(initYM), escape(endYM));
        query.add("sum(if(YM_ between '%s' and '%s',am.cr_amount_,0)) as CrAmount2_,", escape(initYM), escape(endYM));
        // The closing amount comes only from the endYM row, so if this object has no row for that
        // month the value is 0 before any pending lines are added.
        query.add("sum(if(YM_='%s',am.end_amount_,0)) as EndAmount_", escape(endYM));
        query.add("from %s ac", "AccType2");
        // The object filter sits in the ON clause of a left join, so every account of the company
        // stays in the result. An account with no amount rows gets null am columns, and its sums
        // come out 0 because the if conditions are not true on a null YM_.
        query.add("left join %s am on am.corp_no_=ac.CorpNo_ and am.acc_code_=ac.Code_ and am.code_ = '%s'",
                "ac_accounting_obj_amount", escape(handIn.getString("ObjCode_")));

        SqlWhere where = query.addWhere();

        where.eq("ac.CorpNo_", handle.getCorpNo());
        //界面可能只输入起始科目
        if (!Utils.isEmpty(StartCode_))
            where.gte("ac.Code_", StartCode_);
        // Appending 9 lets descendants of the end account pass the string comparison: with
        // EndCode_ 1122, the child 112201 sorts below 11229 and is kept.
        if (!Utils.isEmpty(EndCode_))
            where.lte("ac.Code_", EndCode_ + "9");//结束科目后补9,以包含其下级科目
        where.build();
        // This is appended after where.build() as an extra AND term. The corp condition is always
        // present, so a WHERE clause exists for it to join. The is-null branch keeps accounts that
        // matched no amount rows, which the month range alone would drop.
        query.add("and (am.ym_ between '%s' and '%s' or am.corp_no_  is null)", escape(initYM), escape(endYM));

        // Grouping by account collapses all months into one row per account, and the per-column
        // if() filters rely on that.
        query.add("group by ac.Code_");
        query.openReadonly();

        Map<String, List<DataRow>> datasMap = new HashMap<>();
        Map<String, List<DataRow>> ObjDatasMap = new HashMap<>();
        MysqlQuery query21 = new MysqlQuery(handle);
        // Pending vouchers (status 未生效) are read only when IsPosting has a value; otherwise both
        // maps stay empty.
        if (handIn.hasValue("IsPosting")) {
            query21.add("select b.* from %s h", "AC_TranH");
            query21.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_",
                    "AC_TranB");
            SqlWhere where2 = query21.addWhere();

            where2.eq("h.CorpNo_", handle.getCorpNo());
            // The range runs from startYM to the month-end of endYM, so the ...2_ columns receive
            // only pending lines dated inside it and none from initYM onward.
            where2.between("h.TBDate_", new Datetime(startYM), new Datetime(endYM).toMonthEof());
            where2.eq("h.Status_", TBStatusEnum.未生效);
            where2.eq("b.ObjCode_", handIn.getString("ObjCode_"));
            where2.build();
            query21.add("order by AccCode_");
            query21.openReadonly();

            while (query21.fetch()) {
                //科目编号
                String accCode = query21.getString("AccCode_");
                //供应商编号、客户编号
                String objCode = query21.getString("ObjCode_");

                // Files the line under its own code, then under each code left after cutting four
                // characters, while four or more remain. For example, 11220101 is filed under
                // 11220101 and 1122, so getPosting on a parent row also sees its descendants'
                // pending lines.
                do {
                    List<DataRow> datas = datasMap.get(accCode);
                    if (datas == null) {
                        datasMap.put(accCode, datas = new ArrayList<>());
                    }

                    datas.add(query21.current());


                    accCode = accCode.substring(0, accCode.length() - 4);

                } while (accCode.length() >= 4);

                if (!Utils.isEmpty(objCode)) {
                    List<DataRow> objDataList = ObjDatasMap.get(accCode + objCode);
                    if (objDataList == null) {
                        ObjDatasMap.put(query21.getString("AccCode_") + objCode, objDataList = new ArrayList<>());
                    }

                    objDataList.add(query21.current());
                }

            }
        }
        // Running totals for the 合计 row, taken only from rows with 4-character codes. Through the
        // prefix filing above, those rows also carry their descendants' pending lines.
        double initDrAmount = 0;
        double initCrAmount = 0;
        double drAmount = 0;
        double crAmount = 0;
        //本年累计借方金额
        double drAmount2 = 0;
        //本年累计贷方金额
        double crAmount2 = 0;
        double endDrAmount = 0;
        double endCrAmount = 0;
        DataSet dataSet = query;
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            //初始方向
            boolean drCr = dataSet.getBoolean("DrCr_");

            //期初金额
            double initAmount = dataSet.getDouble("InitAmount_");
            //期末金额
            double endAmount = dataSet.getDouble("EndAmount_");

            // Must run before the split below, because it changes endAmount and the Dr/Cr columns
            // that the split and the totals read.
            if (handIn.hasValue("IsPosting")) {
                endAmount = getPosting(dataSet, datasMap, code, drCr, endAmount);
            }

            // drCr true marks a credit-type account. A positive signed amount is a credit balance,
            // and a negative one moves, negated, to the debit column: initAmount -50 gives
            // InitDrAmount_ 50. A zero lands in the debit column as zero.
            if (drCr) {//贷方类科目
                //期初余额
                if (initAmount > 0) {
                    dataSet.setValue("InitCrAmount_", initAmount);
                } else {
                    dataSet.setValue("InitDrAmount_", -initAmount);
                }
                //期末余额
                if (endAmount > 0) {
                    dataSet.setValue("EndCrAmount_", endAmount);
                } else {
                    dataSet.setValue("EndDrAmount_", -endAmount);
                }
            } else {//借方类科目
                //期初余额
                if (initAmount > 0) {
                    // Debit-type accounts mirror the rule: a positive amount stays debit, and a
                    // zero or negative amount goes, negated, to the credit column.
                    dataSet.setValue("InitDrAmount_", initAmount);
                } else {
                    dataSet.setValue("InitCrAmount_", -initAmount);
                }

                //期末余额
                if (endAmount > 0) {
                    dataSet.setValue("EndDrAmount_", endAmount);
                } else {
                    dataSet.setValue("EndCrAmount_", -endAmount);
                }
            }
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
        // first() comes before append(), so the total row is added after all account rows and the
        // cursor sits on it. The setValue calls below therefore fill the total row.
        dataSet.first();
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
        //获取当前公司名称
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        //构建期间
        String lastYM = startYM.substring(0, 4) + "年" + startYM.substring(4, startYM.length()) + "期";
        String nextYM = endYM.substring(0, 4) + "年" + endYM.substring(4, endYM.length()) + "期";

        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + " 至 " + nextYM;
        }

        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ObjName_", handIn.getString("ObjName_"));
        dataSet.head().setValue("YM_", ym);
        // This fetch starts after the appended total row, so the earlier rows are not filtered
        // here. The total row has no InitAmount_ or EndAmount_, so its debit and credit opening and
        // closing columns are checked too. Pending amounts are added to the columns, not to
        // EndAmount_.
        while (dataSet.fetch()) {
            if (dataSet.getDouble("InitAmount_") == 0 && dataSet.getDouble("DrAmount_") == 0
                    && dataSet.getDouble("CrAmount_") == 0
                    && dataSet.getDouble("DrAmount2_") == 0
                    && dataSet.getDouble("CrAmount2_") == 0
                    && dataSet.getDouble("EndAmount_") == 0
                    && dataSet.getDouble("InitDrAmount_") == 0 && dataSet.getDouble("InitCrAmount_") == 0
                    && dataSet.getDouble("EndDrAmount_") == 0 && dataSet.getDouble("EndCrAmount_") == 0) {
                dataSet.delete();
            }
        }
        return dataSet.setState(1);
    }

    /**
     * Doubles backslashes and single quotes so a value can be placed inside the quoted literals of
     * the SQL text; a'b becomes a''b. A null value is returned as null.
     */
    private static String escape(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Folds the pending lines filed under this account code into the current row and returns the
     * adjusted closing amount. With no lines filed, it returns endAmount unchanged.
     */
    private double getPosting(DataSet dataSet, Map<String, List<DataRow>> datasMap, String code, boolean drCr, double endAmount) {
        List<DataRow> datas = datasMap.get(code);
        if (datas == null) {
            datas = new ArrayList<>();
        }
        if (datas.size() > 0) {
            // isBoolean is set to 0 only when the account has pending lines; rows without any
            // leave it unset.
            dataSet.setValue("isBoolean", 0);
        }

        for (int i = 0; i < datas.size(); i++) {
            DataRow data = datas.get(i);

            //分录方向
            boolean drCr2 = data.getBoolean("DrCr_");


            // Each line adds its Amount_ to both the period column and the ...2_ column of its own
            // side.
            if (drCr2) {//贷方
                dataSet.setValue("CrAmount_", dataSet.getDouble("CrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("CrAmount2_", dataSet.getDouble("CrAmount2_") + data.getDouble("Amount_"));
            } else {//借方
                dataSet.setValue("DrAmount_", dataSet.getDouble("DrAmount_") + data.getDouble("Amount_"));
                dataSet.setValue("DrAmount2_", dataSet.getDouble("DrAmount2_") + data.getDouble("Amount_"));
            }

            //分录方向与科目方向相同则增加期末余额,否则减少
            if (drCr) {
                if (drCr2) {
                    endAmount += data.getDouble("Amount_");
                } else {
                    endAmount -= data.getDouble("Amount_");
                }
            } else {
                if (drCr2) {
                    endAmount -= data.getDouble("Amount_");
                } else {
                    endAmount += data.getDouble("Amount_");
                }
            }
        }
        return endAmount;
    }
}
