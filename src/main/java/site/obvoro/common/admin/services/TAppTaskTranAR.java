/*
 * Recomputes the receivable rows of arapamount for the handle's corporation from a given month on,
 * as one running chain per object and currency. TAppTaskTranAP reuses recalc with "AP" for the
 * payables.
 */
package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/** Recalculation of the monthly receivable balances (arapamount, TB_ 'AR') from a month on. */
@Component
@Scope("prototype")
public class TAppTaskTranAR extends CustomService {

    /**
     * From month YM on: each month's InitAmount_ = the month before's EndAmount_ (the opening month keeps its own),
     * EndAmount_ = Init + Add + Adj - Back - Actual.
     */
    public boolean calARYM() throws DataValidateException {
        recalc(this, "AR", dataIn().head());
        return true;
    }

    static void recalc(IHandle handle, String tb, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM");
        // YM must be exactly six digits (e.g. 202403); the rows are then compared to it as text.
        DataValidateException.stopRun("年月不允许为空！", !ym.matches("\\d{6}"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from arapamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).gte("YM_", ym).build();
        // Grouping each object and currency in month order keeps a carried balance from crossing
        // into the next pair.
        query.add("order by ObjCode_,Currency_,YM_");
        query.open();
        String key = null;
        double init = 0;
        while (query.fetch()) {
            String obj = query.getString("ObjCode_"), currency = query.getString("Currency_");
            // The tab keeps "A1"+"B" and "A"+"1B" apart, since both would otherwise join to "A1B".
            if (!(obj + "\t" + currency).equals(key)) {
                key = obj + "\t" + currency;
                // The chain opens from the latest EndAmount_ before YM; with no such row, the
                // first month keeps its own InitAmount_.
                Object before = FinanceDb.value(handle, "select EndAmount_ from arapamount where CorpNo_=? and TB_=? and ObjCode_=?"
                        + " and Currency_=? and YM_<? order by YM_ desc limit 1", handle.getCorpNo(), tb, obj, currency, ym);
                init = before instanceof Number n ? n.doubleValue() : query.getDouble("InitAmount_");
            }
            // E.g. init 100, add 50, adj 0, back 10, actual 30 gives end 110, which becomes the
            // next month's init.
            double end = init + query.getDouble("AddAmount_") + query.getDouble("AdjAmount_") - query.getDouble("BackAmount_")
                    - query.getDouble("ActualAmount_");
            query.edit().setValue("InitAmount_", init).setValue("EndAmount_", end).post();
            init = end;
        }
    }
}
