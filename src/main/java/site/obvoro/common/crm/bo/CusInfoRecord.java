package site.obvoro.common.crm.bo;

/**
 * A customer as listed in a menu: code and short name.
 */
public class CusInfoRecord {
    /**
     * Plain holder: both fields stay null until set, and nothing here checks them.
     */
    private String code;
    private String shortName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
