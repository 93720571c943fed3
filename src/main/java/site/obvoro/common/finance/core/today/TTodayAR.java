/*
 * Overrides only the value field, OriAmount_, and leaves the object field, sign and object type to
 * TTodayBase.
 */
package site.obvoro.common.finance.core.today;

/** 当日明细: 收入登记 (AR in ARCashH). */
public class TTodayAR extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "AR" };
    }

    @Override
    protected String table() {
        return "ARCashH";
    }

    @Override
    protected String valueField() {
        return "OriAmount_";
    }

}
