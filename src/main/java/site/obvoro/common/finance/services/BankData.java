/*
 * Gathers one bank account movement for BankBook. The bank code is set as the object code; in, out
 * and local end amounts each go to add under their column names; the end exchange rate is kept in
 * a separate field.
 */
package site.obvoro.common.finance.services;

import site.obvoro.common.finance.AmountData;

/** A movement of a bank account (BankCode_ = the account's name), kept by BankBook. */
public class BankData extends AmountData {
    private double endExRate;

    public void setBankCode(String bankCode) {
        setObjCode(bankCode);
    }

    public void setInAmount(double amount) {
        add("InAmount_", amount);
    }

    public void setOutAmount(double amount) {
        add("OutAmount_", amount);
    }

    public void setLocalEndAmount(double amount) {
        add("LocalEndAmount_", amount);
    }

    public void setEndExRate(double endExRate) {
        this.endExRate = endExRate;
    }

    public double getEndExRate() {
        return endExRate;
    }
}
