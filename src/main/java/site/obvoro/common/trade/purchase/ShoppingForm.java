package site.obvoro.common.trade.purchase;

import java.io.IOException;
import java.util.List;

import site.obvoro.common.ui.page.JspPageDialog;

/**
 * A document form that takes the products picked in the shopping list into the document it has
 * open (the one ShoppingImpl.write recorded).
 */
public interface ShoppingForm {
    /**
     * Results go through sh, not a return value. items may be empty.
     */
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException;
}
