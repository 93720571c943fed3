package site.obvoro.common.core.excel;

/**
 * The outcome of importing one Excel row: the key (UID_) of the record it made, or why it failed.
 */
public record ImportResult(boolean ok, int uid, String message) {

    /** This outcome as a failure with the same message. */
    public ImportResult fail() {
        // The uid is kept in the detail row, but getAssociateDataUidList returns only rows that
        // succeeded.
        return new ImportResult(false, uid, message);
    }

    public static ImportResult succeed(int uid, String message) {
        return new ImportResult(true, uid, message);
    }

    public static ImportResult fail(String message) {
        return new ImportResult(false, 0, message);
    }
}
