package site.obvoro.common.trade.purchase;

/**
 * A product picked in the shopping list: its code and the quantity.
 */
public class ShopRecord {
    /**
     * Immutable. FrmShopping gives every code posted together the same num.
     */
    private final String partCode;
    private final double num;

    public ShopRecord(String partCode, double num) {
        this.partCode = partCode;
        this.num = num;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }
}
