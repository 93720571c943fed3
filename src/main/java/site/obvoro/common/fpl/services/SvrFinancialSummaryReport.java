package site.obvoro.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceDb;

/**
 * 运单财务汇总: per month and department (fpl_financial_summary), from the effective waybills (fpl_arrange_car):
 * tonnage_, income_amount_ (receivable), cost_amount_ (payable), cr_amount_/cp_amount_ (of them already on
 * statements), profit_ = income - cost.
 */
@Component
@Scope("prototype")
public class SvrFinancialSummaryReport extends CustomService {

    /** Rebuilds the summary of year year_: the waybills' months and departments, and a zero row for each other month. */
    public boolean recalculate() throws DataValidateException {
        String year = dataIn().head().getString("year_");
        // Exactly four digits are required, so parseInt below cannot fail, and "year%" matches
        // only that year's months.
        DataValidateException.stopRun("计算年份不允许为空！", !year.matches("\\d{4}"));
        // Deleting first makes a rerun replace the year's rows instead of adding to them.
        FinanceDb.execute(this, "delete from fpl_financial_summary where CorpNo_=? and ym_ like ?", getCorpNo(), year + "%");
        // There is one row per month and department. cr_amount_ and cp_amount_ count only waybills
        // already on a statement. For example, ar 500 and ap 300 give profit_ 200.
        FinanceDb.execute(this, "insert into fpl_financial_summary (CorpNo_,ym_,dept_code_,tonnage_,income_amount_,cost_amount_,"
                + "cr_amount_,cp_amount_,profit_) select CorpNo_,date_format(tb_date_,'%Y%m'),dept_code_,sum(tonnage_),sum(ar_amount_),"
                + "sum(ap_amount_),sum(case when ar_bill_no_<>'' then ar_amount_ else 0 end),"
                + "sum(case when ap_bill_no_<>'' then ap_amount_ else 0 end),sum(ar_amount_-ap_amount_) from fpl_arrange_car"
                + " where CorpNo_=? and status_=? and year(tb_date_)=? group by CorpNo_,date_format(tb_date_,'%Y%m'),dept_code_",
                getCorpNo(), TBStatusEnum.已生效.ordinal(), Integer.parseInt(year));
        // every month of the year keeps a row (zeros without waybills), so search finds the year calculated
        for (int month = 1; month <= 12; month++) {
            // This zero-pads the month: 3 becomes "03", giving the same yyyyMM form as date_format
            // '%Y%m'.
            String ym = year + String.format("%02d", month);
            // Only months left without any row get one. Its other columns take the table's
            // defaults.
            FinanceDb.execute(this, "insert into fpl_financial_summary (CorpNo_,ym_) select ?,? from dual where not exists"
                    + " (select 1 from fpl_financial_summary where CorpNo_=? and ym_=?)", getCorpNo(), ym, getCorpNo(), ym);
        }
        return true;
    }

    /** The months of year year_ (ym_, corp_no_, corp_name_ and the totals); none until recalculated. */
    public boolean search() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select s.CorpNo_ as corp_no_,o.ShortName_ as corp_name_,s.ym_,sum(s.tonnage_) as tonnage_,");
        query.add("sum(s.income_amount_) as income_amount_,sum(s.cost_amount_) as cost_amount_,sum(s.cr_amount_) as cr_amount_,");
        query.add("sum(s.cp_amount_) as cp_amount_,sum(s.profit_) as profit_ from fpl_financial_summary s");
        query.add("left join ourinfo o on o.CorpNo_=s.CorpNo_");
        query.addWhere().eq("s.CorpNo_", getCorpNo()).like("s.ym_", dataIn().head().getString("year_"),
                cn.cerc.db.core.SqlWhere.LinkOptionEnum.Right).build();
        // ShortName_ is selected, so it is also grouped; the departments of a month add up to one
        // row.
        query.add("group by s.CorpNo_,o.ShortName_,s.ym_ order by s.ym_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The departments of month ym_ (dept_name_ and the totals). */
    public boolean searchDeptDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // corp_no_ repeats CorpNo_ under the name used by search.
        query.add("select s.*,s.CorpNo_ as corp_no_,d.Name_ as dept_name_ from fpl_financial_summary s");
        query.add("left join dept d on d.CorpNo_=s.CorpNo_ and d.Code_=s.dept_code_");
        query.addWhere().eq("s.CorpNo_", getCorpNo()).eq("s.ym_", headIn.getString("ym_")).build();
        query.add("order by s.dept_code_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
