/*
 * Builds a yearly report of receivables or payables per customer or supplier, broken down by
 * month, from the monthly books table. searchFinance runs one grouped query over the year's twelve
 * months. It then folds the rows, ordered by counterparty and month, into one output row per
 * counterparty, filling the month columns and running totals.
 */
package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 应收/应付年报: the receivables (TB_ CR) or payables (TB_ CP) of a year by month, from the monthly books (arapamount). */
@Component
@Scope("prototype")
public class SvrYearReport extends CustomService {

    /**
     * One row per customer (or supplier) of year Year_: obj_code_, obj_name_, numN_ = amount the statements confirmed
     * in month N added (AddCrCpAmount_), back_numN_ = amount received (paid) in month N (ActualAmount_), total_num_,
     * total_back_num_; filters Code_, SalesCode_, searchArea, CusType_ (customers only).
     */
    public boolean searchFinance() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String year = headIn.getString("Year_");
        // Year_ must be four digits so that appending "01" and "12" bounds YM_ as text; for
        // example, 2024 gives 202401 to 202412.
        DataValidateException.stopRun("统计年度不正确！", !year.matches("\\d{4}"));
        // Any TB_ other than CR is treated as payables, which means supplier info, AP book rows,
        // and no customer-only filters.
        boolean ar = "CR".equals(headIn.getString("TB_"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select a.ObjCode_,o.ShortName_,a.YM_,sum(a.AddCrCpAmount_) as Add_,sum(a.ActualAmount_) as Back_ from arapamount a");
        query.add("left join %s o on o.CorpNo_=a.CorpNo_ and o.Code_=a.ObjCode_", ar ? "cusinfo" : "supinfo");
        SqlWhere where = query.addWhere().eq("a.CorpNo_", getCorpNo()).eq("a.TB_", ar ? "AR" : "AP").gte("a.YM_", year + "01")
                .lte("a.YM_", year + "12");
        if (headIn.hasValue("Code_"))
            where.eq("a.ObjCode_", headIn.getString("Code_"));
        if (ar && headIn.hasValue("SalesCode_"))
            where.eq("o.SalesCode_", headIn.getString("SalesCode_"));
        if (ar && headIn.hasValue("searchArea"))
            where.eq("o.SalesArea_", headIn.getString("searchArea"));
        if (ar && headIn.hasValue("CusType_"))
            where.eq("o.ObjType_", headIn.getString("CusType_"));
        where.build();
        // Ordering by ObjCode_ keeps each counterparty's months together.
        query.add("group by a.ObjCode_,o.ShortName_,a.YM_ order by a.ObjCode_,a.YM_");
        for (DataRow row : query.openReadonly()) {
            // locate makes the found row current, so the setValue calls below write to it. A new
            // row sets all 24 month columns and both totals to zero, so months with no book rows
            // read 0.
            if (!dataOut().locate("obj_code_", row.getString("ObjCode_"))) {
                dataOut().append().setValue("obj_code_", row.getString("ObjCode_")).setValue("obj_name_", row.getString("ShortName_"))
                        .setValue("total_num_", 0).setValue("total_back_num_", 0);
                for (int i = 1; i <= 12; i++)
                    dataOut().setValue("num" + i + "_", 0).setValue("back_num" + i + "_", 0);
            }
            // YM_ is yyyyMM, so substring(4) is the month; for example, 202403 gives 3 and fills
            // num3_ and back_num3_.
            int month = Integer.parseInt(row.getString("YM_").substring(4));
            dataOut().setValue("num" + month + "_", row.getDouble("Add_")).setValue("back_num" + month + "_", row.getDouble("Back_"))
                    .setValue("total_num_", dataOut().getDouble("total_num_") + row.getDouble("Add_"))
                    .setValue("total_back_num_", dataOut().getDouble("total_back_num_") + row.getDouble("Back_"));
        }
        return true;
    }
}
