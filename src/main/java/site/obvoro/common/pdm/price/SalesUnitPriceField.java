package site.obvoro.common.pdm.price;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * Finds which sales price of the goods (PartInfo column) applies to a customer of the book: the
 * customer's price level (cusinfo.OutUPLevel_) 0 出厂价 ListUP_, 1 批发价 OutUP_, 2 零售价 OutUP2_,
 * 3 进货价 InUP_.
 */
public class SalesUnitPriceField {
    /**
     * This array is indexed by price level, so its order must follow the level numbers in the
     * class comment.
     */
    private static final String[] FIELDS = { "ListUP_", "OutUP_", "OutUP2_", "InUP_" };
    private final IHandle handle;

    public SalesUnitPriceField(IHandle handle) {
        this.handle = handle;
    }

    /**
     * The price column for the customer (OutUP_ when the customer or its level is not found).
     *
     * @param discount  set to the rate the price is multiplied by (1: the price as it is)
     * @param getLastUP set to whether the customer's last price is used instead (false)
     */
    public String GetUPFieldByCusCode(String cusCode, Variant discount, Variant getLastUP) {
        // These are set before the lookup, so the caller gets 1 and false even when the customer
        // is not found.
        discount.setValue(1.0);
        getLastUP.setValue(false);
        String sql = "select OutUPLevel_ from cusinfo where CorpNo_=? and Code_=?";
        try (PreparedStatement ps = MysqlDatabase.connection(handle).prepareStatement(sql)) {
            ps.setString(1, handle.getCorpNo());
            ps.setString(2, cusCode);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing customer counts as level 1. JDBC reads a null level as 0 (ListUP_). A
                // level outside 0 to 3, e.g. 7 or -1, also falls back to OutUP_.
                int level = rs.next() ? rs.getInt(1) : 1;
                return level >= 0 && level < FIELDS.length ? FIELDS[level] : FIELDS[1];
            }
        } catch (SQLException e) {
            // The SQLException is wrapped unchecked, so this method declares no throws.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
