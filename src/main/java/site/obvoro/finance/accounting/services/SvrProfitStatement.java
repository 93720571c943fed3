/*
 * Produces profit statement figures by evaluating formula rows stored in t_profit_statement
 * against per-account amounts. Each method first loads account amounts from AC_Amount2 into a
 * DataRow keyed by a field prefix plus account code, then loads every displayed row's formula
 * keyed by RowNo_. Function_Row receives the formulas and Function_AC the amounts, both registered
 * on one FunctionManage, and fAc.process evaluates a formula for a given prefix. search fills
 * month and year-to-date columns for a chosen month; searchMC fills one column for a fixed set of
 * rows for the previous calendar month. searchAccMC returns previous-month closing balances of
 * four root accounts.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.func.FunctionManage;
import site.obvoro.common.func.Function_AC;
import site.obvoro.common.func.Function_Row;

/**
 * 利润表
 */
@Component
public class SvrProfitStatement implements IService {

    public DataSet search(IHandle handle, DataRow handIn) {
        String curYear = handIn.getString("YM_");   ///本期账 = 选定的
        String ppOneYM = new Datetime(curYear).cut(Datetime.DateType.Month).getYearMonth();
        String ppYM = new Datetime(curYear).getYearMonth(); //本期账 = 选定
        // The period from AccInitYearMonth is the cutoff below which amount groups are zeroed in
        // the loop that follows.
        String yearMonth = AccInitYearMonth.getYearMonth(handle);
        MysqlQuery query2 = new MysqlQuery(handle);
        // Groups ProfitAmount_ by year and account: PPAmount_ sums only the selected month, while
        // PPAmount2_ sums every fetched month of the same year, e.g. for 202405 PPAmount_ takes
        // only 202405 rows and PPAmount2_ every row whose YM_ starts with 2024.
        query2.add("select YM_,AccCode_,sum(if(YM_='%s',Amount_,0)) as PPAmount_,", ppYM);
        query2.add("sum(if(substring(YM_,1,4)='%s',Amount_,0)) as PPAmount2_", ppYM.substring(0, 4));
        query2.add("from (select am.CorpNo_,am.AccCode_,am.YM_,acc.DrCr_,");
        query2.add("am.ProfitAmount_ as Amount_ from %s am", "AC_Amount2");
        query2.add("inner join %s acc on am.CorpNo_ = acc.CorpNo_ and am.AccCode_ = acc.Code_", "AccType2");
        query2.add("where am.CorpNo_ = '%s' and am.YM_ between '%s' and '%s')", handle.getCorpNo(), ppOneYM, ppYM);
        query2.add("am group by substring(YM_,1,4),AccCode_");

        query2.openReadonly();

        DataRow dataRow = new DataRow();
        while (query2.fetch()) {
            String ym = query2.getString("YM_");

            // YM_ and the cutoff are compared as integers, so both must be plain digit strings;
            // with a cutoff of "202401", a group whose YM_ is "202312" has both sums set to zero.
            if (Integer.valueOf(ym) < Integer.valueOf(yearMonth))
                query2.setValue("PPAmount2_", 0);
            if (Integer.valueOf(ym) < Integer.valueOf(yearMonth))
                query2.setValue("PPAmount_", 0);
            // Keys combine prefix and account code, e.g. account 5001 gives "PPAmount_5001" and
            // "PPAmount2_5001", matching the prefixes passed to fAc.process below.
            dataRow.setValue("PPAmount2_" + query2.getString("AccCode_"), query2.getDouble("PPAmount2_"));
            dataRow.setValue("PPAmount_" + query2.getString("AccCode_"), query2.getDouble("PPAmount_"));
        }
        query2.first();

        DataSet dataSet = new DataSet();

        DataRow data = new DataRow();
        MysqlQuery query31 = new MysqlQuery(handle);
        query31.add("select RowNo_,Name_,Formula_,Level_ from %s", "t_profit_statement");
        SqlWhere where3 = query31.addWhere();
        where3.eq("CorpNo_", handle.getCorpNo());
        where3.eq("Display_", true);
        where3.build();
        query31.add("order by It_");
        query31.openReadonly();

        // This first pass maps each displayed row's RowNo_ to its raw formula, and the map is
        // handed to Function_Row.
        while (query31.fetch()) {
            data.setValue(query31.getString("RowNo_"), query31.getString("Formula_"));
        }
        // Rewinds the cursor so the second fetch loop walks the same rows again in It_ order.
        query31.first();


        // 初始化回调处理
        FunctionManage fManage = new FunctionManage(handle);
        Function_Row fColumn = new Function_Row();
        fColumn.setCurrent(data);

        Function_AC fAc = new Function_AC();
        fAc.setCurrent(dataRow);

        fManage.addFunction(fColumn);
        fManage.addFunction(fAc);

        while (query31.fetch()) {
            String formula = query31.getString("Formula_");
            // A leading "=" is rewritten into a math call, e.g. "=A+B" becomes "math(A+B)"; an
            // empty formula passes through unchanged.
            if (!"".equals(formula) && "=".equals(formula.substring(0, 1)))
                formula = "math(" + formula.substring(1, formula.length()) + ")";
            dataSet.append();
            dataSet.setValue("Name_", query31.getString("Name_"));
            dataSet.setValue("Level_", query31.getString("Level_"));
            dataSet.setValue("RowNo_", query31.getString("RowNo_"));
            // Each row is evaluated twice with the same formula, once per amount prefix; a
            // non-empty result is rounded half-up to two places, e.g. "12.345" becomes "12.35",
            // while an empty one is stored as is.
            String process1 = fAc.process(fManage, formula, "PPAmount_");
            process1 = (Utils.isEmpty(process1) ? process1
                    : (new BigDecimal(process1)).setScale(2, RoundingMode.HALF_UP).toString());
            dataSet.setValue("PPAmount_", process1);

            String process2 = fAc.process(fManage, formula, "PPAmount2_");
            process2 = (Utils.isEmpty(process2) ? process2
                    : (new BigDecimal(process2)).setScale(2, RoundingMode.HALF_UP).toString());
            dataSet.setValue("PPAmount2_", process2);
        }

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // The head carries the company name and the selected period alongside the rows.
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("YM_", curYear);
        return dataSet.setState(1);
    }

    public DataSet searchMC(IHandle handle, DataRow handIn) {
        DataSet dataSet = new DataSet();

        Datetime time = new Datetime();
        // Always uses the month before the current date and ignores handIn; run in March 2024 it
        // reads 202402.
        String ym = time.inc(Datetime.DateType.Month, -1).getYearMonth();

        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select YM_,AccCode_,sum(if(YM_='%s',Amount_,0)) as Amount_ from", ym);
        query2.add("(select am.CorpNo_,am.AccCode_,am.YM_,acc.DrCr_,");
        // Amount_ is the month's movement signed by DrCr_: credit minus debit when DrCr_ is true,
        // debit minus credit otherwise.
        query2.add("if(acc.DrCr_, am.CrAmount_ -am.DrAmount_, am.DrAmount_-am.CrAmount_) as Amount_ from %s am", "AC_Amount2");
        query2.add("inner join %s acc on am.CorpNo_ = acc.CorpNo_ and am.AccCode_ = acc.Code_", "AccType2");
        query2.add("where am.CorpNo_ = '%s' and YM_ = '%s')", handle.getCorpNo(), ym);
        query2.add("am group by substring(YM_,1,4),AccCode_");

        query2.openReadonly();

        DataRow dataRow = new DataRow();
        while (query2.fetch()) {
            // Stored under "CPAmount_" plus the account code, matching the prefix passed to
            // fAc.process below.
            dataRow.setValue("CPAmount_" + query2.getString("AccCode_"), query2.getDouble("Amount_"));
        }
        query2.first();

        // All displayed formulas are loaded, not just the six output rows, so formulas of the
        // other rows stay available to Function_Row.
        DataRow data = new DataRow();
        MysqlQuery query31 = new MysqlQuery(handle);
        query31.add("select RowNo_,Name_,Formula_ from %s", "t_profit_statement");
        SqlWhere where3 = query31.addWhere();
        where3.eq("CorpNo_", handle.getCorpNo());
        where3.eq("Display_", true);
        where3.build();
        query31.add("order by It_");
        query31.openReadonly();

        while (query31.fetch()) {
            data.setValue(query31.getString("RowNo_"), query31.getString("Formula_"));
        }
        query31.first();

        // 初始化回调处理
        FunctionManage fManage = new FunctionManage(handle);
        Function_Row fColumn = new Function_Row();
        fColumn.setCurrent(data);

        Function_AC fAc = new Function_AC();
        fAc.setCurrent(dataRow);

        fManage.addFunction(fColumn);
        fManage.addFunction(fAc);

        while (query31.fetch()) {
            // Only rows 100, 101, 103, 104, 109 and 113 are emitted; every other RowNo_ is
            // skipped.
            if (!"100".equals(query31.getString("RowNo_"))
                    && !"103".equals(query31.getString("RowNo_"))
                    && !"104".equals(query31.getString("RowNo_"))
                    && !"109".equals(query31.getString("RowNo_"))
                    && !"101".equals(query31.getString("RowNo_"))
                    && !"113".equals(query31.getString("RowNo_"))
            )
                continue;
            String formula = query31.getString("Formula_");

            if (!"".equals(formula) && "=".equals(formula.substring(0, 1)))
                formula = "math(" + formula.substring(1, formula.length()) + ")";
            dataSet.append();
            dataSet.setValue("RowNo_", query31.getString("RowNo_"));
            dataSet.setValue("Name_", query31.getString("Name_"));
            // Unlike search, this value is stored without rounding.
            dataSet.setValue("CPAmount_", fAc.process(fManage, formula, "CPAmount_"));
        }
        return dataSet.setState(1);
    }

    public DataSet searchAccMC(IHandle handle, DataRow handIn) {
        Datetime time = new Datetime();
        String ym = time.inc(Datetime.DateType.Month, -1).getYearMonth();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,am.EndAmount_ from %s ac", "AccType2");
        // The month filter sits in the join condition, so each of the four accounts present in
        // AccType2 is returned even without a balance row, with EndAmount_ then null.
        query.add("left join %s am on ac.CorpNo_=am.CorpNo_ and ac.Code_=am.AccCode_ and am.YM_='%s'", "AC_Amount2", ym);
        SqlWhere where = query.addWhere();
        where.eq("ac.CorpNo_", handle.getCorpNo());

        String accCode = AccBaseFactory.get(handle).ACC_1300_ROOT();
        String accCode1 = AccBaseFactory.get(handle).ACC_5100_ROOT();
        String accCode2 = AccBaseFactory.get(handle).ACC_5602_ROOT();
        String accCode3 = AccBaseFactory.get(handle).ACC_4100_ROOT();
        where.in("ac.Code_", Arrays.asList(accCode, accCode1, accCode2, accCode3)
        );
        where.build();
        query.openReadonly();

        // Head fields Acc1_ to Acc4_ record which code is which root account, since the query
        // gives the rows no fixed order.
        DataRow head = query.head();
        head.setValue("Acc1_", accCode);
        head.setValue("Acc2_", accCode1);
        head.setValue("Acc3_", accCode2);
        head.setValue("Acc4_", accCode3);
        return query.setState(1);
    }
}
