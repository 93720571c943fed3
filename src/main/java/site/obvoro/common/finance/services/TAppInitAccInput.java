package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/**
 * The opening balances of the accounts (ac_init, a row per month and account): save makes the
 * month's balances the opening of the account books (AC_Amount2), delete_AC_Init drops one.
 */
@Component
@Scope("prototype")
public class TAppInitAccInput extends CustomService {

    /** The opening balance of the account (and its sub-accounts) in the month. */
    public static double GetInitByCode(IHandle handle, String accCode, String ym) {
        return FinanceDb.number(handle, "select sum(Amount_) from ac_init where CorpNo_=? and YM_=? and AccCode_ like ?",
                handle.getCorpNo(), ym, accCode + "%");
    }

    /** Service: copies the opening balances of YM_ into the account books as InitAmount_/EndAmount_ and marks them effective (Final_). */
    public boolean save() throws DataValidateException {
        String ym = dataIn().head().getString("YM_");
        DataValidateException.stopRun("期初年月不允许为空！", ym.isEmpty());
        for (var row : FinanceDb.query(this, "select AccCode_,Amount_ from ac_init where CorpNo_=? and YM_=?", getCorpNo(), ym)) {
            Object amount = row.get("Amount_");
            if (FinanceDb.execute(this, "update AC_Amount2 set InitAmount_=?,EndAmount_=?+DrAmount_-CrAmount_ where CorpNo_=? and YM_=?"
                    + " and AccCode_=?", amount, amount, getCorpNo(), ym, row.get("AccCode_")) == 0)
                FinanceDb.execute(this, "insert into AC_Amount2 (CorpNo_,YM_,AccCode_,InitAmount_,DrAmount_,CrAmount_,EndAmount_)"
                        + " values (?,?,?,?,0,0,?)", getCorpNo(), ym, row.get("AccCode_"), amount, amount);
        }
        FinanceDb.execute(this, "update ac_init set Final_=1 where CorpNo_=? and YM_=?", getCorpNo(), ym);
        return true;
    }

    /** Service: deletes the opening balance of AccCode_ in YM_. */
    public boolean delete_AC_Init() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("会计科目不允许为空！", headIn.getString("AccCode_").isEmpty());
        int count = FinanceDb.execute(this, "delete from ac_init where CorpNo_=? and YM_=? and AccCode_=?", getCorpNo(),
                headIn.getString("YM_"), headIn.getString("AccCode_"));
        DataValidateException.stopRun(String.format("会计科目 %s 没有期初金额！", headIn.getString("AccCode_")), count == 0);
        return true;
    }
}
