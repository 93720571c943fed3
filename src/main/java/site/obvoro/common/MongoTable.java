package site.obvoro.common;

/**
 * Names of the document-store collections, kept as tables of the database here.
 */
public final class MongoTable {

    private MongoTable() {
    }

    /** Uploaded template and attachment files (fileName_, fileSize_, It_, uploadTime_). */
    public static String getTemplate() {
        // Readers and writers share this name, so changing it points them all at another
        // collection.
        return "upload_template";
    }
}
