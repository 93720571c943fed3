package site.obvoro.finance.accounting.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceDb;

/**
 * 现金日记账 / 银行日记账: the confirmed voucher lines of a cash or bank account (and its sub-accounts, or one
 * object of them) in a date range, each with the balance after it, between the opening balance and the total.
 */
@Component
public class SvrCashBankJournal implements IService {

    /** The account Code_ and its sub-accounts: Code_, Name_. */
    public DataSet getAccType(IHandle handle, DataRow headIn) {
        // Code_ is a prefix: the account and every code starting with it. An empty Code_ lists the
        // whole chart.
        DataSet dataOut = new DataSet();
        for (var row : FinanceDb.query(handle, "select Code_,Name_ from acctype2 where CorpNo_=? and Code_ like ? order by Code_",
                handle.getCorpNo(), headIn.getString("Code_") + "%"))
            dataOut.append().setValue("Code_", row.get("Code_")).setValue("Name_", row.get("Name_"));
        return dataOut.setState(1);
    }

    /**
     * Needs StartYM_, EndYM_ and Code_. ObjCode_ is optional and narrows both the opening balance
     * and the lines to that object.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String start = headIn.getString("StartYM_"), end = headIn.getString("EndYM_");
        String code = headIn.getString("Code_"), objCode = headIn.getString("ObjCode_");
        DataValidateException.stopRun("日期范围不允许为空！", start.isEmpty() || end.isEmpty());
        DataValidateException.stopRun("会计科目不允许为空！", code.isEmpty());
        FastDate startDate = new FastDate(start), endDate = new FastDate(end);
        // Both ends of the range are whole dates and both are included.
        DataValidateException.stopRun("起始日期不能大于结束日期！", startDate.after(endDate));
        // balances run in the account's direction (as AC_Amount2 and the object book keep them).
        // An account not (yet) in the chart, as the cash root on a new book, has no lines: the rows read 0.
        int sign = SvrGeneralIedger.bool(FinanceDb.value(handle, "select DrCr_+0 from acctype2 where CorpNo_=? and Code_=?",
                handle.getCorpNo(), code)) ? -1 : 1;

        // The opening balance is the book's opening of the start month plus the lines of that
        // month before the start date. Example: a start on the 15th adds the lines of the 1st to
        // the 14th.
        String ym = startDate.getYearMonth();
        double balance;
        // With an object, its own amount rows are folded per account code. sum then takes the
        // account or its sub-accounts.
        if (Utils.isEmpty(objCode))
            balance = SvrGeneralIedger.sum(SvrGeneralIedger.amounts(handle, ym), code)[SvrGeneralIedger.INIT];
        else
            balance = SvrGeneralIedger.sum(SvrGeneralIedger.amounts(FinanceDb.query(handle, "select acc_code_ as k,"
                    + "ym_ as ym,init_amount_ as i,dr_amount_ as d,cr_amount_ as c,end_amount_ as e from ac_accounting_obj_amount"
                    + " where corp_no_=? and code_=? and ym_<=? order by ym_", handle.getCorpNo(), objCode, ym), ym), code)[SvrGeneralIedger.INIT];
        // the lines of the first month dated before the range
        for (var row : lines(handle, code, objCode, startDate.toMonthBof().toString(), startDate.toString(), "<"))
            balance += sign * (SvrGeneralIedger.num(row.get("DrAmount_")) - SvrGeneralIedger.num(row.get("CrAmount_")));

        // The first row is the opening balance, each line follows with its running balance, and
        // 本期合计 comes last.
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("TBDate_", startDate.toString()).setValue("Desc_", "期初余额");
        SvrGeneralIedger.side(dataOut, sign < 0, balance);
        double dr = 0, cr = 0;
        // "<=" keeps the end date. The opening used "<", so lines on the start date count only
        // here.
        for (var row : lines(handle, code, objCode, startDate.toString(), endDate.toString(), "<=")) {
            double d = SvrGeneralIedger.num(row.get("DrAmount_")), c = SvrGeneralIedger.num(row.get("CrAmount_"));
            // sign keeps the balance in the account's direction. On a credit account, a credit of
            // 100 raises the balance by 100.
            balance += sign * (d - c);
            dr += d;
            cr += c;
            // TBDate_ is read as text, and its first ten characters are the date without the time.
            dataOut.append().setValue("TBDate_", String.valueOf(row.get("TBDate_")).substring(0, 10))
                    .setValue("TBNo_", row.get("TBNo_")).setValue("Desc_", row.get("Desc_"))
                    .setValue("AccCode_", row.get("AccCode_")).setValue("Name_", row.get("Name_"))
                    .setValue("DrAmount_", SvrGeneralIedger.round(d)).setValue("CrAmount_", SvrGeneralIedger.round(c));
            SvrGeneralIedger.side(dataOut, sign < 0, balance);
        }
        // 本期合计 holds the unsigned debits and credits of the range and the closing balance.
        dataOut.append().setValue("TBDate_", endDate.toString()).setValue("Desc_", "本期合计")
                .setValue("DrAmount_", SvrGeneralIedger.round(dr)).setValue("CrAmount_", SvrGeneralIedger.round(cr));
        SvrGeneralIedger.side(dataOut, sign < 0, balance);
        return dataOut.setState(1);
    }

    /** Confirmed voucher lines of the account (and sub-accounts) dated from (inclusive) to `to` (op "<" or "<="). */
    private static List<Map<String, Object>> lines(IHandle handle, String code, String objCode, String from, String to, String op) {
        // The parameters follow the placeholders in order; the optional ObjCode_ goes last to
        // match the clause appended after them.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), TBStatusEnum.已生效.ordinal(), code + "%", from, to));
        String sql = "select h.TBDate_,h.TBNo_,if(b.Desc_='',h.Desc_,b.Desc_) as Desc_,b.AccCode_,coalesce(a.Name_,b.Name_) as Name_,"
                + "b.DrAmount_,b.CrAmount_ from AC_TranH h inner join AC_TranB b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " and h.It_=b.PIt_ left join acctype2 a on a.CorpNo_=b.CorpNo_ and a.Code_=b.AccCode_"
                + " where h.CorpNo_=? and h.Status_=? and b.AccCode_ like ? and date(h.TBDate_)>=? and date(h.TBDate_)" + op + "?";
        // op is concatenated into the SQL, and callers here pass only "<" or "<=".
        if (!Utils.isEmpty(objCode)) {
            sql += " and b.ObjCode_=?";
            params.add(objCode);
        }
        return FinanceDb.query(handle, sql + " order by h.TBDate_,h.TBNo_,b.It_", params.toArray());
    }
}
