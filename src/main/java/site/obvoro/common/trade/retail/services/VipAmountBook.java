/*
 * Adds each VipAmountData to its row in vipamount, keyed by corporation, month, card number and
 * currency, creating the row when none exists.
 */
package site.obvoro.common.trade.retail.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.core.VipAmountData;

/**
 * The monthly book of member-card receivables (table vipamount, one row per corporation, month,
 * card and currency): each VipAmountData adds its amounts to the row of its month, and its
 * change of the balance to EndAmount_.
 */
public class VipAmountBook implements UpdateManager.Book {
    /**
     * Each listed column grows by the data's amount for it.
     */
    private static final String[] COLUMNS = { "AddAmount_", "BackAmount_", "AdjAmount_", "BillAmount_", "TaxAmount_",
            "IVAmount_", "AddCrCpAmount_", "BackCrCpAmount_", "ActualAmount_" };

    @Override
    public boolean accept(UpdateManager.BookData data) {
        return data instanceof VipAmountData;
    }

    @Override
    public void update(IHandle handle, String bookMonth, String initMonth, UpdateManager.BookData bookData) {
        VipAmountData data = (VipAmountData) bookData;
        // The row's month comes from the data, given the month being booked.
        String ym = data.month(bookMonth);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "vipamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("CardNo_", data.getCardNo())
                .eq("Currency_", data.getCurrency()).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("YM_", ym);
            query.setValue("CardNo_", data.getCardNo());
            query.setValue("Currency_", data.getCurrency());
        } else
            query.edit();
        // The customer code is overwritten by the latest data written to the row.
        query.setValue("CusCode_", data.getCusCode());
        for (String column : COLUMNS)
            query.setValue(column, query.getDouble(column) + data.amount(column));
        // Balance change is added, adjusted, less returned, less actual: 100 + 5 − 20 − 30 adds 55
        // to EndAmount_.
        query.setValue("EndAmount_", query.getDouble("EndAmount_") + data.amount("AddAmount_")
                + data.amount("AdjAmount_") - data.amount("BackAmount_") - data.amount("ActualAmount_"));
        query.post();
    }
}
