// Replacement for the outside framework's cn.cerc.mis.core.SegmentQuery: keeps the date range of a query within a
// number of days.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

public class SegmentQuery {
    private final CustomService owner;

    public SegmentQuery(CustomService owner) {
        this.owner = owner;
    }

    /** Refuses a query whose range (the fields from and to of the input head) covers more than the given days. */
    public void enable(String fromField, String toField, int days) throws DataValidateException {
        DataRow head = owner.dataIn().head();
        FastDate from = head.getFastDate(fromField);
        FastDate to = head.getFastDate(toField);
        long span = from.isEmpty() || to.isEmpty() ? 0 : to.subtract(Datetime.DateType.Day, from);
        DataValidateException.stopRun(String.format("查询的日期范围不允许超过 %d 天，请缩小范围后再查询！", days), span > days);
    }
}
