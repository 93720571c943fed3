package site.obvoro.finance.bank.haixia;

/**
 * Return codes (ReturnCode) of the Haixia bank transfer API; a code not listed reads as 交易失败.
 */
public enum ReturnCodeEnum {
    交易成功("000000"),
    交易成功1("0000"),
    银行已受理("EBLN2000"),
    /**
     * The fallback; its empty code is never matched in getEnum.
     */
    交易失败("");

    private final String code;

    ReturnCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ReturnCodeEnum getEnum(String code) {
        for (ReturnCodeEnum item : values())
            if (item != 交易失败 && item.code.equals(code))
                return item;
        return 交易失败;
    }
}
