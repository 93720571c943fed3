package site.obvoro.common.core;

/**
 * The kinds of memory buffer; a buffer's key is its kind followed by its own key parts.
 */
public enum BufferType {
    /** Values that a form keeps for one user between requests (search values, messages). */
    getUserForm
}
