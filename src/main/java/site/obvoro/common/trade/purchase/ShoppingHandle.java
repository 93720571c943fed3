package site.obvoro.common.trade.purchase;

/**
 * What a form reports back while it appends picked products to its document: messages, the
 * result, the new number of lines and the page to go to.
 */
public interface ShoppingHandle {
    /**
     * FrmShopping appends these in order, with no separator.
     */
    void addMessage(String message);

    /** Whether the products were taken into the document. */
    void setResult(boolean result);

    /** The document's number of lines afterwards. */
    void setNum(int num);

    /** The page to show next. */
    void setRedirectPage(String page);
}
