package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.FinanceTools;

/**
 * The opening balances of the accounts (ac_init, a row per month and account): save posts the
 * month's balances to the account books as openings (AC_Amount2), delete_AC_Init drops one (and takes it back out).
 */
@Component
@Scope("prototype")
public class TAppInitAccInput extends CustomService {

    /** The opening balance of the account (and its sub-accounts) in the month. */
    public static double GetInitByCode(IHandle handle, String accCode, String ym) {
        // The pattern is a prefix match, so an account's own rows and all of its sub-accounts are
        // summed. For example, "1001" also sums "100101" and "100102". An empty accCode sums every
        // account of the month.
        return FinanceDb.number(handle, "select sum(Amount_) from ac_init where CorpNo_=? and YM_=? and AccCode_ like ?",
                handle.getCorpNo(), ym, accCode + "%");
    }

    /** Service: posts the opening balances of YM_ not yet effective to the account books (as FinanceTools.openingPosting) and marks them effective (Final_). */
    public boolean save() throws DataValidateException {
        String ym = dataIn().head().getString("YM_");
        DataValidateException.stopRun("期初年月不允许为空！", ym.isEmpty());
        // This must run before the update below. posting reads only rows with Final_=0, and the
        // update turns them into 1, so swapping the two would post nothing. "" selects every
        // account of the month.
        posting(ym, "", false, 1);
        FinanceDb.execute(this, "update ac_init set Final_=1,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and YM_=? and Final_=0",
                getUserCode(), new Datetime(), getCorpNo(), ym);
        return true;
    }

    /**
     * Posts the opening amounts of the month (of the account, all when "") that are effective or not to the account
     * books, factor -1 taking them back out: Amount_ is the balance in the account's direction (download_AC_Init).
     */
    private void posting(String ym, String accCode, boolean effective, int factor) {
        // "? in ('',ai.AccCode_)" lets an empty accCode match every row. An account without an
        // acctype2 row gets DrCr_ 0, and its direction flag is then false.
        for (var row : FinanceDb.query(this, "select ai.AccCode_,ai.Amount_,coalesce(at.DrCr_+0,0) as DrCr_ from ac_init ai"
                + " left join acctype2 at on ai.CorpNo_=at.CorpNo_ and ai.AccCode_=at.Code_ where ai.CorpNo_=? and ai.YM_=?"
                + " and ? in ('',ai.AccCode_) and ai.Final_=?", getCorpNo(), ym, accCode, effective))
            FinanceTools.openingPosting(this, ym, (String) row.get("AccCode_"), ((Number) row.get("DrCr_")).intValue() != 0,
                    factor * ((Number) row.get("Amount_")).doubleValue(), "", "");
    }

    /** Service: deletes the opening balance of AccCode_ in YM_. */
    public boolean delete_AC_Init() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("会计科目不允许为空！", headIn.getString("AccCode_").isEmpty());
        // Only effective rows were posted, so only they are taken back out with factor -1. This
        // has to happen before the delete, while the rows can still be read.
        posting(headIn.getString("YM_"), headIn.getString("AccCode_"), true, -1);
        int count = FinanceDb.execute(this, "delete from ac_init where CorpNo_=? and YM_=? and AccCode_=?", getCorpNo(),
                headIn.getString("YM_"), headIn.getString("AccCode_"));
        // With no row deleted, posting above found nothing either, so the account books are
        // unchanged when this fails.
        DataValidateException.stopRun(String.format("会计科目 %s 没有期初金额！", headIn.getString("AccCode_")), count == 0);
        return true;
    }
}
