/*
 * Plain holder of the before, offsetting and after numbers of one business document; each getter
 * returns exactly what its setter last stored, and every field starts as null.
 */
package site.obvoro.finance.cr.queue.data;

/** For one business number: the document number before the change, the offsetting AR/AP number, and the new number and line. */
public class OldChangeNew {
    private String srcNo;
    private String oldValue;
    private String arApValue;
    private String newValue;
    /**
     * Boxed, so a new line number that was never set reads as null rather than 0, and unboxing it
     * to int then throws NullPointerException.
     */
    private Integer newValueIt;

    public String getSrcNo() {
        return srcNo;
    }

    public void setSrcNo(String srcNo) {
        this.srcNo = srcNo;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getArApValue() {
        return arApValue;
    }

    public void setArApValue(String arApValue) {
        this.arApValue = arApValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Integer getNewValueIt() {
        return newValueIt;
    }

    public void setNewValueIt(Integer newValueIt) {
        this.newValueIt = newValueIt;
    }
}
