package site.obvoro.common.finance.services;

import site.obvoro.common.finance.AmountData;

/** A change to the credit a customer uses, kept by CreditLineBook. */
public class CreditLineData extends AmountData {

    /**
     * The customer code goes in as the object code of AmountData.
     */
    public void setCusCode(String cusCode) {
        setObjCode(cusCode);
    }

    public void setAmount(double amount) {
        add("Amount_", amount);
    }
}
