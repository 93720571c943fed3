package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/** Recalculation of the monthly bank balances (bankamount) from a month on. */
@Component
@Scope("prototype")
public class TAppTaskBankInfo extends CustomService {

    /** From month YM on, per bank: InitAmount_ = the month before's EndAmount_, EndAmount_ = Init + In - Out. */
    public boolean calBankYM() throws DataValidateException {
        // YM must be six digits, or roll stops the run.
        roll(this, "bankamount", "BankCode_", dataIn().head().getString("YM"), "InAmount_", "OutAmount_");
        return true;
    }

    /** Runs the monthly balances of a book table on from month ym: each key's Init = previous End, End = Init + plus - minus. */
    static void roll(IHandle handle, String table, String key, String ym, String plus, String minus) throws DataValidateException {
        // A null tb means the CamelCase column names and no tb_ filter.
        roll(handle, table, null, key, ym, plus, minus);
    }

    /** As above; with a tb, the rows of that tb_ in a table whose columns are named corp_no_, ym_, init_amount_, end_amount_. */
    static void roll(IHandle handle, String table, String tb, String key, String ym, String plus, String minus)
            throws DataValidateException {
        // Null, or anything other than exactly six digits, stops the run before any row is read.
        DataValidateException.stopRun("年月不允许为空！", ym == null || !ym.matches("\\d{6}"));
        // A tb switches to lower-case column names and adds a tb_ filter on both the rows and the
        // opening-balance lookup.
        boolean lower = tb != null;
        String corp = lower ? "corp_no_" : "CorpNo_", ymCol = lower ? "ym_" : "YM_";
        String initCol = lower ? "init_amount_" : "InitAmount_", endCol = lower ? "end_amount_" : "EndAmount_";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere().eq(corp, handle.getCorpNo()).gte(ymCol, ym);
        if (lower)
            where.eq("tb_", tb);
        where.build();
        // Sorting by key, then month, keeps each key's months together and in order, so each end
        // can feed the next row.
        query.add("order by %s,%s", key, ymCol);
        query.open();
        String last = null;
        double init = 0;
        while (query.fetch()) {
            String code = query.getString(key);
            // On the first row of a key, the opening balance is taken from that key's latest row
            // before ym. Months before ym are never rewritten.
            if (!code.equals(last)) {
                last = code;
                init = FinanceDb.number(handle, "select " + endCol + " from " + table + " where " + corp + "=? and " + key
                        + "=? and " + ymCol + "<?" + (lower ? " and tb_=?" : "") + " order by " + ymCol + " desc limit 1",
                        lower ? new Object[] { handle.getCorpNo(), code, ym, tb } : new Object[] { handle.getCorpNo(), code, ym });
            }
            // For example, init 100, plus 30 and minus 50 give end 80, and 80 becomes the next
            // row's init.
            double end = init + query.getDouble(plus) - query.getDouble(minus);
            query.edit().setValue(initCol, init).setValue(endCol, end).post();
            // A month with no row is skipped, so the next row present starts from this row's end.
            init = end;
        }
    }
}
