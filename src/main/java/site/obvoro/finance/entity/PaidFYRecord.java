package site.obvoro.finance.entity;

import cn.cerc.db.core.DataRow;

/** One row (head or body) of a payment/expense document, as PaidRecord hands it out. */
public class PaidFYRecord {
    private final DataRow row = new DataRow();

    /** Takes the values of a row of the document's data set. */
    public PaidFYRecord init(DataRow source) {
        // Returns this, so a record can be made and filled in one expression.
        row.copyValues(source);
        return this;
    }
}
