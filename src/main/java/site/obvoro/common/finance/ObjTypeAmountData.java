package site.obvoro.common.finance;

/** A change to the receivables of a customer type, kept by ObjTypeAmountBook. */
public class ObjTypeAmountData extends ARAPAmountData {
    /**
     * Empty by default; it is only null if it is set to null.
     */
    private String objType = "";

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }
}
