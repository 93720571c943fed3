/*
 * Sets CusCode_ as the object field and keeps the base's sign and object type, where TTodayAG sets
 * -1 for TranB2H.
 */
package site.obvoro.common.finance.core.today;

/** 当日明细: 销售出货 (BC in TranB1H). */
public class TTodayBC extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "BC" };
    }

    @Override
    protected String table() {
        return "TranB1H";
    }

    @Override
    protected String objField() {
        return "CusCode_";
    }

}
