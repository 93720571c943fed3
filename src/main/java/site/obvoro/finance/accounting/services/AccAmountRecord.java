package site.obvoro.finance.accounting.services;

/** One account's name and its opening and closing amounts, held while TAppAccBook lays out a balance sheet. */
class AccAmountRecord {
    String accName = "";
    double initAmount;
    double endAmount;

    /**
     * Resets the record for reuse: name to empty, both amounts to zero.
     */
    void Clear() {
        accName = "";
        initAmount = 0;
        endAmount = 0;
    }
}
