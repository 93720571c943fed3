package site.obvoro.mis.other;

/**
 * The subjects of history records (Type_ of the table history_record, as the name; "" for none).
 */
public enum HistoryType {
    /**
     * The name is stored in Type_, so renaming it separates it from rows already written.
     */
    会计总帐
}
