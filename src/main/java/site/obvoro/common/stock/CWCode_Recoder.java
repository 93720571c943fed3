package site.obvoro.common.stock;

/**
 * A warehouse (仓别) as offered in a choice: code and name.
 */
public class CWCode_Recoder {
    private final String code;
    private final String name;
    /**
     * Not set by the constructor, so a new entry starts unselected until setSelected marks it as
     * the default.
     */
    private boolean selected;

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** Marks the warehouse chosen by default. */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
