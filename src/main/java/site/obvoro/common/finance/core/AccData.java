package site.obvoro.common.finance.core;

import cn.cerc.db.core.Datetime;
import site.obvoro.common.finance.AmountData;

/**
 * One voucher line for the account books: account, side (true = credit) and amount, with the
 * object, item and cash flow codes it is kept under.
 */
public class AccData extends AmountData {
    /**
     * Starts as "" and must never be set to null, because every book calls isEmpty() on it in
     * accept().
     */
    private String accCode = "";
    private int accType;
    /**
     * false = debit, true = credit, the same as AccBaseImpl.accDr and accCr.
     */
    private boolean drcr;
    private double amount;
    /**
     * Left "", it keeps the line out of ItemAccBook; an empty cashCode keeps it out of
     * CashAccBook.
     */
    private String itemCode = "";
    private String cashCode = "";
    private boolean carried;
    private boolean opening;

    public String getAccCode() {
        return accCode;
    }

    public void setAccCode(String accCode) {
        this.accCode = accCode;
    }

    public int getAccType() {
        return accType;
    }

    public void setAccType(int accType) {
        this.accType = accType;
    }

    public boolean isDrcr() {
        return drcr;
    }

    public void setDrcr(boolean drcr) {
        this.drcr = drcr;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTbDate(Datetime tbDate) {
        setDate(tbDate);
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getCashCode() {
        return cashCode;
    }

    public void setCashCode(String cashCode) {
        this.cashCode = cashCode;
    }

    /** Whether the line is of a 损益结转凭证 (ac_tranh.AccType_ 3): it moves the balances but not ProfitAmount_. */
    public boolean isCarried() {
        return carried;
    }

    public void setCarried(boolean carried) {
        this.carried = carried;
    }

    /** Whether the line is an opening balance (财务期初录入, 总帐期初录入): it moves the month's InitAmount_ and EndAmount_, not its debits and credits. */
    public boolean isOpening() {
        return opening;
    }

    public void setOpening(boolean opening) {
        this.opening = opening;
    }

    /** Debit and credit amounts of the line: DrAmount_ or CrAmount_ by the side. */
    public double dr() {
        // Only one side carries the amount. Example: amount 80 with drcr true gives dr() = 0 and
        // cr() = 80.
        return drcr ? 0 : amount;
    }

    public double cr() {
        return drcr ? amount : 0;
    }
}
