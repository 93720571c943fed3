package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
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
        roll(this, "bankamount", "BankCode_", dataIn().head().getString("YM"), "InAmount_", "OutAmount_");
        return true;
    }

    /** Runs the monthly balances of a book table on from month ym: each key's Init = previous End, End = Init + plus - minus. */
    static void roll(IHandle handle, String table, String key, String ym, String plus, String minus) throws DataValidateException {
        DataValidateException.stopRun("年月不允许为空！", ym == null || !ym.matches("\\d{6}"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).gte("YM_", ym).build();
        query.add("order by %s,YM_", key);
        query.open();
        String last = null;
        double init = 0;
        while (query.fetch()) {
            String code = query.getString(key);
            if (!code.equals(last)) {
                last = code;
                init = FinanceDb.number(handle, "select EndAmount_ from " + table + " where CorpNo_=? and " + key
                        + "=? and YM_<? order by YM_ desc limit 1", handle.getCorpNo(), code, ym);
            }
            double end = init + query.getDouble(plus) - query.getDouble(minus);
            query.edit().setValue("InitAmount_", init).setValue("EndAmount_", end).post();
            init = end;
        }
    }
}
