/*
 * Reports balances per cash flow item and account from ac_accounting_amount_cash, and lists the
 * voucher lines behind one pair. Both public methods validate the month through ym(). search folds
 * the month rows with SvrGeneralIedger.amounts and sums each account with SvrGeneralIedger.sum,
 * then adds a 合计 row. queryDetails reads AC_TranH/AC_TranB directly and keeps a running balance.
 */
package site.obvoro.finance.accounting.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceDb;

/**
 * 现金流量科目余额表: the balances of the accounts by cash flow item of a month, from the book that confirmed
 * voucher lines with a cash flow item post to (ac_accounting_amount_cash), and the voucher lines behind one.
 */
@Component
public class SvrCashBookAll implements IService {

    /**
     * Rows of cash flow item (cash_code_, name_) and account (acc_code_, acc_name_, children_): the first-level
     * accounts (level_) or the sub-accounts of root_code_, each summing its posted sub-accounts; last a 合计 row.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // ym() accepts yyyy-MM or yyyyMM and returns six digits.
        String ym = ym(headIn);
        String cashCode = headIn.getString("code_"), root = headIn.getString("root_code_");
        List<Map<String, Object>> accounts;
        // With root_code_, the accounts are its direct children (PCode_); a leaf root has none, so
        // the root itself is shown; a code with neither stops the call.
        if (!Utils.isEmpty(root)) {
            accounts = FinanceDb.query(handle, "select Code_,Name_,DrCr_,Children_ from acctype2 where CorpNo_=? and PCode_=?"
                    + " order by Code_", handle.getCorpNo(), root);
            if (accounts.isEmpty())
                accounts = FinanceDb.query(handle, "select Code_,Name_,DrCr_,Children_ from acctype2 where CorpNo_=? and Code_=?",
                        handle.getCorpNo(), root);
            DataValidateException.stopRun("会计科目不存在：" + root, accounts.isEmpty());
        } else
            accounts = FinanceDb.query(handle, "select Code_,Name_,DrCr_,Children_ from acctype2 where CorpNo_=? and Level_=0"
                    + " order by Code_", handle.getCorpNo());
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), ym));
        // The key joins cash item and account as "cash|acc", so each pair is folded on its own;
        // rows before ym supply the opening from their closing amount.
        String sql = "select concat(a.code_,'|',a.acc_code_) as k,a.ym_ as ym,a.init_amount_ as i,a.dr_amount_ as d,a.cr_amount_ as c,"
                + "a.end_amount_ as e,a.code_,a.acc_code_,f.Name_ as name_ from ac_accounting_amount_cash a left join t_cash_flow f"
                + " on f.CorpNo_=a.corp_no_ and f.Code_=a.code_ where a.corp_no_=? and a.ym_<=?";
        if (!Utils.isEmpty(cashCode)) {
            sql += " and a.code_=?";
            params.add(cashCode);
        }
        // The order by a.code_ matters, because the loop below uses last to handle each cash item
        // once, which only works while equal codes are adjacent.
        List<Map<String, Object>> rows = FinanceDb.query(handle, sql + " order by a.code_,a.ym_", params.toArray());
        Map<String, double[]> amounts = SvrGeneralIedger.amounts(rows, ym);
        DataSet dataOut = new DataSet();
        double[] total = new double[6];
        String last = null;
        // For example, rows with codes A, A, B are handled as A then B; the name comes from the
        // first row of each item.
        for (var row : rows) {
            String code = (String) row.get("code_");
            if (code.equals(last))
                continue;
            last = code;
            for (var acc : accounts) {
                String accCode = (String) acc.get("Code_");
                // If the key "A|1001" itself is kept, only it counts; otherwise every key starting
                // with it, such as "A|100101", is added up.
                double[] sum = SvrGeneralIedger.sum(amounts, code + "|" + accCode);
                // A pair is skipped when all six figures are below 0.005 in size.
                if (SvrGeneralIedger.isZero(sum))
                    continue;
                // Credit-direction accounts (DrCr_ set) get -1, which put applies to the opening
                // and closing only; debits and credits stay as stored.
                int sign = SvrGeneralIedger.bool(acc.get("DrCr_")) ? -1 : 1;
                dataOut.append().setValue("cash_code_", code).setValue("name_", row.get("name_"))
                        .setValue("acc_code_", accCode).setValue("acc_name_", acc.get("Name_"))
                        .setValue("children_", acc.get("Children_"));
                put(dataOut, sum, sign);
                // Openings and closings enter the total already signed. For example, a debit
                // account opening 100 and a credit account stored as -40 (shown 40) total 140.
                for (int i = 0; i < total.length; i++)
                    total[i] += sum[i] * (i == SvrGeneralIedger.INIT || i == SvrGeneralIedger.END ? sign : 1);
            }
        }
        dataOut.append().setValue("name_", "合计");
        // The total is already signed, so it is written with sign 1.
        put(dataOut, total, 1);
        return dataOut.setState(1);
    }

    /**
     * Writes onto the current row, which is the one just appended.
     */
    private static void put(DataSet dataOut, double[] sum, int sign) {
        dataOut.setValue("init_amount_", SvrGeneralIedger.round(sign * sum[SvrGeneralIedger.INIT]))
                .setValue("dr_amount_", SvrGeneralIedger.round(sum[SvrGeneralIedger.DR]))
                .setValue("cr_amount_", SvrGeneralIedger.round(sum[SvrGeneralIedger.CR]))
                .setValue("end_amount_", SvrGeneralIedger.round(sign * sum[SvrGeneralIedger.END]));
    }

    /** The confirmed voucher lines of a month with the cash flow item cash_code_ on acc_code_ (and its sub-accounts). */
    public DataSet queryDetails(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = ym(headIn);
        String cashCode = headIn.getString("cash_code_"), accCode = headIn.getString("acc_code_");
        // acc_code_ may be empty: the pattern is then "%" and matches every account.
        DataValidateException.stopRun("现金流量代码不允许为空！", Utils.isEmpty(cashCode));
        DataSet dataOut = new DataSet();
        double balance = 0;
        for (var row : FinanceDb.query(handle, "select h.TBDate_,h.TBNo_,b.PIt_,if(b.Desc_='',h.Desc_,b.Desc_) as Desc_,b.AccCode_,"
                + "coalesce(a.Name_,b.Name_) as Name_,b.DrAmount_,b.CrAmount_ from AC_TranH h inner join AC_TranB b"
                + " on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_ left join acctype2 a on a.CorpNo_=b.CorpNo_"
                + " and a.Code_=b.AccCode_ where h.CorpNo_=? and h.Status_=? and date_format(h.TBDate_,'%Y%m')=?"
                + " and b.CashCode_=? and b.AccCode_ like ? order by h.TBDate_,h.TBNo_,b.It_", handle.getCorpNo(),
                TBStatusEnum.已生效.ordinal(), ym, cashCode, accCode + "%")) {
            double d = SvrGeneralIedger.num(row.get("DrAmount_")), c = SvrGeneralIedger.num(row.get("CrAmount_"));
            // The running balance is plain debit minus credit from 0, with no opening and no
            // account direction. For example, Dr 50 then Cr 20 gives 50, then 30.
            balance += d - c;
            // Only the first 10 characters of the date text are kept (yyyy-MM-dd).
            dataOut.append().setValue("tb_date_", String.valueOf(row.get("TBDate_")).substring(0, 10))
                    .setValue("tb_no_", row.get("TBNo_")).setValue("p_it_", row.get("PIt_")).setValue("desc_", row.get("Desc_"))
                    .setValue("acc_code_", row.get("AccCode_")).setValue("name_", row.get("Name_"))
                    .setValue("dr_amount_", SvrGeneralIedger.round(d)).setValue("cr_amount_", SvrGeneralIedger.round(c))
                    .setValue("amount_", SvrGeneralIedger.round(balance));
        }
        return dataOut.setState(1);
    }

    private static String ym(DataRow headIn) throws DataValidateException {
        // Dashes are removed, so yyyy-MM becomes yyyyMM; anything other than six digits is
        // rejected.
        String ym = headIn.getString("ym_").replace("-", "");
        DataValidateException.stopRun("查询年月不允许为空！", ym.isEmpty());
        DataValidateException.stopRun("查询年月格式不正确：" + ym, !ym.matches("\\d{6}"));
        return ym;
    }
}
