/*
 * Points the TTodayBase detail query at BE documents in TranB2H and matches them by CusCode_; it
 * keeps the base's default object kind 客户, so rows join cusinfo.
 */
package site.obvoro.common.finance.core.today;

/** 当日明细: 零售出货 (BE in TranB2H). */
public class TTodayBE extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "BE" };
    }

    @Override
    protected String table() {
        return "TranB2H";
    }

    @Override
    protected String objField() {
        return "CusCode_";
    }

}
