package site.obvoro.finance.bank.haixia;

/**
 * 海峡银行跨行转账: a transfer from the company account to a card of another bank.
 */
public class BankTransfer2 extends BankTransfer1 {

    public BankTransfer2(String fromAccountNo, String fromAccountName, String toCardNo, String toUserName) {
        super(fromAccountNo, fromAccountName, toCardNo, toUserName);
    }

    @Override
    protected String path() {
        return "outer";
    }
}
