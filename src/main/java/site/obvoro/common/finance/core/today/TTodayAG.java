/*
 * Gives TTodayBase CusCode_ as the object field and sign -1, and keeps the base's object type and
 * value field.
 */
package site.obvoro.common.finance.core.today;

/** 当日明细: 出货退回 (AG in TranB2H). */
public class TTodayAG extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "AG" };
    }

    @Override
    protected String table() {
        return "TranB2H";
    }

    @Override
    protected String objField() {
        return "CusCode_";
    }

    @Override
    protected int sign() {
        return -1;
    }
}
