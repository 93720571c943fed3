/*
 * Builds or extends the monthly depreciation plan for each listed asset number of the handle's
 * corporation, reading the ware_info card and its class through FinanceDb. Both run methods walk
 * the list in order: they skip unknown numbers, create or refresh the total row, and append only
 * the months not yet planned. reCreate() first deletes the unposted rows and then calls run(), so
 * those months are rebuilt from current card values.
 */
package site.obvoro.common.finance.pa.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.finance.FinanceDb;

/**
 * Makes the straight-line depreciation schedule of fixed assets: one ware_share_total row per asset
 * (Amount_ = original value less net salvage, Month_ = service life in months, ShareMonth_/CountAmount_
 * = months and amount already taken) and a ware_share_detail row (Status_ 0) for each month still to
 * take, from StartShare_ = the month after InDate_; the amount left is spread evenly, the last month
 * takes the rounding rest. SvrShareDetailFinish posts the months one by one.
 */
public class CreateShareRecord {
    private final IHandle handle;
    private final List<String> assetNos;

    /**
     * Keeps the given list itself, not a copy. A number listed twice does no harm: the second pass
     * finds every month already planned and skips.
     */
    public CreateShareRecord(IHandle handle, List<String> assetNos) {
        this.handle = handle;
        this.assetNos = assetNos;
    }

    public void run() {
        run(null, null, null);
    }

    /** As run(), with the credit, debit and fixed asset accounts of the rows (null: those of the card or its class). */
    public void run(String crAccCode, String drAccCode, String faAccCode) {
        String corp = handle.getCorpNo();
        for (String assetNo : assetNos) {
            // StartYM is the yyyyMM of the month after InDate_, so a December InDate_ starts the
            // plan in January of the next year. Class accounts come back as ClassCr, ClassDr and
            // ClassFA.
            var cards = FinanceDb.query(handle, "select wi.*,wc.CrAccCode_ as ClassCr,wc.DrAccCode_ as ClassDr,"
                    + "wc.FAAccCode_ as ClassFA,date_format(date_add(wi.InDate_,interval 1 month),'%Y%m') as StartYM from ware_info wi left join ware_class wc on wc.CorpNo_=wi.CorpNo_ "
                    + "and wc.ClassCode_=wi.ClassCode_ where wi.CorpNo_=? and wi.AssetNo_=?", corp, assetNo);
            // An unknown asset number is skipped with no total row and no error.
            if (cards.isEmpty())
                continue;
            var card = cards.get(0);
            // number() turns null or non-numeric values into 0, so a card with no life gets months
            // <= 0 below and nothing is planned.
            int life = number(card.get("TotalDeprecationMonth_")).intValue();
            int doneMonths = number(card.get("DeprecationMonth_")).intValue();
            double doneAmount = number(card.get("OriginalDeprecationAmount_")).doubleValue()
                    + number(card.get("DeprecationAmount_")).doubleValue();
            double amount = number(card.get("OriginalValue_")).doubleValue() - number(card.get("NetSalvage_")).doubleValue();
            String start = String.valueOf(card.get("StartYM"));
            Object uid = FinanceDb.value(handle, "select UID_ from ware_share_total where CorpNo_=? and AssetNo_=?", corp, assetNo);
            // A new total row takes ShareMonth_ and CountAmount_ from the card and is read back
            // for its generated UID_. An existing row only gets Amount_ and Month_ refreshed.
            if (uid == null) {
                FinanceDb.execute(handle, "insert into ware_share_total (CorpNo_,WareCode_,AssetNo_,Amount_,Month_,ShareMonth_,"
                        + "CountAmount_,StartShare_,BuyDate_,Finish_) values (?,?,?,?,?,?,?,?,?,0)", corp, card.get("WareCode_"),
                        assetNo, amount, life, doneMonths, doneAmount, start, card.get("InDate_"));
                uid = FinanceDb.value(handle, "select UID_ from ware_share_total where CorpNo_=? and AssetNo_=?", corp, assetNo);
            } else
                FinanceDb.execute(handle, "update ware_share_total set Amount_=?,Month_=? where UID_=?", amount, life, uid);
            int planned = (int) FinanceDb.number(handle, "select count(*) from ware_share_detail where CorpNo_=? and AssetNo_=?"
                    + " and Status_=0", corp, assetNo);
            // Example: a life of 60, 12 months taken and 0 unposted rows give 48 months. With an
            // amount of 9600 and 1920 taken, rest is 7680.
            int months = life - doneMonths - planned;
            double rest = amount - doneAmount - FinanceDb.number(handle, "select sum(Amount_) from ware_share_detail"
                    + " where CorpNo_=? and AssetNo_=? and Status_=0", corp, assetNo);
            if (months <= 0 || rest <= 0)
                continue;
            // Taken over rows of every status, so new months follow the latest row, posted or not.
            // yyyyMM text sorts in month order.
            String last = FinanceDb.string(handle, "select max(YearMonth_) from ware_share_detail where CorpNo_=? and AssetNo_=?",
                    corp, assetNo);
            String first = last == null ? start : last;
            Datetime month = new Datetime(first.substring(0, 4) + "-" + first.substring(4, 6) + "-01")
                    .inc(Datetime.DateType.Month, last == null ? 0 : 1);
            // Rounded to cents: 7680/48 gives 160.00 each. For 1000 over 3 months, the rows are
            // 333.33, 333.33 and a last month of 1000 - 666.66 = 333.34.
            double each = BigDecimal.valueOf(rest / months).setScale(2, RoundingMode.HALF_UP).doubleValue();
            for (int i = 0; i < months; i++, month = month.inc(Datetime.DateType.Month, 1)) {
                double value = i == months - 1 ? BigDecimal.valueOf(rest - each * (months - 1)).setScale(2, RoundingMode.HALF_UP)
                        .doubleValue() : each;
                FinanceDb.execute(handle, "insert into ware_share_detail (CorpNo_,WareCode_,AssetNo_,YearMonth_,Amount_,DeptCode_,"
                        + "ClassCode_,CrAccCode_,DrAccCode_,FAAccCode_,STuid_,Status_) values (?,?,?,?,?,?,?,?,?,?,?,0)", corp,
                        card.get("WareCode_"), assetNo, month.getYearMonth(), value, card.get("DeptCode_"), card.get("ClassCode_"),
                        account(crAccCode, card, "CrAccCode_", "ClassCr"), account(drAccCode, card, "DrAccCode_", "ClassDr"),
                        account(faAccCode, card, "FAAccCode_", "ClassFA"), String.valueOf(uid));
            }
        }
    }

    /**
     * Order of choice: a non-empty argument, then a non-empty card account, then the class account
     * as it is, else "".
     */
    private static String account(String given, java.util.Map<String, Object> card, String own, String ofClass) {
        if (given != null && !given.isEmpty())
            return given;
        Object value = card.get(own) != null && !card.get(own).toString().isEmpty() ? card.get(own) : card.get(ofClass);
        return value == null ? "" : value.toString();
    }

    /** Drops the months not yet finished and makes them again from the card as it is now. */
    public void reCreate() {
        // Only Status_ 0 rows are deleted, so run() resumes after the last posted month and counts
        // no planned rows.
        for (String assetNo : assetNos)
            FinanceDb.execute(handle, "delete from ware_share_detail where CorpNo_=? and AssetNo_=? and Status_=0",
                    handle.getCorpNo(), assetNo);
        // Calls run() without accounts, so rebuilt rows take card or class accounts even if an
        // earlier run(...) passed others.
        run();
    }

    private static Number number(Object value) {
        return value instanceof Number num ? num : 0;
    }
}
