package site.obvoro.common.finance.ar;

import site.obvoro.common.finance.ARAPAmountData;

/** A change to what a customer owes, kept by ARAmountBook. */
public class ARAmountData extends ARAPAmountData {

    /**
     * The customer goes into ObjCode_, so the book keys on it as the object.
     */
    public void setCusCode(String cusCode) {
        setObjCode(cusCode);
    }
}
