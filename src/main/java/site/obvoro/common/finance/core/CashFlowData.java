/*
 * Carries one cash flow item's debit and credit for CashFlowBook, which reads DrAmount_ and
 * CrAmount_ and nets them by isDrCr. With 100 debit and 30 credit, an inflow item grows by 70 and
 * an outflow item by -70.
 */
package site.obvoro.common.finance.core;

import cn.cerc.db.core.Datetime;
import site.obvoro.common.finance.AmountData;

/** A movement of a cash flow item (drCr true = inflow), kept by CashFlowBook. */
public class CashFlowData extends AmountData {
    private boolean drCr;

    public void setTbDate(Datetime tbDate) {
        setDate(tbDate);
    }

    public void setCashCode(String cashCode) {
        setObjCode(cashCode);
    }

    public void setDrAmount(double amount) {
        add("DrAmount_", amount);
    }

    public void setCrAmount(double amount) {
        add("CrAmount_", amount);
    }

    public void setDrCr(boolean drCr) {
        this.drCr = drCr;
    }

    public boolean isDrCr() {
        return drCr;
    }
}
