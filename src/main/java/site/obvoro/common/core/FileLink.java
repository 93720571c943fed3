package site.obvoro.common.core;

/**
 * The data a stored file's link carries (data2: the document it now belongs to).
 */
public class FileLink {
    /**
     * Starts empty rather than null, so an unset link writes an empty Data2_.
     */
    private String data2 = "";

    public FileLink data2(String data2) {
        this.data2 = data2;
        return this;
    }

    public String data2() {
        return data2;
    }
}
