/*
 * Builds a per-account ledger summary for one customer or supplier (ObjCode_) in a single month. A
 * grouped subquery over ac_accounting_obj_amount sums that object's amounts from startYm to the
 * chosen month, keeping single-month figures and range totals in separate columns. The subquery is
 * left-joined to AccType2 so every account in the code range appears. Each account then yields
 * three output rows (opening balance, period total, year-to-date), and the header gets the company
 * name, the object name and the month.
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

/**
 * 查询指定某客户/供应商科目期间余额
 *
 */
@Component
public class SvrObjGeneralIedger implements IService {

    /**
     * If YM_ is earlier than the opening month, the opening year-month is used instead. The method
     * returns a new DataSet built row by row, not the query.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        //科目编号
        String StartCode_ = handIn.getString("StartCode_");
        //科目编号
        String EndCode_ = handIn.getString("EndCode_");
        //选中结束年月
        String endYm = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("YM_");
        // ym is the month number within the year and is written to every output row's YM_, while
        // the header YM_ receives the full endYm.
        Datetime datetime = new Datetime(endYm);
        //获取第几个期间
        int ym = datetime.get(Datetime.DateType.Month);
        //开始日期
        String startYm = datetime.cut(Datetime.DateType.Month).getYearMonth();
        //初笔余额不能小于等于期初余额结账年月
        startYm = AccGeneralInitYearMonth.getAccOpening(handle, startYm);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.DrAmount_,am.CrAmount_,am.InitAmount_,am.EndAmount_,am.DrAmount2_,am.CrAmount2_ from");
        query.add("%s ac left join", "AccType2");
        // DrAmount2_ and CrAmount2_ sum every month from startYm to endYm, while the if() columns
        // below take only the endYm month.
        query.add("(select corp_no_,acc_code_,sum(dr_amount_) as DrAmount2_,sum(cr_amount_) as CrAmount2_,");
        query.add("sum(if(ym_='%s', dr_amount_, 0)) as DrAmount_,", escape(endYm));
        query.add("sum(if(ym_='%s', cr_amount_, 0)) as CrAmount_,", escape(endYm));
        query.add("sum(if(ym_='%s', init_amount_, 0)) as InitAmount_,", escape(endYm));
        query.add("sum(if(ym_='%s', end_amount_, 0)) as EndAmount_ from %s", escape(endYm),
                "ac_accounting_obj_amount");
        // Filtering and grouping inside the derived table leaves at most one am row per account,
        // so the outer left join cannot duplicate accounts.
        query.add("where corp_no_='%s' and ym_ between '%s' and '%s' and code_='%s' group by acc_code_) am", escape(handle.getCorpNo()), escape(startYm), escape(endYm), escape(handIn.getString("ObjCode_")));
        query.add("on ac.CorpNo_=am.corp_no_ and ac.Code_=am.acc_code_");
        SqlWhere where = query.addWhere();
        where.eq("ac.CorpNo_", handle.getCorpNo());
        //界面可能只输入起始科目
        if (!Utils.isEmpty(StartCode_))
            where.gte("ac.Code_", StartCode_);
        // The end code gets no suffix here, so child codes longer than EndCode_ sort after it and
        // are excluded; EndCode_ 1122 drops 112201.
        if (!Utils.isEmpty(EndCode_))
            where.lte("ac.Code_", EndCode_);
        where.build();
        query.add("order by ac.Code_");
        query.openReadonly();
        // It_ numbers accounts from 1 and is set only on each account's first row, so one number
        // spans that account's three rows.
        int it = 1;
        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // The label stays 平 unless one of the four checked amounts is non-zero. Otherwise it
            // is 贷 when DrCr_ is true (credit-type) and 借 when it is false.
            String drCr = "平";
            //有科目金额数据时，才会有数据，所以没有科目金额数据的话，做为平处理
            if (query.getDouble("DrAmount2_") != 0 || query.getDouble("CrAmount2_") != 0
                    || query.getDouble("InitAmount_") != 0 || query.getDouble("EndAmount_") != 0) {
                drCr = query.getBoolean("DrCr_") ? "贷" : "借";
            }
            query.getString("DrCr");
            // Three rows are appended per account. Only the first carries Code_ and Name_, and all
            // three share the same direction label.
            dataSet.append();
            dataSet.setValue("It_", it);
            dataSet.setValue("Code_", query.getString("Code_"));
            dataSet.setValue("Name_", query.getString("Name_"));
            dataSet.setValue("YM_", ym);
            //处理当前科目所有数据
            dataSet.setValue("Desc_", "期初余额");
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", query.getDouble("InitAmount_"));
            dataSet.append();
            dataSet.setValue("YM_", ym);
            dataSet.setValue("Desc_", "本期合计");
            dataSet.setValue("DrAmount_", query.getDouble("DrAmount_"));
            dataSet.setValue("CrAmount_", query.getDouble("CrAmount_"));
            dataSet.setValue("DrCr_", drCr);
            // Both the period-total row and the year-to-date row show the endYm closing amount as
            // their balance.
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
        //获取当前公司名称
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("ObjName_", handIn.getString("ObjName_"));
        dataSet.head().setValue("YM_", endYm);
        return dataSet.setState(1);
    }

    /**
     * Doubles backslashes and single quotes before a value is placed inside a quoted SQL literal;
     * a'b becomes a''b, and a null value is returned as null.
     */
    private static String escape(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
