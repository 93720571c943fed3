/*
 * A queue message carrying a date range, an array of tb_ values (tbs) and a TBType. The full
 * constructor fills all four fields, and the getters hand them back unchanged.
 */
package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.queue.CustomMessageData;
import site.obvoro.common.core.TBType;

/** The message of a history carry: the document types and dates whose voucher sources are made again. */
public class HistoryTBCarryEntity extends CustomMessageData {
    private FastDate dateFrom;
    private FastDate dateTo;
    private String[] tbs;
    private TBType tbType;

    public HistoryTBCarryEntity() {
    }

    /**
     * The tbs array is stored and later returned as the same array, so any change a caller makes
     * to it afterwards shows in the message.
     */
    public HistoryTBCarryEntity(FastDate dateFrom, FastDate dateTo, String[] tbs, TBType tbType) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.tbs = tbs;
        this.tbType = tbType;
    }

    public FastDate getDateFrom() {
        return dateFrom;
    }

    public FastDate getDateTo() {
        return dateTo;
    }

    public String[] getTbs() {
        return tbs;
    }

    public TBType getTbType() {
        return tbType;
    }
}
