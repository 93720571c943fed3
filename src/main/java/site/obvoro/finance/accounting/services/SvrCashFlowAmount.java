/*
 * Builds the cash flow report for one year-month. It loads the company's t_cash_flow rows in It_
 * order, seeds each row's current and prior-year amounts from AccountingAmountCash totals, and
 * adds AC_Amount2 balances per account. Each row's formula is then evaluated by FunctionManage,
 * using row and ac functions that read one shared DataRow. That DataRow holds keys of End or Init
 * followed by a row number or account code, and each computed result is written back before the
 * next row is evaluated.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.finance.FinanceUtils;
import site.obvoro.common.finance.accounting.entity.AccountingAmountCash;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.func.FunctionManage;
import site.obvoro.common.func.Function_AC;
import site.obvoro.common.func.Function_Row;

@Component
public class SvrCashFlowAmount implements IService {

    public DataSet search(IHandle handle, DataRow handIn) {
        // 当前年月小于会计启用年月的话，用会计启用年月代替
        String curYear = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("YM_");
        // The same month one year earlier; its balances fill the Init columns.
        String lastyear = new Datetime(curYear).inc(Datetime.DateType.Year, -1).getYearMonth();

        // 取得现金流量表科目
        MysqlQuery sql_cash = new MysqlQuery(handle);
        sql_cash.add("select tcf.Code_,tcf.Name_,tcf.RowNo_,tcf.CashFormula_,tcf.Level_ from %s tcf", "t_cash_flow");
        sql_cash.add("where tcf.CorpNo_=%s", handle.getCorpNo());
        sql_cash.add("order by tcf.It_");
        sql_cash.openReadonly();

        // 批量取一级科目的金额， 且直接存入Map. 如果借方的科目则取负数
        Map<String, Boolean> accMap = EntityQuery.findMany(handle, Acctype2Entity.class, where -> {
                    where.eq("Level_", 0);
                }).stream()
                .collect(Collectors.toMap(Acctype2Entity::getCode_, Acctype2Entity::getDrCr_));

        // When the prior-year month is before accounting start, only the current month is queried,
        // so every Init amount falls back to 0.
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, lastyear);
        // Sums top-level rows (parent_code_ empty or null) per key of year-month followed by cash
        // flow code. Amounts whose account maps to true in accMap are negated, and accounts
        // missing from accMap are added unchanged.
        Map<String, Double> collect = EntityQuery.findMany(handle, AccountingAmountCash.class, where -> {
                    if (ltAccOpening) {
                        where.eq("ym_", curYear);
                    } else {
                        where.in("ym_", List.of(curYear, lastyear));
                    }
                    where.AND()
                            .eq("parent_code_", "")
                            .or()
                            .isNull("parent_code_", true);
                }).stream()
                .collect(Collectors.groupingBy(item -> item.getYm_() + item.getCode_(), Collectors.summingDouble(value -> accMap.getOrDefault(value.getAcc_code_(), false) ? value.getEnd_amount_() * -1 : value.getEnd_amount_())));

        // 按行号与科目代码存放金额，供公式计算
        DataRow dataRow = new DataRow();
        // 取得科目金额
        while (sql_cash.fetch()) {
            String code = sql_cash.getString("Code_");
            // Looks up the grouping key, year-month concatenated with code; a row with no matching
            // key gets 0.
            Double endAmount = collect.getOrDefault(curYear + code, 0d);
            Double initAmount = collect.getOrDefault(lastyear + code, 0d);
            sql_cash.setValue("EndAmount_", endAmount);
            sql_cash.setValue("InitAmount_", initAmount);
            // Keyed by RowNo_, so row 12 stores End12 and Init12, where formulas evaluated later
            // can read them.
            dataRow.setValue("End" + sql_cash.getString("RowNo_"), sql_cash.getDouble("EndAmount_"));
            dataRow.setValue("Init" + sql_cash.getString("RowNo_"), sql_cash.getDouble("InitAmount_"));
        }
        // Rewinds so that the formula loop below walks the same rows again.
        sql_cash.first();

        // 取得当前年月及上年同期的科目金额
        MysqlQuery sql_m_acc_years = new MysqlQuery(handle);
        sql_m_acc_years.add("select YM_,AccCode_,EndAmount_ from %s", "AC_Amount2");
        SqlWhere where2 = sql_m_acc_years.addWhere();
        where2.eq("CorpNo_", handle.getCorpNo());
        if (ltAccOpening) {
            where2.eq("YM_", curYear);
        } else {
            where2.in("YM_", List.of(curYear, lastyear));
        }
        where2.build();
        sql_m_acc_years.openReadonly();
        // Account balances go into the same dataRow as the row amounts, under End or Init followed
        // by AccCode_.
        while (sql_m_acc_years.fetch()) {
            if (curYear.equals(sql_m_acc_years.getString("YM_"))) {
                dataRow.setValue("End" + sql_m_acc_years.getString("AccCode_"), sql_m_acc_years.getDouble("EndAmount_"));
            } else if (lastyear.equals(sql_m_acc_years.getString("YM_"))) {
                dataRow.setValue("Init" + sql_m_acc_years.getString("AccCode_"), sql_m_acc_years.getDouble("EndAmount_"));
            }
        }
        sql_m_acc_years.first();

        // Both functions read the shared dataRow, and setEndInit on fAc picks which prefix is used
        // in each pass.
        FunctionManage fManage = new FunctionManage(handle);
        Function_Row fColumn = new Function_Row();
        Function_AC fAc = new Function_AC();

        fColumn.setCurrent(dataRow);
        fAc.setCurrent(dataRow);

        fManage.addFunction(fColumn);
        fManage.addFunction(fAc);

        while (sql_cash.fetch()) {
            if (!Utils.isEmpty(sql_cash.getString("CashFormula_"))) {
                String formula = sql_cash.getString("CashFormula_");
                // A leading = marks an arithmetic expression, rewritten for example from
                // "=row(#3)+row(#4)" to "math(row(#3)+row(#4))".
                if (!"".equals(formula) && "=".equals(formula.substring(0, 1))) {
                    formula = "math(" + formula.substring(1, formula.length()) + ")";
                }
                fAc.setEndInit("End");
                // Each formula runs twice, once for End and once for Init. A non-empty result is
                // rounded half-up to two decimals, so 10.005 becomes 10.01, and an empty result
                // stays empty.
                String endAmount = fColumn.process(fManage, formula, "End");
                endAmount = Utils.isEmpty(endAmount) ? endAmount : new BigDecimal(endAmount).setScale(2, RoundingMode.HALF_UP).toString();
                // Writing the result back lets rows later in It_ order use this row's computed
                // value.
                dataRow.setValue("End" + sql_cash.getString("RowNo_"), endAmount);

                fAc.setEndInit("Init");
                String initAmount = fColumn.process(fManage, formula, "Init");
                initAmount = Utils.isEmpty(initAmount) ? initAmount : new BigDecimal(initAmount).setScale(2, RoundingMode.HALF_UP).toString();
                dataRow.setValue("Init" + sql_cash.getString("RowNo_"), initAmount);

                sql_cash.setValue("EndAmount_", endAmount);
                sql_cash.setValue("InitAmount_", initAmount);
                continue;
            }
            // Rows without a formula keep their seeded amounts, passed through FinanceUtils.scale.
            sql_cash.setValue("EndAmount_", FinanceUtils.scale(sql_cash.getString("EndAmount_")));
            sql_cash.setValue("InitAmount_", FinanceUtils.scale(sql_cash.getString("InitAmount_")));
        }
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // YM_ in the head is the effective month, which may be the accounting start month rather
        // than the one requested.
        sql_cash.head().setValue("CorpName_", corpName);
        sql_cash.head().setValue("YM_", curYear);
        return sql_cash.setState(1);
    }
}
