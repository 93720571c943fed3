package site.obvoro.common.finance.core.today;

import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/**
 * 当日明细: fees and adjustments (FY, RA, RB, PA, PB in APDeptH), one type at a time; DeptCode_ holds the department of a
 * fee, the customer of RA/RB and the supplier of PA/PB.
 */
public class TTodayFY extends TTodayBase {
    /**
     * tbs(), sign() and objType() all read this, so setTb must come before getDetail. The type is
     * FY when never set.
     */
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
        // Fees lower the total: an FY amount of 300 shows as -300. RA, RB, PA and PB keep the
        // stored sign.
        return "FY".equals(tb) ? -1 : 1;
    }

    @Override
    protected String objField() {
        return "DeptCode_";
    }

    @Override
    protected ObjTypeEnum objType() {
        // Any type other than FY, PA or PB is taken as a customer, so its name comes from cusinfo.
        return "FY".equals(tb) ? ObjTypeEnum.部门 : "PA".equals(tb) || "PB".equals(tb) ? ObjTypeEnum.供应商 : ObjTypeEnum.客户;
    }
}
