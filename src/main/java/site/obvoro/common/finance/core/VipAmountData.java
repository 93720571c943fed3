package site.obvoro.common.finance.core;

import site.obvoro.common.finance.ARAPAmountData;

/** A change to the receivable of a customer's member card, kept by the member card book (VipAmountBook). */
public class VipAmountData extends ARAPAmountData {
    /**
     * Kept apart from ObjCode_, unlike ARAmountData.setCusCode, which writes ObjCode_. It starts
     * as "", not null.
     */
    private String cusCode = "";
    private String cardNo = "";

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
