package site.obvoro.common.finance.services;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.finance.FinanceDb;

/**
 * The receivables of the customers over the months YMFrom_..YMTo_ (ARAPamount, TB_ = 'AR'): a
 * row per customer (Code_, its names and salesman; or only the customer CusCode_ / ObjCode_) with
 * the first month's InitAmount_, the sums of the month amounts, the last month's EndAmount_ and this January's
 * InitAmount_ (JanuaryAmount_, 年初余额); InitAmount_ and EndAmount_ split by sign into 应收 (ReceInitAmount,
 * ReceAmount: above 0) and 预收 (PrePaidInitAmount, PrePaidAmount: below 0, as a positive amount);
 * IsEndAmount_ keeps only customers with a balance, IsNoTrade_ (本期无交易额不显示) only those with an amount, as TAppTranAP.getAPInfo.
 */
public class TAppTranAR_getARInfo extends CustomService {

    public boolean execute() {
        DataRow headIn = dataIn().head();
        String ymFrom = headIn.getString("YMFrom_"), ymTo = headIn.getString("YMTo_");
        // Without YMTo_ the report covers the single month YMFrom_.
        if (ymTo.isEmpty())
            ymTo = ymFrom;
        // This joins each subquery to the outer group's customer and currency. Each use adds two
        // placeholders for the month range.
        String range = " x.CorpNo_=a.CorpNo_ and x.TB_='AR' and x.ObjCode_=a.ObjCode_ and x.Currency_=a.Currency_ and x.YM_ between ? and ?";
        StringBuilder sql = new StringBuilder("select a.ObjCode_,a.ObjCode_ as Code_,'AR' as TB_,a.Currency_,max(c.ShortName_) as ShortName_,"
                + "max(c.Name_) as Name_,max(c.SalesCode_) as SalesCode_,sum(a.AddCrCpAmount_) as AddCrCpAmount_,sum(a.BackCrCpAmount_) as BackCrCpAmount_,"
                + "sum(a.AddAmount_) as AddAmount_,sum(a.BackAmount_) as BackAmount_,sum(a.AdjAmount_) as AdjAmount_,"
                + "sum(a.BillAmount_) as BillAmount_,sum(a.ActualAmount_) as ActualAmount_,sum(a.TaxAmount_) as TaxAmount_,"
                + "(select x.InitAmount_ from ARAPamount x where" + range + " order by x.YM_ limit 1) as InitAmount_,"
                + "(select x.EndAmount_ from ARAPamount x where" + range + " order by x.YM_ desc limit 1) as EndAmount_,"
                + "(select x.InitAmount_ from ARAPamount x where" + range + ") as JanuaryAmount_"
                + " from ARAPamount a left join cusinfo c on c.CorpNo_=a.CorpNo_ and c.Code_=a.ObjCode_"
                + " where a.CorpNo_=? and a.TB_='AR' and a.YM_ between ? and ?");
        // This is January of the current year, whatever range was asked for.
        String january = new FastDate().format("yyyy01"); // 年初余额, as 应付账款汇总表's: January of this year
        // The order must follow the placeholders. Three pairs feed the subqueries InitAmount_,
        // EndAmount_ and JanuaryAmount_; the january pair pins the last one to the January row.
        // The last three feed the main where clause.
        List<Object> params = new ArrayList<>(List.of(ymFrom, ymTo, ymFrom, ymTo, january, january, getCorpNo(), ymFrom, ymTo));
        // CusCode_ wins when it has a value; ObjCode_ is the fallback.
        String cusCode = headIn.hasValue("CusCode_") ? headIn.getString("CusCode_") : headIn.getString("ObjCode_");
        if (!cusCode.isEmpty()) {
            sql.append(" and a.ObjCode_=?");
            params.add(cusCode);
        }
        sql.append(" group by a.ObjCode_,a.Currency_ order by a.ObjCode_");
        for (var row : FinanceDb.query(this, sql.toString(), params.toArray())) {
            // Only an end balance that is present and zero is skipped; a null one keeps the row.
            if (headIn.getBoolean("IsEndAmount_") && row.get("EndAmount_") instanceof Number end && end.doubleValue() == 0)
                continue;
            // Here a null amount counts as zero. The row is dropped only when all six are null or
            // zero.
            if (headIn.getBoolean("IsNoTrade_") && Stream.of("InitAmount_", "AddAmount_", "BackAmount_", "ActualAmount_", "AdjAmount_", "EndAmount_")
                    .allMatch(field -> !(row.get(field) instanceof Number amount) || amount.doubleValue() == 0))
                continue;
            dataOut().append();
            // Null amounts become 0 and other nulls become "", so the getDouble calls below read 0
            // and not null.
            row.forEach((field, value) -> dataOut().setValue(field, value == null ? (field.endsWith("Amount_") ? 0 : "") : value));
            dataOut().setValue("SalesName", UserList.getName(dataOut().getString("SalesCode_")));
            double init = dataOut().getDouble("InitAmount_"), end = dataOut().getDouble("EndAmount_");
            // The sign splits the balance. For example, init -300 gives ReceInitAmount 0 and
            // PrePaidInitAmount 300.
            dataOut().setValue("ReceInitAmount", Math.max(init, 0)).setValue("PrePaidInitAmount", Math.max(-init, 0));
            dataOut().setValue("ReceAmount", Math.max(end, 0)).setValue("PrePaidAmount", Math.max(-end, 0));
        }
        return true;
    }
}
