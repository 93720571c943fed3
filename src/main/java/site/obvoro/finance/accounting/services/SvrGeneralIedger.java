package site.obvoro.finance.accounting.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.finance.FinanceDb;

/**
 * 科目总分类账: for each account of a code range (or of the accounts a profit statement row adds up), the
 * opening balance, the month's debits and credits and the year's, from the account book (AC_Amount2) that
 * confirmed vouchers post to; with IsPosting the vouchers not yet confirmed count too.
 */
@Component
public class SvrGeneralIedger implements IService {
    /** Positions in the figures of an account: opening, month debit/credit, closing, year debit/credit. */
    static final int INIT = 0, DR = 1, CR = 2, END = 3, YDR = 4, YCR = 5;

    /**
     * Three rows per shown account: 期初余额, 本期合计 and 本年累计, each with its balance and direction.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_").replace("-", "");
        DataValidateException.stopRun("查询年月不允许为空！", ym.isEmpty());
        DataValidateException.stopRun("查询年月格式不正确：" + ym, !ym.matches("\\d{6}"));
        List<Map<String, Object>> accounts;
        // With classState "1" and RowNo_, the accounts are those the profit statement row names,
        // in formula order. A code not in the chart gives no row.
        if ("1".equals(headIn.getString("classState")) && headIn.hasValue("RowNo_")) {
            List<String> codes = new ArrayList<>();
            rowAccounts(handle, headIn.getString("RowNo_"), codes, 0);
            accounts = new ArrayList<>();
            for (String code : codes)
                accounts.addAll(FinanceDb.query(handle, "select Code_,Name_,DrCr_ from acctype2 where CorpNo_=? and Code_=?",
                        handle.getCorpNo(), code));
        } else
            accounts = accounts(handle, headIn.getString("StartCode_"), headIn.getString("EndCode_"));
        // rows comes from the confirmed book. unconfirmed stays empty unless IsPosting is set.
        Map<String, double[]> rows = amounts(handle, ym), unconfirmed = new HashMap<>();
        if (headIn.getBoolean("IsPosting"))
            addUnconfirmed(handle, ym, unconfirmed);
        DataSet dataOut = new DataSet();
        int it = 0;
        int month = Integer.parseInt(ym.substring(4));
        for (var acc : accounts) {
            String code = (String) acc.get("Code_");
            // DrCr_ true marks a credit account, whose balances the book keeps in the credit
            // direction.
            boolean credit = bool(acc.get("DrCr_"));
            double[] sum = sum(rows, code), more = sum(unconfirmed, code);
            for (int i = 0; i < sum.length; i++) // unconfirmed balances are debit - credit
                sum[i] += (i == INIT || i == END) && credit ? -more[i] : more[i];
            // An account whose figures all round to zero cents is left out.
            if (isZero(sum))
                continue;
            // It_, Code_ and Name_ go only on the first of the account's three rows.
            dataOut.append().setValue("It_", ++it).setValue("Code_", code).setValue("Name_", acc.get("Name_"));
            dataOut.setValue("YM_", month).setValue("Desc_", "期初余额");
            side(dataOut, credit, sum[INIT]);
            dataOut.append().setValue("YM_", month).setValue("Desc_", "本期合计").setValue("DrAmount_", round(sum[DR]))
                    .setValue("CrAmount_", round(sum[CR]));
            side(dataOut, credit, sum[END]);
            // 本年累计 repeats the closing balance of 本期合计 with the year's debits and credits.
            dataOut.append().setValue("YM_", month).setValue("Desc_", "本年累计").setValue("DrAmount_", round(sum[YDR]))
                    .setValue("CrAmount_", round(sum[YCR]));
            side(dataOut, credit, sum[END]);
        }
        dataOut.head().setValue("CorpName_", new ReportOptions(handle).getCorpName()).setValue("YM_", ym);
        return dataOut.setState(1);
    }

    /** The accounts named by ac(code) in the formula of a profit statement row, following row(#n). */
    private static void rowAccounts(IHandle handle, String rowNo, List<String> codes, int depth) {
        String formula = FinanceDb.string(handle, "select Formula_ from t_profit_statement where CorpNo_=? and RowNo_=?",
                handle.getCorpNo(), rowNo);
        // A missing row ends the walk. So does a depth over 20, which stops rows that refer back
        // to each other.
        if (formula == null || depth > 20)
            return;
        // Each code is kept once even when several rows name it.
        Matcher m = Pattern.compile("ac\\((\\w+)\\)|row\\(#(\\d+)\\)").matcher(formula);
        while (m.find()) {
            if (m.group(1) != null && !codes.contains(m.group(1)))
                codes.add(m.group(1));
            else if (m.group(2) != null)
                rowAccounts(handle, m.group(2), codes, depth + 1);
        }
    }

    /** The accounts of a code range (an empty end = no end; an end takes its sub-accounts along). */
    static List<Map<String, Object>> accounts(IHandle handle, String startCode, String endCode) {
        // Codes compare as strings: the start is inclusive, and the end also takes codes beginning
        // with it. Example: end 6602 includes 660201.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo()));
        StringBuilder sql = new StringBuilder("select Code_,Name_,DrCr_ from acctype2 where CorpNo_=?");
        if (!Utils.isEmpty(startCode)) {
            sql.append(" and Code_>=?");
            params.add(startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            sql.append(" and (Code_<=? or Code_ like ?)");
            params.add(endCode);
            params.add(endCode + "%");
        }
        return FinanceDb.query(handle, sql + " order by Code_", params.toArray());
    }

    /** The figures of each posted account (AC_Amount2) for a month, from its last row up to that month. */
    static Map<String, double[]> amounts(IHandle handle, String ym) {
        return amounts(FinanceDb.query(handle, "select AccCode_ as k,YM_ as ym,InitAmount_ as i,DrAmount_ as d,CrAmount_ as c,"
                + "EndAmount_ as e from AC_Amount2 where CorpNo_=? and YM_<=? order by YM_", handle.getCorpNo(), ym), ym);
    }

    /** Rows k (key), ym, i, d, c, e in month order, folded into the figures of ym per key. */
    static Map<String, double[]> amounts(List<Map<String, Object>> rows, String ym) {
        // Keys keep the order first met, so results follow the month order of the rows.
        Map<String, double[]> result = new LinkedHashMap<>();
        for (var row : rows) {
            double[] figures = result.computeIfAbsent((String) row.get("k"), k -> new double[6]);
            String rowYm = (String) row.get("ym");
            // Rows must come in month order, since later rows overwrite. The ym row gives the
            // opening and the month's movement; an earlier row only gives its closing as the
            // opening.
            if (rowYm.equals(ym)) {
                figures[INIT] = num(row.get("i"));
                figures[DR] = num(row.get("d"));
                figures[CR] = num(row.get("c"));
            } else
                figures[INIT] = num(row.get("e"));
            // Example: rows 202401 (e 100) and 202403 (i 100, d 30, c 10, e 120). For ym 202403
            // the figures are 100, 30, 10, 120. For 202404 they are 120, 0, 0, 120.
            figures[END] = num(row.get("e"));
            // Only rows of the same year add to the year debits and credits.
            if (rowYm.startsWith(ym.substring(0, 4))) {
                figures[YDR] += num(row.get("d"));
                figures[YCR] += num(row.get("c"));
            }
        }
        return result;
    }

    /** The figures of the lines of vouchers not yet confirmed, dated up to the end of the month, per account. */
    private static void addUnconfirmed(IHandle handle, String ym, Map<String, double[]> leaves) {
        // Lines of vouchers not yet confirmed (未生效), up to and including ym, summed per account
        // and month.
        for (var row : FinanceDb.query(handle, "select b.AccCode_ as k,date_format(h.TBDate_,'%Y%m') as ym,sum(b.DrAmount_) as d,"
                + "sum(b.CrAmount_) as c from AC_TranH h inner join AC_TranB b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " and h.It_=b.PIt_ where h.CorpNo_=? and h.Status_=? and date_format(h.TBDate_,'%Y%m')<=?"
                + " group by b.AccCode_,date_format(h.TBDate_,'%Y%m')", handle.getCorpNo(), TBStatusEnum.未生效.ordinal(), ym)) {
            double[] figures = leaves.computeIfAbsent((String) row.get("k"), k -> new double[6]);
            double d = num(row.get("d")), c = num(row.get("c"));
            // The lines of ym count as the month's movement, and earlier lines go into the
            // opening. All of them go into the closing as debit minus credit.
            if (ym.equals(row.get("ym"))) {
                figures[DR] += d;
                figures[CR] += c;
            } else
                figures[INIT] += d - c;
            figures[END] += d - c;
            if (((String) row.get("ym")).startsWith(ym.substring(0, 4))) {
                figures[YDR] += d;
                figures[YCR] += c;
            }
        }
    }

    /**
     * The figures of an account: its own row when the book keeps one, else the sum of the rows of the codes that
     * begin with its code (the lines of vouchers not yet confirmed, kept by the account they name).
     */
    static double[] sum(Map<String, double[]> rows, String code) {
        // If the book keeps a row for code, only that row counts; otherwise all keys starting with
        // code are summed. Example: 1002 without a row sums 100201 and 100202.
        double[] sum = new double[6];
        for (var item : rows.entrySet())
            if (rows.containsKey(code) ? item.getKey().equals(code) : item.getKey().startsWith(code))
                for (int i = 0; i < sum.length; i++)
                    sum[i] += item.getValue()[i];
        return sum;
    }

    /**
     * 0.005 is the smallest value that rounding to cents does not show as 0.00.
     */
    static boolean isZero(double[] values) {
        for (double value : values)
            if (Math.abs(value) >= 0.005)
                return false;
        return true;
    }

    /** A balance kept in the account's own direction (as AC_Amount2 holds it): Amount_ and DrCr_ (借/贷, 平 when nil). */
    static void side(DataSet dataSet, boolean credit, double balance) {
        // The direction is 平 whenever the amount rounds to zero cents.
        double amount = round(balance);
        dataSet.setValue("DrCr_", amount == 0 ? "平" : credit ? "贷" : "借").setValue("Amount_", amount);
    }

    static double round(double value) {
        // Adding 0.0 turns a rounded -0.0 into 0.0, so a nil amount never shows as negative.
        return Utils.roundTo(value, -2) + 0.0;
    }

    static double num(Object value) {
        // null or a non-numeric value reads as 0.
        return value instanceof Number n ? n.doubleValue() : 0;
    }

    static boolean bool(Object value) {
        // DrCr_ may arrive as a number, a Boolean or text; as text, only "1" is true.
        return value instanceof Number n ? n.intValue() != 0 : value instanceof Boolean b ? b : "1".equals(String.valueOf(value));
    }
}
