package site.obvoro.common.finance.core.today;

/** 当日明细: fees and adjustments (FY, RA, RB, PA, PB in APDeptH), one type at a time. */
public class TTodayFY extends TTodayBase {
    private String tb = "FY";

    public void setTb(String tb) {
        this.tb = tb;
    }

    @Override
    protected String[] tbs() {
        return new String[] { tb };
    }

    @Override
    protected String table() {
        return "APDeptH";
    }

    @Override
    protected String valueField() {
        return "OriAmount_";
    }

    @Override
    protected int sign() {
        return "FY".equals(tb) ? -1 : 1;
    }
}
