package site.obvoro.finance.bank.boc.base;

/**
 * Return codes of the BOC bank API (rspcod), compared by name with the code the bank sends.
 */
public enum BocReturnCode {
    /**
     * The only success code.
     */
    B001("交易成功"),
    /**
     * Errors the bank doesn't list separately.
     */
    B999("其他错误");

    private final String msg;

    BocReturnCode(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
