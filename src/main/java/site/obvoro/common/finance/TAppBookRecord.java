package site.obvoro.common.finance;

/** One line of a voucher being built (FinancialDocument): side (DrCr true = credit), account, amounts and codes. */
public class TAppBookRecord {
    /**
     * True means credit, as addRecord fills CrAmount for it.
     */
    public boolean DrCr;
    /**
     * Has no default, unlike the codes; it stays null until set.
     */
    public String AccCode;
    public double Amount;
    public double DrAmount;
    public double CrAmount;
    public double Num;
    public String Desc = "";
    public String CashCode = "";
    public String ItemCode = "";
    public String ObjCode = "";
}
