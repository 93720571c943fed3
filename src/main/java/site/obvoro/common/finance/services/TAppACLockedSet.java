package site.obvoro.common.finance.services;

import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/**
 * The closed periods (aclockedset, a row per month): BusLocked_ (business closed), FinLocked_
 * (financial closed), GaccLocked_ (general ledger closed), and Updated_ = whether the month's
 * documents changed after its vouchers were last made (a confirmed document sets it, a month with
 * every document passed to vouchers clears it).
 */
@Component
@Scope("prototype")
public class TAppACLockedSet extends CustomService {
    private static final String[] LOCKS = { "BusLocked_", "FinLocked_", "GaccLocked_" };

    /** Whether the month has column (BusLocked_, FinLocked_ or GaccLocked_) set. */
    public static boolean flag(IHandle handle, String column, String ym) {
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

    /** Refuses work in a month whose general ledger is closed; false (not closed) when it passes. */
    public static boolean checkGeneralLedgerColse(IHandle handle, String ym) throws DataValidateException {
        DataValidateException.stopRun("单据所在期间或期别已关闭，不允许此操作！", flag(handle, "GaccLocked_", ym));
        return false;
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
        return FinanceDb.number(handle, "select count(*) from aclockedset where CorpNo_=? and YM_=? and Updated_=1",
                handle.getCorpNo(), ym.replace("-", "")) > 0;
    }

    /** Service: every month YMFrom..YMTo (yyyyMM) with its BusLocked_, FinLocked_ and GaccLocked_ (open when it has no row). */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String from = headIn.getString("YMFrom"), to = headIn.getString("YMTo");
        DataValidateException.stopRun("年月格式必须为yyyyMM！", !from.matches("\\d{6}") || !to.matches("\\d{6}"));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from aclockedset");
        query.addWhere().eq("CorpNo_", getCorpNo()).between("YM_", from, to).build();
        query.openReadonly();
        for (String ym = from; ym.compareTo(to) <= 0; ym = new Datetime(ym).inc(Datetime.DateType.Month, 1).getYearMonth()) {
            boolean found = query.locate("YM_", ym);
            dataOut().append().setValue("YM_", ym);
            for (String field : LOCKS)
                dataOut().setValue(field, found && query.getBoolean(field));
        }
        return true;
    }

    /** Service: closes (Locked_ true) or opens the month YM_ for Field_ (BusLocked_, FinLocked_ or GaccLocked_). */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_"), field = headIn.getString("Field_");
        DataValidateException.stopRun("年月格式必须为yyyyMM！", !ym.matches("\\d{6}"));
        DataValidateException.stopRun("错误的关帐类别：" + field, !Arrays.asList(LOCKS).contains(field));
        boolean locked = headIn.getBoolean("Locked_");
        if (FinanceDb.execute(this, "update aclockedset set " + field + "=? where CorpNo_=? and YM_=?", locked, getCorpNo(), ym) == 0)
            FinanceDb.execute(this, "insert into aclockedset (CorpNo_,YM_," + field + ") values (?,?,?)", getCorpNo(), ym, locked);
        return true;
    }

    /** Service: the last month whose finance is closed (YM_, "" for none). */
    public boolean getAcLockedYM() {
        String ym = FinanceDb.string(this, "select max(YM_) from aclockedset where CorpNo_=? and FinLocked_=1", getCorpNo());
        dataOut().head().setValue("YM_", ym == null ? "" : ym);
        dataOut().append().setValue("YM_", ym == null ? "" : ym);
        return true;
    }
}
