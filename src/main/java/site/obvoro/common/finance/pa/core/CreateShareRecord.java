package site.obvoro.common.finance.pa.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.finance.FinanceDb;

/**
 * Makes the depreciation schedule of fixed assets (ware_share_detail, a row per asset and month):
 * the value (ware_info.Amount_) less the salvage value, spread evenly over DeprecationMonth_
 * months from StartShare_ (or the month after InDate_); the last month takes the rounding rest.
 */
public class CreateShareRecord {
    private final IHandle handle;
    private final List<String> assetNos;

    public CreateShareRecord(IHandle handle, List<String> assetNos) {
        this.handle = handle;
        this.assetNos = assetNos;
    }

    public void run() {
        run(null, null, null);
    }

    /** As run(), with the credit, debit and fixed asset accounts of the rows (null: those of the card). */
    public void run(String crAccCode, String drAccCode, String faAccCode) {
        for (String assetNo : assetNos) {
            var cards = FinanceDb.query(handle, "select * from ware_info where CorpNo_=? and AssetNo_=?", handle.getCorpNo(), assetNo);
            if (cards.isEmpty())
                continue;
            var card = cards.get(0);
            double done = FinanceDb.number(handle, "select sum(Amount_) from ware_share_detail where CorpNo_=? and AssetNo_=?",
                    handle.getCorpNo(), assetNo);
            int doneMonths = (int) FinanceDb.number(handle, "select count(*) from ware_share_detail where CorpNo_=? and AssetNo_=?",
                    handle.getCorpNo(), assetNo);
            int months = number(card.get("DeprecationMonth_")).intValue() - doneMonths;
            double rest = number(card.get("Amount_")).doubleValue() - number(card.get("SalvageValue_")).doubleValue() - done;
            if (months <= 0 || rest <= 0)
                continue;
            String start = card.get("StartShare_") != null && !card.get("StartShare_").toString().isEmpty()
                    ? card.get("StartShare_").toString()
                    : new Datetime(String.valueOf(card.get("InDate_"))).inc(Datetime.DateType.Month, 1).getYearMonth();
            Datetime month = new Datetime(start.substring(0, 4) + "-" + start.substring(4, 6) + "-01")
                    .inc(Datetime.DateType.Month, doneMonths);
            double each = BigDecimal.valueOf(rest / months).setScale(2, RoundingMode.HALF_UP).doubleValue();
            for (int i = 0; i < months; i++, month = month.inc(Datetime.DateType.Month, 1)) {
                double amount = i == months - 1 ? BigDecimal.valueOf(rest - each * (months - 1)).setScale(2, RoundingMode.HALF_UP)
                        .doubleValue() : each;
                FinanceDb.execute(handle, "insert into ware_share_detail (CorpNo_,AssetNo_,YearMonth_,Amount_,DeptCode_,ClassCode_,"
                        + "CrAccCode_,DrAccCode_,FAAccCode_,Status_,Finish_) values (?,?,?,?,?,?,?,?,?,0,0)", handle.getCorpNo(),
                        assetNo, month.getYearMonth(), amount, card.get("DeptCode_"), card.get("ClassCode_"),
                        crAccCode != null ? crAccCode : card.get("CrAccCode_"), drAccCode != null ? drAccCode : card.get("DrAccCode_"),
                        faAccCode != null ? faAccCode : card.get("FAAccCode_"));
            }
        }
    }

    /** Drops the months not yet finished and makes them again from the card as it is now. */
    public void reCreate() {
        for (String assetNo : assetNos)
            FinanceDb.execute(handle, "delete from ware_share_detail where CorpNo_=? and AssetNo_=? and Finish_=0",
                    handle.getCorpNo(), assetNo);
        run();
    }

    private static Number number(Object value) {
        return value instanceof Number num ? num : 0;
    }
}
