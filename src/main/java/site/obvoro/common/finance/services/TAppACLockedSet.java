package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/**
 * The closed periods (aclockedset, a row per month): BusLocked_ (business closed), FinLocked_
 * (financial closed), GaccLocked_ (general ledger closed), and Updated_ = whether the vouchers of
 * the month are up to date with its documents.
 */
@Component
@Scope("prototype")
public class TAppACLockedSet extends CustomService {

    private static boolean flag(IHandle handle, String column, String ym) {
        return FinanceDb.number(handle, "select count(*) from aclockedset where CorpNo_=? and YM_=? and " + column + "=1",
                handle.getCorpNo(), ym.replace("-", "")) > 0;
    }

    /** Refuses work in a month whose finance is closed. */
    public static void checkFinancialColse(IHandle handle, String ym) throws DataValidateException {
        DataValidateException.stopRun(String.format("%s 财务已关账，不允许此操作！", ym), flag(handle, "FinLocked_", ym));
    }

    /** Refuses work in a month whose business is closed. */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        DataValidateException.stopRun(String.format("%s 业务已关账，不允许此操作！", ym), flag(handle, "BusLocked_", ym));
    }

    /** Whether the general ledger of the month is closed. */
    public static boolean checkGeneralLedgerColse(IHandle handle, String ym) {
        return flag(handle, "GaccLocked_", ym);
    }

    /** Whether the month is closed (financially or its ledger); with check a closed month is refused. */
    public static boolean GetLock(IHandle handle, String ym, boolean check) throws DataValidateException {
        boolean locked = flag(handle, "FinLocked_", ym) || flag(handle, "GaccLocked_", ym);
        if (check)
            DataValidateException.stopRun(String.format("%s 财务期间已关闭，不允许此操作！", ym), locked);
        return locked;
    }

    /** Marks the vouchers of the month as up to date (true) or changed since (false). */
    public static void UpdateLockStatus(IHandle handle, String ym, boolean updated) {
        String month = ym.replace("-", "");
        if (FinanceDb.execute(handle, "update aclockedset set Updated_=? where CorpNo_=? and YM_=?", updated, handle.getCorpNo(), month) == 0)
            FinanceDb.execute(handle, "insert into aclockedset (CorpNo_,YM_,Updated_) values (?,?,?)", handle.getCorpNo(), month, updated);
    }

    /** Whether the month's vouchers need to be made again (its documents changed after the last transfer). */
    public static boolean GetCostWarningk(IHandle handle, String ym) {
        return FinanceDb.number(handle, "select count(*) from aclockedset where CorpNo_=? and YM_=? and Updated_=0",
                handle.getCorpNo(), ym.replace("-", "")) > 0;
    }

    /** Service: the last month whose finance is closed (YM_, "" for none). */
    public boolean getAcLockedYM() {
        String ym = FinanceDb.string(this, "select max(YM_) from aclockedset where CorpNo_=? and FinLocked_=1", getCorpNo());
        dataOut().head().setValue("YM_", ym == null ? "" : ym);
        dataOut().append().setValue("YM_", ym == null ? "" : ym);
        return true;
    }
}
